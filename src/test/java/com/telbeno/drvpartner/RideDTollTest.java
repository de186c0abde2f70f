/*
 * Robolectric tests for the toll screen opened from a ride's on-board screen. Each test uses a
 * fresh AppHost, walks to the on-board screen with RideTrip.onBoard, taps Tolls and follows the
 * screen that opens. One test checks that result code 5 closes the on-board screen. The other adds
 * tolls, swipes one away, restores it and checks the totals and the result handed back. Tolls live
 * in the static RideDOnBoard.tollItems, so they show again when the screen reopens.
 */
package com.telbeno.drvpartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class RideDTollTest {
    /**
     * Casts to TextView, so an id naming any other kind of view fails here.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The driver's finger across the row, left to right. */
    static void swipe(RecyclerView list, View row) {
        // All events share one down time so they form one gesture: down at x 10, ten moves of 90
        // px every 20 ms, then up at x 910 after 220 ms, a 900 px drag across the 1080 px list.
        long start = SystemClock.uptimeMillis();
        // The vertical middle of the row, so every event lands on it.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * i, MotionEvent.ACTION_MOVE, 10 + 90 * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, 910, y, 0));
        // A second of main-looper time lets the swipe's animation and the removal it starts finish
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tollScreenEndingWithCode5ClosesTheOnBoardScreen() throws Exception {
        AppHost host = new AppHost();
        RideDOnBoard onBoard = RideTrip.onBoard(host);
        StartApp.perform(onBoard, "tap:Tolls");
        // Android hands a result back only for a request code of 0 or more
        assertTrue(shadowOf(onBoard).peekNextStartedActivityForResult().requestCode >= 0);
        RideDToll tolls = host.follow(RideDToll.class, 5000);
        tolls.setResult(5);
        tolls.finish();
        // The wait passes only once the host reports no newly opened screen and the on-board
        // screen is finishing after receiving code 5.
        AppHost.until("the on-board screen closed", () -> host.step().isEmpty() && onBoard.isFinishing(), 5000);
    }

    @Test
    public void tollsAreAddedSwipedAwayAndRestored() throws Exception {
        AppHost host = new AppHost();
        StartApp.perform(RideTrip.onBoard(host), "tap:Tolls");
        RideDToll tolls = host.follow(RideDToll.class, 5000);
        RideDOnBoardTest.addToll(tolls, "Sungai Besi", "1.30");
        RideDOnBoardTest.addToll(tolls, "Batu Tiga", "1000.5");
        TextView total = tolls.findViewById(R.id.totalTollValue);
        // 1.30 + 1000.5 = 1001.80, shown with a thousands separator and two decimals.
        assertEquals("1,001.80", total.getText().toString());
        RecyclerView list = tolls.findViewById(R.id.rvTollFareList);
        // Without a manual measure and layout the list has no child rows, and getChildAt would
        // return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1500);
        // The row numbers the label from 1, while tollItems keeps the bare label.
        assertEquals("1. Sungai Besi", text(list.getChildAt(0), R.id.tvTollLocation));
        assertEquals("1,000.50", text(list.getChildAt(1), R.id.tvTollPrice));

        swipe(list, list.getChildAt(0));
        // Swiping row 0 leaves only Batu Tiga, so the total drops to 1,000.50.
        AppHost.until("the toll removed", () -> RideDOnBoard.tollItems.size() == 1, 2000);
        assertEquals("Batu Tiga", RideDOnBoard.tollItems.get(0).label);
        assertEquals("1,000.50", total.getText().toString());
        View undo = tolls.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("UNDO", ((TextView) undo).getText().toString());
        undo.performClick();
        assertEquals("Sungai Besi", RideDOnBoard.tollItems.get(0).label);   // back at its place
        assertEquals("1,001.80", total.getText().toString());

        // Back sets RESULT_OK with the extra Result set to "Done".
        tolls.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(tolls).getResultCode());
        assertEquals("Done", shadowOf(tolls).getResultIntent().getStringExtra("Result"));
        host.follow(RideDOnBoard.class, 5000);
        StartApp.perform(host.top(), "tap:Tolls");
        RideDToll again = host.follow(RideDToll.class, 5000);
        assertEquals("1,001.80", ((TextView) again.findViewById(R.id.totalTollValue)).getText().toString());   // the ride's tolls
        // The up arrow arrives as android.R.id.home.
        again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());   // up leaves without a result
    }
}

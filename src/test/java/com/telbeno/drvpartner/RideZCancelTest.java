/*
 * Tests cancelling an accepted ride 9101. The cancel button stays hidden until a reason is picked,
 * and only the last pick is ticked. Only the confirm dialog's positive button sends the cancel.
 * The backend state is read afterwards for what arrived: status, reason id, who cancelled and the
 * driver's longitude.
 */
package com.telbeno.drvpartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import example.backend.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RideZCancelTest {
    /**
     * Cancel on the pick-up screen of ride 9101 opens the reason list.
     */
    static RideZCancel cancelScreen(AppHost host) {
        RideTrip.accepted(host).findViewById(R.id.xtvtCCancelBtn).performClick();
        return host.follow(RideZCancel.class, 5000);
    }

    static void pick(RideZCancel cancel, int row) {
        StartApp.perform(cancel, "row:" + row);
        AppHost.until("the tick", () -> true, 0);
    }

    /**
     * Reads the tick image's visibility for a laid-out row; the tests expect VISIBLE or INVISIBLE.
     */
    static int tick(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.imCancelTickBox).getVisibility();
    }

    @Test
    public void pickedReasonIsSentWithTheDriversPlaceOnceConfirmed() throws Exception {
        AppHost host = new AppHost();
        RideCRideAccepted accepted = RideTrip.accepted(host);
        // The driver moves before cancelling, so the stored lng of 101.7150 at the end shows the
        // place went with the cancel.
        RideTrip.fix(host, 3.1600, 101.7150);   // on the way
        accepted.findViewById(R.id.xtvtCCancelBtn).performClick();
        RideZCancel cancel = host.follow(RideZCancel.class, 5000);
        assertEquals(View.INVISIBLE, cancel.cancelButton.getVisibility());   // nothing picked yet
        assertFalse(cancel.cancelButton.isEnabled());
        pick(cancel, 2);
        // Picking row 1 after row 2 leaves only row 1 ticked.
        pick(cancel, 1);
        RecyclerView list = cancel.findViewById(R.id.rvCancelList);
        assertEquals(3, list.getChildCount());
        assertEquals("Passenger asked to cancel", ((TextView) list.getChildAt(1).findViewById(R.id.tvCancelReason)).getText().toString());
        assertEquals(View.VISIBLE, tick(list, 1));   // the one picked last, alone
        assertEquals(View.INVISIBLE, tick(list, 2));
        assertEquals(View.VISIBLE, cancel.cancelButton.getVisibility());

        cancel.cancelButton.performClick();
        AlertDialog confirm = cancel.cancelDialog;
        assertEquals(host.app.getString(R.string.cancelWarningText), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // "Do Not Cancel"
        AppHost.until("the dialog closed", () -> !confirm.isShowing(), 2000);
        // Declining leaves the ride accepted and the screen open.
        assertEquals("accepted", AppHost.backend.state.rides.get(9101).status);
        assertFalse(cancel.isFinishing());

        cancel.cancelButton.performClick();
        cancel.cancelDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // "Cancel This Ride"
        host.follow(RideAMain.class, 10000);
        State.Ride ride = AppHost.backend.state.rides.get(9101);
        assertEquals("cancel", ride.status);
        // Row 1 arrives as reason "2", and row 0 gives "1" in the next test: the id is the row
        // plus one.
        assertEquals("2", ride.cancelId);
        assertEquals("driver", ride.cancelledBy);
        assertEquals(101.7150, AppHost.backend.state.drivers.get("driver@example.com").lng, 1e-9);
    }

    @Test
    public void answerOtherThanOkIsToldWithItsCode() throws Exception {
        AppHost host = new AppHost();
        RideZCancel cancel = cancelScreen(host);
        // The backend's answer to reason 1 is not OK, and the app must show its code in a toast.
        pick(cancel, 0);
        cancel.cancelButton.performClick();
        cancel.cancelDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.until("the answer", () -> "Error 202".equals(ShadowToast.getTextOfLatestToast()), 10000);
        host.follow(RideAMain.class, 10000);   // its body said success: the ride is cancelled all the same
        assertEquals("1", AppHost.backend.state.rides.get(9101).cancelId);
        assertTrue(cancel.isFinishing());
    }
}

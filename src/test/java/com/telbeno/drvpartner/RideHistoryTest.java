/*
 * Checks the ride history screen reached from the main screen's menu. It should list only the
 * signed-in driver's rides, count completed and cancelled ones, and colour each status. Tapping a
 * row opens that ride's detail. took edits the backend's rides in place before the screen is
 * opened, so its load sees them.
 */
package com.telbeno.drvpartner;

import static com.telbeno.drvpartner.WalletTest.field;
import static com.telbeno.drvpartner.WalletTest.row;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.SignInActivity;

import example.backend.State;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RideHistoryTest {
    /**
     * Edits a seeded ride in the backend state; an id that is not seeded gives null and throws
     * here.
     */
    static void took(int rideId, int driverId, String status) {
        State.Ride ride = AppHost.backend.state.rides.get(rideId);
        ride.driverId = driverId;
        ride.status = status;
    }

    @Test
    public void historyListsTheDriversFinishedRidesWithCountsAndARowOpensItsDetail() throws Exception {
        AppHost host = new AppHost();
        RideAMain main = host.signedIn("driver@example.com", SignInActivity.class, RideAMain.class);
        took(9101, 101, "complete");
        took(9103, 101, "cancel");
        // Driver 102 is not the signed-in one, so the list holds two rides, not three.
        took(9102, 102, "complete");   // another driver's
        RideMRideHistory history = ProfileTest.fromMenu(host, main, R.id.xtvt_l_rides_txt, RideMRideHistory.class);
        AppHost.until("the history", () -> history.rides.size() == 2, 10000);
        assertEquals("1", ProfileTest.text(history, R.id.actMTvComplete));
        assertEquals("1", ProfileTest.text(history, R.id.actMTvCancel));

        RecyclerView list = history.findViewById(R.id.rideMRideList);
        View cancelled = row(list, 0), finished = row(list, 1);   // newest first
        assertEquals("Jalan Universiti, Petaling Jaya", field(cancelled, R.id.rvMTvRideOrigin).getText().toString());
        assertEquals("Sepang, Selangor", field(cancelled, R.id.rvMTvRideDest).getText().toString());
        assertEquals("45.90", field(cancelled, R.id.rvMTvRidePrice).getText().toString());
        // The expected text is the ride id added to a fixed base in seconds, times 1000 for
        // milliseconds. It is formatted in the default time zone, so it matches wherever the test
        // runs.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa").format(new Date((1765800000L + 9103) * 1000)),
                field(cancelled, R.id.rvMRideTvPickUp).getText().toString());
        assertEquals("Standard", field(cancelled, R.id.rvMRideTvSvcName).getText().toString());
        assertEquals("Cancel", field(cancelled, R.id.rvMRideTvStatus).getText().toString());
        // Cancelled shows red; complete shows green.
        assertEquals(Color.RED, field(cancelled, R.id.rvMRideTvStatus).getCurrentTextColor());
        assertEquals("Complete", field(finished, R.id.rvMRideTvStatus).getText().toString());
        assertEquals(Color.GREEN, field(finished, R.id.rvMRideTvStatus).getCurrentTextColor());

        finished.performClick();
        RideBRideDetail detail = host.follow(RideBRideDetail.class, 5000);
        // A finished ride's detail hides Accept and shows Completed in place of the pick-up
        // distance.
        assertEquals(View.GONE, detail.findViewById(R.id.rideDetailBtnAccept).getVisibility());
        assertEquals("Completed", ProfileTest.text(detail, R.id.rideDetailTVPickUpDistance));
        assertEquals("RM 12.50", ProfileTest.text(detail, R.id.rideDetailTVPrice));
    }
}

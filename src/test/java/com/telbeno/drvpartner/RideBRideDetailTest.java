/*
 * Drives the ride detail screen through Robolectric against the in-process backend state. Each
 * test reaches the screen through RideTrip helpers or through the history list. It then reads the
 * screen's views and map, taps, and checks both the next activity and the ride stored in
 * AppHost.backend.state. Rides 9101 to 9103 are edited on the backend before a tap to stage a race
 * with another driver or a past status. The Google map path is the default; the Huawei test
 * switches to the Huawei map with the hms.available system property, and the @After method clears
 * it again.
 */
package com.telbeno.drvpartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.telbeno.drvpartner.RideTrip.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.firebase.ui.auth.SignInActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.hms.maps.HuaweiMap;
import com.telbeno.drvpartner.models.PassengerInfo;
import com.telbeno.drvpartner.models.RideInfo;

import example.backend.State;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RideBRideDetailTest {
    /**
     * A system property lasts for the whole JVM, so without clearing hms.available here a Huawei
     * test would push every later test onto the Huawei map path.
     */
    @After
    public void googleAgain() {
        System.clearProperty("hms.available");
    }

    @Test
    public void rideFromTheListIsShownOnTheMapAndAccepted() throws Exception {
        AppHost host = new AppHost();
        RideBRideDetail detail = RideTrip.detail(host, 0);
        // The origin and destination views show the place name and its address on two lines,
        // joined by a newline.
        assertEquals("KLCC\nJalan Ampang, Kuala Lumpur", text(detail, R.id.rideDetailTVOrigin));
        assertEquals("Mid Valley Megamall\nLingkaran Syed Putra, Kuala Lumpur", text(detail, R.id.rideDetailTVDest));
        assertEquals("RM 12.50", text(detail, R.id.rideDetailTVPrice));
        assertEquals("Please call when you arrive", text(detail, R.id.rideDetailTVNote));
        assertEquals("5.92 km(s)", text(detail, R.id.rideDetailTVRideDistance));
        assertEquals("Pick Up Distance", text(detail, R.id.rideDetailTVPickUpDistanceTxt));
        // Matched by pattern, so anything from 1.60 to 1.69 km passes, rather than by an exact
        // value; the first argument puts the real text into the failure message.
        assertTrue(text(detail, R.id.rideDetailTVPickUpDistance), text(detail, R.id.rideDetailTVPickUpDistance).matches("1\\.6\\d km"));
        assertEquals("Standard", text(detail, R.id.rideDetailTVSvcType));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rideDetailBtnAccept).getVisibility());

        // the pins, the route and the driver's car from the last fix, the camera fitted to all of them
        AppHost.until("the car on the map", () -> detail.gmsMap != null && detail.gmsMap.getMarkers().size() == 3, 5000);
        // The wait asks for three markers, not just for the map, because the car arrives after the
        // two pins; the list holds origin, destination and car at indexes 0, 1 and 2.
        List<Marker> markers = detail.gmsMap.getMarkers();
        assertEquals("Origin", markers.get(0).getTitle());
        assertEquals(new LatLng(3.1579, 101.7123), markers.get(0).getPosition());
        assertEquals("Destination", markers.get(1).getTitle());
        assertEquals(new LatLng(RideTrip.LAT, RideTrip.LNG), markers.get(2).getPosition());
        assertEquals(R.drawable.car_icon, markers.get(2).getIcon().getResourceId());
        // The polyline must carry the ride's own route points unchanged, element for element.
        assertEquals(detail.rideInfo.routePoints, detail.gmsMap.getPolylines().get(0).getPoints());
        LatLngBounds fitted = detail.gmsMap.getLastCameraUpdate().bounds;
        // The fitted box runs from the destination at its south-west corner to the driver at its
        // north-east corner, so in this data the driver lies north and east of both pins.
        assertEquals(new LatLngBounds(new LatLng(3.1185, 101.6770), new LatLng(RideTrip.LAT, RideTrip.LNG)), fitted);
        // The camera target is limited to the same box and scrolling is turned off, so the view
        // cannot be dragged off the fit.
        assertEquals(fitted, detail.gmsMap.getLatLngBoundsForCameraTarget());
        assertFalse(detail.gmsMap.getUiSettings().isScrollGesturesEnabled());

        detail.findViewById(R.id.rideDetailBtnAccept).performClick();
        // follow waits up to ten seconds for the accepted screen, whose intent carries the ride,
        // the passenger and the on-the-way figures as extras.
        RideCRideAccepted accepted = host.follow(RideCRideAccepted.class, 10000);
        Intent opened = accepted.getIntent();
        assertEquals("9101", ((RideInfo) opened.getParcelableExtra("rideSession")).rideId);
        assertEquals("Passenger 9101", ((PassengerInfo) opened.getParcelableExtra("passengerInfo")).passengerName);
        // A missing extra reads as -1 and fails both comparisons; the road distance must also be
        // larger than the radius.
        assertTrue(opened.getIntExtra("OTW_radius", -1) > 1500 && opened.getIntExtra("OTW_distance", -1) > opened.getIntExtra("OTW_radius", -1));
        assertTrue(opened.getIntExtra("OTW_ETA", -1) > 0);
        List<LatLng> route = opened.getParcelableArrayListExtra("routePointList");
        assertEquals(RideTrip.LNG, route.get(0).longitude, 1e-5);   // from the driver to the pick-up
        assertEquals(3.1579, route.get(route.size() - 1).latitude, 1e-5);
        // The backend now records the ride as taken by driver 101, the driver the accept was sent
        // for.
        State.Ride ride = AppHost.backend.state.rides.get(9101);
        assertEquals("accepted", ride.status);
        assertEquals(101, ride.driverId);
    }

    @Test
    public void acceptOfARideTakenMeanwhileIsRefusedWithTheServersMessage() throws Exception {
        AppHost host = new AppHost();
        RideBRideDetail detail = RideTrip.detail(host, 0);
        AppHost.backend.state.rides.get(9101).status = "accepted";   // another driver was quicker
        AppHost.backend.state.rides.get(9101).driverId = 102;
        // The screen still shows the ride as open, so only the server's reply can carry the
        // refusal text checked below.
        detail.findViewById(R.id.rideDetailBtnAccept).performClick();
        AppHost.until("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ride Accept Failed", shadowOf(refusal).getTitle().toString());
        assertEquals("This ride has already been taken by another driver.", shadowOf(refusal).getMessage().toString());
        // Dismissing the refusal with its negative button is what finishes the detail screen.
        refusal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.until("the detail closed", detail::isFinishing, 2000);
        // Driver 102 keeps the ride, so the refused accept changed nothing on the backend.
        assertEquals(102, AppHost.backend.state.rides.get(9101).driverId);
    }

    @Test
    public void rideFromTheHistoryShowsItsStatusWithoutAccept() throws Exception {
        AppHost host = new AppHost();
        // Two past rides of driver 101, one completed and one cancelled, give the history exactly
        // two rows.
        State.Ride done = AppHost.backend.state.rides.get(9102), dropped = AppHost.backend.state.rides.get(9103);
        done.status = "complete";
        dropped.status = "cancel";
        done.driverId = dropped.driverId = 101;
        RideAMain main = RideTrip.signedIn(host);
        shadowOf(main).clickMenuItem(R.id.slide_menu);
        host.follow(RideLDriverMenu.class, 5000).findViewById(R.id.xtvt_l_rides_txt).performClick();
        RideMRideHistory history = host.follow(RideMRideHistory.class, 5000);
        // The rows load in the background, so the test waits for both before tapping one.
        AppHost.until("the history", () -> history.rides.size() == 2, 10000);
        String[] expected = {"Cancelled", "Completed"};   // newest first
        // Row 0 is the cancelled ride in red and row 1 the completed one in green.
        int[] colours = {Color.RED, Color.GREEN};
        for (int row = 0; row < 2; row++) {
            StartApp.perform(history, "row:" + row);
            RideBRideDetail detail = host.follow(RideBRideDetail.class, 5000);
            // A past ride cannot be accepted, so the Accept button is gone and the pick-up
            // distance slot shows the ride's status instead.
            assertEquals("Status", text(detail, R.id.rideDetailTVPickUpDistanceTxt));
            assertEquals(expected[row], text(detail, R.id.rideDetailTVPickUpDistance));
            assertEquals(colours[row], ((TextView) detail.findViewById(R.id.rideDetailTVPickUpDistance)).getCurrentTextColor());
            assertEquals(View.GONE, detail.findViewById(R.id.rideDetailBtnAccept).getVisibility());
            AppHost.until("the map", () -> detail.gmsMap != null, 5000);
            assertEquals(2, detail.gmsMap.getMarkers().size());   // no car
            assertNotNull(detail.gmsMap.getLastCameraUpdate());   // fitted though no car comes
            // Going back returns to the history, so the next pass of the loop can tap the
            // following row.
            detail.onBackPressed();
            host.follow(RideMRideHistory.class, 5000);
        }
    }

    @Test
    public void signedOutAnHourAfterTheLastCheckTheDetailAsksToSignInAgain() throws Exception {
        AppHost host = new AppHost();
        RideAMain main = RideTrip.online(host);
        // Moves the last check back 56 minutes (56 × 60 × 1000 = 3,360,000 ms) and signs out, so
        // opening a ride from the list must go through sign-in again.
        Ride0PreAuth.lastCheckTime -= 56 * 60 * 1000;
        FirebaseAuth.getInstance().signOut();
        StartApp.perform(main, "row:0");
        // Reaching the sign-in activity within ten seconds is the whole check.
        host.follow(SignInActivity.class, 10000);
    }

    @Test
    public void huaweiPathDrawsTheRideOnTheHuaweiMap() throws Exception {
        // Set before the app host is built, so the screens take the Huawei map path from the
        // start.
        System.setProperty("hms.available", "true");
        AppHost host = new AppHost();
        RideAMain main = RideTrip.online(host);
        Ride0PreAuth.lastCheckTime -= 56 * 60 * 1000;   // signed in an hour ago
        StartApp.perform(main, "row:0");
        RideBRideDetail detail = host.follow(RideBRideDetail.class, 5000);
        AppHost.until("the car on the Huawei map", () -> detail.huaweiMap != null && detail.huaweiMap.getMarkers().size() == 3, 5000);
        HuaweiMap map = detail.huaweiMap;
        assertEquals("Origin", map.getMarkers().get(0).getTitle());
        // Huawei markers keep the same order as on Google: origin, destination, then the car at
        // index 2.
        assertEquals(RideTrip.LAT, map.getMarkers().get(2).getPosition().latitude, 1e-9);
        assertEquals(R.drawable.car_icon, map.getMarkers().get(2).getIconResourceId());
        // Only the point counts are compared, because the Huawei polyline holds Huawei LatLng
        // points while routePoints holds Google ones.
        assertEquals(detail.rideInfo.routePoints.size(), map.getPolylines().get(0).getPoints().size());
        // As on the Google path, the driver forms the north-east corner of the camera box.
        assertEquals(RideTrip.LNG, map.getCameraBounds().northeast.longitude, 1e-9);
        assertFalse(map.getUiSettings().isScrollGesturesEnabled());

        detail.findViewById(R.id.rideDetailBtnAccept).performClick();
        host.follow(RideCRideAccepted.class, 10000);
        // The accept is stored on the backend the same way on this path.
        assertEquals("accepted", AppHost.backend.state.rides.get(9101).status);
    }
}

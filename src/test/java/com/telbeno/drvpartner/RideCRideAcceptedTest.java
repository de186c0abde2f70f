/*
 * Covers the pick-up screen reached after an accept: what it shows, what it stores for location
 * publishing, its map, and the ways it leads on to the on-board screen, the cancel screen, the
 * dialer, messaging and navigation apps. Each test starts from RideTrip.accepted and then changes
 * the backend ride or sends fixes and pushes through RideTrip and StartApp. It reads back views,
 * shared preferences, started intents and the backend record. Static lists on the activity are fed
 * after the screen has closed, to check that a closed screen no longer reacts. The hms.available
 * property switches one test to the Huawei map and is cleared after every test.
 */
package com.telbeno.drvpartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.telbeno.drvpartner.RideTrip.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.huawei.hms.maps.HuaweiMap;

import app.data.local.prefs.store.AuthHeaderProvider;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RideCRideAcceptedTest {
    /**
     * A system property would otherwise carry the Huawei map path into the next test run in the
     * same JVM.
     */
    @After
    public void googleAgain() {
        System.clearProperty("hms.available");
    }

    @Test
    public void pickUpRouteIsShownPublishedAndThePassengerPickedUp() throws Exception {
        AppHost host = new AppHost();
        RideCRideAccepted accepted = RideTrip.accepted(host);
        assertEquals("#9101", text(accepted, R.id.rideAcceptRideID));
        assertEquals("KLCC", text(accepted, R.id.rideAcceptOriginTxt));
        assertEquals("Mid Valley Megamall", text(accepted, R.id.rideAcceptDestText));
        assertEquals("Passenger 9101", text(accepted, R.id.rideAcceptPassengerName));
        assertEquals("RM 12.50", text(accepted, R.id.rideAcceptPrice));
        // location publishing goes to the ride's pick-up topic, with the OTW figures
        SharedPreferences prefs = AuthHeaderProvider.prefs(host.app);
        // Both the topic and the broker address are the pick-up ones; the on-board screen later
        // replaces them with its own pair.
        assertEquals("dispatch/ride/9101/pickup", prefs.getString("PUB_TOPIC", null));
        assertEquals("ssl://pickup.broker.example:8883", prefs.getString("MQ_ADDRESS", null));
        // This stage stores 2 in RIDE_STATUS; the on-board screen stores 4 in the same key.
        assertEquals(2, prefs.getInt("RIDE_STATUS", 0));
        // The stored radius is copied from the accept's OTW_radius extra, so the two must agree.
        assertEquals(accepted.getIntent().getIntExtra("OTW_radius", 0), prefs.getInt("RIDE_RADIUS", 0));
        assertEquals(9101, prefs.getInt("currentRideID", 0));
        // The publishing service must already be running when the screen opens, with the pick-up
        // at latitude 3.1579 as its target.
        assertTrue(AuthHeaderProvider.isServiceRunning(host.app));
        assertEquals(3.1579, AuthHeaderProvider.getTargetLocation(host.app).getLatitude(), 1e-9);
        // the pick-up and the driver's route to it
        AppHost.until("the map", () -> accepted.googleMap != null, 5000);
        assertEquals("Origin", accepted.googleMap.getMarkers().get(0).getTitle());
        // The drawn route is the screen's own routePoints, which run from the driver to the
        // pick-up.
        assertEquals(accepted.routePoints, accepted.googleMap.getPolylines().get(0).getPoints());

        accepted.findViewById(R.id.xtvtCPickUpBtn).performClick();
        // Pick-up opens the on-board screen with the same ride and moves the backend ride to
        // onboard.
        RideDOnBoard onBoard = host.follow(RideDOnBoard.class, 10000);
        assertEquals("9101", onBoard.rideInfo.rideId);
        assertEquals("onboard", AppHost.backend.state.rides.get(9101).status);
    }

    @Test
    public void pickUpOfARideNoLongerWaitingIsRefused() throws Exception {
        AppHost host = new AppHost();
        RideCRideAccepted accepted = RideTrip.accepted(host);
        // The ride is cancelled on the backend while the screen still shows it, so the pick-up
        // request reaches a ride that is no longer waiting.
        AppHost.backend.state.rides.get(9101).status = "cancel";
        accepted.findViewById(R.id.xtvtCPickUpBtn).performClick();
        AppHost.until("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pickup Failed", shadowOf(refusal).getTitle().toString());
        assertEquals("This ride is not waiting for its pick-up.", shadowOf(refusal).getMessage().toString());
        // After the refusal the progress bar is hidden again and the screen stays open, so the
        // driver can still act on it.
        assertEquals(android.view.View.GONE, accepted.findViewById(R.id.rideAcceptProgressBar).getVisibility());
        assertFalse(accepted.isFinishing());
    }

    @Test
    public void pickUpThatGetsNoAnswerUnlocksTheScreenForAnotherTry() throws Exception {
        AppHost host = new AppHost();
        RideCRideAccepted accepted = RideTrip.accepted(host);
        // The tap is made while the backend gives no answer, and the test waits up to 15 seconds
        // for the progress bar to be hidden again.
        RideTrip.backendDown(() -> {
            accepted.findViewById(R.id.xtvtCPickUpBtn).performClick();
            AppHost.until("the screen unlocked", () -> accepted.progressBar.getVisibility() == View.GONE, 15000);
        });
        // A zero result means the window no longer carries FLAG_NOT_TOUCHABLE, so touches reach
        // the screen again.
        assertEquals(0, accepted.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // With the backend answering again, the same button now gets through, which shows the
        // failed try left nothing locked.
        accepted.findViewById(R.id.xtvtCPickUpBtn).performClick();
        host.follow(RideDOnBoard.class, 10000);
        assertEquals("onboard", AppHost.backend.state.rides.get(9101).status);
    }

    @Test
    public void thePickUpScreenClosedNoLongerMovesItsCar() throws Exception {
        AppHost host = new AppHost();
        RideCRideAccepted accepted = RideTrip.accepted(host);
        accepted.findViewById(R.id.xtvtCPickUpBtn).performClick();
        host.follow(RideDOnBoard.class, 10000);
        // A fix is added to the static locationHistory after the screen has closed, and idling the
        // main looper runs whatever that posts.
        Location fix = new Location("gps");
        fix.setLatitude(3.1600);
        fix.setLongitude(101.7150);
        RideCRideAccepted.locationHistory.add(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The marker is still null, so the closed screen drew no car for the late fix.
        assertEquals(null, accepted.googleCarMarker);
    }

    @Test
    public void callTextAndNavigationOpenTheirApps() throws Exception {
        AppHost host = new AppHost();
        RideCRideAccepted accepted = RideTrip.accepted(host);
        accepted.findViewById(R.id.xtvtCCTCBtn).performClick();
        Intent call = shadowOf(host.app).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:601200009101", call.getDataString());

        accepted.findViewById(R.id.xtvtCTextBtn).performClick();   // no WhatsApp: SMS
        // The toast and the SMS fallback come together, so the message can still go out through
        // the phone's SMS app.
        assertEquals("Whatsapp app not installed in your phone", ShadowToast.getTextOfLatestToast());
        assertEquals("sms:601200009101", shadowOf(host.app).getNextStartedActivity().getDataString());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Installing a package named com.whatsapp is enough for the next tap to open the WhatsApp
        // link instead of SMS.
        shadowOf(host.app.getPackageManager()).installPackage(whatsApp);
        accepted.findViewById(R.id.xtvtCTextBtn).performClick();
        assertEquals("https://api.whatsapp.com/send?phone=601200009101", shadowOf(host.app).getNextStartedActivity().getDataString());

        shadowOf(host.app).checkActivities(true);   // as on a device: nothing opens what no app handles
        // With no app to handle the navigation intent, the start fails and the screen reports this
        // in a toast.
        accepted.mapLa(null);   // no Google Maps
        assertEquals("Error: Google Map App Not Found", ShadowToast.getTextOfLatestToast());
        accepted.wazeLa(null);
        assertEquals("Error: Waze App Not Found", ShadowToast.getTextOfLatestToast());
        // The registered intent has to match what mapLa builds, both its data and its package, or
        // the package manager still finds no handler: a navigation query to the pick-up at
        // 3.1579,101.7123.
        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=3.1579,101.7123")).setPackage("com.google.android.apps.maps");
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = "com.google.android.apps.maps";
        handler.activityInfo.name = "Navigation";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(maps, handler);
        accepted.mapLa(null);
        Intent navigation = shadowOf(host.app).getNextStartedActivity();
        assertEquals("google.navigation:q=3.1579,101.7123", navigation.getDataString());
        // The package pins the launch to Google Maps rather than to any app that handles the
        // scheme.
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
    }

    @Test
    public void fixesMoveTheCarAndTellDistanceAndTimeToThePickUp() throws Exception {
        AppHost host = new AppHost();
        RideCRideAccepted accepted = RideTrip.accepted(host);
        AppHost.until("the map", () -> accepted.googleMap != null, 5000);
        LatLngBounds fitted = accepted.googleMap.getLastCameraUpdate().bounds;   // the pick-up and the route to it
        // The pick-up forms the south-west corner and the driver the north-east one, so the box
        // covers the whole route.
        assertEquals(3.1579, fitted.southwest.latitude, 1e-5);
        assertEquals(RideTrip.LNG, fitted.northeast.longitude, 1e-5);
        TextView distance = accepted.findViewById(R.id.rideAcceptDistance), duration = accepted.findViewById(R.id.rideAcceptDuration);
        // about as far as at the accept: about the road distance and time the server gave
        int road = accepted.getIntent().getIntExtra("OTW_distance", 0), eta = accepted.getIntent().getIntExtra("OTW_ETA", 0);
        // A fix 0.0002 degrees north and east of the start, about 22 m on each axis, leaves the
        // distance close to its value at the accept.
        RideTrip.fix(host, RideTrip.LAT + 0.0002, RideTrip.LNG + 0.0002);
        AppHost.until("the distance", () -> distance.getText().toString().endsWith("km(s)"), 5000);
        // The figures come from integer division by 1000 and by 60: for example, a road distance
        // of 2300 m reads "2 km(s)" and an ETA of 420 s reads "7 min(s)".
        assertEquals(road / 1000 + " km(s)", distance.getText().toString());
        assertEquals(eta / 60 + " min(s)", duration.getText().toString());
        // The car marker sits exactly on the new fix and uses the car icon.
        assertEquals(new LatLng(RideTrip.LAT + 0.0002, RideTrip.LNG + 0.0002), accepted.googleCarMarker.getPosition());
        assertEquals(R.drawable.car_icon, accepted.googleCarMarker.getIcon().getResourceId());
        // 100 m before the pick-up
        RideTrip.fix(host, 3.1588, 101.7124);
        // Near the pick-up the units switch to metres and seconds; 0.0009 degrees of latitude is
        // about 100 m, and the pattern accepts any figure from 100 to 199.
        AppHost.until("the distance", () -> distance.getText().toString().endsWith(" m(s)"), 5000);
        assertTrue(distance.getText().toString(), distance.getText().toString().matches("1\\d\\d m\\(s\\)"));
        assertTrue(duration.getText().toString(), duration.getText().toString().matches("\\d\\d? sec\\(s\\)"));
        assertEquals(3.1588, accepted.googleCarMarker.getPosition().latitude, 1e-9);
        // Two markers after two fixes means the car marker was moved rather than added a second
        // time.
        assertEquals(2, accepted.googleMap.getMarkers().size());   // the pick-up and one car
    }

    @Test
    public void passengersCancelEndsTheRide() throws Exception {
        AppHost host = new AppHost();
        RideCRideAccepted accepted = RideTrip.accepted(host);
        // The backend record is set to match the push before the push is sent.
        AppHost.backend.state.rides.get(9101).status = "cancel";
        AppHost.backend.state.rides.get(9101).cancelledBy = "passenger";
        // The push names the ride and who cancelled it, and the dialog's message repeats who
        // cancelled.
        StartApp.perform(accepted, "push:rideCancel=9101&rideCancelBy=passenger");
        AppHost.until("the cancel", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ride Cancelled", shadowOf(cancelled).getTitle().toString());
        assertEquals("Sorry, this ride has been cancelled by passenger", shadowOf(cancelled).getMessage().toString());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // A notification with tag rideSession and id 0 stays present while the dialog is up and is
        // removed once the dialog is dismissed.
        assertNotNull(shadowOf(notifications).getNotification("rideSession", 0));
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.follow(RideAMain.class, 10000);
        assertEquals(null, shadowOf(notifications).getNotification("rideSession", 0));
        assertTrue(accepted.isFinishing());
    }

    @Test
    public void backFromTheCancelScreenAPassengersCancelShowsOneDialog() throws Exception {
        AppHost host = new AppHost();
        RideCRideAccepted accepted = RideTrip.accepted(host);
        // The cancel screen is opened and left with back before the push arrives, so it has
        // existed once during this ride.
        StartApp.perform(accepted, "tap:xtvtCCancelBtn");
        host.follow(RideZCancel.class, 5000).onBackPressed();
        host.follow(RideCRideAccepted.class, 5000);
        AppHost.backend.state.rides.get(9101).status = "cancel";
        StartApp.perform(accepted, "push:rideCancel=9101&rideCancelBy=passenger");
        AppHost.until("the cancel", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        // Exactly one dialog is showing, so the earlier visit to the cancel screen did not add a
        // second cancel dialog for the same push.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
    }

    @Test
    public void huaweiPathShowsTheRouteAndTheCarOnTheHuaweiMap() throws Exception {
        // Set before the host is built, so the accepted screen takes the Huawei map path.
        System.setProperty("hms.available", "true");
        AppHost host = new AppHost();
        RideCRideAccepted accepted = RideTrip.accepted(host);
        AppHost.until("the Huawei map", () -> accepted.huaweiMap != null, 5000);
        HuaweiMap map = accepted.huaweiMap;
        assertEquals("Origin", map.getMarkers().get(0).getTitle());
        List<com.huawei.hms.maps.model.LatLng> route = map.getPolylines().get(0).getPoints();
        // Counts are compared because the Huawei polyline holds Huawei LatLng points, not the
        // Google ones kept in routePoints.
        assertEquals(accepted.routePoints.size(), route.size());
        assertEquals(RideTrip.LAT, map.getCameraBounds().northeast.latitude, 1e-5);   // fitted to the route from the driver
        RideTrip.fix(host, 3.1600, 101.7150);
        // On this path carMarker is the Huawei car, and it appears only once a fix arrives.
        AppHost.until("the car", () -> accepted.carMarker != null, 5000);
        assertEquals(101.7150, accepted.carMarker.getPosition().longitude, 1e-9);
        assertTrue(map.clickMarker(accepted.carMarker));   // taps on markers do nothing

        // Pick-up works the same from the Huawei screen and is stored on the backend.
        accepted.findViewById(R.id.xtvtCPickUpBtn).performClick();
        host.follow(RideDOnBoard.class, 10000);
        assertEquals("onboard", AppHost.backend.state.rides.get(9101).status);
    }
}

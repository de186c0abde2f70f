/*
 * Builds a ride for the tests in stages, each method calling the one before: signedIn, online,
 * detail, accepted, onBoard. A test asks for the stage it needs and all earlier steps are done for
 * it. All stages run on one AppHost and its shared static backend. fix and backendDown change the
 * GPS position or the backend's reachability between steps.
 */
package com.telbeno.drvpartner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import com.firebase.ui.auth.SignInActivity;
import com.huawei.hms.support.hwid.HuaweiIdSignInActivity;

import app.data.local.prefs.store.AuthHeaderProvider;

import example.backend.Backend;
import example.backend.State;

import java.time.Duration;

/** The driver's way into a ride, as the app joins it: signed in, online, a ride of the list opened and accepted. */
final class RideTrip {
    /** Where the driver is: 1.6 km north-east of the pick-up of ride 9101 (KLCC, row 0 of the list), off its route. */
    static final double LAT = 3.1650, LNG = 101.7250;

    private RideTrip() {
    }

    /** The seeded driver signed in on the path the host offers (Huawei when hms.available is set): the main screen. */
    static RideAMain signedIn(AppHost host) {
        Location last = new Location("gps");
        last.setLatitude(LAT);
        last.setLongitude(LNG);
        // The saved location and the live fix are the same point, so the app sees LAT, LNG
        // whichever it reads.
        AuthHeaderProvider.saveLocation(host.app, last);   // kept from the driver's last session
        host.gpsFix(LAT, LNG);
        // The property is read on every call, so a test that sets it must clear it afterwards.
        Class<? extends Activity> signIn = Boolean.getBoolean("hms.available") ? HuaweiIdSignInActivity.class : SignInActivity.class;
        return host.signedIn("driver@example.com", signIn, RideAMain.class);
    }

    /** A fix from the GPS, a second after the last one (the app asks for one a second at most). */
    static void fix(AppHost host, double lat, double lng) {
        // Two seconds of looper time keep this fix more than the one-second gap from the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.gpsFix(lat, lng);
    }

    /** The backend unreachable while the steps run (a request gets no answer), then back with its state. */
    static void backendDown(Runnable steps) throws Exception {
        // The state is kept before stopping so the new server carries on with the same rides and
        // drivers. The finally block restores it even if a step throws.
        State state = AppHost.backend.state;
        AppHost.backend.stop();
        try {
            steps.run();
        } finally {
            // Port 443 with the host's TLS settings, replacing the static backend every test
            // reads.
            AppHost.backend = new Backend().start(443, AppHost.tls());
            AppHost.backend.state = state;
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Online, the open rides listed. */
    static RideAMain online(AppHost host) {
        RideAMain main = signedIn(host);
        StartApp.perform(main, "tap:notifyActionBarSwitch");
        // The switch must fill the static RideAMain.rideList within 10 seconds.
        AppHost.until("the open rides", () -> !RideAMain.rideList.isEmpty(), 10000);
        return main;
    }

    /** The given row of the open rides tapped. */
    static RideBRideDetail detail(AppHost host, int row) {
        StartApp.perform(online(host), "row:" + row);
        return host.follow(RideBRideDetail.class, 5000);
    }

    /** Ride 9101 accepted: the pick-up screen. */
    static RideCRideAccepted accepted(AppHost host) {
        // Accept goes to the backend, so the pick-up screen gets up to 10 seconds.
        detail(host, 0).findViewById(R.id.rideDetailBtnAccept).performClick();
        return host.follow(RideCRideAccepted.class, 10000);
    }

    /** Ride 9101's passenger picked up: the on-board screen. */
    static RideDOnBoard onBoard(AppHost host) {
        accepted(host).findViewById(R.id.xtvtCPickUpBtn).performClick();
        return host.follow(RideDOnBoard.class, 10000);
    }
}

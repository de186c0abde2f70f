/*
 * Robolectric tests that the main, ride-accepted and on-board screens register a GPS location
 * request and remove it again. Each screen's request is checked against the interval stored in
 * preferences. A GPS fix is then sent through AppHost, and the test waits until that fix reaches
 * its receiver. For the main and ride-accepted screens this shows up as the driver's latitude on
 * the backend; for the on-board screen it shows up in RideDOnBoard's list. After each test the
 * main screen is torn down, so MQTT clients and location subscriptions do not outlive it.
 */
package com.telbeno.drvpartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.data.local.prefs.store.AuthHeaderProvider;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** The request/remove location updates handlers hand the fused location client their receiver's PendingIntent. */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdatesHandlersTest {
    RideAMain main;

    @After
    public void quit() throws Exception {
        MainScreenTest.quit(main);
    }

    /**
     * The shadow of the platform LocationManager records the PendingIntents and requests the app
     * registers.
     */
    static ShadowLocationManager gps(AppHost host) {
        return shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** The request names the stored interval; a fix then reaches the receiver, which lets the condition hold. */
    static void requested(AppHost host, double lat, java.util.function.BooleanSupplier received) {
        // Exactly one PendingIntent must be registered for GPS, so a repeated request would fail
        // here.
        assertEquals(1, gps(host).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size());
        // The interval is read as an int, defaulting to 0, and the request must carry exactly that
        // value.
        long interval = AuthHeaderProvider.prefs(host.app).getInt("LOC_UPDATE_INTERVAL", 0);
        assertTrue(gps(host).getLocationRequests(LocationManager.GPS_PROVIDER).stream().anyMatch(r -> r.getIntervalMillis() == interval));
        // Advances the main looper by ten seconds before the fix is sent, so delayed main-thread
        // work runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.gpsFix(lat, 101.70);
        // Waits up to 10 seconds for the condition; the latitude in the message helps tell
        // failures apart.
        AppHost.until("the fix at " + lat, received, 10000);
    }

    static boolean driverAt(double lat) {
        // Locks the shared backend state while reading it. The comparison is exact, so it holds
        // only once the very latitude sent with the fix has been stored.
        synchronized (AppHost.backend.state) {
            return AppHost.backend.state.drivers.get("driver@example.com").lat == lat;
        }
    }

    @Test
    public void mainScreenSendsFixesToTheBackendUntilRemoved() throws Exception {
        AppHost host = new AppHost();
        main = MainScreenTest.mainScreen(host);
        StartApp.perform(main, "tap:Send my location");
        requested(host, 3.15, () -> driverAt(3.15));
        assertEquals(3.15, AuthHeaderProvider.getLastLocation(host.app).getLatitude(), 1e-9);

        StartApp.perform(main, "tap:Stop sending");
        // After stopping, no PendingIntent may remain for any provider.
        assertTrue(gps(host).getLocationUpdatePendingIntents().isEmpty());
    }

    @Test
    public void rideScreensSendFixesToTheirReceiversUntilRemoved() throws Exception {
        AppHost host = new AppHost();
        main = MainScreenTest.online(host);
        RideCRideAccepted accepted = MainScreenTest.accept(host, main, 1);
        // The handler is called directly with null rather than through a view.
        accepted.requestLocationUpdates(null);
        // updateRideLocation
        requested(host, 3.151, () -> driverAt(3.151));
        // Each screen's check uses a different latitude (3.151 here, 3.152 later), so one fix
        // cannot satisfy another screen's check.
        accepted.removeLocationUpdates(null);
        assertTrue(gps(host).getLocationUpdatePendingIntents().isEmpty());

        // Tapping pick-up moves the ride to the on-board screen.
        StartApp.perform(accepted, "tap:xtvtCPickUpBtn");
        RideDOnBoard onBoard = host.follow(RideDOnBoard.class, 10000);
        onBoard.requestLocationUpdates(null);
        // the receiver adds the device's own fix (the service adds a copy without provider)
        requested(host, 3.152, () -> {
            // Only a fix at 3.152 whose provider is "gps" counts.
            for (Location fix : RideDOnBoard.locationUpdates) if (fix.getLatitude() == 3.152 && "gps".equals(fix.getProvider())) return true;
            return false;
        });
        onBoard.removeLocationUpdates(null);
        assertTrue(gps(host).getLocationUpdatePendingIntents().isEmpty());
    }
}

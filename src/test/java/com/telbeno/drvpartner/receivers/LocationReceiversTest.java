/*
 * Sends the location broadcasts through Android's normal delivery and checks what the two
 * receivers do with them. The updates receiver stores each fix in AuthHeaderProvider's preferences
 * and sends it to the backend only when this process also holds a session token. The publish
 * receiver stores the location its broadcast carries. The driver's latitude in the backend shows
 * whether a send happened.
 */
package com.telbeno.drvpartner.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.auth.FirebaseUser;
import com.telbeno.drvpartner.AppHost;
import com.telbeno.drvpartner.Ride0PreAuth;

import app.data.local.prefs.store.AuthHeaderProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The receivers as Android delivers their broadcasts to them (the fused client's updates carry the fix). */
@RunWith(RobolectricTestRunner.class)
public class LocationReceiversTest {
    /**
     * Fixes use the GPS provider, a fixed bearing of 90 and the current time, so a stored or sent
     * bearing of 90 shows that the fix's own bearing was kept.
     */
    static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setBearing(90);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void updatesWithoutASessionAreKeptButNotSent() throws Exception {
        AppHost host = new AppHost();
        // the app was started by the update alone: a stored token from an earlier sign-in, no session in this process
        AuthHeaderProvider.setUserToken(host.app, new FirebaseUser("u1", "driver@example.com", "Aiman").getIdToken(true).getResult().getToken());
        // Only the stored token was set above; Ride0PreAuth.userToken, which the next test also
        // sets, is left unset.
        host.app.sendBroadcast(new Intent(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES).setPackage(host.app.getPackageName())
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, fix(3.14, 101.69)));
        // The fix is added to the stored location list and also becomes the last location.
        AppHost.until("the fix kept", () -> AuthHeaderProvider.getLocationData(host.app).size() == 1, 5000);
        assertEquals(3.14, AuthHeaderProvider.getLastLocation(host.app).getLatitude(), 1e-9);
        assertEquals(90, AuthHeaderProvider.getLastLocation(host.app).getBearing(), 0);
        JSONObject kept = new JSONObject(AuthHeaderProvider.getLocationData(host.app).iterator().next());
        assertEquals(101.69, kept.getDouble("lng"), 1e-9);
        // The pause and the already-true wait give any send the receiver started time to reach the
        // backend, so a latitude still at 0 means none was made.
        Thread.sleep(500);
        AppHost.until("nothing sent", () -> true, 0);
        assertEquals(0, AppHost.backend.state.drivers.get("driver@example.com").lat, 0);
    }

    @Test
    public void updatesInASessionReachDispatch() throws Exception {
        AppHost host = new AppHost();
        // Setting the in-process token as well as the stored one is what makes the same broadcast
        // lead to a send.
        Ride0PreAuth.userToken = new FirebaseUser("u1", "driver@example.com", "Aiman").getIdToken(true).getResult().getToken();
        AuthHeaderProvider.setUserToken(host.app, Ride0PreAuth.userToken);
        host.app.sendBroadcast(new Intent(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES).setPackage(host.app.getPackageName())
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, fix(3.14, 101.69)));
        AppHost.until("the fix sent", () -> AppHost.backend.state.drivers.get("driver@example.com").lat == 3.14, 5000);
        assertEquals(90, AppHost.backend.state.drivers.get("driver@example.com").bearing, 0);
    }

    @Test
    public void publishBroadcastKeepsItsLocationAndIgnoresOneWithout() throws Exception {
        AppHost host = new AppHost();
        Intent publish = new Intent(LocationPublishBroadcastReceiver.ACTION_PROCESS_LOCATION_UPDATES).setPackage(host.app.getPackageName());
        // A copy of publish carries the extra, so publish itself goes out without a location the
        // second time.
        host.app.sendBroadcast(new Intent(publish).putExtra("location", fix(3.13, 101.68)));
        AppHost.until("the location kept", () -> AuthHeaderProvider.getLastLocation(host.app).getLatitude() == 3.13, 5000);
        host.app.sendBroadcast(publish);
        AppHost.until("the broadcast handled", () -> true, 0);
        // The broadcast without a location leaves the last stored location at 3.13 instead of
        // clearing it.
        assertEquals(3.13, AuthHeaderProvider.getLastLocation(host.app).getLatitude(), 1e-9);
        // A positive expiry shows the receiver also stamped an update expiry in preferences.
        assertTrue(AuthHeaderProvider.prefs(host.app).getLong("LAST_LOCATION_UPDATE_EXPIRY", 0) > 0);
    }
}

/*
 * Runs the location publishing service through its life. While the driver is online, each GPS fix
 * is stored in preferences, sent as a local foreground broadcast and published over MQTT to
 * dispatch topics, which the tests watch with their own MQTT client. The drive helper keeps
 * feeding fixes and advancing the main looper until a message for the wanted latitude arrives, so
 * the tests do not depend on how often the service publishes. Going offline, unbinding and
 * destroying the service are each checked by what stops: location listeners, the broker
 * connection, the running flag, broadcasts and the service's timer. The main field keeps the main
 * screen so the after step can quit it.
 */
package com.telbeno.drvpartner.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telbeno.drvpartner.AppHost;
import com.telbeno.drvpartner.MainScreenTest;
import com.telbeno.drvpartner.RideAMain;
import com.telbeno.drvpartner.RideLDriverMenu;

import app.data.local.prefs.store.AuthHeaderProvider;

import java.time.Duration;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationPublishServiceTest {
    RideAMain main;

    @After
    public void quit() throws Exception {
        MainScreenTest.quit(main);
    }

    /** The car moves east along the latitude, a fix every 4 s, until dispatch has received one; returns it. */
    static JSONObject drive(AppHost host, List<JSONObject> received, double lat, double lng) {
        // The array has one element because the lambda may not reassign a local; each pass moves
        // the fix 0.0001 degrees of longitude east, roughly 11 m near the equator, so consecutive
        // fixes differ.
        double[] east = {lng};
        AppHost.until("a fix at " + lat + " on the broker", () -> {
            // Latitudes are compared exactly, so the service must publish the fix's latitude
            // unchanged.
            for (JSONObject message : received) if (message.optDouble("lat") == lat) return true;
            // Four seconds of main-looper time pass before each new fix, so the service's timed
            // work can run between fixes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            host.gpsFix(lat, east[0] += 0.0001);
            return false;
        }, 15000);
        // The search is repeated to return the matching message once the wait has seen it.
        for (JSONObject message : received) if (message.optDouble("lat") == lat) return message;
        throw new AssertionError();
    }

    static List<JSONObject> subscribe(MqttClient dispatch, String topic) throws Exception {
        // A copy-on-write list is used because the MQTT callback adds to it from the client's
        // thread while the test iterates on its own.
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        dispatch.subscribe(topic, (t, message) -> received.add(new JSONObject(new String(message.getPayload()))));
        return received;
    }

    @Test
    public void onlineFixesAreStoredBroadcastAndPublishedAndGoingOfflineStopsIt() throws Exception {
        AppHost host = new AppHost();
        main = MainScreenTest.online(host);
        // The service is taken from the main screen that bound it.
        LocationPublishService service = main.locationService;
        List<Location> broadcast = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getParcelableExtra("com.telbeno.drvpartner.extra.LOCATION"));
            }
        }, new IntentFilter("com.telbeno.drvpartner.action.ACTION_FOREGROUND_ONLY_LOCATION_BROADCAST"));
        MqttClient dispatch = MainScreenTest.dispatch(host.app);
        // Online fixes for driver 101 are published on this topic.
        List<JSONObject> online = subscribe(dispatch, "dispatch/driver/online/101");

        JSONObject published = drive(host, online, 3.16, 101.7123);
        // Fixes published while online carry a bearing, unlike the pickup fixes in the last test.
        assertTrue(published.has("bearing"));
        Location stored = AuthHeaderProvider.getLastLocation(host.app);
        assertEquals(3.16, stored.getLatitude(), 1e-9);
        assertEquals(3.16, broadcast.get(broadcast.size() - 1).getLatitude(), 1e-9);

        // the driver leaves the main screen: with its last client gone the service keeps a foreground notification
        openMenu(host);
        // onUnbind is called directly, as the unbinding of the service's last client once the menu
        // covers the main screen.
        service.onUnbind(new Intent(host.app, LocationPublishService.class));
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("You are currently online", foreground.extras.getString(Notification.EXTRA_TITLE));
        drive(host, online, 3.17, 101.7123);
        // The foreground notification under the service's notificationId is updated after a fix,
        // so its text now names the newer position.
        Notification refreshed = shadowOf((android.app.NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(service.notificationId);
        // The text shows the latitude to six decimals, so 3.17 appears as 3.170000.
        assertTrue(refreshed.extras.getString(Notification.EXTRA_TEXT).startsWith("Your location: (3.170000,"));

        // Closing the menu returns to the main screen, where the notify switch takes the driver
        // offline.
        host.top().finish();
        host.follow(RideAMain.class, 5000);
        MainScreenTest.answered();
        main.notifySwitch.performClick();
        MainScreenTest.answered();
        LocationManager gps = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // Once offline, the service no longer listens to the GPS provider, its MQTT client is
        // disconnected and the running flag in preferences is cleared.
        assertFalse(shadowOf(gps).getLocationUpdateListeners().contains(service));
        assertFalse(service.publisher.client.isConnected());
        assertFalse(AuthHeaderProvider.isServiceRunning(host.app));
        dispatch.disconnect();
    }

    @Test
    public void aDestroyedServiceHearsNoMoreFixesAndStopsItsTimer() throws Exception {
        AppHost host = new AppHost();
        // The service is built without binding or starting it, subscribed to updates, then
        // destroyed before any fix arrives.
        ServiceController<LocationPublishService> controller = Robolectric.buildService(LocationPublishService.class).create();
        controller.get().subscribeToLocationUpdates();
        controller.destroy();
        List<Intent> broadcast = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent);
            }
        }, new IntentFilter("com.telbeno.drvpartner.action.ACTION_FOREGROUND_ONLY_LOCATION_BROADCAST"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(3.16);
        fix.setLongitude(101.71);
        // A location saved to preferences after destruction must produce no foreground broadcast
        // once the looper has run.
        AuthHeaderProvider.saveLocation(host.app, fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), broadcast);
        // java.util.Timer rejects new tasks with IllegalStateException once it is cancelled, so
        // this shows that destroy cancelled the service's timer.
        assertThrows(IllegalStateException.class, () -> controller.get().timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    static void openMenu(AppHost host) {
        // Opens the driver menu through the top screen's slide menu item and waits until the menu
        // is on top.
        shadowOf(host.top()).clickMenuItem(com.telbeno.drvpartner.R.id.slide_menu);
        host.follow(RideLDriverMenu.class, 5000);
    }

    @Test
    public void pickupFixesArePublishedToTheRideTopicWithDistanceAndEtaToThePickup() throws Exception {
        AppHost host = new AppHost();
        main = MainScreenTest.online(host);
        MainScreenTest.accept(host, main, 1);   // ride 9102, picked up at Bukit Bintang
        MqttClient dispatch = MainScreenTest.dispatch(host.app);
        // Pickup fixes for ride 9102 are published on this ride-specific topic.
        List<JSONObject> pickup = subscribe(dispatch, "dispatch/ride/9102/pickup");

        JSONObject published = drive(host, pickup, 3.15, 101.7);
        Location fix = new Location("");
        fix.setLatitude(published.getDouble("lat"));
        fix.setLongitude(published.getDouble("lng"));
        Location bukitBintang = new Location("");
        bukitBintang.setLatitude(3.1466);
        bukitBintang.setLongitude(101.7110);
        // The expected values scale the stored ride distance and ETA by the fix's straight-line
        // distance to the pickup, divided by the stored ride radius; a fix near (3.15, 101.70)
        // lies about 1.27 km from the pickup at (3.1466, 101.7110).
        float share = fix.distanceTo(bukitBintang) / AuthHeaderProvider.getRideRadius(host.app);
        assertEquals(share * AuthHeaderProvider.getRideDistance(host.app), published.getDouble("dist"), 0.5);
        assertEquals(share * AuthHeaderProvider.getRideEta(host.app), published.getDouble("eta"), 0.5);
        // Requires a distance well above zero, so the proportion checks above cannot pass
        // trivially.
        assertTrue(published.getDouble("dist") > 100);
        // Pickup messages carry no bearing.
        assertFalse(published.has("bearing"));
        dispatch.disconnect();
    }
}

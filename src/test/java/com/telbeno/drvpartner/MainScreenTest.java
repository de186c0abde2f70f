/*
 * Main-screen tests, plus helpers that other tests reuse: signing the seeded driver in, going
 * online, accepting a ride, acting as the dispatch side over MQTT, and waiting for in-flight
 * requests. The backend state in AppHost and RideAMain's ride list and adapter are static and
 * shared across tests. Because of that, each test stores its main screen, and quit tears it down
 * afterwards: it disconnects MQTT, stops location updates and drains pending requests. The tests
 * drive the screen through clicks, StartApp actions, local broadcasts and MQTT messages, then
 * check the views, preferences, notifications and backend records.
 */
package com.telbeno.drvpartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.ui.auth.SignInActivity;
import com.huawei.hms.support.hwid.HuaweiIdSignInActivity;

import app.data.local.prefs.store.AuthHeaderProvider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    RideAMain main;

    /** The seeded driver 101, last seen at KLCC (inside queue zone 7), signed in on the main screen. */
    public static RideAMain mainScreen(AppHost host) {
        return mainScreen(host, SignInActivity.class);
    }

    static RideAMain mainScreen(AppHost host, Class<? extends android.app.Activity> signIn) {
        // The position is stored before sign-in, so the ride list's pick-up distances are measured
        // from it.
        Location klcc = new Location(LocationManager.GPS_PROVIDER);
        klcc.setLatitude(3.1579);
        klcc.setLongitude(101.7123);
        AuthHeaderProvider.saveLocation(host.app, klcc);
        return host.signedIn("driver@example.com", signIn, RideAMain.class);
    }

    /** The driver turns the online switch on and the answer has come. */
    public static RideAMain online(AppHost host) {
        RideAMain main = mainScreen(host);
        // The click sends the online request; answered waits for it and for its reply to be
        // handled.
        main.notifySwitch.performClick();
        answered();
        return main;
    }

    /** The driver opens a listed ride and accepts it. */
    public static RideCRideAccepted accept(AppHost host, RideAMain main, int row) {
        // "row:n" opens the n-th listed ride, counting from 0.
        StartApp.perform(main, "row:" + row);
        StartApp.perform(host.follow(RideBRideDetail.class, 5000), "tap:rideDetailBtnAccept");
        return host.follow(RideCRideAccepted.class, 10000);
    }

    /** The dispatch side's own client on the broker. */
    public static MqttClient dispatch(Context app) throws Exception {
        // The nanoTime suffix gives every dispatch client a distinct id, so it never takes over
        // the app's connection. The null persistence argument means nothing is stored on disk.
        MqttClient client = new MqttClient("ssl://broker.example:8883", "dispatch" + System.nanoTime(), null);
        MqttConnectOptions options = new MqttConnectOptions();
        // The client signs in with the same broker credentials the app reads from its resources.
        options.setUserName(app.getString(R.string.mqtt_username));
        options.setPassword(app.getString(R.string.mqtt_password).toCharArray());
        client.connect(options);
        return client;
    }

    /** Dispatch sends the message again each second until the app has it (the app subscribes once it is connected). */
    public static void publish(MqttClient dispatch, String topic, String payload, BooleanSupplier received) {
        // A one-element array lets the lambda update the last send time. It starts at 0, so the
        // first check publishes at once.
        long[] sent = {0};
        AppHost.until(payload + " on " + topic, () -> {
            // The message is sent again only when more than 1000 ms have passed since the last
            // send. Over the 10-second wait that is about ten sends at most.
            if (System.currentTimeMillis() - sent[0] > 1000) {
                try {
                    dispatch.publish(topic, new MqttMessage(payload.getBytes()));
                } catch (MqttException e) {
                    // BooleanSupplier cannot throw checked exceptions, so a publish failure is
                    // rethrown unchecked and ends the wait.
                    throw new IllegalStateException(e);
                }
                sent[0] = System.currentTimeMillis();
            }
            return received.getAsBoolean();
        }, 10000);
    }

    /**
     * The app's MQTT clients go, so that the next test's clients of the same driver keep the broker, and its requests
     * in flight are answered, so that none fills the shared ride list during the next test.
     */
    public static void quit(RideAMain main) throws Exception {
        if (main == null) return;
        // Only a connected client is disconnected; disconnecting one that is not connected is
        // skipped.
        if (main.mqttConnection != null && main.mqttConnection.client.isConnected()) main.mqttConnection.client.disconnect();
        if (main.locationService != null) main.locationService.unsubscribeFromLocationUpdates();
        answered();
    }

    /** The app's requests in flight are answered and their answers handled. */
    public static void answered() {
        CountDownLatch answered = new CountDownLatch(1);
        // A serial executor runs tasks in order, so this countdown runs only after every AsyncTask
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        AppHost.until("the requests answered", () -> answered.getCount() == 0, 15000);
        // Idling the main looper then runs the main-thread callbacks those tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void quit() throws Exception {
        quit(main);
    }

    @Test
    public void openRidesAreListedFromTheStoredPositionAndTheEmptyStateShows() throws Exception {
        AppHost host = new AppHost();
        main = mainScreen(host);
        assertEquals(View.VISIBLE, main.noJobLayout.getVisibility());
        main.notifySwitch.performClick();
        // The progress layout must show straight after the click, before any reply arrives.
        assertEquals(View.VISIBLE, main.progressLayout.getVisibility());
        // The seeded backend is expected to list three open rides.
        AppHost.until("the list", () -> main.progressLayout.getVisibility() == View.GONE && RideAMain.rideAdapter.getItemCount() == 3, 10000);
        assertEquals(View.GONE, main.noJobLayout.getVisibility());
        // ride 9101 starts where the driver is; 9102 at Bukit Bintang, about 1.3 km away
        assertEquals(0, RideAMain.rideList.get(0).pickUpDistance, 1);
        // The tolerances are 1 m for the ride at the driver's position and 30 m around 1260 m for
        // the second ride.
        assertEquals(1260, RideAMain.rideList.get(1).pickUpDistance, 30);

        StartApp.perform(main, "row:1");
        RideBRideDetail detail = host.follow(RideBRideDetail.class, 5000);
        assertEquals("9102", ((com.telbeno.drvpartner.models.RideInfo) detail.getIntent().getParcelableExtra("rideDetail")).rideId);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rideDetailBtnAccept).getVisibility());

        // Marking every ride accepted on the backend means the reload on returning finds no open
        // rides.
        for (example.backend.State.Ride ride : AppHost.backend.state.rides.values()) ride.status = "accepted";
        detail.finish();
        host.follow(RideAMain.class, 5000);
        AppHost.until("the empty list", () -> RideAMain.rideAdapter.getItemCount() == 0 && main.noJobLayout.getVisibility() == View.VISIBLE, 10000);
    }

    @Test
    public void switchOnQueuesAndSubscribesOffEmptiesTheListAndARefusalRevertsIt() throws Exception {
        AppHost host = new AppHost();
        main = online(host);
        assertTrue(AppHost.backend.state.drivers.get("driver@example.com").online);
        assertTrue(main.notifySwitch.isChecked());
        assertTrue(AuthHeaderProvider.isServiceRunning(host.app));
        // driver 102 was queued in zone 7 before
        assertEquals(View.VISIBLE, main.queueNoText.getVisibility());
        // The label shows this driver's place in the queue, second in zone 7.
        assertEquals("2", main.queueNoText.getText().toString());
        assertEquals(7, AuthHeaderProvider.prefs(host.app).getInt("QUEUE_ID", 0));
        assertEquals("dispatch/queue/7", main.mqttConnection.subscribeTopic);
        AppHost.until("subscribed", () -> main.mqttConnection.client.isConnected(), 10000);

        main.notifySwitch.performClick();
        answered();
        assertFalse(AppHost.backend.state.drivers.get("driver@example.com").online);
        assertEquals(0, RideAMain.rideAdapter.getItemCount());
        assertEquals(View.VISIBLE, main.noJobLayout.getVisibility());
        assertEquals(View.GONE, main.queueNoText.getVisibility());
        // Going offline removes QUEUE_ID from preferences rather than setting it to zero.
        assertFalse(AuthHeaderProvider.prefs(host.app).contains("QUEUE_ID"));
        assertFalse(AuthHeaderProvider.isServiceRunning(host.app));

        // the backend no longer knows the session: the switch goes back and its message shows
        AuthHeaderProvider.setUserToken(host.app, "unknown");
        main.notifySwitch.performClick();
        answered();
        // The refused request puts the switch back off and leaves the service stopped.
        assertFalse(main.notifySwitch.isChecked());
        assertFalse(AuthHeaderProvider.isServiceRunning(host.app));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please sign in again.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void huaweiDriverGoesOnlineTheSameWay() throws Exception {
        System.setProperty("hms.available", "true");
        // The finally block clears the property even when an assertion fails, so later tests take
        // the Google path.
        try {
            AppHost host = new AppHost();
            main = mainScreen(host, HuaweiIdSignInActivity.class);
            main.notifySwitch.performClick();
            answered();
            assertEquals(3, RideAMain.rideAdapter.getItemCount());
            assertEquals("2", main.queueNoText.getText().toString());
            assertTrue(AppHost.backend.state.drivers.get("driver@example.com").online);
        } finally {
            System.clearProperty("hms.available");
        }
    }

    @Test
    public void queueNumberFromDispatchUpdatesTheLabelAndNotifiesWithTheTextForItsRange() throws Exception {
        AppHost host = new AppHost();
        main = online(host);
        MqttClient dispatch = dispatch(host.app);
        List<Integer> queue = AppHost.backend.state.zones.get(7).queue;
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each case pairs a queue position with a phrase the notification text must contain for
        // that range.
        Object[][] cases = {{3, "just around the corner"}, {7, "almost there"}, {12, "Be patient"}};
        for (Object[] c : cases) {
            int position = (Integer) c[0];
            queue.clear();
            // Fills the queue with position - 1 other drivers, then driver 101. For example,
            // position 3 gives 901, 902, 101, so 101 is third.
            for (int i = 1; i < position; i++) queue.add(900 + i);
            queue.add(101);
            // The payload is the backend's own queue positions for zone 7 as a string. It is
            // resent until the label shows the expected position.
            publish(dispatch, "dispatch/queue/7", AppHost.backend.state.queuePositions(7).toString(),
                    () -> main.queueNoText.getText().toString().equals(String.valueOf(position)));
            // The notification is looked up by tag "newQueueNumber" and id 0, so each case reads
            // the latest one posted.
            Notification posted = shadowOf(notifications).getNotification("newQueueNumber", 0);
            assertEquals("Your current queue number is " + position, posted.extras.getString(Notification.EXTRA_TITLE));
            assertTrue(posted.extras.getString(Notification.EXTRA_TEXT), posted.extras.getString(Notification.EXTRA_TEXT).contains((String) c[1]));
            assertEquals(position, AuthHeaderProvider.prefs(host.app).getInt("QUEUE_NO", 0));
        }
        dispatch.disconnect();
    }

    @Test
    public void localBroadcastsRefreshTheListMoveInAndOutOfTheZoneAndOpenTheInvite() throws Exception {
        AppHost host = new AppHost();
        main = online(host);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);

        // With ride 9103 no longer open, the refresh triggered by the broadcast should list two
        // rides.
        AppHost.backend.state.rides.get(9103).status = "accepted";
        broadcasts.sendBroadcast(new Intent("BroadcastAlert").putExtra("newJob", true));
        AppHost.until("the refresh", () -> RideAMain.rideAdapter.getItemCount() == 2, 10000);

        // Leaving the zone carries queue id -1; the label hides and IN_QUEUE_NO turns false.
        broadcasts.sendBroadcast(new Intent("BroadcastQueueZone").putExtra("outOfZone", true).putExtra("enterZone", false).putExtra("queueID", -1));
        AppHost.until("out of the zone", () -> main.queueNoText.getVisibility() == View.GONE, 5000);
        assertFalse(AuthHeaderProvider.prefs(host.app).getBoolean("IN_QUEUE_NO", true));

        // Entering zone 8 shows the label again and moves the MQTT subscription to that zone's
        // topic.
        broadcasts.sendBroadcast(new Intent("BroadcastQueueZone").putExtra("outOfZone", false).putExtra("enterZone", true).putExtra("queueID", 8));
        AppHost.until("in the zone", () -> main.queueNoText.getVisibility() == View.VISIBLE, 5000);
        assertTrue(AuthHeaderProvider.prefs(host.app).getBoolean("IN_QUEUE_NO", false));
        assertEquals("dispatch/queue/8", main.mqttConnection.subscribeTopic);

        broadcasts.sendBroadcast(new Intent("BroadcastNewJob"));
        // A new-job broadcast while the main screen is open leads to the invite screen.
        host.follow(xtvt7RideInvite.class, 5000);
    }

    /** How many times the receiver is registered with the app's local broadcasts. */
    @SuppressWarnings("unchecked")
    static int registrations(Context app, BroadcastReceiver receiver) throws Exception {
        // Reads LocalBroadcastManager's private mReceivers field by reflection. It maps each
        // receiver to its registration records.
        java.lang.reflect.Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        List<?> records = ((Map<?, List<?>>) receivers.get(LocalBroadcastManager.getInstance(app))).get(receiver);
        // A receiver that was never registered has no entry and counts as 0.
        return records == null ? 0 : records.size();
    }

    @Test
    public void backFromTheProfileTwiceEachReceiverIsRegisteredOnce() throws Exception {
        AppHost host = new AppHost();
        main = mainScreen(host);
        // The screen is left for the profile and returned to twice. After that, each receiver must
        // still hold exactly one registration.
        for (int i = 0; i < 2; i++) {
            ProfileTest.fromMenu(host, main, R.id.xtvt_l_profile_txt, RideE_Profile.class).finish();
            host.follow(RideAMain.class, 5000);
        }
        assertEquals(1, registrations(host.app, main.alertReceiver));
        assertEquals(1, registrations(host.app, main.queueZoneReceiver));
    }

    @Test
    public void aClosedMainScreenOpensNoInvite() throws Exception {
        AppHost host = new AppHost();
        main = online(host);
        accept(host, main, 0);   // the accepted ride takes the task's place
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("BroadcastNewJob"));
        // Idling runs the broadcast's handling. No activity may be started, since the main screen
        // is no longer the open task.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void menuEntriesProfileIconAndLinksOpenTheirScreens() throws Exception {
        AppHost host = new AppHost();
        main = mainScreen(host);
        StartApp.perform(main, "tap:tvDriverName");
        host.follow(RideE_Profile.class, 5000).finish();
        host.follow(RideAMain.class, 5000);

        // Each entry pairs a menu view's id with the screen it must open.
        Object[][] entries = {{"xtvt_l_profile_txt", RideE_Profile.class}, {"xtvt_l_wallet_icon", RideFWalletInfo.class},
                {"xtvt_l_rides_txt", RideMRideHistory.class}, {"messageIcon", xtvtSNotificationMessage.class},
                {"xtvt_l_home_txt", RideAMain.class}};
        for (Object[] entry : entries) {
            StartApp.perform(main, "menu:slide_menu");
            RideLDriverMenu menu = host.follow(RideLDriverMenu.class, 5000);
            StartApp.perform(menu, "tap:" + entry[0]);
            @SuppressWarnings("unchecked")
            android.app.Activity opened = host.follow((Class<android.app.Activity>) entry[1], 5000);
            // The menu finishes itself whenever an entry is chosen.
            assertTrue(menu.isFinishing());
            // The home entry brings back the main screen itself, which must stay open, so only
            // other screens are finished.
            if (opened != main) opened.finish();
            host.follow(RideAMain.class, 5000);
        }

        // Each label, when tapped, must start an ACTION_VIEW intent with exactly the paired
        // address.
        String[][] links = {{"Amcare", "https://bit.ly/Amcare"}, {"Car wrap", "https://rideco.example/carwrapreg"},
                {"LPKP Sabah", "https://rideco.example/lpkpsabah"}, {"Pemerkasa", "https://rideco.example/pemerkasa"},
                {"Permai", "https://rideco.example/permai"}, {"SOCSO", "https://forms.office.com/Pages/ResponsePage.aspx?id=FORM_ID"}};
        for (String[] link : links) {
            StartApp.perform(main, "tap:" + link[0]);
            Intent browser = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(link[1], browser.getDataString());
        }
    }
}

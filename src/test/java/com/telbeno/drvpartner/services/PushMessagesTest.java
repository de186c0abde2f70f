/*
 * Replays data messages the way the Firebase and Huawei push hosts deliver them, and checks the
 * app's two messaging services against a table of cases. Each case runs on a fresh AppHost with
 * the main screen's visibility flag set first. It records local broadcasts on the three app
 * actions, looks up the posted notification by tag and id 0, and reads QUEUE_ID from preferences.
 * The deliver helper builds each host's message from one shared "key=value&..." form, so a row can
 * be listed for either service. The after step restores the static visibility flag for the
 * following case.
 */
package com.telbeno.drvpartner.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telbeno.drvpartner.AppHost;
import com.telbeno.drvpartner.R;
import com.telbeno.drvpartner.RideAMain;

import app.data.local.prefs.store.AuthHeaderProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

/**
 * Each data message on each push service, as the push host hands it to the app's own service: the local broadcast
 * it sends (action and extras), the notification it posts (tag, channel, raw sound, title, text, the screen it
 * opens) and the queue it stores. A message with none of the app's keys does nothing.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PushMessagesTest {
    /**
     * The name pattern joins the service and the case, giving test names such as "fcm queueNo".
     */
    @Parameters(name = "{0} {1}")
    public static List<Object[]> cases() {
        String zone = "{\"outOfZone\":false,\"enterZone\":true,\"queueID\":8}";
        // The text holds a pipe, so in the notification field it fills both the title and the text
        // slots.
        String ride = "SampleRide Driver|Hey, here's new ride. Check it out!";
        // A broadcast text lists the action and then only the extras present, in the order newJob,
        // outOfZone, enterZone, queueID, cancelledBy; an empty opens slot means the notification
        // opens no screen, and a seventh slot means it is gone 5 s later; an unreadable queueZone
        // still broadcasts, with enterZone false and queueID -1, and stores -1.
        return Arrays.asList(new Object[][]{
                // service, case, data, main screen visible, broadcast, notification (tag|channel|sound|title|text|opens[|gone after 5 s]), QUEUE_ID
                {"fcm", "rideOfferList", "rideOfferList=1", true, "BroadcastAlert newJob=true",
                        "newRideNotification|newRideNotification|ring_sound_mycar|" + ride + "|Ride0PreAuth|gone after 5 s", null},
                {"fcm", "rideOfferList, main screen hidden", "rideOfferList=1", false, null,
                        "newRideNotification|newRideNotification|ring_sound_mycar|" + ride + "|Ride0PreAuth", null},
                {"fcm", "queueNo", "queueNo=3", true, null,
                        "newRideNotification|newRideNotification|ping|" + ride + "|Ride0PreAuth|gone after 5 s", null},
                {"fcm", "queueZone", "queueZone=" + zone, true, "BroadcastQueueZone outOfZone=false enterZone=true queueID=8", null, 8},
                {"fcm", "queueZone unreadable", "queueZone=[", true, "BroadcastQueueZone outOfZone=false enterZone=false queueID=-1", null, -1},
                {"fcm", "rideCancel", "rideCancel=9101&rideCancelBy=passenger", true, "FirebaseMessage cancelledBy=passenger",
                        "rideSession|rideSession|ping|SampleRide - Ride Cancelled|Sorry, this ride has been cancelled by passenger|", null},
                {"fcm", "rideCancel, a name with a space", "rideCancel=9101&rideCancelBy=Ali Baba", true, "FirebaseMessage cancelledBy=Ali Baba",
                        "rideSession|rideSession|ping|SampleRide - Ride Cancelled|Sorry, this ride has been cancelled by Ali Baba|", null},
                {"fcm", "reloadSuccess", "reloadSuccess=12.5", true, null, "reloadSuccess|reloadSuccess|ping|Reload Success|"
                        + "Hi, thank you for your reload. Your reload of RM12.50 has been successfully credited into your wallet.|", null},
                {"fcm", "rideInvite", "rideInvite=30000", true, null,
                        "rideInviteNotification|rideInvite|ring_sound_mycar|Ada Job|Nak tak?|xtvt7RideInvite", null},
                {"fcm", "unknown key", "promo=1", true, null, null, null},
                {"hms", "rideOfferList", "rideOfferList=1", true, "BroadcastAlert newJob=true",
                        "newRideNotification|newRideNotification|ring_sound_mycar|" + ride + "|", null},
                {"hms", "rideOfferList, main screen hidden", "rideOfferList=1", false, null,
                        "newRideNotification|newRideNotification|ring_sound_mycar|" + ride + "|", null},
                {"hms", "queueNo", "queueNo=3", true, null, "newRideNotification|newRideNotification|ping|" + ride + "|", null},
                {"hms", "queueZone", "queueZone=" + zone, true, "BroadcastQueueZone outOfZone=false enterZone=true queueID=8", null, 8},
                {"hms", "rideCancel", "rideCancel=9101&rideCancelBy=passenger", true, "FirebaseMessage cancelledBy=passenger",
                        "rideSession|rideSession|ping|SampleRide - Ride Cancelled|Sorry, this ride has been cancelled by passenger|", null},
                {"hms", "unknown key", "promo=1", true, null, null, null},
        });
    }

    /**
     * The case name only labels the test, so it is not kept.
     */
    private final String service, data, broadcast, notification;
    private final boolean mainVisible;
    private final Integer queueId;

    public PushMessagesTest(String service, String name, String data, boolean mainVisible, String broadcast,
                            String notification, Integer queueId) {
        this.service = service;
        this.data = data;
        this.mainVisible = mainVisible;
        this.broadcast = broadcast;
        this.notification = notification;
        this.queueId = queueId;
    }

    /** Hands the data pairs ("key=value&...") to the service in its push host's form. */
    public static void deliver(String service, String data) {
        // The same pairs are built twice: as strings in a Bundle for the Firebase message, and in
        // a JSON object for the Huawei one.
        Bundle message = new Bundle();
        JSONObject json = new JSONObject();
        for (String pair : data.split("&")) {
            // Each pair is split at its first = only, so a value may itself contain one; a pair
            // with no = would fail on kv[1].
            String[] kv = pair.split("=", 2);
            message.putString(kv[0], kv[1]);
            try {
                // A value starting with { goes in as a nested object; anything else, including
                // "[", stays a string.
                json.put(kv[0], kv[1].startsWith("{") ? new JSONObject(kv[1]) : kv[1]);
            } catch (JSONException e) {
                // The exception is rethrown unchecked so deliver needs no throws clause; a value
                // starting with { that is not valid JSON ends up here.
                throw new IllegalArgumentException(e);
            }
        }
        if (service.equals("fcm")) {
            // Each delivery builds and creates a new service instance and calls onMessageReceived
            // on it directly.
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                    .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(message));
        } else {
            Bundle hms = new Bundle();
            hms.putString("data", json.toString());   // HMS hands over the data as one JSON text
            Robolectric.buildService(MyHMSMessagingService.class).create().get()
                    .onMessageReceived(new com.huawei.hms.push.RemoteMessage(hms));
        }
    }

    @Test
    public void messageBroadcastsNotifiesAndQueuesAsItsKeysSay() throws Exception {
        AppHost host = new AppHost();
        // Set before delivery, since the services read this static flag; for rideOfferList it
        // decides whether the notification also comes with a broadcast.
        RideAMain.isActivityVisible = mainVisible;
        List<String> broadcasts = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder text = new StringBuilder(intent.getAction());
                // Only these extras are recorded, always in this order, so the expected text does
                // not depend on the order the service added them.
                for (String key : new String[]{"newJob", "outOfZone", "enterZone", "queueID", "cancelledBy"}) {
                    if (intent.hasExtra(key)) text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                }
                broadcasts.add(text.toString());
            }
        };
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(host.app);
        // One receiver serves all three actions, so a message that sends none of them leaves the
        // list empty.
        for (String action : new String[]{"BroadcastAlert", "BroadcastQueueZone", "FirebaseMessage"}) {
            local.registerReceiver(receiver, new IntentFilter(action));
        }

        deliver(service, data);
        // LocalBroadcastManager delivers its asynchronous broadcasts on the main looper, so the
        // looper is run to idle before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(broadcast == null ? List.of() : List.of(broadcast), broadcasts);
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification == null) {
            assertEquals(0, shadowOf(manager).size());
        } else {
            // The -1 limit keeps trailing empty fields, so an empty opens slot still exists as
            // n[5].
            String[] n = notification.split("\\|", -1);
            Notification posted = shadowOf(manager).getNotification(n[0], 0);
            assertNotNull(posted);
            assertEquals(n[1], posted.getChannelId());
            Uri sound = manager.getNotificationChannel(n[1]).getSound();
            // The channel's sound must be an android.resource URI in the app's package ending in a
            // numeric resource ID, whose entry name is then compared with the expected raw sound.
            assertEquals("android.resource://com.telbeno.drvpartner/" + Integer.parseInt(sound.getLastPathSegment()), sound.toString());
            assertEquals(n[2], host.app.getResources().getResourceEntryName(Integer.parseInt(sound.getLastPathSegment())));
            assertEquals(R.drawable.mycar_now, posted.getSmallIcon().getResId());
            assertEquals(n[3], posted.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(n[4], posted.extras.getString(Notification.EXTRA_TEXT));
            // A full-screen intent is used when present, otherwise the content intent; the short
            // class name loses its leading dot to match the table, and no intent gives "".
            PendingIntent opens = posted.fullScreenIntent != null ? posted.fullScreenIntent : posted.contentIntent;
            assertEquals(n[5], opens == null ? "" : shadowOf(opens).getSavedIntent().getComponent().getShortClassName().replace(".", ""));
            // After five more seconds the notification is gone exactly when the case has a seventh
            // slot, and still posted otherwise.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(n.length > 6, shadowOf(manager).getNotification(n[0], 0) == null);
        }
        if (queueId == null) {
            // Cases without a queue ID must leave the key unset altogether, not written as 0.
            assertTrue(!AuthHeaderProvider.prefs(host.app).contains("QUEUE_ID"));
        } else {
            assertEquals((int) queueId, AuthHeaderProvider.prefs(host.app).getInt("QUEUE_ID", 0));
        }
    }

    @After
    public void mainScreenAsAtStart() {
        // The static flag outlives the test, so it is set back to visible for the cases that
        // expect it.
        RideAMain.isActivityVisible = true;
    }
}

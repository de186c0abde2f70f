/*
 * Receives Firebase Cloud Messaging pushes and turns the keys of each data payload into local
 * broadcasts, a stored queue id and system notifications. onMessageReceived tests each key on its
 * own, so one message can trigger several branches. The rideOfferList and queueNo keys go through
 * showRideNotification, and queueZone is broadcast and saved through AuthHeaderProvider. The
 * rideCancel, reloadSuccess and rideInvite keys are read from a JSON copy of the data map. Every
 * path that posts a notification registers its channel on Android O and later before posting, and
 * posts under a string tag with id 0, so a later post with the same tag replaces an earlier one
 * still shown.
 */
package com.telbeno.drvpartner.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telbeno.drvpartner.R;
import com.telbeno.drvpartner.Ride0PreAuth;
import com.telbeno.drvpartner.RideAMain;
import com.telbeno.drvpartner.xtvt7RideInvite;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;
import app.data.local.prefs.store.AuthHeaderProvider;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            //If in the payload has key "rideOfferList"
            if (remoteMessage.getData().get("rideOfferList") != null) {

                // The newJob broadcast is sent only while the main screen reports itself visible,
                // but the notification below is posted either way.
                if (RideAMain.isActivityVisible) {

                    // Receivers inside this app process that are registered for the
                    // "BroadcastAlert" action get this intent.
                    Intent intent = new Intent("BroadcastAlert");
                    intent.putExtra("newJob", true);
                    LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(intent);

                }

                Uri notificationUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.ring_sound_mycar);

                showRideNotification("SampleRide Driver", "Hey, here's new ride. Check it out!", notificationUri);

            }

            // This check is independent of rideOfferList. A payload with both keys posts twice
            // under the tag newRideNotification with id 0, so the second post replaces the first.
            if (remoteMessage.getData().get("queueNo") != null) {
                Uri notificationUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.ping);

                showRideNotification("SampleRide Driver", "Hey, here's new ride. Check it out!", notificationUri);
            }

            // The queueZone value is itself a JSON string inside the data map, so it gets its own
            // parse here.
            if (remoteMessage.getData().get("queueZone") != null) {

                // These defaults stand when a key is missing or parsing fails: not out of zone,
                // not entering, and queue id -1.
                boolean outOfZone = false;
                boolean enterZone = false;
                int queueID = -1;

                // A JSONException here is only logged. The broadcast and the stored id below still
                // go out with whatever was read before the failure, so an unparseable string
                // yields false, false and -1.
                try {
                    JSONObject queueObj = new JSONObject(remoteMessage.getData().get("queueZone"));

                    if (queueObj.has("outOfZone")) {
                        outOfZone = queueObj.getBoolean("outOfZone");
                    }

                    if (queueObj.has("enterZone")) {
                        enterZone = queueObj.getBoolean("enterZone");
                    }

                    if (queueObj.has("queueID")) {
                        queueID = queueObj.getInt("queueID");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                Intent intent = new Intent("BroadcastQueueZone");
                intent.putExtra("outOfZone", outOfZone);
                intent.putExtra("enterZone", enterZone);
                intent.putExtra("queueID", queueID);
                LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(intent);

                // The queue id is saved even when it is -1, for example when the payload has no
                // queueID key.
                AuthHeaderProvider.setQueueId(MyFirebaseMessagingService.this, queueID);

            }

            try {

                // The data map holds only strings, so getDouble and getLong below depend on
                // org.json converting numeric strings, turning "12.5" into 12.5.
                final String payloadData = new JSONObject(remoteMessage.getData()).toString();

                JSONObject jsonData = new JSONObject(payloadData);

                Log.d("MyFirebaseMsgService", "Parsed FCM Data:" + jsonData.toString());

                // Last notification text; also used as the ride invite channel description
                String notifBody = "";

                // The rideCancel, reloadSuccess and rideInvite checks are independent, and each
                // key present posts its own notification.
                if (jsonData.has("rideCancel")) {

                    String rideCancelBy = "";

                    if (jsonData.has("rideCancelBy")) {
                        rideCancelBy = jsonData.getString("rideCancelBy");
                    }

                    // cancelledBy is an empty string when the payload has no rideCancelBy key.
                    Intent intent = new Intent("FirebaseMessage");
                    intent.putExtra("cancelledBy", rideCancelBy);
                    LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(intent);

                    // For example, rideCancelBy "driver" gives "...cancelled by driver", and a
                    // missing key leaves the text ending in "by ".
                    notifBody = "Sorry, this ride has been cancelled by " + rideCancelBy;

                    Uri notificationSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.ping);

                    Log.d("TAG", "Setting Out Sound: " + notificationSound.toString());

                    // This channel id also serves as the notification tag in the notify call
                    // below.
                    String CHANNEL_ID = "rideSession";

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, CHANNEL_ID);
                    notificationBuilder.setSmallIcon(R.drawable.mycar_now);
                    notificationBuilder.setContentTitle("SampleRide - Ride Cancelled");
                    notificationBuilder.setContentText(notifBody);
                    notificationBuilder.setAutoCancel(true);

                    notificationBuilder.setSound(notificationSound);

                    // The pattern alternates off and on times in ms, starting with a delay: wait
                    // 1000, buzz 1000, pause 1000, buzz 1000, pause 1000.
                    long[] vibrationSet = new long[]{1000, 1000, 1000, 1000, 1000};
                    notificationBuilder.setVibrate(vibrationSet);

                    // Yellow LED, 3000 ms on and 3000 ms off. On Android O and later the channel's
                    // enableLights decides instead.
                    notificationBuilder.setLights(Color.YELLOW, 3000, 3000);

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

// Since android Oreo notification channel is needed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build();

                        // On Android O and later, the channel's sound and vibration decide how the
                        // post behaves, and the builder's setSound and setVibrate are ignored.
                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                                getString(R.string.app_name),
                                NotificationManager.IMPORTANCE_HIGH);
                        channel.setDescription(notifBody);
                        channel.enableLights(true);
                        channel.enableVibration(true);
                        channel.setSound(notificationSound, audioAttributes);
                        if (notificationManager != null) {
                            notificationManager.createNotificationChannel(channel);
                        }
                    }

                    Notification notification = notificationBuilder.build();

                    // Adds the system default vibration bit without clearing other default bits
                    // the builder set.
                    notification.defaults |= Notification.DEFAULT_VIBRATE;

                    // Tag "rideSession" with id 0, so a second cancellation replaces the first one
                    // still shown.
                    notificationManager.notify(CHANNEL_ID, 0, notification);

                }

                // The value is read as the amount that is formatted into the message.
                if (jsonData.has("reloadSuccess")) {

                    // A non-numeric value throws JSONException, which is caught below. "##0.00"
                    // always prints two decimals and keeps a leading zero: 12.5 gives "12.50" and
                    // 0.5 gives "0.50".
                    double reloadAmount = jsonData.getDouble("reloadSuccess");

                    String notifTitle = "Reload Success";
                    notifBody = "Hi, thank you for your reload. Your reload of RM" + new DecimalFormat("##0.00").format(reloadAmount) + " has been successfully credited into your wallet.";

                    String CHANNEL_ID = "reloadSuccess";

                    // Posted under tag and channel reloadSuccess, so a newer reload message
                    // replaces an older one.
                    showNotification(CHANNEL_ID, notifTitle, notifBody, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.ping), null);
                }

                // The rideInvite value is used as the timeout in ms for setTimeoutAfter below.
                if (jsonData.has("rideInvite")) {

                    Log.d("MyFirebaseMsgService", "rideInvite Signal received. Open up invite activity.");

                    String CHANNEL_ID = "rideInvite";

                    Uri notificationSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.ring_sound_mycar);

                    Intent rejectIntent = new Intent(this, xtvt7RideInvite.class);

                    final PendingIntent rejectPendingIntent = PendingIntent.getActivity(this, 0, rejectIntent, 0);

                    Intent rideInviteIntent = new Intent(this, xtvt7RideInvite.class);

                    final PendingIntent rideInvitePendingIntent = PendingIntent.getActivity(this, 0, rideInviteIntent, 0);

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
                    notificationBuilder.setSmallIcon(R.drawable.mycar_now);
                    notificationBuilder.setContentTitle("Ada Job");
                    notificationBuilder.setContentText("Nak tak?");

                    notificationBuilder.setTicker("New Job Maa");

                    // getColor(int, Theme) exists from API 23. Older devices use the
                    // single-argument form.
                    notificationBuilder.setColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.colorPrimary, null) : getResources().getColor(R.color.colorPrimary));
                    notificationBuilder.setAutoCancel(true);

                    notificationBuilder.setSound(notificationSound);

                    long[] vibrationSet = new long[]{1000, 1000, 1000, 1000, 1000};
                    notificationBuilder.setVibrate(vibrationSet);

                    notificationBuilder.setLights(Color.YELLOW, 3000, 3000);
                    // Asks the system to open xtvt7RideInvite directly instead of only showing the
                    // notification. The true argument marks it as high priority.
                    notificationBuilder.setFullScreenIntent(rideInvitePendingIntent, true);


                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

                    notificationBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
                    // For example, "30000" removes the notification after 30 s. A non-numeric
                    // value throws JSONException before anything is posted, and it is caught
                    // below.
                    notificationBuilder.setTimeoutAfter(jsonData.getLong("rideInvite"));

                    // Ongoing, together with FLAG_NO_CLEAR below, keeps the invite from being
                    // swiped away.
                    notificationBuilder.setOngoing(true);
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

// Since android Oreo notification channel is needed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build();

                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                                getString(R.string.app_name),
                                NotificationManager.IMPORTANCE_HIGH);
                        // If the same payload also carried rideCancel or reloadSuccess, this
                        // description is that text; otherwise it is empty.
                        channel.setDescription(notifBody);
                        channel.enableLights(true);
                        channel.enableVibration(true);
                        channel.setSound(notificationSound, audioAttributes);
                        // The full content of the invite is shown on the lock screen.
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        if (notificationManager != null) {
                            notificationManager.createNotificationChannel(channel);
                        }
                    }

                    Notification notification = notificationBuilder.build();

                    notification.flags = Notification.FLAG_NO_CLEAR;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;

                    // The tag differs from the channel id, so removing this notification needs tag
                    // "rideInviteNotification" with id 0.
                    notificationManager.notify("rideInviteNotification", 0, notification);

                }

            } catch (JSONException e) {
                // Either catch ends processing of the remaining keys. An error in the rideCancel
                // branch skips reloadSuccess and rideInvite.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }


    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token received");

        // Static field shared with Ride0PreAuth, overwritten on every token refresh.
        Ride0PreAuth.deviceToken = token;

        sendRegistrationToServer();
    }

    public final void sendRegistrationToServer() {
    }

    /**
     * Posts the new-ride alert. Tapping it opens Ride0PreAuth, and while the main screen is
     * visible the alert is removed again after a delay.
     */
    public final void showRideNotification(String title, String body, Uri notificationSound) {
        Intent intent = new Intent(this, Ride0PreAuth.class);

        // If Ride0PreAuth is already in the task, the activities above it are closed instead of a
        // new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // A null sound falls back to the system default notification sound.
        if (notificationSound == null) {
            notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        Log.d("TAG", "Setting Out Sound: " + notificationSound.toString());

        // A fixed channel and tag, so each call replaces the previous ride alert.
        String CHANNEL_ID = "newRideNotification";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.mycar_now);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setSound(notificationSound);

        long[] vibrationSet = new long[]{1000, 1000, 1000, 1000, 1000};
        notificationBuilder.setVibrate(vibrationSet);

        notificationBuilder.setLights(Color.YELLOW, 3000, 3000);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

// Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // The channel's importance and sound are fixed the first time this ID is created.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(body);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(notificationSound, audioAttributes);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        Notification notification = notificationBuilder.build();

        notification.defaults |= Notification.DEFAULT_VIBRATE;

        notificationManager.notify(CHANNEL_ID, 0, notification);

        // While the main screen is visible, the notification is removed after 5000
        // ms on the main thread.
        if (RideAMain.isActivityVisible) {
            // onMessageReceived runs off the main thread, so the Handler is bound to the main
            // Looper explicitly.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // Cancels by tag and id 0. If a newer ride alert replaced this one within 5000
                    // ms, that newer alert is the one removed.
                    notificationManager.cancel(CHANNEL_ID, 0);

                }

            }, 5000);


        }
    }

    /**
     * Posts a notification whose channel id is also its tag, with the body expanded through
     * BigTextStyle.
     */
    public final void showNotification(String CHANNEL_ID, String title, String body, Uri notificationSound, PendingIntent pendingIntent) {

        // notificationSound must not be null, because toString here would throw a
        // NullPointerException.
        Log.d("TAG", "Setting Out Sound: " + notificationSound.toString());

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.mycar_now);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setAutoCancel(true);

        // When the notification is expanded, BigTextStyle shows long bodies in full, such as the
        // reload message.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);
        notificationBuilder.setStyle(bigTextStyle);

        notificationBuilder.setSound(notificationSound);

        long[] vibrationSet = new long[]{1000, 1000, 1000, 1000, 1000};
        notificationBuilder.setVibrate(vibrationSet);

        notificationBuilder.setLights(Color.YELLOW, 3000, 3000);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

// Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(body);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(notificationSound, audioAttributes);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        Notification notification = notificationBuilder.build();

        notification.defaults |= Notification.DEFAULT_VIBRATE;

        notificationManager.notify(CHANNEL_ID, 0, notification);


    }


}

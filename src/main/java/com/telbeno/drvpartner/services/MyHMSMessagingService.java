/*
 * Receives HMS push messages and handles the rideOfferList, queueNo, queueZone and rideCancel keys
 * in the same way as the Firebase service. It sends the same local broadcasts, saves the queue id
 * through AuthHeaderProvider and posts notifications through showNotification. Here queueZone is
 * read as a nested object of the parsed payload rather than as a separate string. The
 * reloadSuccess and rideInvite keys are not handled. onNewToken stores the token in
 * Ride0PreAuth.deviceToken.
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
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.telbeno.drvpartner.R;
import com.telbeno.drvpartner.Ride0PreAuth;
import com.telbeno.drvpartner.RideAMain;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import app.data.local.prefs.store.AuthHeaderProvider;

public class MyHMSMessagingService extends HmsMessageService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i("MyHMSMessagingService", "receive token");
        // The Firebase service writes the same static field, so whichever service received a token
        // last sets its value.
        Ride0PreAuth.deviceToken = token;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.i("MyHMSMessagingService", "onMessageReceived token:" + message);
        Log.d("MyHMSMessagingService", "From: " + message.getFrom());

        if (message.getNotification() != null) {
            Log.d("MyHMSMessagingService", "Message Notification Body: " + message.getNotification().getBody());
        }

        // Determine whether a message contains a data payload.
        if (message.getData() != null) {
            Log.i("MyHMSMessagingService", "onMessageReceived data:" + message.getData());

            try {

                // A malformed payload throws here and is caught below, so no branch runs.
                JSONObject data = new JSONObject(message.getData());

                // The four key checks are independent, and one payload can trigger several of
                // them.
                if (data.has("rideOfferList")) {

                    if (RideAMain.isActivityVisible) {

                        Intent intent = new Intent("BroadcastAlert");
                        intent.putExtra("newJob", true);
                        LocalBroadcastManager.getInstance(MyHMSMessagingService.this).sendBroadcast(intent);

                    }

                    Uri notificationUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.ring_sound_mycar);

                    // Posted with no tap action and no timed removal, under the same tag
                    // newRideNotification used for queueNo below, so the later post replaces the
                    // earlier.
                    showNotification("newRideNotification", "SampleRide Driver", "Hey, here's new ride. Check it out!", notificationUri, null);

                }

                if (data.has("queueNo")) {
                    Uri notificationUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.ping);

                    showNotification("newRideNotification", "SampleRide Driver", "Hey, here's new ride. Check it out!", notificationUri, null);
                }

                if (data.has("queueZone")) {

                    // getJSONObject needs queueZone to be a nested object. Any other value throws,
                    // which skips the rideCancel branch as well.
                    JSONObject queueObj = data.getJSONObject("queueZone");

                    boolean outOfZone = false;
                    boolean enterZone = false;
                    int queueID = -1;

                    if (queueObj.has("outOfZone")) {
                        outOfZone = queueObj.getBoolean("outOfZone");
                    }

                    if (queueObj.has("enterZone")) {
                        enterZone = queueObj.getBoolean("enterZone");
                    }

                    if (queueObj.has("queueID")) {
                        queueID = queueObj.getInt("queueID");
                    }

                    Intent intent = new Intent("BroadcastQueueZone");
                    intent.putExtra("outOfZone", outOfZone);
                    intent.putExtra("enterZone", enterZone);
                    intent.putExtra("queueID", queueID);
                    LocalBroadcastManager.getInstance(MyHMSMessagingService.this).sendBroadcast(intent);

                    // Saves -1 when queueID is missing.
                    AuthHeaderProvider.setQueueId(MyHMSMessagingService.this, queueID);

                }

                if (data.has("rideCancel")) {


                    String rideCancelBy = "";

                    if (data.has("rideCancelBy")) {
                        rideCancelBy = data.getString("rideCancelBy");
                    }

                    // Uses the same "FirebaseMessage" action as the Firebase service, so the same
                    // receivers handle cancellations from both push services.
                    Intent intent = new Intent("FirebaseMessage");
                    intent.putExtra("cancelledBy", rideCancelBy);
                    LocalBroadcastManager.getInstance(MyHMSMessagingService.this).sendBroadcast(intent);

                    showNotification("rideSession", "SampleRide - Ride Cancelled", "Sorry, this ride has been cancelled by " + rideCancelBy, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.ping), null);


                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a notification whose channel id is also its tag, with id 0, so a later post on the
     * same channel replaces an earlier one.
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

/*
 * Checks that the ride invite screen opens over a locked phone by two routes. In the first, a push
 * carrying "rideInvite" posts a notification whose full-screen intent opens the screen, and that
 * notification is gone once the screen is up. In the second, the local "BroadcastNewJob" broadcast
 * opens it once a driver is signed in. showsOverTheLockScreen holds the checks both routes share.
 * The second route starts only after the first invite was closed and the host has no pending steps
 * or screens, so the final count of one screen belongs to the broadcast alone.
 */
package com.telbeno.drvpartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.telbeno.drvpartner.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class xtvt7RideInviteTest {
    static void showsOverTheLockScreen(xtvt7RideInvite invite) {
        assertTrue(shadowOf(invite).getShowWhenLocked());
        assertTrue(shadowOf(invite).getTurnScreenOn());
        int flags = invite.getWindow().getAttributes().flags;
        // Masking with a flag leaves the flag itself when it is set and 0 when it is not, so each
        // equality tests that one bit whatever other window flags are on.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    }

    @Test
    public void inviteShowsOverTheLockScreenFromItsNotificationOrTheBroadcast() throws Exception {
        AppHost host = new AppHost();
        Bundle push = new Bundle();
        push.putString("rideInvite", "30000");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by tag "rideInviteNotification" and id 0, and the same key
        // is read again once the invite is open to prove it was cancelled.
        Notification invitation = shadowOf(notifications).getNotification("rideInviteNotification", 0);
        assertNotNull(invitation);
        xtvt7RideInvite invite = host.follow(xtvt7RideInvite.class, 5000);   // the phone is locked: its full-screen intent opens
        showsOverTheLockScreen(invite);
        assertNull(shadowOf(notifications).getNotification("rideInviteNotification", 0));
        invite.onBackPressed();
        // Polls until host.step() reports nothing left to do and no screen remains, within the
        // 5000 limit. Only then does the broadcast route start from an empty screen stack.
        AppHost.until("the invite closed", () -> host.step().isEmpty() && host.screens.isEmpty(), 5000);

        RideTrip.signedIn(host);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("BroadcastNewJob"));
        showsOverTheLockScreen(host.follow(xtvt7RideInvite.class, 5000));
        assertEquals(1, host.screens.size());   // it took the task's place
    }
}

/*
 * Shows the ride invite over the lock screen, turns the screen on and keeps it on while the invite
 * is open, and removes the invite notification.
 */
package com.telbeno.drvpartner;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class xtvt7RideInvite extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Back closes the invite as on any other screen.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity has to be accessible from lock screen
        Window window = getWindow();
        // From API 27 the activity methods replace the deprecated window flags used on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager)
                    getSystemService(Context.KEYGUARD_SERVICE);
            // The null callback means the outcome of dismissing the keyguard is not observed.
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }

        // Added on every version, so keep-screen-on also applies on the API 27 and later path.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        // After the layout is set, the notification is cancelled by tag and id 0, both of which
        // must match how it was posted.
        setContentView(R.layout.xtvt_r_ride_invite);

        // Remove the ride invite notification
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel("rideInviteNotification",0);
    }
}

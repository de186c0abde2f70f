/*
 * Removes the notification posted under the tag "newQueueNumber" and id 0 whenever it runs.
 */
package app.ui.listeners;

import android.app.NotificationManager;
import android.content.Context;

import com.telbeno.drvpartner.RideAMain;

public class ClearQueueNotificationRunnable implements Runnable {
    public final RideAMain mainActivity;

    public ClearQueueNotificationRunnable(RideAMain mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        String notifyTag="newQueueNumber";
        // The cancel call matches on tag and id together, so a notification with this tag but
        // another id stays.
        notificationManager.cancel(notifyTag, 0);
    }
}

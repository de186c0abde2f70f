/*
 * Application subclass that, at app start, creates a low-importance notification channel. It then
 * sets up the upload library to use that channel and an HttpURLConnection-based HTTP stack.
 */
package com.telbeno.drvpartner.services;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.network.hurl.HurlStack;

public class UploadService extends Application {

    public String notificationChannelName = "driverUploadChannel";

    @Override
    public void onCreate() {
        super.onCreate();

        // needed for Android 8+ notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create notifications channel
            NotificationChannel channel = new NotificationChannel("driverUploadChannel",
                    notificationChannelName, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }


        // The channel id passed here must match the id created above, and false leaves the
        // library's debug mode off.
        UploadServiceConfig.initialize(this, notificationChannelName, false);

        // Follows redirects, turns caching off, and uses a 60000 ms connect timeout and a 120000
        // ms read timeout.
        UploadServiceConfig.setHttpStack(new HurlStack("AndroidUploadService/4.5.2", true, false, 60000, 120000));
    }

}

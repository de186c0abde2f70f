package com.telbeno.drvpartner.services;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import l.b;
import l.j.b.d;

import m.a.a.e;

/**
 * This is an Application subclass, so onCreate runs once per process before any other component
 * starts.
 */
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


        final b config = e.a_4;

        d.d(this, "context");
        d.d(notificationChannelName, "defaultNotificationChannel");

        e.b_3 = getPackageName();
        // This field is passed where a channel ID is expected. It matches the channel created
        // above only while it equals "driverUploadChannel".
        e.c_3 = notificationChannelName;

        synchronized (m.a.a.l.b.class) {
            m.a.a.l.b.a = 4;
        }

        m.a.a.m.d.b httpStack = new m.a.a.m.d.b("AndroidUploadService/4.5.2", true, false, 60000, 120000);
        d.d(httpStack, "<set-?>");
        e.j = httpStack;
    }

}

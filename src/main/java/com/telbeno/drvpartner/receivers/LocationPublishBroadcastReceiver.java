/*
 * Stores a location delivered by broadcast: when an intent carries the
 * ACTION_PROCESS_LOCATION_UPDATES action and a Location under the "location" extra, it is saved
 * through AuthHeaderProvider.saveLocation, and other actions, null intents and missing extras are
 * ignored.
 */
package com.telbeno.drvpartner.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import app.data.local.prefs.store.AuthHeaderProvider;

public class LocationPublishBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_PROCESS_LOCATION_UPDATES = String.format("%s.action.ACTION_PROCESS_LOCATION_UPDATES", "com.telbeno.drvpartner");
    public Location lastLocation;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_PROCESS_LOCATION_UPDATES.equals(action)) {
                // Overwritten on every matching broadcast, so it holds null after one that lacks
                // the extra.
                lastLocation = intent.getParcelableExtra("location");

                if (lastLocation != null) {
                    AuthHeaderProvider.saveLocation(context, lastLocation);
                }

            }
        }
    }

}

/*
 * Collects on-board location results: for each broadcast with ACTION_PROCESS_UPDATES_RIDE_ONBOARD
 * and a non-null LocationResult, only the newest fix of the batch is appended to
 * RideDOnBoard.locationUpdates, and nothing is saved or sent.
 */
package com.telbeno.drvpartner.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationResult;
import com.telbeno.drvpartner.RideDOnBoard;

public class LocationUpdatesBroadcastReceiverRideOnBoard extends BroadcastReceiver {
    public static final String ACTION_PROCESS_UPDATES_RIDE_ONBOARD = String.format("%s.action.PROCESS_UPDATES_RIDE_ONBOARD", "com.telbeno.drvpartner");

    /**
     * Receives incoming intents.
     *
     * @param context The application's context.
     * @param intent The Intent sent by Location Services.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_PROCESS_UPDATES_RIDE_ONBOARD.equals(action)) {
                LocationResult result = LocationResult.extractResult(intent);

                if (result != null) {
                    // Earlier fixes in a batched result are dropped; the static list is shared
                    // with LocationPublishService, which also appends to it.
                    RideDOnBoard.locationUpdates.add(result.getLastLocation());
                }
            }
        }
    }
}

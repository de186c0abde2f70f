/*
 * Handles location results delivered while a ride is accepted: each matching broadcast stores the
 * newest fix and the batch history through AuthHeaderProvider and appends the newest fix to the
 * static RideCRideAccepted.locationHistory. It also sends the stored location data with the
 * current ride id to the dispatch API. Unlike the pre-ride receiver, the upload runs on every
 * matching broadcast with no token check. The inner AsyncTask builds and sends the request off the
 * main thread, then on the main thread logs the response and shows a toast for non-200 statuses.
 */
package com.telbeno.drvpartner.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.LocationResult;
import com.telbeno.drvpartner.RideCRideAccepted;

import app.driver.ride.DispatchApiClient;

import app.common.util.log.LogMessageBuilder;
import app.data.local.prefs.store.AuthHeaderProvider;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUpdatesBroadcastReceiverRideAccepted extends BroadcastReceiver {
    public static final String ACTION_PROCESS_UPDATES_RIDE_ACCEPTED = String.format("%s.action.PROCESS_UPDATES_RIDE_ACCEPTED", "com.telbeno.drvpartner");

    /**
     * Receives incoming intents.
     *
     * @param context The application's context.
     * @param intent The Intent sent by Location Services.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String logTag = "LUBroadcastReceiverRideAccepted";

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_PROCESS_UPDATES_RIDE_ACCEPTED.equals(action)) {
                LocationResult result = LocationResult.extractResult(intent);

                if (result != null) {
                    AuthHeaderProvider.saveLocation(context, result.getLastLocation());
                    AuthHeaderProvider.saveLocationHistory(context, result.getLocations());

                    // The list is static and shared, and LocationPublishService also appends to
                    // it, so fixes from both sources interleave in arrival order.
                    RideCRideAccepted.locationHistory.add(result.getLastLocation());

                    Log.i(logTag,result.getLastLocation().toString());

                    new RideAcceptedLocationTask(context, AuthHeaderProvider.getLocationData(context)).execute();

                    Log.i(logTag,AuthHeaderProvider.getLocationData(context).toString());
                }
            }
        }
    }

    public class RideAcceptedLocationTask extends AsyncTask<String, Void, String> {
        public DispatchApiClient apiClient;
        public Context context;
        public Set<String> locationData;

        public RideAcceptedLocationTask(Context context, Set<String> locationData) {
            this.context = context;
            this.locationData = locationData;
        }

        @Override
        protected String doInBackground(String... params) {
            // Left empty if building or sending throws; onPostExecute then logs it through its
            // JSONException branch.
            String ret = "";

            try {
                JSONObject mainObj = new JSONObject();
                mainObj.put("module", "dispatch");
                mainObj.put("method", "updateRideLocation");
                // RideCRideAccepted.rideId is read when the task runs in the background, not when
                // it was created, so a ride change in between sends the newer id.
                mainObj.put("rideID", RideCRideAccepted.rideId);
                // The stored strings go out as a JSON array in the set's iteration order.
                mainObj.put("locationData", new JSONArray(locationData));
                apiClient = new DispatchApiClient(context);

                Log.d("LUBroadcastReceiverRideAccepted", "Sent Data: " + mainObj.toString());

                ret = apiClient.sendRequest(mainObj, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            LogMessageBuilder.logResponseCode(new StringBuilder().append(RideAcceptedLocationTask.class.getSimpleName()).append(" : "), apiClient.responseCode,"LUBroadcastReceiverRideAccepted");

            try {
                // Parsing, and reading the "success" key, throw JSONException for an empty or
                // malformed body, which skips the status toast.
                JSONObject obj = new JSONObject(result);
                Log.d("LUBroadcastReceiverRideAccepted", "Success :" + obj.get("success"));
                Log.d("LUBroadcastReceiverRideAccepted", "Response Data :" + obj.toString());

                if (apiClient.responseCode != 200) {
                    Toast.makeText(context, String.format("Error %s", apiClient.responseCode), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException ex) {
                LogMessageBuilder.logResponseError("Response String :", result, "LUBroadcastReceiverRideAccepted", ex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

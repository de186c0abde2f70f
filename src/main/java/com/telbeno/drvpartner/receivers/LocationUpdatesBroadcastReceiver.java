/*
 * Handles batched location results from Google Play services location updates: each matching
 * broadcast stores the whole batch as history and the newest fix as the current location through
 * AuthHeaderProvider. When a user token is present, it then sends the stored location data and the
 * newest fix's bearing to the dispatch API on a background AsyncTask. The inner task builds the
 * JSON request off the main thread. In onPostExecute, on the main thread, it logs the response and
 * shows a toast for any status other than 200.
 */
package com.telbeno.drvpartner.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.LocationResult;
import com.telbeno.drvpartner.Ride0PreAuth;

import app.driver.ride.DispatchApiClient;

import app.common.util.log.LogMessageBuilder;
import app.data.local.prefs.store.AuthHeaderProvider;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
    /**
     * The sender's intent must carry exactly this action,
     * "com.telbeno.drvpartner.action.PROCESS_UPDATES", or the broadcast is dropped.
     */
    public static final String ACTION_PROCESS_UPDATES = String.format("%s.action.PROCESS_UPDATES", "com.telbeno.drvpartner");

    /**
     * Receives incoming intents.
     *
     * @param context The application's context.
     * @param intent The Intent sent by Location Services.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String logTag = "LUBroadcastReceiver";

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_PROCESS_UPDATES.equals(action)) {
                // extractResult returns null when the intent holds no LocationResult, and the next
                // check skips that case.
                LocationResult result = LocationResult.extractResult(intent);

                if (result != null) {
                    AuthHeaderProvider.saveLocationHistory(context, result.getLocations());
                    AuthHeaderProvider.saveLocation(context, result.getLastLocation());

                    // The static token gates only the upload; the local saves above happen even
                    // with no token.
                    if (Ride0PreAuth.userToken != null) {
                        new LocationUpdateTask(context, AuthHeaderProvider.getLocationData(context), result.getLastLocation().getBearing()).execute();
                    }

                    Log.i(logTag,AuthHeaderProvider.getLocationData(context).toString());
                }
            }
        }
    }


    public class LocationUpdateTask extends AsyncTask<String, Void, String> {
        public DispatchApiClient apiClient;
        public Context context;
        public Set<String> locationData;
        public float bearing;

        public LocationUpdateTask(Context context, Set<String> locationData, float bearing) {
            this.context = context;
            this.locationData = locationData;
            this.bearing = bearing;
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty when building or sending the request throws, which sends onPostExecute
            // into its JSONException branch.
            String ret = "";

            try {
                JSONObject mainObj = new JSONObject();
                mainObj.put("module", "dispatch");
                mainObj.put("method", "updateDriverLocation");
                // The Set of strings becomes a JSON array in the set's iteration order.
                mainObj.put("locationData", new JSONArray(locationData));
                mainObj.put("currentBearing", bearing);

                apiClient = new DispatchApiClient(context);

                Log.d("LUBroadcastReceiver", "Sent Data: " + mainObj.toString());

                ret = apiClient.sendRequest(mainObj, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            LogMessageBuilder.logResponseCode(new StringBuilder().append(LocationUpdateTask.class.getSimpleName()).append(" : "), apiClient.responseCode, "LUBroadcastReceiver");

            try {
                // An empty or non-JSON body throws JSONException here, and so does a body lacking
                // "success" on the next line; either way the toast is skipped and the raw string
                // is logged.
                JSONObject obj = new JSONObject(result);
                Log.d("LUBroadcastReceiver", "Success :" + obj.get("success"));
                Log.d("LUBroadcastReceiver", "Response Data :" + obj.toString());

                // The toast appears only when the body parsed as JSON with a "success" key but the
                // status was not 200.
                if (apiClient.responseCode != 200) {
                    Toast.makeText(context, String.format("Error %s", apiClient.responseCode), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException ex) {
                LogMessageBuilder.logResponseError("Response String :", result, "LUBroadcastReceiver", ex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

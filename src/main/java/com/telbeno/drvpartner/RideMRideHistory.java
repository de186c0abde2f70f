/*
 * Shows the driver's ride history in a vertical RecyclerView with completed and cancelled counts.
 * onCreate builds the adapter over the rides list and starts FetchRideHistoryTask, which sends a
 * dispatch/getRideHistoryList request in the background. On the UI thread it then refills rides in
 * place, notifies the adapter and sets the two counts. The fields are declared at the end of the
 * class but are set when the activity is constructed, so they exist before onCreate runs.
 */
package com.telbeno.drvpartner;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telbeno.drvpartner.models.RideInfo;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.adapters.RideHistoryAdapter;
import app.driver.ride.ApiRequestClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RideMRideHistory extends AppCompatActivity
        implements RideHistoryAdapter
            .OnHistoryClickListener {



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Ride History");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_m_ride_history);
        completedText = findViewById(R.id.actMTvComplete);
        cancelledText = findViewById(R.id.actMTvCancel);
        progressBar = findViewById(R.id.actMProgressBar);
        historyList = findViewById(R.id.rideMRideList);

        // Vertical and not reversed, so the first ride in the response is at the top.
        historyList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new RideHistoryAdapter(this, rides);
        adapter.onHistoryClickListener = this;
        historyList.setAdapter(adapter);

        // The task takes no arguments, so an empty array is passed.
        new FetchRideHistoryTask().execute(new String[0]);

    }

    /**
     *  We are overriding this method to handle the "Up" navigation
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // determines the id of the menu item
                finish();

                return true; // returning true implies that you have handled the event
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * A raw AsyncTask: doInBackground returns the response String as an Object, and onPostExecute
     * casts it back.
     */
    public class FetchRideHistoryTask extends AsyncTask {
        public ApiRequestClient apiClient;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object[] args) {
            String response;

            try {
                JSONObject postData = new JSONObject();
                postData.put("module", "dispatch");
                postData.put("method", "getRideHistoryList");
                // Kept in a field so onPostExecute can log the response code after the request.
                apiClient = new ApiRequestClient(RideMRideHistory.this);
                response = apiClient.sendRequest(postData, null);
            } catch (Exception exc) {
                exc.printStackTrace();
                response = "";
            }

            return response;
        }

        @Override
        public void onPostExecute(Object obj) {
            String response = (String) obj;
            super.onPostExecute(response);

            Log.d(TAG, "requestRideHistoryeList ResponseCode : "+apiClient.responseCode);
            try {
                JSONObject result = new JSONObject(response);

                Log.d(TAG, "Success :"+result.get("success"));
                Log.d(TAG, "Response Data :" +result.toString());

                // A JSON true parses to Boolean.TRUE, so {"success":true} passes, while a string
                // "true" does not. A missing "success" throws JSONException and is caught below.
                if (result.get("success").equals(true)) {
                    // The list is cleared before refilling, so a successful reply without
                    // "rideHistoryList" leaves it empty.
                    rides.clear();
                    if (result.has("rideHistoryList")) {
                        JSONArray rideArray = result.getJSONArray("rideHistoryList");
                        for (int i = 0; i < rideArray.length(); ++i) {
                            RideInfo newRide = new RideInfo((JSONObject) rideArray.get(i));
                            rides.add(newRide);
                        }
                    }
                    adapter.notifyDataSetChanged();

                    // The counts are optional in the reply and are shown as text as received; when
                    // absent, the previous values stay.
                    if (result.has("completed")) {
                        completedText.setText(result.getString("completed"));
                    }
                    if (result.has("cancelled")) {
                        cancelledText.setText(result.getString("cancelled"));
                    }
                }

            } catch (JSONException jsonExc) {
                Log.d(TAG, "Response String :" + response);
                jsonExc.printStackTrace();
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            // Runs after either catch too, so the progress bar is hidden whatever the reply was.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The ">" suffix sets this screen's log tag apart from the plain class-name tags.
     */
    public String TAG = getClass().getSimpleName() + ">";

    public RideHistoryAdapter adapter;
    /**
     * Passed to the adapter in onCreate and refilled by FetchRideHistoryTask.
     */
    public List<RideInfo> rides = new ArrayList<>();
    public LinearLayout progressBar;
    public RecyclerView historyList;
    public TextView completedText, cancelledText;

}

/*
 * Lets the driver pick a cancellation reason and cancel the current ride on the backend. The
 * reasons come from the static Ride0PreAuth.cancellationReasons and are shown through
 * CancelReasonAdapter, with this activity set as its click listener. The confirm button opens a
 * dialog whose positive choice runs CancelRideTask, which sends the ride id from
 * RideCRideAccepted.rideId, cancelId and the driver's last location. On a success response it
 * opens the main screen as a new task and finishes.
 */
package com.telbeno.drvpartner;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.data.local.prefs.store.AuthHeaderProvider;
import app.ui.adapters.CancelReasonAdapter;
import app.route.RouteItem;
import app.driver.ride.ApiRequestClient;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RideZCancel
        extends AppCompatActivity
        implements CancelReasonAdapter.OnCancelReasonClickListener {

    public RecyclerView cancelList;
    public CancelReasonAdapter cancelAdapter;
    public AlertDialog cancelDialog;
    public Button cancelButton; // Define a variable for ConfirmCancel button

    public String logTag = getClass().getSimpleName() + "> ";

    //====Progress Bar===
    public LinearLayout progressLayout;

    /**
     * Refers to the list held statically by Ride0PreAuth, read when this activity is constructed,
     * so the adapter shows whatever that list holds at that moment.
     */
    public List<RouteItem> cancelReasons = Ride0PreAuth.cancellationReasons;
    /**
     * Sent to the backend as cancelID in CancelRideTask.
     */
    public String cancelId; // Selected cancel ID

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Enable Home key to function
        getSupportActionBar().setTitle("Cancel Ride?"); // Set Action Bar title
        setContentView(R.layout.activity_z_main); // Set the content view

        //====Declare firebase auth===
        FirebaseAuth.getInstance();
        cancelButton = findViewById(R.id.cancelBtn);
        // Starts disabled and hidden, so no cancel can be confirmed until the button is enabled
        // and shown again.
        cancelButton.setEnabled(false);
        cancelButton.setVisibility(View.INVISIBLE);

        cancelList = findViewById(R.id.rvCancelList);
        cancelList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        cancelAdapter = new CancelReasonAdapter(this, cancelReasons);
        // Reason clicks in the adapter call back into this activity through this field.
        cancelAdapter.onCancelReasonClickListener = this;
        cancelList.setAdapter(cancelAdapter);

        progressLayout = findViewById(R.id.cancelProgressBar);

        // Define OnClickListener for ConfirmCancel BUTTON
        View.OnClickListener confirmCancel = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RideZCancel.this); // Declare builder

                alertDialogBuilder.setTitle("Cancel Ride?");
                alertDialogBuilder.setMessage(getApplicationContext().getString(R.string.cancelWarningText));
                // A null listener means the negative button only closes the dialog.
                alertDialogBuilder.setNegativeButton("Do Not Cancel", null);
                alertDialogBuilder.setPositiveButton("Cancel This Ride", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each confirmation starts a new request.
                        new RideZCancel.CancelRideTask().execute();
                    }
                });

                // Kept so onDestroy can dismiss the dialog if the activity goes away while it is
                // still showing.
                cancelDialog = alertDialogBuilder.show(); // Create the AlertDialog
            }
        };
        cancelButton.setOnClickListener(confirmCancel); // Set the confirmCancel as the onClickListener for ConfirmCancel Button
    }

    public class CancelRideTask extends AsyncTask<String, String, String> {

        public String logTag = CancelRideTask.class.getSimpleName() + "> ";

        public ApiRequestClient api;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
            // Blocks touches until onPostExecute clears the flag.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        @Override
        public String doInBackground(String... urls) {

            String responseString;

            // Any exception while building or sending the request is caught below and turns into
            // an empty response string.
            try {

                JSONObject requestBody = new JSONObject();
                requestBody.put("module", "cancel"); // Enter module name
                requestBody.put("method", "cancelRide"); // Enter method for module
                // The ride id is read from the static field at the time the task runs.
                requestBody.put("rideID", RideCRideAccepted.rideId); // Enter ID of current ride
                requestBody.put("cancelID", cancelId); // Enter selected cancel ID

                // Include current location of Driver
                Location driverLocation = AuthHeaderProvider.getLastLocation(RideZCancel.this);
                requestBody.put("lat", driverLocation.getLatitude());
                requestBody.put("lng", driverLocation.getLongitude());

                api = new ApiRequestClient(RideZCancel.this);
                responseString = api.sendRequest(requestBody, null);

            } catch (Exception e) {
                e.printStackTrace();
                responseString = "";
            }

            return responseString;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.d(RideZCancel.this.logTag + logTag, "ResponseCode : " + api.responseCode);

            try {
                // An empty or non-JSON result throws JSONException here, which is only logged; the
                // window is still unblocked after the try.
                JSONObject responseJSON = new JSONObject(result);

                Log.d(RideZCancel.this.logTag, "Success :" + responseJSON.get("success"));
                Log.d(RideZCancel.this.logTag, "Response Data :" + responseJSON.toString());

                // A non-200 code is reported in a toast, but the body is still read, and success
                // true still completes the cancel.
                if (api.responseCode != 200)
                    Toast.makeText(getApplicationContext(), String.format("Error %s",api.responseCode), Toast.LENGTH_LONG).show();

                // Cancel Success
                if (responseJSON.get("success").equals(true)) {
                    // On success the main screen becomes the root of a new task, replacing the
                    // ride screens.
                    Intent cancelIntent = new Intent(RideZCancel.this, RideAMain.class); // Define new Intent

                    // Clear BackStack and begin new activity
                    cancelIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    cancelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(cancelIntent);

                    finish();
                }

            } catch (JSONException je) {
                Log.d(RideZCancel.this.logTag, "Response String :" + result);
                je.printStackTrace();
            } catch (Exception err) {
                err.printStackTrace();
            }

            // Runs after every outcome of the try, so touches and the progress view come back even
            // when the cancel fails.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissed only when it exists and is showing.
        if(cancelDialog != null)
            if(cancelDialog.isShowing())
                cancelDialog.dismiss();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle Back key function in Action Bar
        switch (item.getItemId()) {

            // The action bar up arrow closes this screen with no request.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }
}

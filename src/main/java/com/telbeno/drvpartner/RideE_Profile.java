/*
 * Shows the signed-in driver's profile fetched from the backend and offers sign-out, choosing
 * between two sign-in backends. onCreate uses Firebase when isHmsOnlyAvailable is false and
 * registers an auth listener that closes the screen once no user is signed in. Otherwise it sets
 * up AGConnect auth and an HMS ID service. It then binds the views, installs an HTTP response
 * cache and starts ProfileLoadTask, which fetches the profile off the main thread and fills the
 * views on the main thread. Sign-out makes the same backend choice.
 */
package com.telbeno.drvpartner;

import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import de.hdodenhof.circleimageview.CircleImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.dispatch.mqtt.CoordinateConverter;
import app.driver.ride.ApiRequestClient;
import app.ui.listeners.ImageLoaderRunnable;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RideE_Profile extends AppCompatActivity {

    public String tag = getClass().getSimpleName() + "> ";
    public CircleImageView driverImage;
    public TextView driverName;
    public TextView fullName;
    public TextView idNumber;
    public TextView gender;
    public RatingBar ratingBar;
    public TextView carModel;
    public TextView carYear;
    public TextView carColor;
    public TextView carReg;
    public TextView licenseExpiry;
    public TextView evpNo;

    public LinearLayout progressBar;

    public FirebaseAuth firebaseAuth;
    public AGConnectAuth agConnectAuth;
    public HuaweiIdAuthService huaweiAuthService;
    public FirebaseAuth.AuthStateListener profileStateListener;

    /**
     * A raw AsyncTask: doInBackground returns the response string as an Object, and onPostExecute
     * casts it back. The progress view is shown in onPreExecute and hidden at the end of
     * onPostExecute whatever the outcome.
     */
    public class ProfileLoadTask extends AsyncTask {

        public String tag;
        public ApiRequestClient client;
        public RideE_Profile activity = RideE_Profile.this;

        public ProfileLoadTask() {
            tag = ProfileLoadTask.class.getSimpleName() + "> ";
        }

        @Override
        public Object doInBackground(Object[] objects) {
            // Stays empty if building or sending the request throws. An empty string then fails
            // JSON parsing in onPostExecute and ends up in the JSONException log.
            String jsonString = "";

            try {
                // The request names the backend handler only by module and method, with no further
                // parameters.
                JSONObject requestJson = new JSONObject();
                requestJson.put("module", "profile");
                requestJson.put("method", "profileInfo");

                client = new ApiRequestClient(RideE_Profile.this);
                jsonString = client.sendRequest(requestJson, null);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return jsonString;
        }

        @Override
        public void onPostExecute(Object o) {
            String jsonResponse = (String) o;
            super.onPostExecute(jsonResponse);

            Log.d(RideE_Profile.this.tag + tag, "ResponseCode : " + client.responseCode);

            JSONObject jsonObj;

            try {
                jsonObj = new JSONObject(jsonResponse);

                Log.d(RideE_Profile.this.tag, "Success :" + jsonObj.get("success"));
                Log.d(RideE_Profile.this.tag, "Response Data :" + jsonObj.toString());

                // A non-200 code only raises a toast; parsing and the success check still run on
                // the same body.
                if (client.responseCode != 200) {
                    Toast.makeText(getApplicationContext(),
                            String.format("Error %s", client.responseCode),
                            Toast.LENGTH_LONG).show();
                }

                // Matches only a JSON boolean true, so a string "true" fills no views. A missing
                // key already throws JSONException at the log line above, and that is caught
                // below.
                if (jsonObj.get("success").equals(true)) {
                    jsonObj = jsonObj.getJSONObject("driverInfo");
                    Log.d(RideE_Profile.this.tag + tag, jsonObj.toString());

                    // Each getString throws JSONException on a missing key. Fields after that key
                    // keep their old text, while the ones before it have already been updated.
                    driverName.setText(jsonObj.getString("driverName"));
                    fullName.setText(jsonObj.getString("driverFullName"));
                    idNumber.setText(jsonObj.getString("driverID"));
                    gender.setText(jsonObj.getString("driverGender"));

                    ratingBar.setRating((float) jsonObj.getDouble("driverRating"));
                    carReg.setText(jsonObj.getString("carReg"));
                    carModel.setText(jsonObj.getString("carModel"));
                    carYear.setText(jsonObj.getString("carManufactured"));
                    carColor.setText(jsonObj.getString("carColor"));

                    evpNo.setText(jsonObj.getString("drvEVP"));
                    licenseExpiry.setText(jsonObj.getString("drvLcExpiry"));

                    // The image is optional. It is loaded on a separate thread that is given this
                    // task and the URL.
                    if (jsonObj.has("driverImageURL")) {
                        String imageUrl = jsonObj.getString("driverImageURL");
                        Thread imageThread = new Thread(new ImageLoaderRunnable(this, imageUrl));
                        imageThread.start();
                    }
                }

            } catch (JSONException e) {
                Log.d(RideE_Profile.this.tag, "Response String :" + jsonResponse, e);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after both catch blocks, so the spinner is hidden on success, on error
            // responses and on parse failures alike.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Driver Profile");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_e_profile);


        // Exactly one of firebaseAuth or agConnectAuth is set here and the other stays null. Later
        // code that checks for null depends on this.
        if (!CoordinateConverter.isHmsOnlyAvailable(this)) {
            firebaseAuth = FirebaseAuth.getInstance();
            profileStateListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(FirebaseAuth auth) {
                    if (agConnectAuth == null) {
                        // Closes the profile once there is no signed-in user, but only when the
                        // AGConnect backend is not in use.
                        if (firebaseAuth.getCurrentUser() == null) {
                            finish();
                        }
                    }
                }
            };

            // Register the listener and post an initial notification to it
            firebaseAuth.addAuthStateListener(profileStateListener);
        } else {
            agConnectAuth = AGConnectAuth.getInstance();

            // Asks for an access token on top of the default ID auth parameters. The resulting
            // service is the one e_SignOutAccount cancels authorization on.
            HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                    .setAccessToken()
                    .createParams();
            huaweiAuthService = HuaweiIdAuthManager.getService(RideE_Profile.this, authParams);
        }

        // Sign-out goes through e_SignOutAccount, which makes the same backend check again.
        findViewById(R.id.xtvtEBtnSignOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                e_SignOutAccount(v);
            }
        });
        driverName = findViewById(R.id.pFileDriverName);
        fullName = findViewById(R.id.tvEDriverName);
        idNumber = findViewById(R.id.tvEIDNumber);
        gender = findViewById(R.id.tvEGender);
        licenseExpiry = findViewById(R.id.tvELicenseExpiry);
        carReg = findViewById(R.id.tvECarReg);
        carModel = findViewById(R.id.tvECarModel);
        carYear = findViewById(R.id.tvECarYear);
        carColor = findViewById(R.id.tvECarColor);
        ratingBar = findViewById(R.id.pFileDriverRating);
        progressBar = findViewById(R.id.profileProgressBar);
        driverImage = findViewById(R.id.driverDP);
        evpNo = findViewById(R.id.tvEEVPNo);

        TextView version = findViewById(R.id.profileVersion);
        // The label gets an H suffix on HMS-only devices.
        if (CoordinateConverter.isHmsOnlyAvailable(this)) {
            version.setText("v3.35H");
        } else {
            version.setText("v3.35");
        }

        try {
            // 1024 * 1024 is 1,048,576 bytes, stored in an "http" folder under the app cache
            // directory. If installation fails, it is logged and the screen carries on without a
            // cache.
            int httpCacheSize = 1024 * 1024; // 1MiB
            File httpCacheDir = new File(getCacheDir(), "http");
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (IOException e) {
            Log.i(tag, "HTTP response cache installation failed:" + e);
        }

        // Started last, after every view is bound. onPreExecute runs on this thread during execute
        // and already uses progressBar, and onPostExecute writes to the other views.
        new ProfileLoadTask().execute();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the shared auth keeps no closed screen.
        if (firebaseAuth != null) {
            firebaseAuth.removeAuthStateListener(profileStateListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Writes buffered cache entries to disk whenever the screen stops; nothing happens if no
        // cache was installed.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }

    public void e_SignOutAccount(View view) {
        // Repeats the backend test from onCreate, so on this path agConnectAuth and
        // huaweiAuthService are the fields that were set there.
        if (CoordinateConverter.isHmsOnlyAvailable(this)) {
            agConnectAuth.getInstance().signOut();
            huaweiAuthService.cancelAuthorization().addOnCompleteListener(new com.huawei.hmf.tasks.OnCompleteListener<Void>() {
                @Override
                public void onComplete(com.huawei.hmf.tasks.Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.i(tag, "onSuccess: ");
                        Intent intent = new Intent(RideE_Profile.this, Ride0PreAuth.class);
                        // CLEAR_TASK together with NEW_TASK clears the existing task, so the
                        // sign-in screen starts with nothing beneath it. This screen is not
                        // finished explicitly on this path.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    } else {
                        Exception e = task.getException();
                        // Only ApiException failures log a status code; any other failure goes
                        // unreported.
                        if (e instanceof ApiException) {
                            int errCode = ((ApiException) e).getStatusCode();
                            Log.i(tag, "onFailure: " + errCode);
                        }
                    }
                }
            });
        } else {
            // Firebase sign-out also notifies the listener from onCreate, which finishes the
            // screen once no user is signed in. The AuthUI completion below finishes it again
            // whether or not that sign-out succeeded.
            firebaseAuth.signOut();
            AuthUI.getInstance().signOut(this).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Log.d(tag, "Signed Out: ");
                    finish();
                }
            });
        }
    }
}

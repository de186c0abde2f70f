/*
 * Drives start-up as a chain of callbacks. onCreate checks for an update, and that check leads to
 * startSignIn, which either opens a sign-in screen or asks an existing Firebase user for a token.
 * onActivityResult routes each request code to its next step; on the HUAWEI path that step is
 * TokenManager and then TokenFetchThread. DriverSyncTask finally calls the backend and picks the
 * next screen. The static fields carry state between these steps and to other screens, so
 * deviceToken must be set before DriverSyncTask runs; AppHost clears them between runs.
 */
package com.telbeno.drvpartner;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.HwIdAuthProvider;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

import app.data.local.prefs.store.AuthHeaderProvider;
import app.dispatch.mqtt.CoordinateConverter;
import app.driver.ride.ApiRequestClient;
import app.route.RouteItem;
import app.ui.listeners.AppUpdateInfoListener;
import app.ui.listeners.AuthTokenListener;
import app.ui.listeners.DelegateClickListener;
import app.ui.listeners.RetryActionCallback;
import app.ui.listeners.SignInResultCallback;
import app.ui.listeners.TokenFetchThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher. Checks for an app update, signs the driver in (Firebase, or HUAWEI ID where only HMS is
 * present), takes the ID token and the push token, asks the backend who the driver is and opens
 * the screen the answer calls for: registration, email or phone verification, or the main screen.
 */
public class Ride0PreAuth extends AppCompatActivity {
    public String logTag = "MainActivity>";

    /**
     * Request codes that onActivityResult tells apart. RC_APP_UPDATE is handled before the result
     * code is looked at.
     */
    public static final int RC_APP_UPDATE = 17326;
    public static final int RC_SIGN_IN = 100;
    public static final int RC_HUAWEI_SIGN_IN = 101;

    /**
     * Static so listener classes and later screens can read them without holding this activity.
     * lastCheckTime is in milliseconds, and userToken is also written to preferences.
     */
    public static String userToken;
    public static long lastCheckTime;
    public static String deviceToken;
    /**
     * One shared list object; DriverSyncTask refills it in place.
     */
    public static List<RouteItem> cancellationReasons = new ArrayList<>();

    public AppUpdateManager appUpdateManager;

    /**
     * A downloaded flexible update: RESTART installs it, and sign-in goes on when the bar times
     * out.
     */
    public static void completeUpdate(Ride0PreAuth activity) {
        // Needs preAuthLayout in the current layout, so it may only run after setContentView.
        Snackbar.make(activity.findViewById(R.id.preAuthLayout), "An update has just been downloaded.", Snackbar.LENGTH_LONG)
                .setAction("RESTART", new DelegateClickListener(activity))
                .addCallback(new RetryActionCallback(activity))
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_0_pre_auth);

        // Sign-in starts once the check finds no update, or when the check itself fails.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        // A failed check still calls startSignIn, so the driver is not left on this screen.
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(new AppUpdateInfoListener(this))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(logTag, "Update check failed: " + e);
                        startSignIn();
                    }
                });
    }

    public void startSignIn() {
        // Uses HUAWEI ID only when isHmsOnlyAvailable holds; every other case uses Firebase.
        if (CoordinateConverter.isHmsOnlyAvailable(this)) {
            HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                    .setIdToken().setAccessToken().createParams();
            // Asks for both the ID token and the access token: TokenManager stores the first and
            // signs in to AppGallery Connect with the second.
            startActivityForResult(HuaweiIdAuthManager.getService(this, authParams).getSignInIntent(), RC_HUAWEI_SIGN_IN);
        } else {
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser != null) {
                // An already signed-in user skips the sign-in screen, and true forces a fresh
                // token from the server.
                currentUser.getIdToken(true).addOnCompleteListener(new AuthTokenListener(this));
            } else {
                // Email and Google are the only providers offered, and the result comes back as
                // RC_SIGN_IN.
                startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(Arrays.asList(new AuthUI.IdpConfig.EmailBuilder().build(),
                                new AuthUI.IdpConfig.GoogleBuilder().build()))
                        .build(), RC_SIGN_IN);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Must stay ahead of the RESULT_OK test below, or a declined update would end the
        // activity.
        if (requestCode == RC_APP_UPDATE) {
            // A declined update, or a flexible one downloading in the background, goes on to
            // sign-in.
            Log.d(logTag, "Update flow result: " + resultCode);
            startSignIn();
        } else if (resultCode != RESULT_OK) {
            // Sign-in cancelled by the driver.
            finish();
        } else if (requestCode == RC_SIGN_IN) {
            // Firebase UI reported success. A null user here still ends the activity, as a cancel
            // does.
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser != null) {
                currentUser.getIdToken(true).addOnCompleteListener(new AuthTokenListener(this));
            } else {
                finish();
            }
        } else if (requestCode == RC_HUAWEI_SIGN_IN) {
            // Success continues in TokenManager; failure is logged and closes the screen.
            HuaweiIdAuthManager.parseAuthResultFromIntent(data)
                    .addOnSuccessListener(new TokenManager())
                    .addOnFailureListener(new com.huawei.hmf.tasks.OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d(logTag, "HUAWEI ID sign-in failed: " + e);
                            finish();
                        }
                    });
        }
    }

    /**
     * HUAWEI ID counterpart of AuthTokenListener: keeps the ID token, signs in to AppGallery
     * Connect and fetches the push token, which then starts DriverSyncTask.
     */
    public class TokenManager implements OnSuccessListener<AuthHuaweiId> {
        /**
         * The outer activity, kept for the listeners, which receive this TokenManager rather than
         * the activity itself.
         */
        public Ride0PreAuth activity = Ride0PreAuth.this;

        @Override
        public void onSuccess(AuthHuaweiId huaweiAccount) {
            // Kept both in memory and in preferences. refresh in AuthHeaderProvider later compares
            // the stored expiry, in seconds, against the clock.
            userToken = huaweiAccount.getIdToken();
            lastCheckTime = System.currentTimeMillis();
            AuthHeaderProvider.setUserToken(activity, userToken);
            AuthHeaderProvider.setUserTokenExpiry(activity, huaweiAccount.getExpirationTimeSecs());
            Log.d(logTag, "User Token received");

            // Signs in to AppGallery Connect with the HUAWEI access token, and the result goes to
            // SignInResultCallback.
            AGConnectAuth.getInstance().signIn(HwIdAuthProvider.credentialWithToken(huaweiAccount.getAccessToken()))
                    .addOnSuccessListener(new SignInResultCallback(this));
            // Started without waiting for the AppGallery Connect sign-in, so the two run side by
            // side.
            new TokenFetchThread(this).start();
        }
    }

    /**
     * Asks the backend who the signed-in driver is ("driver"/"syncDriver", with the push token),
     * keeps the driver id and the cancel reasons, then opens the next screen.
     */
    public class DriverSyncTask extends AsyncTask<Void, Void, String> {
        /**
         * Created on the background thread, so it stays null until doInBackground runs.
         */
        public ApiRequestClient apiClient;

        @Override
        public String doInBackground(Void... params) {
            // Stays unset if anything below throws. onPostExecute then cannot parse it and shows
            // the retry bar.
            String responseString = "";
            try {
                apiClient = new ApiRequestClient(Ride0PreAuth.this);
                JSONObject requestJson = new JSONObject();
                requestJson.put("module", "driver");
                requestJson.put("method", "syncDriver");
                // deviceToken comes from the push-token step. A null value leaves the key out,
                // because JSONObject.put with null removes the mapping.
                requestJson.put("deviceToken", deviceToken);

                responseString = apiClient.sendRequest(requestJson, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        public void onPostExecute(String responseString) {
            Log.d(logTag, "syncDriver responseString : " + responseString);
            try {
                JSONObject responseJson = new JSONObject(responseString);
                // Only a JSON boolean true passes. A string "true" shows the server's message or
                // the default, and a missing key throws into the catch below.
                if (!responseJson.get("success").equals(true)) {
                    showRetry(responseJson.optString("message", "Unable to load your driver account."));
                    return;
                }

                // Written straight through prefs because AuthHeaderProvider has no DRIVER_ID
                // setter. A missing driverID throws and ends in the retry bar.
                AuthHeaderProvider.prefs(Ride0PreAuth.this).edit().putInt("DRIVER_ID", responseJson.getInt("driverID")).apply();

                // RideZCancel shares this list object, so it is refilled rather than replaced.
                cancellationReasons.clear();
                // A missing cancelReasons array throws after the clear, so the shared list is left
                // empty and the retry bar shows.
                JSONArray reasons = responseJson.getJSONArray("cancelReasons");
                for (int i = 0; i < reasons.length(); i++) {
                    JSONObject reason = reasons.getJSONObject(i);
                    cancellationReasons.add(new RouteItem(reason.getString("id"), reason.getString("text"), false));
                }

                Intent intent;
                // Order matters: any status other than active goes to registration, then email is
                // checked, then phone. For example, active with emailVerified true and
                // phoneVerified false opens RideOVPhone3.
                if (!"active".equals(responseJson.getString("status"))) {
                    // Required for a driver who is not active. Its fields are read with optString
                    // and copied into a Bundle for RideGNewDriver1.
                    JSONObject basicJson = responseJson.getJSONObject("driverBasic");
                    Bundle driverBasic = new Bundle();
                    driverBasic.putString("driverSName", basicJson.optString("driverSName"));
                    driverBasic.putString("driverNatID", basicJson.optString("driverNatID"));
                    driverBasic.putString("driverPhone", basicJson.optString("driverPhone"));
                    driverBasic.putString("driverThumb", basicJson.optString("driverThumb"));
                    intent = new Intent(Ride0PreAuth.this, RideGNewDriver1.class);
                    intent.putExtra("driverBasic", driverBasic);
                } else if (!responseJson.getBoolean("emailVerified")) {
                    intent = new Intent(Ride0PreAuth.this, RideNVEmail1.class);
                    intent.putExtra("email", responseJson.optString("email"));
                } else if (!responseJson.getBoolean("phoneVerified")) {
                    intent = new Intent(Ride0PreAuth.this, RideOVPhone3.class);
                    intent.putExtra("mobileNo", responseJson.optString("mobileNo"));
                } else {
                    intent = new Intent(Ride0PreAuth.this, RideAMain.class);
                }
                startActivity(intent);
                // Finishing takes this screen off the back stack, so Back from the next screen
                // does not return here.
                finish();
            } catch (Exception e) {
                Log.d(logTag, "Response String :" + responseString);
                e.printStackTrace();
                // Any parse or missing-key failure ends here with a generic message.
                showRetry("Unable to reach the server.");
            }
        }
    }

    /**
     * LENGTH_INDEFINITE keeps the bar until RETRY is tapped. Each tap builds a new DriverSyncTask
     * because an AsyncTask instance can execute only once.
     */
    public void showRetry(String message) {
        Snackbar.make(findViewById(R.id.preAuthLayout), message, Snackbar.LENGTH_INDEFINITE)
                .setAction("RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DriverSyncTask().execute();
                    }
                })
                .show();
    }
}

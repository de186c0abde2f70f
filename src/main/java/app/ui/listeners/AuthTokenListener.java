/*
 * Handles the result of a Firebase ID-token request. On success it stores the token in static
 * fields of Ride0PreAuth and through AuthHeaderProvider, then asks Firebase Messaging for the
 * device token. A DriverSyncTask starts on the activity only once that request also succeeds.
 * Either failure is logged and ends the chain, so no sync runs.
 */
package app.ui.listeners;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telbeno.drvpartner.Ride0PreAuth;
import app.data.local.prefs.store.AuthHeaderProvider;

public class AuthTokenListener implements OnCompleteListener<GetTokenResult> {
    public final Ride0PreAuth activity;

    public AuthTokenListener(Ride0PreAuth ride0PreAuth) {
        this.activity = ride0PreAuth;
    }

    @Override
    public void onComplete(Task<GetTokenResult> task) {
        if (task.isSuccessful()) {
            Ride0PreAuth.userToken = task.getResult().getToken();
            // Records when this token was received, in milliseconds since the epoch.
            Ride0PreAuth.lastCheckTime = System.currentTimeMillis();
            AuthHeaderProvider.setUserToken(activity, Ride0PreAuth.userToken);
            // The expiry comes from the token result itself, not from lastCheckTime.
            AuthHeaderProvider.setUserTokenExpiry(activity, task.getResult().getExpirationTimestamp());
            Log.d("MainActivity>", "User Token received");
            OnCompleteListener<String> deviceTokenListener = new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if(!task.isSuccessful()){
                        Log.w("MainActivity>", "getInstanceId failed", task.getException());
                        return;
                    }
                    // Get new Instance ID token
                    Ride0PreAuth.deviceToken = task.getResult();
                    Log.d("MainActivity>", "Device Token received");
                    // The sync starts only here, so by then both the user token and the device
                    // token have been set.
                    activity.new DriverSyncTask().execute();
                }
            };
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(deviceTokenListener);
        }else{
            Log.d("MainActivity>", "Auth Exception : "+task.getException());
        }
    }
}

/*
 * Handles completion of a Firebase ID token refresh. On success, the new token goes to the static
 * Ride0PreAuth.userToken and to AuthHeaderProvider with its expiry. On failure only a log line is
 * written, and stored values stay unchanged.
 */
package app.dispatch.mqtt;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GetTokenResult;
import com.telbeno.drvpartner.Ride0PreAuth;

import app.data.local.prefs.store.AuthHeaderProvider;

public class TokenRefreshListener implements OnCompleteListener<GetTokenResult> {
    public final Context appContext;

    public TokenRefreshListener(Context context) {
        appContext = context;
    }

    @Override
    public void onComplete(Task<GetTokenResult> task) {
        if (task.isSuccessful()) {
            String idToken = task.getResult().getToken();
            Ride0PreAuth.userToken = idToken;
            AuthHeaderProvider.setUserToken(appContext, idToken);
            // getExpirationTimestamp is in epoch seconds, the same unit the Huawei path stores.
            AuthHeaderProvider.setUserTokenExpiry(appContext, task.getResult().getExpirationTimestamp());
            Log.d("TAG", "ID Token Refreshed.");
        } else {
            Log.d("TAG", "ID Token Refresh failed.");
        }
    }
}

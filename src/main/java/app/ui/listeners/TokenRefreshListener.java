/*
 * Replaces the shared Ride0PreAuth.userToken with a newly fetched ID token when the request
 * succeeds.
 */
package app.ui.listeners;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GetTokenResult;
import com.telbeno.drvpartner.Ride0PreAuth;

public class TokenRefreshListener implements OnCompleteListener<GetTokenResult>{
    @Override
    public void onComplete(Task<GetTokenResult> task) {
        if (task.isSuccessful()) {
            // Unlike AuthTokenListener, this does not update the stored header token or its
            // expiry, and failures are not logged.
            Ride0PreAuth.userToken = task.getResult().getToken();

            Log.d("Token Refresher", "ID Token Refreshed.");
        }
    }
}

package app.dispatch.mqtt;

import android.content.Context;
import android.util.Log;

import com.telbeno.drvpartner.Ride0PreAuth;

import h.c.c.o.m_2;
import app.data.local.prefs.store.AuthHeaderProvider;

public class TokenRefreshListener implements h.c.a.b.l.d<m_2> {
    public final Context appContext;

    public TokenRefreshListener(Context context) {
        appContext = context;
    }

    @Override
    public void a(h.c.a.b.l.i_2<m_2> task) {
        // On failure nothing is updated, so the previously stored token and expiry stay in place.
        if (task.r()) {
            String idToken = task.n().a;
            // The token is also kept in a static field, so later readers in the process see it
            // without reading storage.
            Ride0PreAuth.userToken = idToken;
            AuthHeaderProvider.setUserToken(appContext, idToken);
            AuthHeaderProvider.setUserTokenExpiry(appContext, task.n().a());
            Log.d("TAG", "ID Token Refreshed.");
        } else {
            Log.d("TAG", "ID Token Refresh failed.");
        }
    }
}

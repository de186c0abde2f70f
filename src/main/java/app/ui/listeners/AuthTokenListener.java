package app.ui.listeners;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.telbeno.drvpartner.Ride0PreAuth;
import app.data.local.prefs.store.AuthHeaderProvider;

public class AuthTokenListener implements h.c.a.b.l.d<h.c.c.o.m_2> {
    public final Ride0PreAuth activity;

    public AuthTokenListener(Ride0PreAuth ride0PreAuth) {
        this.activity = ride0PreAuth;
    }

    @Override
    public void a(h.c.a.b.l.i_2<h.c.c.o.m_2> task) {
        // The device token is requested only inside this branch, so DriverSyncTask runs only after
        // userToken and lastCheckTime are set.
        if (task.r()) {
            Ride0PreAuth.userToken = task.n().a;
            Ride0PreAuth.lastCheckTime = System.currentTimeMillis();
            AuthHeaderProvider.setUserToken(activity, Ride0PreAuth.userToken);
            AuthHeaderProvider.setUserTokenExpiry(activity, task.n().a());
            Log.d("MainActivity>", "User Token received");
            h.c.a.b.l.d<String> deviceTokenListener = new h.c.a.b.l.d<String>() {
                @Override
                public void a(h.c.a.b.l.i_2<String> task) {
                    if(!task.r()){
                        // If this check fails, deviceToken stays unchanged and no sync starts.
                        Log.w("MainActivity>", "getInstanceId failed", task.m());
                        return;
                    }
                    // Get new Instance ID token
                    Ride0PreAuth.deviceToken = task.n();
                    Log.d("MainActivity>", "Device Token received");
                    activity.new DriverSyncTask().execute();
                }
            };
            FirebaseMessaging.getInstance().getToken().b(deviceTokenListener);
        }else{
            Log.d("MainActivity>", "Auth Exception : "+task.m());
        }
    }
}

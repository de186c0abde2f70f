package app.ui.listeners;

import android.util.Log;

import com.telbeno.drvpartner.Ride0PreAuth;

public class TokenRefreshListener implements h.c.a.b.l.d<h.c.c.o.m_2>{
    @Override
    public void a(h.c.a.b.l.i_2<h.c.c.o.m_2> task) {
        if (task.r()) {
            // Only userToken is replaced. Unlike AuthTokenListener, lastCheckTime is left
            // unchanged.
            Ride0PreAuth.userToken = task.n().a;

            Log.d("Token Refresher", "ID Token Refreshed.");
        }
    }
}

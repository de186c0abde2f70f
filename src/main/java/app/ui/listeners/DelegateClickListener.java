package app.ui.listeners;

import android.view.View;

import com.telbeno.drvpartner.Ride0PreAuth;

public class DelegateClickListener implements View.OnClickListener {

    public final Ride0PreAuth activity;

    public DelegateClickListener(Ride0PreAuth ride0PreAuth) {
        this.activity = ride0PreAuth;
    }

    @Override
    public void onClick(View v) {
        // A click only forwards to appUpdateManager.completeUpdate(), and the clicked view is ignored.
        activity.appUpdateManager.completeUpdate();
    }
}

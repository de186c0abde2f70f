package app.ui.listeners;

import android.content.IntentSender;
import android.util.Log;

import com.telbeno.drvpartner.Ride0PreAuth;

public class AppUpdateInfoListener implements h.c.a.d.a.h.b {

    public final Ride0PreAuth activity;

    public AppUpdateInfoListener(Ride0PreAuth ride0PreAuth) {
        this.activity = ride0PreAuth;
    }

    @Override
    public void onSuccess(Object result) {
        h.c.a.d.a.a.a appUpdateInfo = (h.c.a.d.a.a.a) result;
        // Checks whether an update is available or already in progress.
        if (appUpdateInfo.o() == 2 || appUpdateInfo.o() == 3) {
            Log.d("appUpdateInfo :", "packageName :" + appUpdateInfo.m()
                        + ", availableVersionCode :" + appUpdateInfo.a()
                        + ", updateAvailability :" + appUpdateInfo.o()
                        + ", installStatus :" + appUpdateInfo.l());

            try {
                Log.d("appUpdateInfo : ", "isImmediate: "+String.valueOf(appUpdateInfo.j(h.c.a.d.a.a.c.c(1)) != null)); //handle depends on if update is immediate or flexible
                // The second argument is 1 when j(c(1)) is non-null and 0 otherwise. It is the
                // same test as the line above. Results come back to the activity under request
                // code 17326.
                Log.d("appUpdateInfo : ", "startUpdateFlowForResult: " + activity.appUpdateManager.d(appUpdateInfo, appUpdateInfo.j(h.c.a.d.a.a.c.c(1)) != null ? 1 : 0, activity, 17326)); //start update for both update type
                //flexible updates will be installed after download, install the update here - trigging the installStatus()

                // Register a listener for the install status.

                h.c.a.d.a.h.o_2<h.c.a.d.a.a.a> updateTask = activity.appUpdateManager.b();
                InstallStatusListener installStatusListener = new InstallStatusListener(activity);
                // The listener is attached to a fresh b() task, not to appUpdateInfo, so it sees
                // the later install state.
                updateTask.b(h.c.a.d.a.h.d.a, installStatusListener);

            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }else{
            activity.startSignIn();
        }
    }
}

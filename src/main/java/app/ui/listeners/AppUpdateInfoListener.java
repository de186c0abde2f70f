package app.ui.listeners;

import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.telbeno.drvpartner.Ride0PreAuth;

public class AppUpdateInfoListener implements OnSuccessListener {

    public final Ride0PreAuth activity;

    public AppUpdateInfoListener(Ride0PreAuth ride0PreAuth) {
        this.activity = ride0PreAuth;
    }

    @Override
    public void onSuccess(Object result) {
        AppUpdateInfo appUpdateInfo = (AppUpdateInfo) result;
        // Checks whether an update is available or already in progress.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE || appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            Log.d("appUpdateInfo :", "packageName :" + appUpdateInfo.packageName()
                        + ", availableVersionCode :" + appUpdateInfo.availableVersionCode()
                        + ", updateAvailability :" + appUpdateInfo.updateAvailability()
                        + ", installStatus :" + appUpdateInfo.installStatus());

            try {
                Log.d("appUpdateInfo : ", "isImmediate: "+String.valueOf(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))); //handle depends on if update is immediate or flexible
                // The type is IMMEDIATE when that type is allowed and FLEXIBLE otherwise. It is the
                // same test as the line above. Results come back to the activity under request
                // code 17326.
                Log.d("appUpdateInfo : ", "startUpdateFlowForResult: " + activity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE, activity, Ride0PreAuth.RC_APP_UPDATE)); //start update for both update type
                //flexible updates will be installed after download, install the update here - trigging the installStatus()

                // Register a listener for the install status.

                InstallStatusListener installStatusListener = new InstallStatusListener(activity);
                // Registered with the manager, so it hears every later install state, the
                // download's end included.
                activity.appUpdateManager.registerListener(installStatusListener);

            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }else{
            activity.startSignIn();
        }
    }
}

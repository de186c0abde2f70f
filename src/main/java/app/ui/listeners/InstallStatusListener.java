/*
 * Reacts to Play in-app update install states. Once the update is downloaded, it completes the
 * update through Ride0PreAuth or goes on to sign-in. Every other state is ignored.
 */
package app.ui.listeners;

import android.os.Build;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.telbeno.drvpartner.Ride0PreAuth;

public class InstallStatusListener implements InstallStateUpdatedListener {

    public final Ride0PreAuth activity;

    public InstallStatusListener(Ride0PreAuth ride0PreAuth) {
        this.activity = ride0PreAuth;
    }

    @Override
    public void onStateUpdate(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // Only API levels above 23 complete the update here; API 23 and below go straight to
            // startSignIn.
            if( Build.VERSION.SDK_INT> Build.VERSION_CODES.M){
                Ride0PreAuth.completeUpdate(activity);
            }else{
                activity.startSignIn();
            }
        }
    }
}

/*
 * Starts sign-in again when the Snackbar it is attached to times out.
 */
package app.ui.listeners;

import com.google.android.material.snackbar.Snackbar;
import com.telbeno.drvpartner.Ride0PreAuth;

public class RetryActionCallback extends Snackbar.Callback {

    public final Ride0PreAuth auth;
    public RetryActionCallback(Ride0PreAuth mainActivity) {
        super();
        this.auth = mainActivity;
    }

    @Override
    public void onDismissed(Snackbar transientBottomBar, int event) {
        // Only a timeout retries; a swipe, an action click or a manual dismiss does nothing.
        if(event==DISMISS_EVENT_TIMEOUT){

            auth.startSignIn();
        }
    }
}

/*
 * Finishes the activity held by the given AcceptRideTask when a dialog button is clicked.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.telbeno.drvpartner.RideBRideDetail;

public class FinishOnClickListener implements DialogInterface.OnClickListener {
    public final RideBRideDetail.AcceptRideTask owner;

    public FinishOnClickListener(RideBRideDetail.AcceptRideTask acceptRideTask) {
        this.owner = acceptRideTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is not checked, so every button closes the activity.
        owner.activity.finish();
    }
}

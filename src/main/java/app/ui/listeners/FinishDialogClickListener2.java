/*
 * Closes the activity held by the given DialogHandler on any dialog button click.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.telbeno.drvpartner.RideKNewDriver4;

public class FinishDialogClickListener2 implements DialogInterface.OnClickListener {

    public final RideKNewDriver4.DialogHandler owner;

    public FinishDialogClickListener2(RideKNewDriver4.DialogHandler dialogHandler) {
        this.owner = dialogHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is never checked, so every button closes the activity.
        owner.activity.finish();
    }
}

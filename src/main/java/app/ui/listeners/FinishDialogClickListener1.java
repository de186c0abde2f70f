/*
 * Closes the activity held by the given DialogHandler when a dialog button is clicked.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.telbeno.drvpartner.RideKNewDriver4;

public class FinishDialogClickListener1 implements DialogInterface.OnClickListener {

    public final RideKNewDriver4.DialogHandler owner;

    public FinishDialogClickListener1(RideKNewDriver4.DialogHandler dialogHandler) {
        this.owner = dialogHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is ignored, so every button finishes the same activity.
        owner.activity.finish();
    }
}

/*
 * A dialog click listener whose click does nothing; the NewVehicleTask passed in is not kept.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.telbeno.drvpartner.RideJNewDriver3;

public class DismissDialogClickListener implements DialogInterface.OnClickListener {

    public DismissDialogClickListener(RideJNewDriver3.NewVehicleTask newVehicleTask) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}

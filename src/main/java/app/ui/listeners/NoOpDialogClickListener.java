/*
 * A dialog click listener that does nothing; the DriverRegisterTask passed in is not kept.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.telbeno.drvpartner.RideGNewDriver1;

public class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    public NoOpDialogClickListener(RideGNewDriver1.DriverRegisterTask driverRegisterTask) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}

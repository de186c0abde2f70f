/*
 * On click, requests permission to read external storage for RideGNewDriver1.
 */
package app.ui.listeners;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.telbeno.drvpartner.RideGNewDriver1;

public class StoragePermissionClickListener implements View.OnClickListener {
    public final RideGNewDriver1 activity;

    public StoragePermissionClickListener(RideGNewDriver1 rideGNewDriver) {
        this.activity = rideGNewDriver;
    }

    @Override
    public void onClick(View v) {
        // The activity's permission-result callback tells this request apart by request code 99.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 99);
    }
}

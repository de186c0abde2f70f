/*
 * On click, requests permission to read external storage for RideKNewDriver4.
 */
package app.ui.listeners;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.telbeno.drvpartner.RideKNewDriver4;

public class StoragePermissionClickListener2 implements View.OnClickListener {
    public final RideKNewDriver4 activity;

    public StoragePermissionClickListener2(RideKNewDriver4 rideKNewDriver) {
        this.activity = rideKNewDriver;
    }

    @Override
    public void onClick(View v) {
        // The code is the activity's own PERMISSIONS_REQUEST_STORAGE constant, so its result
        // handler can match it against the same value.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, RideKNewDriver4.PERMISSIONS_REQUEST_STORAGE);
    }
}

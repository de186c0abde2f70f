/*
 * Tap handler for the location-permission rationale on Ride0PrompLocation. It builds the fine,
 * coarse and background location list, lets BackgroundLocationClickListener.inSteps reshape it for
 * the activity, and requests the result under code 34.
 */
package app.ui.listeners;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.telbeno.drvpartner.Ride0PrompLocation;

public class PermissionRationaleClickListener implements View.OnClickListener {

    /**
     * Also the Activity the request is made from, so the answer arrives in its
     * onRequestPermissionsResult.
     */
    public final Ride0PrompLocation activity;

    public PermissionRationaleClickListener(Ride0PrompLocation ride0PrompLocation) {
        this.activity = ride0PrompLocation;
    }

    @Override
    public void onClick(View v) {
        // Code 34 as the direct request in Ride0PrompLocation.startRequestPermission, with the same
        // permissions up to Android 10.
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        // Whatever array inSteps returns is exactly what is requested.
        permissions = BackgroundLocationClickListener.inSteps(activity, permissions);
        ActivityCompat.requestPermissions(activity, permissions, 34);
    }
}

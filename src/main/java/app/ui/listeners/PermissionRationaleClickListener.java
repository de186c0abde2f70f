package app.ui.listeners;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telbeno.drvpartner.Ride0PrompLocation;

public class PermissionRationaleClickListener implements View.OnClickListener {

    public final Ride0PrompLocation activity;

    public PermissionRationaleClickListener(Ride0PrompLocation ride0PrompLocation) {
        this.activity = ride0PrompLocation;
    }

    @Override
    public void onClick(View v) {
        // Code 34 as the direct request in Ride0PrompLocation.startRequestPermission, with the same
        // permissions up to Android 10.
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        // From Android 11 a request for foreground and background location together is ignored:
        // the foreground ones go first, and background location alone once fine location is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissions = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    ? new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        ActivityCompat.requestPermissions(activity, permissions, 34);
    }
}

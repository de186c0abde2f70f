package app.ui.listeners;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telbeno.drvpartner.RideCRideAccepted;

public class BackgroundLocationClickListener implements View.OnClickListener {

    public final RideCRideAccepted activity;

    public BackgroundLocationClickListener(RideCRideAccepted rideCRideAccepted) {
        this.activity = rideCRideAccepted;
    }

    @Override
    public void onClick(View v) {
        // Up to Android 10 both permissions go in one array under code 34. FineLocationClickListener
        // uses the same code.
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        // From Android 11 a request for both together is ignored: fine location goes first, and
        // background location alone once fine location is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissions = new String[]{ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION};
        }
        ActivityCompat.requestPermissions(activity, permissions, 34);
    }
}

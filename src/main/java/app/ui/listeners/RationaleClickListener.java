package app.ui.listeners;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.telbeno.drvpartner.RideAMain;

public class RationaleClickListener implements View.OnClickListener {

    public final RideAMain activity;

    public RationaleClickListener(RideAMain rideAMain) {
        this.activity = rideAMain;
    }

    @Override
    public void onClick(View v) {
        // Same permissions and code 34 as the direct request in RideAMain.onStart.
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        ActivityCompat.requestPermissions(activity, permissions, 34);
    }
}

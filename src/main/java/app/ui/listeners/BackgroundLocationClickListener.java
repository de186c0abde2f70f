package app.ui.listeners;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.telbeno.drvpartner.RideCRideAccepted;

public class BackgroundLocationClickListener implements View.OnClickListener {

    public final RideCRideAccepted activity;

    public BackgroundLocationClickListener(RideCRideAccepted rideCRideAccepted) {
        this.activity = rideCRideAccepted;
    }

    @Override
    public void onClick(View v) {
        // Both permissions go in one array under code 34. FineLocationClickListener uses the same
        // code.
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        ActivityCompat.requestPermissions(activity, permissions, 34);
    }
}

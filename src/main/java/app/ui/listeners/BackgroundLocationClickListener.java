package app.ui.listeners;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telbeno.drvpartner.RideCRideAccepted;

import java.util.Arrays;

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
        permissions = inSteps(activity, permissions);
        ActivityCompat.requestPermissions(activity, permissions, 34);
    }

    /**
     * From Android 11 a request for foreground and background location together is ignored: the
     * foreground ones (all but the last, background location) go first, and background location
     * alone once fine location is granted.
     */
    static String[] inSteps(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return permissions;
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ? new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                : Arrays.copyOf(permissions, permissions.length - 1);
    }
}

/*
 * On click, asks the system for fine location permission on behalf of the RideDOnBoard activity.
 */
package app.ui.listeners;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.telbeno.drvpartner.RideDOnBoard;

public class FineLocationClickListener implements View.OnClickListener {
    public final RideDOnBoard activity;

    public FineLocationClickListener(RideDOnBoard rideDOnBoard) {
        this.activity = rideDOnBoard;
    }

    @Override
    public void onClick(View v) {
        // The answer reaches the activity's permission-result callback under request code 34.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 34);
    }
}

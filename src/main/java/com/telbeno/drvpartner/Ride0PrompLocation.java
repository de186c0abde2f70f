package com.telbeno.drvpartner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import app.ui.listeners.PermissionRationaleClickListener;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Prominent disclosure screen shown before the location permissions are requested.
 *
 */
public class Ride0PrompLocation extends AppCompatActivity {

  /**
   * Default log tag.
   */
  public final String logTag = this.getClass().getSimpleName() + "> ";

  /**
   * Open a website in an external browser via Intent.
   */
  public void openUrl(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // With no app to handle the URL, nothing starts and the click is silently ignored instead of
    // throwing ActivityNotFoundException.
    if (intent.resolveActivity(this.getPackageManager()) != null) {
      this.startActivity(Intent.createChooser(intent, "Choose browser"));
    }
  }

  /**
   * Cancel button is clicked to close Prominent Disclosure page.
   */
  public void cancelRequestPermission(View view) {
    this.finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.getSupportActionBar().hide();

    // Set default XML layout file.
    this.setContentView(R.layout.activity_a_2prominent_location);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Log.i(logTag, "onRequestPermissionResult");
    // 34 is the request code passed in startRequestPermission; results for any other code are
    // ignored.
    if (requestCode == 34) {
      if (grantResults.length <= 0) {
        // If user interaction was interrupted, the permission request is cancelled and you
        // receive empty arrays.
        Log.i(logTag, "User interaction was cancelled.");
      } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Only grantResults[0], the fine location result, decides. CLEAR_TASK with NEW_TASK leaves
        // RideAMain alone in a fresh task, so Back cannot return here.
        final Intent intent = new Intent(this, RideAMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
        this.finish();
      } else {
        // Permission denied.

        // Notify user that they must enable the location permissions and offer a shortcut
        // to the app's Settings page.
        Snackbar snackbar =
            Snackbar.make(this.findViewById(R.id.page2MainLayout), R.string.permission_denied_explanation, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Settings", new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Build intent that displays the App settings screen.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

            // A package URI naming this app makes the settings screen open this app's own details
            // page.
            Uri uri = Uri.fromParts("package", "com.telbeno.drvpartner", null);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Ride0PrompLocation.this.startActivity(intent);
          }
        });
        snackbar.show();
      }
    }
  }

  /**
   * See privacy policy clicked.
   */
  public void seePrivacyPolicy(View view) {
    this.openUrl("https://rideapp.example/privacy");
  }

  /**
   * See terms of service clicked.
   */
  public void seeTermOfServices(View view) {
    this.openUrl("https://rideapp.example/tos");
  }

  /**
   * Start runtime permission request clicked.
   */
  public void startRequestPermission(View view) {
    // The rationale snackbar appears only when the check holds for all three permissions;
    // otherwise all three are requested together under code 34.
    boolean shouldProvideRationale =
        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
            && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

    if (shouldProvideRationale) {
      Log.i(logTag, "Displaying permission rationale to provide additional context.");
      Snackbar snackbar = Snackbar.make(this.findViewById(R.id.page2MainLayout), R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE);
      snackbar.setAction("OK", new PermissionRationaleClickListener(this));
      snackbar.show();
    } else {
      Log.i(logTag, "Requesting permission");
      String[] permissionArray = {
          Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION
      };
      ActivityCompat.requestPermissions(this, permissionArray, 34);
    }
  }
}

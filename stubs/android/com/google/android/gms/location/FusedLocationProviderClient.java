// Stand-in for Google Play services' FusedLocationProviderClient (no Google Play services here): hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;

    public FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last known GPS fix, else the last network fix, else null. */
    public Task<Location> getLastLocation() {
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return Tasks.forResult(location);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** GPS fixes at the request's interval go to the PendingIntent; LocationResult.extractResult reads them. */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        // Only GPS is asked, with the interval and no minimum distance, while the fused provider
        // mixes sources and honours the priority and fastest interval.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, callbackIntent);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        locationManager.removeUpdates(callbackIntent);
        return Tasks.forResult(null);
    }
}

/*
 * Keeps a GPS listener running while the driver is marked active, stores each fix through
 * AuthHeaderProvider and publishes it over MQTT with fields that depend on the ride status.
 * subscribeToLocationUpdates sets the shared running flag, starts the service, registers for
 * changes to the default SharedPreferences and requests GPS updates under a partial wake lock, and
 * unsubscribeFromLocationUpdates undoes these steps. onLocationChanged only stores fixes.
 * onSharedPreferenceChanged rebuilds the location from stored keys, broadcasts it locally, appends
 * it to the static ride lists and publishes it. While unbound and running, the service stays in
 * the foreground, and a Timer task refreshes stale stored fixes from last-known locations.
 */
package com.telbeno.drvpartner.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.telbeno.drvpartner.R;
import com.telbeno.drvpartner.RideCRideAccepted;
import com.telbeno.drvpartner.RideDOnBoard;

import app.dispatch.mqtt.CoordinateConverter;
import app.dispatch.mqtt.MqttClientManager;
import app.dispatch.mqtt.MqttDisconnectListener;

import app.data.local.prefs.store.AuthHeaderProvider;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationPublishService extends Service implements
    SharedPreferences.OnSharedPreferenceChangeListener, LocationListener {
    public String logTag = getClass().getSimpleName();   // TAG for debugging.
    public PowerManager powerManager;
    public PowerManager.WakeLock wakeLock;             // A method for holding the CPU on.

    /**
     * Set by onConfigurationChanged and cleared on bind or rebind; while it is true, onUnbind does
     * not promote the service to the foreground.
     */
    public boolean configurationChanged = false;       // Flag for config changed.
    /**
     * Guards notification updates in onSharedPreferenceChanged so they are posted only while the
     * foreground notification exists.
     */
    public boolean foregroundStarted = false;          // Flag for foreground service started.
    public LocalBinder binder = new LocalBinder();     // service binder.
    /**
     * Read only by onCreate when scheduling the Timer, so changing it later does not alter the
     * running schedule; 15 * 60 * 1000 = 900000 ms.
     */
    public long updateIntervalMillis = 15 * 60 * 1000; // Update interval. 15 minutes by default

    /**
     * Shared by startForeground and notify, so each location update replaces the one foreground
     * notification instead of adding another.
     */
    public int notificationId = 12345678;
    public String channelId = "1";
    public NotificationManager notificationManager;
    /**
     * Created lazily on the first publish and kept for later ones; unsubscribeFromLocationUpdates
     * disconnects its client.
     */
    public MqttClientManager publisher = null;

    public Handler handler;
    public Timer timer;
    public LocationManager locationManager;
    public Criteria criteria;
    /**
     * Starts as null; subscribeToLocationUpdates fills it from the provider list and then sets it
     * to GPS_PROVIDER.
     */
    public String bestProvider;

    @Override
    public void onCreate() {
        Log.d(logTag,"onCreate()");

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLockTag:");
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);

        CoordinateConverter.isHmsOnlyAvailable(this);

        if (timer != null) {
            timer.cancel();
        } else {
            timer = new Timer();
        }

        // The first check runs at once (delay 0), then every updateIntervalMillis on the Timer
        // thread, which also runs its work.
        timer.scheduleAtFixedRate(new LocationCheckTask(), 0, this.updateIntervalMillis);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "onStartCommand()");
        // A start with the running flag cleared tears down updates and stops; START_STICKY asks
        // the system to recreate the service after it is killed, which repeats this check.
        Boolean isServiceRunning = AuthHeaderProvider.isServiceRunning(this);

        if (!isServiceRunning) {
            unsubscribeFromLocationUpdates();
            stopSelf();
        }

        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Marks that the next unbind comes from a configuration change, so onUnbind keeps the
        // service in the background.
        configurationChanged = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, "onBind()");

        // A client is bound, so the foreground notification is removed (true) and the service runs
        // in the background.
        stopForeground(true);
        foregroundStarted = false;
        configurationChanged = false;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(logTag, "onRebind()");

        stopForeground(true);
        foregroundStarted = false;
        configurationChanged = false;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(logTag, "onUnbind()");

        // Promotes to foreground only when the last client left for a reason other than a
        // configuration change and tracking is still marked running.
        if (!configurationChanged && AuthHeaderProvider.isServiceRunning(this)) {
            Log.d(logTag,"Start foreground service");

            Notification notification = buildNotification(null);

            startForeground(notificationId, notification);

            foregroundStarted = true;
        }

        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy()");
        timer.cancel();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    public void subscribeToLocationUpdates() {
        try {
            Log.d(logTag, "subscribeToLocationUpdates()");

            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (bestProvider != "") {
                // The flag is set before the permission check, so an early return below leaves it
                // set, along with the preference listener.
                AuthHeaderProvider.setServiceRunning(this,true);

                Intent intent = new Intent(getApplicationContext(), LocationPublishService.class);
                // Running as a started service keeps it alive after clients unbind, which onUnbind
                // relies on to go foreground.
                this.startService(intent);

                PreferenceManager.getDefaultSharedPreferences(this)
                        .registerOnSharedPreferenceChangeListener(this);

                // Returns early only when HMS-only is false and neither fine nor coarse permission
                // is granted; with either permission the GPS request proceeds.
                if (!CoordinateConverter.isHmsOnlyAvailable(this) &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                List<String> providers = locationManager.getProviders(criteria, true);

                // Takes the first enabled provider matching criteria whose name is not "fused",
                // stopping once one is found; the result is only logged.
                for (int i = 0; i < providers.size() && bestProvider == null; i++) {
                    if (!providers.get(i).toLowerCase().equals("fused")) {
                        bestProvider = providers.get(i);
                    }
                }

                Log.d(logTag, "Providers: " + providers.toString());
                Log.d(logTag, "bestLocationProvider: " + bestProvider);
                // Updates always come from GPS, whatever the loop chose.
                bestProvider = LocationManager.GPS_PROVIDER;

                int updateInterval = PreferenceManager.getDefaultSharedPreferences(this).getInt("LOC_FASTEST_UPDATE_INTERVAL", 10000);
                // Minimum time comes from LOC_FASTEST_UPDATE_INTERVAL, 10000 ms by default, and
                // minimum distance is 1 metre; callbacks arrive on the calling thread's Looper.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval, 1,
                        this);

                // Held without timeout until unsubscribeFromLocationUpdates releases it.
                wakeLock.acquire();
            } else {
                throw new Exception("No Location provider are enabled.");
            }
        } catch (SecurityException e ) {
            // A permission loss clears the running flag, so onStartCommand and the Timer task
            // treat tracking as stopped.
            AuthHeaderProvider.setServiceRunning(this, false);
            Log.e(logTag, "Lost location permissions. Couldn't remove updates. $unlikely");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects MQTT if connected, stops GPS updates, clears the running flag and releases the
     * wake lock.
     */
    public void unsubscribeFromLocationUpdates() {
        Log.d(logTag, "unsubscribeToLocationUpdates()");

        try {
            MqttClientManager publisher = this.publisher;

            if (publisher != null) {
                try {
                    MqttAndroidClient client = publisher.client;

                    // Disconnects only a live connection; a client that is not connected is left
                    // as is.
                    if (client != null && client.isConnected()) {
                        IMqttToken disconnectToken = publisher.client.disconnect();
                        publisher.client.close();
                        disconnectToken.setActionCallback(new MqttDisconnectListener(publisher));
                    }
                } catch (MqttException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            CoordinateConverter.isHmsOnlyAvailable(this);
            locationManager.removeUpdates(this);

            AuthHeaderProvider.setServiceRunning(this, false);

            // Releasing a wake lock that is not held throws, so this check lets unsubscribe run
            // even when subscribe never acquired it.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (SecurityException e ) {
            // Reached before the flag was cleared, so it is set back to true, matching the log
            // that updates could not be removed.
            AuthHeaderProvider.setServiceRunning(this, true);
            Log.e(logTag, "Lost location permissions. Couldn't remove updates. $unlikely");
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // This first test reduces to key being CURRENT_LOCATION_BEARING, since one key cannot
        // equal both LAT and LNG.
        Boolean locUpdated =
                key.equals("CURRENT_LOCATION_LAT") && key.equals("CURRENT_LOCATION_LNG") ||
                        key.equals("CURRENT_LOCATION_BEARING");

        // Net effect: a change to CURRENT_LOCATION_LNG or CURRENT_LOCATION_BEARING always
        // triggers, while CURRENT_LOCATION_LAT triggers only when LAST_LOCATION_UPDATE_SOURCE is
        // the network provider; for example, with source "gps", a LAT change alone is ignored.
        locUpdated =
                (PreferenceManager.getDefaultSharedPreferences(this).getString("LAST_LOCATION_UPDATE_SOURCE", "").equals(LocationManager.NETWORK_PROVIDER) &&
                        key.equals("CURRENT_LOCATION_LAT")) ||
                        key.equals("CURRENT_LOCATION_LNG") ||
                        key.equals("CURRENT_LOCATION_BEARING") || locUpdated;

        if (locUpdated) {
            // Coordinates are stored as raw double bits in longs, and a missing key decodes to
            // 0.0.
            double lat = Double.longBitsToDouble(sharedPreferences.getLong("CURRENT_LOCATION_LAT", 0));
            double lng = Double.longBitsToDouble(sharedPreferences.getLong("CURRENT_LOCATION_LNG", 0));
            float bearing = sharedPreferences.getFloat("CURRENT_LOCATION_BEARING", 0);

            Location location = new Location("");
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setBearing(bearing);

            Intent intent = new Intent("com.telbeno.drvpartner.action.ACTION_FOREGROUND_ONLY_LOCATION_BROADCAST");
            intent.putExtra("com.telbeno.drvpartner" + ".extra.LOCATION", location);
            // The local broadcast goes out for every triggering change, even when tracking is not
            // marked running.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            if (AuthHeaderProvider.isServiceRunning(this)) {
                try {
                    if (RideCRideAccepted.locationHistory != null) {
                        RideCRideAccepted.locationHistory.add(location);
                    }

                    if (RideDOnBoard.locationUpdates != null) {
                        RideDOnBoard.locationUpdates.add(location);
                    }

                    float distance = location.distanceTo(AuthHeaderProvider.getTargetLocation(this));
                    // Both values scale the distance to the ride's target point. For example,
                    // distance 500 with RIDE_RADIUS 1000 and RIDE_ETA 10 gives etaMinutes 5.
                    float tripDist = distance / PreferenceManager.getDefaultSharedPreferences(this).getInt("RIDE_RADIUS", 0)
                            * PreferenceManager.getDefaultSharedPreferences(this).getInt("RIDE_DISTANCE", 0);
                    // With RIDE_RADIUS 0 the float divisions give Infinity or NaN rather than
                    // throwing; for statuses 2 to 4, put then rejects the value with a
                    // JSONException, so nothing is published.
                    float etaMinutes = distance / PreferenceManager.getDefaultSharedPreferences(this).getInt("RIDE_RADIUS", 0)
                            * PreferenceManager.getDefaultSharedPreferences(this).getInt("RIDE_ETA", 0);

                    JSONObject locObj = new JSONObject();
                    locObj.put("lat", location.getLatitude());
                    locObj.put("lng", location.getLongitude());

                    int rideStatus = PreferenceManager.getDefaultSharedPreferences(this).getInt("RIDE_STATUS", 0);

                    // Status 1 adds bearing, statuses 2 to 4 add dist and eta, and any other
                    // status sends only lat and lng.
                    switch (rideStatus) {
                        case 1:
                            locObj.put("bearing", location.getBearing());
                            break;
                        case 2:
                        case 3:
                        case 4:
                            locObj.put("dist", tripDist);
                            locObj.put("eta", etaMinutes);
                            break;
                    }

                    if (publisher == null) {
                        publisher = new MqttClientManager(this);
                    }

                    // A zero coordinate, which is also what a missing key decodes to, suppresses
                    // publishing.
                    if (lat != 0 && lng != 0) {
                        Log.d(logTag,"Publish Location Now");
                        // The topic is read on every publish, so a PUB_TOPIC change applies to the
                        // next fix.
                        publisher.publishTopic = PreferenceManager.getDefaultSharedPreferences(this).getString("PUB_TOPIC", "/driver/default");
                        publisher.publish(locObj.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Posted only in the foreground, where it replaces the startForeground notification
            // with the new coordinates.
            if (foregroundStarted) {
                notificationManager.notify(notificationId, buildNotification(location));
            }
        }
    }

    public final Notification buildNotification(Location location) {
        String locationMessage = (location != null) ? String.format("Your location: (%f,%f)",
                location.getLatitude(), location.getLongitude()) : "Getting your location...";

        Log.d(logTag, "generateNotification() : " + locationMessage);

        // RIDE_STATUS 1 picks the online title; any other value, including the default 0, shows
        // the passenger-sync title.
        Boolean isRideOnline = PreferenceManager.getDefaultSharedPreferences(this).getInt("RIDE_STATUS", 0) == 1;
        String publishName = "Syncing location with passenger";

        if (isRideOnline) {
            publishName = "You are currently online";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Re-creating an existing channel id updates its name, so the channel label follows
            // the current title.
            NotificationChannel channel = new NotificationChannel(channelId, publishName, importance);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(locationMessage);
        style.setBigContentTitle(publishName);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), channelId);
        notification.setStyle(style);
        notification.setContentTitle(publishName);
        notification.setContentText(locationMessage);
        notification.setSmallIcon(R.drawable.mycar_now);
        // Ongoing keeps the user from swiping the notification away.
        notification.setOngoing(true);
        notification.setPriority(NotificationCompat.PRIORITY_HIGH);

        return notification.build();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    @SuppressLint("MissingPermission")
    public void onProviderDisabled(String provider) {
        Log.e(logTag, "Provider: " + provider + " has been disabled.");
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onProviderEnabled(String provider) {
        Log.d(logTag, "Provider: " + provider + " has been enabled.");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Nothing is published here; the saved source is what onSharedPreferenceChanged checks
        // before treating a latitude change as a new fix.
        if (location != null) {
            //located new location.
            AuthHeaderProvider.saveLocation(this, location);
            AuthHeaderProvider.saveLocationSource(this,LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * Binding gives the client a handle to the running service.
     */
    public class LocalBinder extends Binder {
        public LocationPublishService getService() {
            // Returns the outer instance, so a bound client in the same process can call subscribe
            // and unsubscribe directly.
            return LocationPublishService.this;
        }
    }

    /**
     * Runs on the Timer thread, keeping its 10 s wait off the main thread. If the service is marked
     * running and "LAST_LOCATION_UPDATE_EXPIRY" is more than 15 minutes old, it stores the last
     * known network fix, waits 10 s, then stores the last known GPS fix.
     */
    public class LocationCheckTask extends TimerTask {
        public Location lastLocation;
        public Context context = LocationPublishService.this;

        @Override
        @SuppressLint("MissingPermission")
        public void run() {
            handler = new Handler(Looper.getMainLooper());
            // The Runnable is invoked with run() instead of being posted to handler, so the sleep
            // blocks the Timer thread and delays its next scheduled check.
            new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(logTag,"Timer works.");
                        if (AuthHeaderProvider.isServiceRunning(context)) {
                            long currentTimeMillis = System.currentTimeMillis();
                            // A missing key defaults to 0, which makes the age the minutes since
                            // the epoch and so always passes the check.
                            long lastLocationUpdateInMillis = PreferenceManager.getDefaultSharedPreferences(context).getLong("LAST_LOCATION_UPDATE_EXPIRY", 0L);
                            Log.d(logTag,"getLastLocationUpdate: " +lastLocationUpdateInMillis);

                            long lastLocationUpdate = currentTimeMillis - lastLocationUpdateInMillis;
                            // toMinutes truncates: an age of 15 min 59 s becomes 15 and fails the
                            // > 15 test, so a refresh needs at least 16 whole minutes.
                            lastLocationUpdate = TimeUnit.MILLISECONDS.toMinutes(lastLocationUpdate);
                            Log.d(logTag, "getLastLocationUpdate update new: " + lastLocationUpdate);

                            if (lastLocationUpdate > 15) {
                                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                AuthHeaderProvider.saveLocation(context, lastLocation);
                                AuthHeaderProvider.saveLocationSource(context,LocationManager.NETWORK_PROVIDER);
                                Thread.sleep(10 * 1000);
                                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                AuthHeaderProvider.saveLocation(context, lastLocation);
                                AuthHeaderProvider.saveLocationSource(context,LocationManager.GPS_PROVIDER);
                            }
                        }
                    } catch(InterruptedException ex) {
                       ex.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.run();
        }
    }
}

/*
 * Reads and writes the driver app's state in the default SharedPreferences through static methods.
 * Each call fetches the preferences again and writes with apply, so later reads in the process see
 * the value at once while the disk write happens later. Doubles are stored as their raw long bits
 * because SharedPreferences has no double type, so saveLocation with getLastLocation and
 * setTargetLocation with getTargetLocation must stay matched pairs. refresh reads the stored token
 * expiry to decide whether to renew the ID token through HUAWEI ID or Firebase.
 */
package app.data.local.prefs.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;

import app.dispatch.mqtt.AuthSuccessListener;
import app.dispatch.mqtt.CoordinateConverter;
import app.dispatch.mqtt.TokenRefreshListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's session and location state, kept in the default SharedPreferences.
 */
public class AuthHeaderProvider {

    /**
     * Public so callers can edit keys that have no setter here, as Ride0PreAuth does with
     * DRIVER_ID.
     */
    public static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isServiceRunning(Context context) {
        // ENABLE_LOC_PUBLISH serves as the service-running flag and reads false until it is set.
        return prefs(context).getBoolean("ENABLE_LOC_PUBLISH", false);
    }

    public static void setServiceRunning(Context context, boolean running) {
        prefs(context).edit().putBoolean("ENABLE_LOC_PUBLISH", running).apply();
    }

    public static void setRequestingLocationUpdates(Context context, boolean requesting) {
        prefs(context).edit().putBoolean("REQUESTING_LOCATION_UPDATES", requesting).apply();
    }

    /** The last stored fix, or a fix at 0,0 when none was stored. */
    public static Location getLastLocation(Context context) {
        SharedPreferences p = prefs(context);
        Location location = new Location(p.getString("LAST_LOCATION_UPDATE_SOURCE", ""));
        // A missing key reads as long 0, whose bits are the double 0.0, which is where the 0,0
        // fallback comes from.
        location.setLatitude(Double.longBitsToDouble(p.getLong("CURRENT_LOCATION_LAT", 0)));
        location.setLongitude(Double.longBitsToDouble(p.getLong("CURRENT_LOCATION_LNG", 0)));
        location.setBearing(p.getFloat("CURRENT_LOCATION_BEARING", 0));
        return location;
    }

    public static void saveLocation(Context context, Location location) {
        // A null location is ignored and the stored one is kept.
        if (location == null) return;
        // All fields go through one editor, so they are applied together.
        // LAST_LOCATION_UPDATE_EXPIRY receives the wall-clock time of this save in milliseconds.
        prefs(context).edit()
                .putLong("CURRENT_LOCATION_LAT", Double.doubleToRawLongBits(location.getLatitude()))
                .putLong("CURRENT_LOCATION_LNG", Double.doubleToRawLongBits(location.getLongitude()))
                .putFloat("CURRENT_LOCATION_BEARING", location.getBearing())
                .putLong("LAST_LOCATION_UPDATE_EXPIRY", System.currentTimeMillis())
                .apply();
    }

    public static void saveLocationSource(Context context, String provider) {
        // The provider is stored apart from the coordinates, so getLastLocation takes its provider
        // from the last call here, not from saveLocation.
        prefs(context).edit().putString("LAST_LOCATION_UPDATE_SOURCE", provider).apply();
    }

    /** Stores a batch of fixes, one JSON object each, for the next location upload. */
    public static void saveLocationHistory(Context context, List<Location> locations) {
        // A set keeps no order, and identical entries (same lat, lng, bearing and time) collapse
        // into one. Each entry carries its own time for that reason.
        Set<String> batch = new HashSet<>();
        for (Location location : locations) {
            try {
                // JSONObject.put rejects NaN or infinite numbers with JSONException. Such a
                // location is skipped, and the rest of the batch is still stored.
                batch.add(new JSONObject().put("lat", location.getLatitude()).put("lng", location.getLongitude())
                        .put("bearing", location.getBearing()).put("time", location.getTime()).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Replaces the previous batch whole. An empty list stores an empty set.
        prefs(context).edit().putStringSet("LOCATION_DATA", batch).apply();
    }

    public static Set<String> getLocationData(Context context) {
        // The set returned may be the one SharedPreferences holds, so callers must not change it
        // in place.
        return prefs(context).getStringSet("LOCATION_DATA", new HashSet<String>());
    }

    public static Location getTargetLocation(Context context) {
        // No bearing or time is set, and a missing target reads as 0,0 for the same reason as in
        // getLastLocation.
        Location location = new Location("");
        location.setLatitude(Double.longBitsToDouble(prefs(context).getLong("TARGET_LOCATION_LAT", 0)));
        location.setLongitude(Double.longBitsToDouble(prefs(context).getLong("TARGET_LOCATION_LNG", 0)));
        return location;
    }

    public static void setTargetLocation(Context context, LatLng target) {
        // target must not be null, because its fields are read directly.
        prefs(context).edit()
                .putLong("TARGET_LOCATION_LAT", Double.doubleToRawLongBits(target.latitude))
                .putLong("TARGET_LOCATION_LNG", Double.doubleToRawLongBits(target.longitude))
                .apply();
    }

    public static int getDriverId(Context context) {
        // Reads 0 until DriverSyncTask in Ride0PreAuth stores the id from the backend.
        return prefs(context).getInt("DRIVER_ID", 0);
    }

    public static int getRideDistance(Context context) {
        // This and the next two getters read 0 for a key that was never written.
        return prefs(context).getInt("RIDE_DISTANCE", 0);
    }

    public static int getRideEta(Context context) {
        return prefs(context).getInt("RIDE_ETA", 0);
    }

    public static int getRideRadius(Context context) {
        return prefs(context).getInt("RIDE_RADIUS", 0);
    }

    public static void setRideStatus(Context context, int status) {
        prefs(context).edit().putInt("RIDE_STATUS", status).apply();
    }

    public static void setMqAddress(Context context, String address) {
        prefs(context).edit().putString("MQ_ADDRESS", address).apply();
    }

    public static void setPublishTopic(Context context, String topic) {
        prefs(context).edit().putString("PUB_TOPIC", topic).apply();
    }

    public static void setQueueId(Context context, int queueId) {
        prefs(context).edit().putInt("QUEUE_ID", queueId).apply();
    }

    public static void setQueueNo(Context context, int queueNo) {
        prefs(context).edit().putInt("QUEUE_NO", queueNo).apply();
    }

    public static void setInQueue(Context context, boolean inQueue) {
        prefs(context).edit().putBoolean("IN_QUEUE_NO", inQueue).apply();
    }

    public static void setUpdateInterval(Context context, int millis) {
        // Milliseconds, read back by getLocationRequest. Nothing here bounds the value.
        prefs(context).edit().putInt("LOC_UPDATE_INTERVAL", millis).apply();
    }

    public static void setFastestInterval(Context context, int millis) {
        prefs(context).edit().putInt("LOC_FASTEST_UPDATE_INTERVAL", millis).apply();
    }

    public static void setMaxWaitTime(Context context, int millis) {
        prefs(context).edit().putInt("LOC_MAX_WAIT_TIME", millis).apply();
    }

    /** The fused location request with the intervals stored by the screen that asks for updates. */
    public static LocationRequest getLocationRequest(Context context) {
        SharedPreferences p = prefs(context);
        // The priority is fixed at high accuracy, and each interval defaults to 10000 ms when its
        // key is unset.
        return LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(p.getInt("LOC_UPDATE_INTERVAL", 10000))
                .setFastestInterval(p.getInt("LOC_FASTEST_UPDATE_INTERVAL", 10000))
                .setMaxWaitTime(p.getInt("LOC_MAX_WAIT_TIME", 10000));
    }

    public static String getUserToken(Context context) {
        // Returns null until a token is stored. TokenManager in Ride0PreAuth is one writer.
        return prefs(context).getString("USER_TOKEN", null);
    }

    public static void setUserToken(Context context, String token) {
        prefs(context).edit().putString("USER_TOKEN", token).apply();
    }

    /** @param expiry the token's expiry, in seconds since the epoch */
    public static void setUserTokenExpiry(Context context, long expiry) {
        prefs(context).edit().putLong("USER_TOKEN_EXPIRY", expiry).apply();
    }

    /** Renews the ID token when it has expired; the listeners store the new token and its expiry. */
    public static void refresh(Context context) {
        // Compares seconds with seconds. With a stored expiry of 1700 and a clock at 1699.9 s,
        // 1699 < 1700 and the method returns; from 1700 on, and always when no expiry was stored
        // (default 0), it renews.
        if (System.currentTimeMillis() / 1000 < prefs(context).getLong("USER_TOKEN_EXPIRY", 0)) return;
        // Uses the same platform test as startSignIn in Ride0PreAuth, so the token renews on the
        // service that issued it.
        if (CoordinateConverter.isHmsOnlyAvailable(context)) {
            HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                    .setIdToken().setAccessToken().createParams();
            // silentSignIn needs no UI. Only success is observed here.
            HuaweiIdAuthManager.getService(context, authParams).silentSignIn()
                    .addOnSuccessListener(new AuthSuccessListener(context));
        } else {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // true forces a new token from the server even while the cached one is valid. With no
            // signed-in user, nothing is renewed.
            if (user != null) user.getIdToken(true).addOnCompleteListener(new TokenRefreshListener(context));
        }
    }
}

/*
 * Runs the driver's screen from accepting a ride until the passenger is picked up. onCreate reads
 * the ride, passenger and route from the launching intent, saves the ride id and trip figures to
 * preferences and AuthHeaderProvider, and loads one map fragment; its onMapReady draws the origin
 * and route, then fits the camera through onWindowFocusChanged. While resumed, each append to the
 * static locationHistory moves a car marker through RideMapDataObserver, and foreground location
 * broadcasts rescale the distance and duration labels. While started, the screen listens for
 * cancel messages and stays bound to LocationPublishService, whose subscription follows the
 * service-running flag. Pickup sends a dispatch request in PickUpPassengerTask and, on success,
 * replaces the task with RideDOnBoard.
 */
package com.telbeno.drvpartner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.ObservableList;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.BitmapDescriptorFactory;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;
import com.huawei.hms.maps.model.PolylineOptions;
import com.telbeno.drvpartner.models.PassengerInfo;
import com.telbeno.drvpartner.models.Place;
import com.telbeno.drvpartner.models.RideInfo;
import com.telbeno.drvpartner.receivers.LocationUpdatesBroadcastReceiverRideAccepted;
import com.telbeno.drvpartner.services.LocationPublishService;

import androidx.databinding.ObservableArrayList;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import app.ui.listeners.BackgroundLocationClickListener;
import app.dispatch.mqtt.CoordinateConverter;
import app.driver.ride.ApiRequestClient;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import app.data.local.prefs.store.AuthHeaderProvider;
import app.common.util.log.LogMessageBuilder;

/**
 * Ride screen shown after a ride is accepted: map with the route to the pickup origin, passenger
 * and price details, and call, text, cancel and pickup actions. Only one map is loaded, Huawei
 * when CoordinateConverter.isHmsOnlyAvailable(this) is true and Google otherwise, and every map call below checks the same
 * condition.
 */
public class RideCRideAccepted extends AppCompatActivity implements com.google.android.gms.maps.OnMapReadyCallback, OnMapReadyCallback {
    /**
     * Tag prefix for every log line here, for example "RideCRideAccepted> ".
     */
    public String logTag = getClass().getSimpleName() + "> ";
    /**
     * Static, so it is shared by every instance of this screen; PickUpPassengerTask reads it when
     * building the pickup request.
     */
    public static String rideId;

    // Marker on map
    public HuaweiMap huaweiMap;
    /**
     * Each map field is set only by its own onMapReady, so the map that was not loaded stays null,
     * and every map call checks for null first.
     */
    public GoogleMap googleMap;
    /**
     * Stays null until the first location is inserted after the Huawei map is ready; after that
     * the same marker is moved instead of a new one being added.
     */
    public Marker carMarker;
    public com.google.android.gms.maps.model.Marker googleCarMarker;

    public RideInfo rideInfo;

    // Passenger Detail
    public PassengerInfo passengerInfo;

    //Booking Detail
    public Place origin, destination;
    /**
     * Read from the intent and used for the polyline and the camera bounds, so it must not be null
     * once the map is ready or focus changes.
     */
    public List<LatLng> routePoints;

    // Observed location history that moves the car marker
    public static ObservableArrayList<Location> locationHistory = new ObservableArrayList<>();

    //Location Bounds for setting camera
    public LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

    /**
     * Shown in onPreExecute and hidden in onPostExecute of the pickup task.
     */
    public LinearLayout progressBar;

    // User
    public FirebaseAuth firebaseAuth;
    public AGConnectAuth agConnectAuth;
    /**
     * Holds the GPS prompt or the pickup-failure dialog, whichever was shown last, so onDestroy
     * can dismiss it if it is still open.
     */
    public AlertDialog locationDialog;
    /**
     * Registered in onResume and unregistered in onPause, so labels update only while the screen
     * is in the foreground.
     */
    public ForegroundLocationReceiver foregroundReceiver;
    /**
     * A new observer is made on each resume, and onPause removes that same instance from
     * locationHistory.
     */
    public RideMapDataObserver mapDataObserver;
    /**
     * Lets the anonymous listeners and inner classes below reach this activity without a qualified
     * this.
     */
    public Activity activity = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_c_main);
        //Setup Button clicks
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the numeric view id of every tapped action button.
                Log.d(logTag, "Button clicked: " + v.getId());
                switch (v.getId()) {
                    case R.id.xtvtCCTCBtn:
                        callPassenger(v);
                        break;

                    case R.id.xtvtCPickUpBtn :
                        pickupPassenger(v);
                        break;

                    case R.id.xtvtCCancelBtn:
                        cancelPickUp(v);
                        break;

                    case R.id.xtvtCTextBtn:
                        textPassenger(v);
                        break;

                    default:
                        break;
                }
            }
        };
        // All four buttons share one listener, which sends each tap on by view id; an id with no
        // case is ignored.
        findViewById(R.id.xtvtCCancelBtn).setOnClickListener(listener);
        findViewById(R.id.xtvtCPickUpBtn).setOnClickListener(listener);
        findViewById(R.id.xtvtCTextBtn).setOnClickListener(listener);
        findViewById(R.id.xtvtCCTCBtn).setOnClickListener(listener);

        // Only one auth client is created, and onStart checks whichever one is non-null.
        if (CoordinateConverter.isHmsOnlyAvailable(this)) {
            agConnectAuth = AGConnectAuth.getInstance();
        }else{
            firebaseAuth = FirebaseAuth.getInstance();
        }

        // Foreground location updates
        foregroundReceiver = new ForegroundLocationReceiver();
        progressBar =  findViewById(R.id.rideAcceptProgressBar);
        // The ride extra must be present: its id, origin and destination are read right away, and
        // a missing extra ends onCreate with an exception.
        rideInfo = (RideInfo) getIntent().getParcelableExtra("rideSession");
        passengerInfo = getIntent().getParcelableExtra("passengerInfo");

        // Setup Booking and Passenger Details Variable
        routePoints = getIntent().getParcelableArrayListExtra("routePointList");
        // -1 is the default when an extra is absent; these values are stored in preferences
        // further down.
        int rideETA = getIntent().getIntExtra("OTW_ETA", -1);
        int rideDistance =getIntent().getIntExtra("OTW_distance", -1);
        int rideRadius = getIntent().getIntExtra("OTW_radius", -1);
        // rideId must hold only decimal digits, because it is parsed to an int next for
        // preferences and the publish topic; parseInt throws otherwise.
        rideId = rideInfo.rideId;
        origin = rideInfo.origin;
        destination = rideInfo.destination;

        // Saving Ride ID to Shared Preferences for Future use.
        int rideIDInt = Integer.parseInt(rideId);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        // apply writes asynchronously, so a read made right after this one on another thread may
        // not see the new id yet.
        editor.putInt("currentRideID", rideIDInt).apply();


        // Load the Huawei or the Google map depending on HMS availability
        FragmentManager fragmentManager =  getSupportFragmentManager();

        // Loading MAP Fragment
        if (CoordinateConverter.isHmsOnlyAvailable(this)) {
            // Huawei map fragment: replace puts it in the map container, and getMapAsync later
            // calls onMapReady(HuaweiMap) on this activity.
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.rideCMapContainer, mapFragment, null);
            fragmentTransaction.commit();
            mapFragment.getMapAsync(this);
        } else {
            // Google map fragment, placed the same way; its callback is onMapReady(GoogleMap).
            com.google.android.gms.maps.SupportMapFragment mapFragment = new com.google.android.gms.maps.SupportMapFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.rideCMapContainer, mapFragment, null);
            fragmentTransaction.commit();
            mapFragment.getMapAsync(this);
        }

        //checks if user hasn't given permission to access the device's location
        //and asks for permission if its not granted or show Rationale if required.
        boolean backgroundPermissionApproved =  (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
        // Prompts only when background location is missing; fine location is then asked for
        // together with it.
        if (!backgroundPermissionApproved) {
            // The rationale snackbar stays open until its OK button is tapped, and the click is
            // handled by BackgroundLocationClickListener.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,  Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.i(logTag, "Displaying permission rationale to provide additional context.");
                Snackbar.make(
                        this.findViewById(R.id.activity_a_main), R.string.permission_rationale,
                                Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new BackgroundLocationClickListener(this))
                        .show();

            } else {
                Log.i(logTag, "Requesting permission");
                // Request code 34 is the one matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,  Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        34);

            }
        }

        // Without fine location, onCreate ends here, so none of the steps below run: not the GPS
        // prompt, the publishing setup, the saved trip figures or the ride, passenger and price
        // labels.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // If location services are off, the dialog's Yes button opens the system location
        // settings; the dialog is kept in locationDialog so onDestroy can dismiss it.
        if(!RideAMain.isLocationEnabled(activity)){
            locationDialog = new AlertDialog.Builder(activity).setTitle("Location Setting")
                    .setMessage("Your location currently disabled. Enable GPS?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).show();
        }

        // onServiceConnected reads this flag to decide whether the bound LocationPublishService
        // subscribes to location updates.
        AuthHeaderProvider.setServiceRunning(this, Boolean.TRUE);
        // Broker, request intervals and publish topic are stored through AuthHeaderProvider for
        // the publishing side to read.
        AuthHeaderProvider.setMqAddress(this, "ssl://pickup.broker.example:8883");
        AuthHeaderProvider.setUpdateInterval(this, 1750);
        AuthHeaderProvider.setFastestInterval(this, 1000);
        AuthHeaderProvider.setMaxWaitTime(this,3000);
        // %d takes the parsed id, so ride 42 publishes to "dispatch/ride/42/pickup".
        AuthHeaderProvider.setPublishTopic(this, String.format("dispatch/ride/%d/pickup",rideIDInt));
        // The pickup origin becomes the target that ForegroundLocationReceiver measures each
        // location against.
        AuthHeaderProvider.setTargetLocation(this,origin.location);

        // Each figure is saved in its own apply call; a value of -1 means the launching intent did
        // not carry it.
        pref.edit().putInt("RIDE_DISTANCE", rideDistance).apply();
        pref.edit().putInt("RIDE_ETA", rideETA).apply();
        pref.edit().putInt("RIDE_RADIUS", rideRadius).apply();

        AuthHeaderProvider.setRideStatus(this, 2);

        ((TextView)findViewById(R.id.rideAcceptRideID)).setText(String.format("#%s", rideInfo.rideId));
        ((TextView)findViewById(R.id.rideAcceptOriginTxt)).setText(origin.placeName);
        ((TextView)findViewById(R.id.rideAcceptDestText)).setText(destination.placeName);
        ((TextView)findViewById(R.id.rideAcceptPassengerName)).setText(passengerInfo.passengerName);
        // The pattern keeps two decimals and groups thousands after the literal prefix: a price of
        // 1250.5 with a discount of 50 is shown as "RM 1,200.50".
        DecimalFormat df = new DecimalFormat("RM ###,##0.00");
        TextView tvPriceText = findViewById(R.id.rideAcceptPrice);
        tvPriceText.setText(df.format((rideInfo.ridePrice - rideInfo.discount)));

    }

    @Override
    public void onDestroy() {
        // Releases cancelReceiver, registered in onStart; onPause has already released
        // foregroundReceiver, and unregistering it again is harmless.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
        // Undoes the foreground receiver registration as well, in case onPause has not removed it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(foregroundReceiver);
        // Dismissing an open dialog here keeps it from outliving its activity window.
        if(locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
        super.onDestroy();
    }
    /**
     * Marks location updates as requested and asks the fused location client for updates to
     * LocationUpdatesBroadcastReceiverRideAccepted.
     */
    public void requestLocationUpdates(View view) {
        // The requesting flag is set before the call, and the catch block clears it again when
        // location permission is missing.
        try {
            Log.i(logTag, "Starting location updates");
            AuthHeaderProvider.setRequestingLocationUpdates(this, true);

            Intent intent = new Intent(this, LocationUpdatesBroadcastReceiverRideAccepted.class);
            intent.setAction(LocationUpdatesBroadcastReceiverRideAccepted.ACTION_PROCESS_UPDATES_RIDE_ACCEPTED);
            // Request code 0, this action and this receiver class form the PendingIntent that
            // removeLocationUpdates rebuilds, so both methods refer to the same registration.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(AuthHeaderProvider.getLocationRequest(this), pendingIntent);
        } catch (SecurityException e) {
            // Without location permission the request throws SecurityException; clearing the flag
            // keeps the stored state in line with what was actually registered.
            AuthHeaderProvider.setRequestingLocationUpdates(this, false);
            e.printStackTrace();
            return;
        }
    }

    /**
     * Builds a PendingIntent equal to the one in requestLocationUpdates, because the fused
     * provider removes updates by matching that PendingIntent.
     */
    public void removeLocationUpdates(View view) {
        Log.i(logTag, "Removing location updates");

        Intent intent = new Intent(this, LocationUpdatesBroadcastReceiverRideAccepted.class);
        intent.setAction(LocationUpdatesBroadcastReceiverRideAccepted.ACTION_PROCESS_UPDATES_RIDE_ACCEPTED);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(pendingIntent);
    }

    @Override
    public void onMapReady(HuaweiMap huaweiMap) {
        // clear removes anything drawn before, so a second callback does not leave duplicate
        // markers or lines.
        this.huaweiMap = huaweiMap;
        this.huaweiMap.clear();
        // Returning true consumes marker taps, so the map runs none of its default tap handling.
        this.huaweiMap.setOnMarkerClickListener(new HuaweiMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });
        this.huaweiMap.addMarker(new MarkerOptions().position(rideInfo.origin.toHuaweiLatLng()).title("Origin").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_pick2)));
        PolylineOptions polylineOptions = new PolylineOptions();
        // Route points are converted to Huawei LatLng values first, because the shared routePoints
        // list holds Google LatLng objects.
        polylineOptions.addAll(CoordinateConverter.toHuaweiLatLngList(routePoints));
        polylineOptions.width(5);
        polylineOptions.color(getResources().getColor(R.color.colorRouteLine));
        polylineOptions.geodesic(true);
        this.huaweiMap.addPolyline(polylineOptions);
        // Called directly to fit the camera now that the map exists, since a focus change before
        // this point found huaweiMap null and moved nothing.
        onWindowFocusChanged(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(logTag, "onRequestPermissionResult");
        // Only the request made in onCreate with code 34 is handled; other codes are ignored.
        if (requestCode ==  34) {
            // An empty result array means the request was interrupted, so nothing is shown.
            if (grantResults.length <= 0) {
                Log.i(logTag, "User interaction was cancelled.");
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(
                        this.findViewById(R.id.activity_c_main), R.string.permission_denied_explanation,
                                Snackbar.LENGTH_INDEFINITE)
                        .setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Points the settings screen at this app's package, so the driver
                                // lands on its permission page.
                                Uri uri = Uri.fromParts("package", "com.telbeno.drvpartner", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, before the observer and receiver are attached.
        AuthHeaderProvider.refresh(this);
        mapDataObserver = new RideMapDataObserver();
        // From this point each append to locationHistory calls onItemRangeInserted and moves the
        // car marker.
        locationHistory.addOnListChangedCallback(mapDataObserver);
        // LocalBroadcastManager delivers only broadcasts sent inside this process with this
        // action.
        LocalBroadcastManager.getInstance(this).registerReceiver(foregroundReceiver, new IntentFilter("com.telbeno.drvpartner.action.ACTION_FOREGROUND_ONLY_LOCATION_BROADCAST"));
    }

    @Override
    public void onPause() {
        // Releases what onResume registers, so each resume leaves one observer and one receiver.
        locationHistory.removeOnListChangedCallback(mapDataObserver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(foregroundReceiver);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the auth client created in onCreate is non-null; a signed-out user is sent to
        // Ride0PreAuth, which becomes the root of a new task.
        if(firebaseAuth != null) {
            if (firebaseAuth.getCurrentUser() != null) {
                // User is signed in (getCurrentUser() will be null if not signed in)
            } else {
                Intent preAuthIntent = new Intent(this, Ride0PreAuth.class);
                preAuthIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                preAuthIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(preAuthIntent);
                // finish() does not end onStart, so the receiver registration and service binding
                // below still run before the activity closes.
                finish();
            }
        }else if(agConnectAuth != null) {
            if (agConnectAuth.getCurrentUser() != null) {
                // User is signed in (getCurrentUser() will be null if not signed in)
            } else {
                Intent preAuthIntent = new Intent(this, Ride0PreAuth.class);
                preAuthIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                preAuthIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(preAuthIntent);
                finish();
            }
        }
        // Registered again on each start, so an earlier registration is dropped first; it stays
        // while the screen is stopped, so a cancel that comes meanwhile is shown on return.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(cancelReceiver, new IntentFilter("FirebaseMessage"));
        // BIND_AUTO_CREATE creates the service if it is not running; serviceConnection then
        // receives the binder.
        Intent intent = new Intent(this, LocationPublishService.class);
        boolean serviceBound = bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        if(serviceBound){
            // Marks the binding at once, so onStop unbinds even if onServiceConnected has not run
            // yet.
            isBound = true;
        }else {
            Log.e(logTag, "Error: The requested service doesn't exist, or this client isn't allowed access to it.");
        }
    }

    @Override
    public void onStop() {
        try{
            // Unbinds only when a binding was made; the try also covers an unbind that throws, so
            // onStop still reaches super.onStop.
            if(isBound){
                this.unbindService(this.serviceConnection);
                isBound = false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * Registered in onStart for the "FirebaseMessage" action; each broadcast opens a dialog naming
     * who cancelled the ride.
     */
    public BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry extras; the cancelledBy value is shown in the message text
            // as it is.
            String cancelledBy = intent.getExtras().getString("cancelledBy");
            new AlertDialog.Builder(RideCRideAccepted.this)
                    .setTitle("Ride Cancelled")
                    .setMessage("Sorry, this ride has been cancelled by " + cancelledBy)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NotificationManager nMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                            // Clears the notification posted with tag "rideSession" and id 0
                            // before leaving the screen.
                            nMgr.cancel("rideSession", 0);
                            // Opens RideAMain as the root of a new task, so back does not return
                            // to the cancelled ride.
                            Intent intent = new Intent(RideCRideAccepted.this, RideAMain.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }

                    })

                    .show();
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Used both by the system and as a camera refresh from onMapReady and the location
        // observer; it does nothing until the map container view is found.
        ConstraintLayout mainLayout = findViewById(R.id.rideAcceptMapContainer);
        if (mainLayout != null) {
            // The builder keeps its earlier points until the observer replaces it, so the bounds
            // hold the origin, every route point and, once a location arrives, the latest car
            // position.
            boundsBuilder.include(origin.location);
            for(int i =0;i < routePoints.size(); i++) {
                boundsBuilder.include(routePoints.get(i));
            }
            // The origin is always included before build, so the builder is never empty when it is
            // built.
            LatLngBounds bounds = boundsBuilder.build();
            int width = mainLayout.getWidth();
            int height = mainLayout.getHeight();
            Log.d(logTag, String.format("Map Fragment Size: %sW x %sH", width, height));
            // Padding is 10% of the container width, so a 1080-pixel-wide container keeps the
            // bounds 108 pixels from its edges.
            int padding = (int) (width * 0.1); // offset from the map edges, 10% of the map width
            if(CoordinateConverter.isHmsOnlyAvailable(this)) {
                if (huaweiMap != null) {
                    // The Google bounds are rebuilt from their southwest and northeast corners as
                    // Huawei types.
                    com.huawei.hms.maps.model.LatLngBounds hmsBounds = new com.huawei.hms.maps.model.LatLngBounds(CoordinateConverter.toHuaweiLatLng(bounds.southwest),
                            CoordinateConverter.toHuaweiLatLng(bounds.northeast));
                    // Limits where the camera target may go to the same bounds, then moves the
                    // camera at once so they fill the container.
                    huaweiMap.setLatLngBoundsForCameraTarget(hmsBounds);
                    huaweiMap.moveCamera(com.huawei.hms.maps.CameraUpdateFactory.newLatLngBounds(hmsBounds, width, height, padding));
                }
            }else {
                if(googleMap != null) {
                    googleMap.setLatLngBoundsForCameraTarget(bounds);
                    googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
                }
            }
        }
    }

    public void pickupPassenger(View v){
        // A new task is made for each tap, because an AsyncTask instance can be executed only
        // once.
        PickUpPassengerTask task = new PickUpPassengerTask();
        task.execute();
    }
    /**
     * onPreExecute runs on the UI thread and blocks touches, doInBackground sends the request off
     * it, and onPostExecute runs on the UI thread again to act on the reply and unblock the
     * screen.
     */
    public class PickUpPassengerTask extends AsyncTask<String, Void, String> {
        //Task
        public ApiRequestClient apiRequest;
        public PickUpPassengerTask() {
            super();
        }

        @Override
        public String doInBackground(String... data) {
            // The request body is
            // {"module":"dispatch","method":"pickUpPassenger","rideID":<rideId>}, with rideID sent
            // as a string.
            JSONObject jsonRequestData = new JSONObject();
            // Stays "" when the request throws; onPostExecute then fails to parse it, logs that and
            // unlocks the screen.
            String result = "";
                try {
                    jsonRequestData.put("module", "dispatch");
                    jsonRequestData.put("method", "pickUpPassenger");
                    jsonRequestData.put("rideID", rideId);
                    apiRequest = new ApiRequestClient(RideCRideAccepted.this);
                    result = apiRequest.sendRequest(jsonRequestData, null);

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return result;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // Logs the response code kept by the client created in doInBackground.
            LogMessageBuilder.logResponseCode(LogMessageBuilder.begin("pickUpPassengerRequest ResponseCode : "), apiRequest.responseCode, logTag);
            try{
                JSONObject json = new JSONObject(result);
                Log.d(logTag, "Success :" + json.opt("success"));
                Log.d(logTag, "Response Data :" + json.toString());

                // Only a JSON boolean true counts as success; a string "true", or a reply without
                // the key, goes to the failure branch.
                if(json.has("success") && (json.get("success").equals(true))) {
                    Intent intent = new Intent(activity, RideDOnBoard.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The ride and passenger objects are passed on, so RideDOnBoard starts with
                    // the same data, in a new task that replaces this one.
                    intent.putExtra("rideSession", rideInfo);
                    intent.putExtra("passengerInfo", passengerInfo);
                    activity.startActivity(intent);
                    finish();
                }else {
                    if(json.has("message")) {
                        // A failure reply is shown only when it has a message; a failure without
                        // one changes nothing but the unlocked screen.
                        locationDialog = new AlertDialog.Builder(activity).setTitle("Pickup Failed")
                                .setMessage(json.getString("message"))
                                .setPositiveButton("OK", null)
                                .show();
                    }
                }
            }catch(JSONException e){
                LogMessageBuilder.logResponseError("Response String :", result, logTag, e);
            }catch(Exception e){
                e.printStackTrace();
            }
            // Undoes the touch block and progress view set in onPreExecute, also when the request
            // failed or its answer could not be read.
            RideCRideAccepted.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AuthHeaderProvider.refresh(RideCRideAccepted.this);
            // FLAG_NOT_TOUCHABLE ignores every tap until onPostExecute clears it, so the pickup
            // button cannot start a second request.
            RideCRideAccepted.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void cancelPickUp(View v){
        // Opens the cancel screen on top of this one, without finishing it.
        Intent intent = new Intent(this, RideZCancel.class);
        startActivity(intent);
    }

    public void callPassenger(View v){
        String callPassengerPhone = passengerInfo.passengerContact;
        // ACTION_DIAL only fills in the dialer with the contact, so no call permission is needed.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", callPassengerPhone, null)));
    }


    public void textPassenger(View v){
        String url = "https://api.whatsapp.com/send?phone=" ;
        String textPassengerPhone = passengerInfo.passengerContact;
        PackageManager pm;

        // The passenger's contact is appended to the chat app's send URL.
        try {
            url = url + textPassengerPhone;

            pm = getApplicationContext().getPackageManager();
            // getPackageInfo throws NameNotFoundException when the chat app is not installed,
            // which sends control to the SMS fallback.
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);

            Intent sendIntent = new Intent (Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse(url));
            startActivity(sendIntent);
        } catch (PackageManager.NameNotFoundException e)
        {
            Toast.makeText(this, "Whatsapp app not installed in your phone", Toast.LENGTH_SHORT).show();
            // The fallback opens an SMS compose screen addressed to the same contact.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", textPassengerPhone, null)));
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void mapLa(View v) {
        // Builds a navigation URI to the pickup origin from its latitude and longitude, for
        // example "google.navigation:q=3.139,101.6869".
        String uri = String.format("google.navigation:q=%s,%s",origin.location.latitude, origin.location.longitude);

        Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // setPackage limits the intent to that maps app, so it throws ActivityNotFoundException
        // when the app is missing instead of offering other handlers.
        launchIntent.setPackage("com.google.android.apps.maps");
        try{
            startActivity(launchIntent);
        }
        catch(ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), String.format("Error: %s", "Google Map App Not Found"), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void wazeLa(View v) {
        // The ll parameter carries the origin coordinates; this intent has no package set, so any
        // app that handles the scheme can open it.
        String uri = String.format("waze://?ll=%s,%s&navigate=yes",origin.location.latitude, origin.location.longitude);
        Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try{startActivity(launchIntent);}
        catch(ActivityNotFoundException ex){
            Toast.makeText(getApplicationContext(), String.format("Error: %s", "Waze App Not Found"), Toast.LENGTH_SHORT ).show();
            ex.printStackTrace();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Only inserts move the marker; every other list change is just logged.
     */
    public class RideMapDataObserver extends ObservableList.OnListChangedCallback {

        @Override
        public void onChanged(ObservableList list) {
            Log.d(logTag, "Data onChanged Triggered");
        }

        @Override
        public void onItemRangeChanged(ObservableList list, int position, int count) {
            Log.d("List Change", "onItemRangeChanged");
        }

        @Override
        public void onItemRangeInserted(ObservableList list, int position, int count) {
            // List callbacks fire on the thread that changed the list, so the map work is posted
            // to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads the newest location, which is the last element of the list.
                    Location lastLocation= locationHistory.get(locationHistory.size()-1);
                    LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    // A new builder drops the earlier car position, and onWindowFocusChanged then
                    // adds the origin and route back before moving the camera.
                    boundsBuilder = new LatLngBounds.Builder();
                    boundsBuilder.include(latLng);
                    onWindowFocusChanged(true);

                    if(CoordinateConverter.isHmsOnlyAvailable(activity)) {
                        if (huaweiMap != null) {
                            // The marker is created on the first location after the map is ready
                            // and only moved afterwards; with no map yet, nothing is drawn, and
                            // the next insert tries again.
                            if (carMarker != null) {
                                carMarker.setPosition(CoordinateConverter.toHuaweiLatLng(latLng));
                                // A centered anchor makes the car icon turn about its middle when
                                // it is rotated to the location's bearing.
                                carMarker.setAnchor(0.5f, 0.5f);
                                carMarker.setRotation(lastLocation.getBearing());
                            } else {
                                carMarker = huaweiMap.addMarker(new MarkerOptions()
                                        .position(CoordinateConverter.toHuaweiLatLng(latLng))
                                        .flat(true)
                                        .rotation(lastLocation.getBearing())
                                        .anchor(0.5f, 0.5f)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_icon)));
                            }
                        }
                    }else {
                        // Google branch: moves the existing marker, or creates a flat, centered
                        // marker once the map is ready.
                        if(googleCarMarker != null) {
                            googleCarMarker.setPosition(latLng);
                            googleCarMarker.setAnchor(0.5f, 0.5f);
                            googleCarMarker.setRotation(lastLocation.getBearing());
                        }else if (googleMap != null) {
                            com.google.android.gms.maps.model.MarkerOptions options = new com.google.android.gms.maps.model.MarkerOptions();
                            options.position(latLng);
                            options.flat(true);
                            options.rotation(lastLocation.getBearing());
                            options.anchor(0.5f, 0.5f);
                            options.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.car_icon));
                            googleCarMarker = googleMap.addMarker(options);
                        }
                    }

                }
            });
        }

        @Override
        public void onItemRangeMoved(ObservableList list, int fromPosition, int toPosition, int itemCount) {
            Log.d("List Change", "onItemRangeMoved");
        }

        @Override
        public void onItemRangeRemoved(ObservableList list, int position, int count) {
            Log.d("List Change", "onItemRangeRemoved");
        }
    }

    /**
     * Scales the straight-line distance to the origin into the stored route distance and ETA. For
     * a location 500 m away, a radius of 1000, a distance of 3000 and an ETA of 600, it shows "1
     * km(s)" and "5 min(s)".
     */
    public class ForegroundLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("com.telbeno.drvpartner.extra.LOCATION");
            if (location != null) {
                Log.d(logTag, "Foreground location: " + location.toString());
                // distanceTo returns meters between the received location and the stored pickup
                // target.
                float distanceToOrigin = location.distanceTo(AuthHeaderProvider.getTargetLocation(activity));
                // Distance is the share of the radius still left, times the route distance; a
                // negative stored radius or distance makes the result negative, and the label is
                // then left as it was.
                float displayDistance = (distanceToOrigin/(float)AuthHeaderProvider.getRideRadius(activity)) * (float)AuthHeaderProvider.getRideDistance(activity);
                // Duration uses the same share of the radius, times the stored ETA.
                float displayDuration = ((float)AuthHeaderProvider.getRideEta(activity) * distanceToOrigin/(float)AuthHeaderProvider.getRideRadius(activity));
                // Only positive values change the label.
                if(displayDistance > 0f) {
                    TextView tvDistance = findViewById(R.id.rideAcceptDistance);
                    String suffix ;
                    // Above 1000 the value is divided by 1000 and shown as km(s); the int cast
                    // drops the fraction, so 1500 becomes "1 km(s)".
                    if (displayDistance > 1000){
                        displayDistance/=1000;
                        suffix = "km(s)";
                    } else {
                        suffix = "m(s)";
                    }
                    tvDistance.setText((int) displayDistance + " " + suffix);
                }

                if(displayDuration > 0f) {
                    TextView tvDuration = findViewById(R.id.rideAcceptDuration);
                    String suffix ;
                    // Above 60 the value is divided by 60 and shown as min(s), so 300 becomes "5
                    // min(s)" and 45 stays "45 sec(s)".
                    if (displayDuration > 60){
                        displayDuration/=60;
                        suffix = "min(s)";
                    } else {
                        suffix = "sec(s)";
                    }
                    tvDuration.setText((int) displayDuration + " " + suffix);
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the map for the camera and marker code, which checks googleMap for null on this
        // branch.
        this.googleMap = googleMap;
        // Clears anything drawn earlier, as the Huawei callback does.
        googleMap.clear();
        this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                // Consumes the tap, as in the Huawei branch.
                return true;
            }
        });
        com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
        markerOptions.position(rideInfo.origin.location);
        markerOptions.title("Origin");
        markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_pick2));
        this.googleMap.addMarker(markerOptions);
        com.google.android.gms.maps.model.PolylineOptions polylineOptions = new com.google.android.gms.maps.model.PolylineOptions();
        // The Google map takes routePoints directly, because the list already holds Google LatLng
        // values.
        polylineOptions.addAll(routePoints);
        polylineOptions.width(5f);
        polylineOptions.color(getResources().getColor(R.color.colorRouteLine));
        polylineOptions.geodesic(true);
        this.googleMap.addPolyline(polylineOptions);
        // Fits the camera now that googleMap is set, since earlier calls to onWindowFocusChanged
        // found it null and left the camera alone.
        onWindowFocusChanged(true);
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On every connect, including a reconnect, the service is set to subscribe or
            // unsubscribe according to AuthHeaderProvider.isServiceRunning.
            locationService = ((LocationPublishService.LocalBinder)service).getService();
            // Confirms the binding flag set in onStart.
            isBound = true;
            Log.d(RideCRideAccepted.this.logTag, "mService Connected!");
            if (AuthHeaderProvider.isServiceRunning(RideCRideAccepted.this)) {
                locationService.subscribeToLocationUpdates();
            }else {
                locationService.unsubscribeFromLocationUpdates();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process is lost; the cleared flag keeps onStop from
            // unbinding a connection that is gone.
            locationService = null;
            isBound = false;
        }
    };

    /**
     * Set only while connected to LocationPublishService; null before the first connection and
     * after a disconnect.
     */
    public LocationPublishService locationService = null;
    /**
     * True from a successful bindService until onStop unbinds or the service disconnects.
     */
    public Boolean isBound = false;
}

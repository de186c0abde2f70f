/*
 * Shows a ride in progress to the driver. It draws the route on a Huawei or Google map, chosen by
 * CoordinateConverter.isHmsOnlyAvailable, and moves a car marker each time a location is appended
 * to the static locationUpdates list. onCreate reads the RideInfo and PassengerInfo extras, fills
 * the screen and stores publish settings and ride figures through AuthHeaderProvider and the
 * default preferences. A local broadcast receiver turns each foreground location into a scaled
 * distance and ETA. onStart binds LocationPublishService and onResume registers the list observer
 * and the receiver; onPause and onStop release them. Drop-off opens a payment dialog whose confirm
 * button runs FinishRideTask, which sends the toll list to the server and, on success, starts
 * RideAMain in a fresh task.
 */
package com.telbeno.drvpartner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableList;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.SupportMapFragment;
import com.telbeno.drvpartner.models.PassengerInfo;
import com.telbeno.drvpartner.models.RideInfo;
import com.telbeno.drvpartner.receivers.LocationUpdatesBroadcastReceiverRideOnBoard;
import com.telbeno.drvpartner.services.LocationPublishService;

import app.ui.listeners.FineLocationClickListener;
import app.route.RateEntry;
import app.driver.ride.ApiRequestClient;
import app.dispatch.mqtt.CoordinateConverter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.data.local.prefs.store.AuthHeaderProvider;
import app.common.util.log.LogMessageBuilder;

public class RideDOnBoard extends AppCompatActivity implements com.google.android.gms.maps.OnMapReadyCallback, OnMapReadyCallback {

   /**
    * getSimpleName makes this "RideDOnBoard> ", the tag for most log calls here; the list observer
    * logs under "List Change" instead.
    */
   public String logTag = getClass().getSimpleName() + "> ";

   /**
    * Stores received location updates.
    */
   public static ObservableArrayList<Location> locationUpdates = new ObservableArrayList<>();
   
   /**
    * Shown by FinishRideTask.onPreExecute and hidden again in onPostExecute.
    */
   public LinearLayout progressLayout;                    // Ride progress bar
   
   /**
    * onCreate sets only one of the two auth fields, following isHmsOnlyAvailable; onStart opens
    * Ride0PreAuth when both are null.
    */
   public FirebaseAuth firebaseAuth;
   public AGConnectAuth agConnectAuth;
   /**
    * Set in onMapReady(HuaweiMap) and null until then; the marker and camera code checks it before
    * use.
    */
   public HuaweiMap huaweiMap;

   /**
    * onCreate creates only the fragment that matches the chosen map platform, so the other one
    * stays null.
    */
   public com.google.android.gms.maps.SupportMapFragment googleMapFragment;
   public SupportMapFragment hmsMapFragment;

   /**
    * Set in onMapReady(GoogleMap); the observer only creates a Google car marker once this is
    * non-null.
    */
   public GoogleMap googleMap;
   /**
    * Created on the first location insert and moved on later ones; the observer checks it before
    * the Huawei marker, so on a Google map the Huawei marker is never touched.
    */
   public com.google.android.gms.maps.model.Marker carMarker = null;
   public com.huawei.hms.maps.model.Marker huaweiCarMarker = null;

   /**
    * Lets the inner classes reach runOnUiThread and startActivity without qualifying the outer
    * instance.
    */
   public Activity activity = this;
   
   /**
    * onCreate reads fields of both without null checks, so the launching Intent must carry the
    * "rideSession" and "passengerInfo" extras.
    */
   public RideInfo rideInfo;
   public PassengerInfo passengerInfo;
   
   /**
    * Feeds both the route polyline and the camera bounds. LatLngBounds.Builder.build throws when
    * no point was included, so onWindowFocusChanged needs this list to be non-empty.
    */
   public List<LatLng> routePoints;
   
   /**
    * onWindowFocusChanged replaces this builder with a fresh one over routePoints each time it
    * runs, and onMapReady(GoogleMap) does the same.
    */
   public LatLngBounds.Builder boundsBuilder;
   
   //Services
   public LocationPublishService locationService = null;
   
   /**
    * Rebuilt on each dropOffRide call, so FinishRideTask locks and unlocks the newest dialog.
    * onDestroy dismisses it if it is still showing.
    */
   public AlertDialog paymentDialog;
   
   /**
    * Static, so it outlives this activity. dropOffRide sums it and FinishRideTask sends it; it is
    * cleared only after the server reports success.
    */
   public static List<RateEntry> tollItems = new ArrayList<>(); // List for all toll details
   
   // Monitors the state of the connection to the service.
   public ServiceConnection serviceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // The cast requires the service's onBind to return a LocationPublishService.LocalBinder;
         // any other binder throws ClassCastException here.
         LocationPublishService.LocalBinder binder = (LocationPublishService.LocalBinder) service;
         locationService = binder.getService();
         Log.d(logTag, "mService Connected!");
         // Whether the service subscribes or unsubscribes depends on AuthHeaderProvider.isServiceRunning; onStop
         // uses the same check before unbinding.
         if (AuthHeaderProvider.isServiceRunning(RideDOnBoard.this)) {
            locationService.subscribeToLocationUpdates();
         } else {
            locationService.unsubscribeFromLocationUpdates();
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Android calls this when the service's process is lost, not on unbindService, so the
         // reference is dropped to stop later calls on a dead service.
         locationService = null;
      }
   };
   /**
    * Registered in onResume and unregistered in onPause, and again in onDestroy.
    */
   public ForegroundLocationReceiver locationReceiver = new ForegroundLocationReceiver();
   /**
    * onResume creates a new observer each time and onPause removes that instance from
    * locationUpdates.
    */
   public RideMapDataObserver mapDataObserver;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.activity_d_onprogress);
      // One listener serves both buttons and picks the action by the clicked view's id.
      View.OnClickListener btnListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Log.d(logTag, LogMessageBuilder.begin("Button clicked: ").append(v.getId()).toString());
            switch (v.getId()) {
               case R.id.xtvtDCTCBtn:
                  callPassenger(v);
                  break;
               case R.id.xtvtDDropBtn:
                  dropOffRide(v);
                  break;
            }
         }
      };
      
      findViewById(R.id.xtvtDCTCBtn).setOnClickListener(btnListener);
      findViewById(R.id.xtvtDDropBtn).setOnClickListener(btnListener);

      // The auth instance picked here decides what onStart sees when it checks that a login
      // exists.
      if(CoordinateConverter.isHmsOnlyAvailable(this)) {
         agConnectAuth = AGConnectAuth.getInstance();
      } else {
         firebaseAuth = FirebaseAuth.getInstance();
      }
      
      progressLayout = (LinearLayout) findViewById(R.id.rideOnBoardProgressBar);

      rideInfo = getIntent().getParcelableExtra("rideSession");
      passengerInfo = getIntent().getParcelableExtra("passengerInfo");
      // The route is taken before either map is requested because both onMapReady overloads draw
      // it immediately.
      routePoints = rideInfo.routePoints;
      
      FragmentManager fm = getSupportFragmentManager();
      
      // The activity implements both OnMapReadyCallback interfaces, so passing this to either
      // getMapAsync reaches the onMapReady overload for that platform.
      if(CoordinateConverter.isHmsOnlyAvailable(this)) {
         hmsMapFragment = SupportMapFragment.newInstance();
         final FragmentTransaction ft = fm.beginTransaction();
         ft.replace(R.id.rideDMapContainer, hmsMapFragment, null);
         ft.commit();
         hmsMapFragment.getMapAsync(this);
      } else {
         googleMapFragment = new com.google.android.gms.maps.SupportMapFragment();
         final FragmentTransaction ft = fm.beginTransaction();
         ft.replace(R.id.rideDMapContainer, googleMapFragment, null);
         ft.commit();
         googleMapFragment.getMapAsync(this);
      }
      
      TextView rideIdTV = findViewById(R.id.rideAcceptRideID);
      // A rideId of "1024" is shown as "#1024".
      rideIdTV.setText(String.format("#%s",rideInfo.rideId));
      
      TextView originTV = findViewById(R.id.rideAcceptOriginTxt);
      originTV.setText(rideInfo.origin.address);
      
      TextView destinationTV = findViewById(R.id.rideAcceptDestText);
      destinationTV.setText(rideInfo.destination.address);
      
      TextView psgrName = findViewById(R.id.rideAcceptPassengerName);
      psgrName.setText(passengerInfo.passengerName);
      
      // The phone text is green when passengerInfo.isLatest is true and red otherwise, the same
      // flag that versionAlert reports on. A null phone hides the view.
      TextView pPhoneText = (TextView) findViewById(R.id.actDTvPsgrVersion);
      if (passengerInfo.phone != null) {
         pPhoneText.setText(passengerInfo.phone);
         pPhoneText.setVisibility(View.VISIBLE);
         pPhoneText.setTextColor(Color.parseColor(passengerInfo.isLatest ? "#00FF00" : "#FF0000"));
      } else {
         pPhoneText.setVisibility(View.GONE);
      }
      
      // Request code 34 is matched again in onRequestPermissionsResult. When a rationale is due,
      // an indefinite snackbar is shown and its OK action runs FineLocationClickListener instead
      // of requesting here.
      boolean permissionApproved =
         ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
      if (!permissionApproved) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i(logTag, "Displaying permission rationale to provide additional context.");
            Snackbar snackbar = Snackbar.make(
                  findViewById(R.id.activity_a_main),
                  R.string.permission_rationale,
                  Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("OK", new FineLocationClickListener(this));
            snackbar.show();
         } else {
            Log.i(logTag, "Requesting permission");
            ActivityCompat.requestPermissions(this,
               new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
               34);
         }
      }

      //<editor-fold desc="Preps">
      AuthHeaderProvider.setServiceRunning(this, Boolean.TRUE);
      // onCreate runs before onStart binds the service, so onServiceConnected sees this flag as
      // true and subscribes, and onStop's matching check unbinds.
      AuthHeaderProvider.setMqAddress(this, "ssl://onboard.broker.example:8883");
      AuthHeaderProvider.setUpdateInterval(this, 1750);
      AuthHeaderProvider.setFastestInterval(this, 1000);
      AuthHeaderProvider.setMaxWaitTime(this, 3000);
      // parseInt normalises the id: "1024" gives "dispatch/ride/1024/onboard" and "007" gives
      // "dispatch/ride/7/onboard". A non-numeric rideId throws NumberFormatException and onCreate
      // fails.
      AuthHeaderProvider.setPublishTopic(this, String.format("dispatch/ride/%d/onboard", Integer.parseInt(rideInfo.rideId)));
      
      // The foreground receiver reads this back through getTargetLocation and measures
      // straight-line distance to it.
      AuthHeaderProvider.setTargetLocation(this, this.rideInfo.destination.location);
      
      int rideDistance = this.rideInfo.rideDistance;
      // The three ride figures are written to the default preferences one after another; each
      // apply writes asynchronously. The receiver's scaling uses the AuthHeaderProvider getters of
      // the same names.
      PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("RIDE_DISTANCE", rideDistance).apply();
      
      int rideEta = this.rideInfo.rideEta;
      PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("RIDE_ETA", rideEta).apply();
      
      int rideRadius = this.rideInfo.rideRadius;
      PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("RIDE_RADIUS", rideRadius).apply();
      
      AuthHeaderProvider.setRideStatus(this, 4);
      //</editor-fold>
      
      DecimalFormat df = new DecimalFormat("RM ###,##0.00");
      
      TextView priceTV = (TextView) findViewById(R.id.rideOnBoardPrice);
      // The shown price leaves tolls out. A price of 20.00 with a 5.00 discount shows "RM 15.00",
      // and 1234.5 shows "RM 1,234.50"; a negative result gets DecimalFormat's default "-" prefix,
      // as in "-RM 2.00".
      priceTV.setText(df.format(rideInfo.ridePrice - rideInfo.discount));
      
   }

   /**
    * Receives locations from a local broadcast registered in onResume and updates the distance and
    * ETA views in place. An intent without the location extra changes nothing.
    */
   public class ForegroundLocationReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         Location location = intent.getParcelableExtra("com.telbeno.drvpartner.extra.LOCATION");
         TextView distanceText = (TextView) findViewById(R.id.actDDistance);
         TextView etaText = (TextView) findViewById(R.id.actDDuration);

         if (location != null) {
            Log.d(logTag, LogMessageBuilder.begin("Foreground location: ").append(location.toString()).toString());
            
            // Straight-line metres from the current fix to the stored target location.
            float distance = location.distanceTo(AuthHeaderProvider.getTargetLocation(RideDOnBoard.this));
            // Both values scale the straight-line distance by ride figures. With radius 5000,
            // distance 2500, rideDistance 8000 and eta 900, displayDistance is 2500 / 5000 * 8000
            // = 4000 and displayDuration is 900 * 2500 / 5000 = 450. A zero radius makes the float
            // division give Infinity, or NaN at zero distance, and NaN fails the tests below.
            float displayDistance = (distance / AuthHeaderProvider.getRideRadius(RideDOnBoard.this) * AuthHeaderProvider.getRideDistance(RideDOnBoard.this));
            float displayDuration = (AuthHeaderProvider.getRideEta(RideDOnBoard.this) * distance) / AuthHeaderProvider.getRideRadius(RideDOnBoard.this);

            // Only positive values update the text, so a zero result leaves the previous reading.
            // The int cast truncates: 4000 becomes "4 km(s)", 1999 becomes "1 km(s)", and exactly
            // 1000 stays "1000 m(s)".
            if (displayDistance > 0) {
               String displayDistanceUnits = "m(s)";
               if (displayDistance > 1000) {
                  displayDistance = displayDistance / 1000;
                  displayDistanceUnits = "km(s)";
               }
               distanceText.setText((int) displayDistance + " " + displayDistanceUnits);
            }
            // The duration is shown as seconds. 450 is over 60, becomes 7.5 and is truncated to "7
            // min(s)"; exactly 60 stays "60 sec(s)".
            if (displayDuration > 0) {
               String displayDurationUnits = "sec(s)";
               if (displayDuration > 60) {
                  displayDuration = displayDuration / 60;
                  displayDurationUnits = "min(s)";
               }
               etaText.setText((int) displayDuration + " " + displayDurationUnits);
            }
         }
      }
   }
   
   /**
    * Of the list callbacks, only insertions act; the others just log.
    */
   public class RideMapDataObserver extends ObservableList.OnListChangedCallback {
      @Override
      public void onChanged(ObservableList sender) {
         Log.d(logTag, "Data onChanged Triggered");
      }
      
      @Override
      public void onItemRangeChanged(ObservableList sender, int positionStart, int itemCount) {
         Log.d("List Change", "onItemRangeChanged");
      }
      
      @Override
      public void onItemRangeInserted(ObservableList sender, int positionStart, int itemCount) {
         // This method is triggered when new locations are added to the list
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // Only the newest element is used, whatever positionStart and itemCount say, so a
               // batch insert draws just its last location.
               Location lastLocation = locationUpdates.get(locationUpdates.size() - 1);
               LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
               // The car position is added to the builder, but onWindowFocusChanged then replaces
               // the builder with one over routePoints alone and re-fits the camera to the route.
               boundsBuilder.include(latLng);
               onWindowFocusChanged(true);
               
               // Reuse the existing car marker when there is one
               if (carMarker != null) {
                  carMarker.setPosition(latLng);
                  // The centre anchor makes the flat icon rotate around its middle; getBearing is
                  // in degrees clockwise from north.
                  carMarker.setAnchor(0.5f, 0.5f);
                  float bearing = lastLocation.getBearing();
                  carMarker.setRotation(bearing);
               } else if(googleMap != null) {
                  com.google.android.gms.maps.model.MarkerOptions carMarkerOptions = new com.google.android.gms.maps.model.MarkerOptions();
                  carMarkerOptions.position(latLng);
                  carMarkerOptions.flat(true);
                  carMarkerOptions.rotation(lastLocation.getBearing());
                  carMarkerOptions.anchor(0.5f, 0.5f);
                  carMarkerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.car_icon));
                  carMarker = googleMap.addMarker(carMarkerOptions);
               } else if (huaweiCarMarker != null) {
                  huaweiCarMarker.setPosition(CoordinateConverter.toHuaweiLatLng(latLng));
                  huaweiCarMarker.setAnchor(0.5f, 0.5f);
                  huaweiCarMarker.setRotation(lastLocation.getBearing());
               } else if (huaweiMap != null) {
                  huaweiCarMarker = huaweiMap.addMarker(new com.huawei.hms.maps.model.MarkerOptions()
                        .position(CoordinateConverter.toHuaweiLatLng(latLng))
                        .flat(true)
                        .rotation(lastLocation.getBearing())
                        .anchor(0.5f, 0.5f)
                        .icon(com.huawei.hms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.car_icon)));
               }
            }
         });
      }
      
      @Override
      public void onItemRangeMoved(ObservableList sender, int fromPosition, int toPosition, int itemCount) {
         Log.d("List Change", "onItemRangeMoved");
      }
      
      @Override
      public void onItemRangeRemoved(ObservableList sender, int positionStart, int itemCount) {
         Log.d("List Change", "onItemRangeRemoved");
      }
   }
   
   public void tollDetails(View view) {
      // Request code 1 is checked in onActivityResult, where result code 5 closes this screen.
      startActivityForResult((new Intent(this, RideDToll.class)), 1);
   }
   
   public void callPassenger(View view) {
      // This dials passengerContact, not the phone value shown on screen. ACTION_DIAL only
      // pre-fills the dialer, so no call permission is needed.
      String phone = passengerInfo.passengerContact;
      Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
      startActivity(intent);
   }
   
   public void wazeLa(View view) {
      String uri = String.format("waze://?ll=%s,%s&navigate=yes", rideInfo.destination.location.latitude, rideInfo.destination.location.longitude);
      Log.d(logTag, "URI: " + uri);
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      try {
         startActivity(intent);
      }
      catch(ActivityNotFoundException ex) {
         Toast.makeText(getApplicationContext(), String.format("Error: %s", "Waze App Not Found"), Toast.LENGTH_SHORT).show();
         ex.printStackTrace();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      
   }
   
   public void mapLa(View view) {
      // Build the intent
      String uri = String.format("google.navigation:q=%s,%s", rideInfo.destination.location.latitude, rideInfo.destination.location.longitude);
      Log.d(logTag, "URI: " + uri);
      Intent gmapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      // Restricting the intent to the Google Maps package means that, when it is not installed,
      // the ActivityNotFoundException branch shows a toast instead of letting another app take the
      // intent.
      gmapsIntent.setPackage("com.google.android.apps.maps");
      try {
         startActivity(gmapsIntent);
      }
      catch(ActivityNotFoundException ex) {
         Toast.makeText(getApplicationContext(), String.format("Error: %s", "Google Map App Not Found"), Toast.LENGTH_SHORT).show();
         ex.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   public void removeLocationUpdates(View view) {
      Log.i(logTag, "Removing location updates");
      // The removal only finds the registered request when this PendingIntent matches the one
      // built in requestLocationUpdates: same receiver class, same action and request code 0.
      Intent locationIntent = new Intent(this, LocationUpdatesBroadcastReceiverRideOnBoard.class);
      locationIntent.setAction(LocationUpdatesBroadcastReceiverRideOnBoard.ACTION_PROCESS_UPDATES_RIDE_ONBOARD);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(pendingIntent);
   }
   
   @SuppressLint("MissingPermission")
   public void requestLocationUpdates(View view) {
      try {
         Log.i(logTag, "Starting location updates");
         Intent locationIntent = new Intent(this, LocationUpdatesBroadcastReceiverRideOnBoard.class);
         locationIntent.setAction(LocationUpdatesBroadcastReceiverRideOnBoard.ACTION_PROCESS_UPDATES_RIDE_ONBOARD);
         PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
         // A missing location permission surfaces as SecurityException; the catch records that
         // updates are not being requested and returns.
         com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(AuthHeaderProvider.getLocationRequest(this), pendingIntent);
      }
      catch (SecurityException e) {
         AuthHeaderProvider.setRequestingLocationUpdates(this, false);
         e.printStackTrace();
         return;
      }
   }
   
   public void dropOffRide(View v) {
      float fare = rideInfo.ridePrice;
      float promo = rideInfo.discount;
      // An empty toll list gives 0.00.
      float toll = 0.0f;
      for (int i = 0; i < tollItems.size(); i++) {
         toll = toll + tollItems.get(i).rate;
      }
      // Tolls are added and the promo subtracted: 20.00 fare + 3.50 toll - 5.00 promo = 18.50. The
      // sums are floats, and the DecimalFormat below rounds to two decimals.
      float total = fare + toll - promo;
      
      // The view is inflated with no parent because the dialog supplies the window. Each call
      // builds a new dialog and replaces paymentDialog.
      View mView = getLayoutInflater().inflate(R.layout.drv_payment_info, null);
      AlertDialog.Builder mBuilder = new AlertDialog.Builder(this).setView(mView);
      paymentDialog = mBuilder.create();
      
      TextView tvFare = (TextView) mView.findViewById(R.id.rideDFareTv);
      TextView tvDiscount = (TextView) mView.findViewById(R.id.rideDDiscountTv);
      TextView tvToll = (TextView) mView.findViewById(R.id.rideDTollTv);
      TextView tvTotalFare = (TextView) mView.findViewById(R.id.rideDTotalTv);
      TextView tvPayBy = (TextView) mView.findViewById(R.id.rideDPayByTv);
      
      Button cancelBtn = (Button) mView.findViewById(R.id.rideDCancel);
      Button yesBtn = (Button) mView.findViewById(R.id.rideDYes);
      
      // PAYMENT
      if (rideInfo.payment != null) {
         if (!rideInfo.payment.isCollectable) {
            tvPayBy.setTextColor(Color.parseColor("#00FF00"));
         }
         tvPayBy.setText(this.rideInfo.payment.name);
      }
      // 18.5 is shown as ": RM 18.50" and 3.5 as ": RM 3.50".
      DecimalFormat df = new DecimalFormat(": RM ###,##0.00");
      tvFare.setText(df.format(fare));
      tvDiscount.setText(df.format(promo));
      tvToll.setText(df.format(toll));
      tvTotalFare.setText(df.format(total));
      
      View.OnClickListener payListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            switch (v.getId()) {
               case R.id.rideDCancel:
                  paymentDialog.cancel();
                  break;
               case R.id.rideDYes:
                  // A new task is needed on each press because an AsyncTask runs only once. An
                  // empty String[] is passed because doInBackground casts its params to String[].
                  new FinishRideTask().execute(new String[0]);
                  break;
            }
         }
      };
      
      yesBtn.setOnClickListener(payListener);
      cancelBtn.setOnClickListener(payListener);
      
      paymentDialog.show();
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      Log.d(logTag, requestCode + "Activity Result Invoked" + resultCode);
      // Only the toll screen's request, with result code 5, closes this activity; any other result
      // returns to the ride screen.
      if (requestCode == 1 && resultCode == 5) {
         RideDOnBoard.this.finish();
      }
   }
   
   /**
    * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker. AsyncTask
    * publishes the worker's writes, such as apiClient, to onPostExecute.
    */
   public class FinishRideTask extends AsyncTask {
      /**
       * Assigned in doInBackground and read in onPostExecute for the HTTP response code.
       */
      public ApiRequestClient apiClient;
      
      @Override
      public void onPostExecute(Object resultString) {
         String stringJSON = (String) resultString;
         super.onPostExecute(stringJSON);
         JSONObject jObj;
         Log.d(logTag, "finishRide" + " ResponseCode : " + apiClient.responseCode);
         // The body is parsed only for a 200 answer; other codes fall through to unlocking the
         // screen.
         if (apiClient.responseCode == 200) {
            try {
               jObj = new JSONObject(stringJSON);
               Log.d(logTag, "Success :" + jObj.get("success"));
               Log.d(logTag, "Response Data :" + jObj.toString());
               // equals(true) boxes to Boolean.TRUE, so only a JSON boolean true counts; a string
               // "true" or the number 1 does not.
               if (jObj.get("success").equals(true)) {
                  // Tolls are cleared only on success, so a retried request resends the same list.
                  tollItems.clear();
                  Intent intent = new Intent(getApplicationContext(), RideAMain.class);
                  /*Clear back Stack*/
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(intent);
               }
            } catch (JSONException e) {
               LogMessageBuilder.logResponseError("Response String :", stringJSON, logTag, e);
            } catch (Exception e) {
               e.printStackTrace();
            }
            
         }
         // Touch and progress are restored on every answer, also a failed or unreadable one, so
         // the driver can retry.
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
         paymentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
         progressLayout.setVisibility(LinearLayout.GONE);
      }
      
      @Override
      public void onPreExecute() {
         super.onPreExecute();
         
         AuthHeaderProvider.refresh(RideDOnBoard.this);
         
         // Blocks all touches on this window and on the payment dialog while the request is in
         // flight.
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
         // The dialog has its own window, so it must be locked separately from the activity's
         // window.
         paymentDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
         progressLayout.setVisibility(LinearLayout.VISIBLE);
      }
      
      @Override
      public Object doInBackground(Object[] params) {
         String[] paramObj = (String[]) params;
         // The result stays "" if building or sending the request throws; onPostExecute then meets
         // a JSONException, or a response code other than 200, and unlocks the screen.
         String resultString = "";
         try {
            JSONObject jParam = new JSONObject();
            JSONObject jObjChild;
            JSONArray jArrDetails = new JSONArray();
            // Each toll becomes one object, for example {"id": code, "location": label, "fare":
            // 3.5}, in list order.
            for(int i = 0; i < tollItems.size(); i++) {
               jObjChild = new JSONObject();
               jObjChild.put("id", tollItems.get(i).code);
               jObjChild.put("location", tollItems.get(i).label);
               jObjChild.put("fare", tollItems.get(i).rate);
               jArrDetails.put(jObjChild);
            }
            // The body looks like
            // {"module":"dispatch","method":"finishRide","rideID":"1024","tollDetails":[...]},
            // with rideID sent as the stored rideId value.
            jParam.put("module", "dispatch");
            jParam.put("method", "finishRide");
            jParam.put("rideID", rideInfo.rideId);
            jParam.put("tollDetails", jArrDetails);
            Log.d(logTag, "Sent Request :" + jParam);
            apiClient = new ApiRequestClient(RideDOnBoard.this);
            resultString = apiClient.sendRequest(jParam, null);
         } catch (Exception e) {
            e.printStackTrace();
         }
         return resultString;
      }
   }

   @Override
   public void onDestroy() {
      // LocalBroadcastManager ignores a receiver that is not registered, so this repeat of
      // onPause's unregister has no effect. The showing dialog is dismissed so its window does not
      // outlive the activity.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
      if (paymentDialog != null && paymentDialog.isShowing()) {
         paymentDialog.dismiss();
      }
      super.onDestroy();
   }

   @Override
   public void onMapReady(HuaweiMap hMap) {
      huaweiMap = hMap;
      // The route is converted to Huawei coordinates before drawing.
      com.huawei.hms.maps.model.PolylineOptions routePolyline = new com.huawei.hms.maps.model.PolylineOptions();
      routePolyline.addAll(CoordinateConverter.toHuaweiLatLngList(routePoints));
      routePolyline.width(5f);
      routePolyline.color(getResources().getColor(R.color.colorRouteLine));
      routePolyline.geodesic(true);
      huaweiMap.addPolyline(routePolyline);
      huaweiMap.addMarker(new com.huawei.hms.maps.model.MarkerOptions()
         .position(rideInfo.origin.toHuaweiLatLng())
         .title("Origin")
         .icon(com.huawei.hms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_pick2))); // Map Marker on starting point
      huaweiMap.addMarker(new com.huawei.hms.maps.model.MarkerOptions()
         .position(rideInfo.destination.toHuaweiLatLng())
         .title("Destination")
         .icon(com.huawei.hms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_dest2))); // Map Marker on destination

      // The camera is fitted through onWindowFocusChanged, which returns early unless both
      // huaweiMap and hmsMapFragment are set, as they are by now.
      onWindowFocusChanged(true);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      Log.i(logTag, "onRequestPermissionResult");
      // The code 34 matches the request made in onCreate. Android gives empty arrays when the
      // dialog was interrupted; a grant needs no action here.
      if (requestCode == 34) {
         if (grantResults.length <= 0) {
            // If user interaction was interrupted, the permission request is cancelled and you
            // receive empty arrays.
            Log.i(logTag, "User interaction was cancelled.");
         } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission was granted.
         } else {
            // Permission denied.
            Snackbar snackbar = Snackbar.make(
               findViewById(R.id.activity_a_main),
               R.string.permission_denied_explanation,
               Snackbar.LENGTH_INDEFINITE);
            // The settings action opens this app's details screen for package
            // "com.telbeno.drvpartner", where the driver can grant the permission by hand.
            // NEW_TASK starts it in its own task.
            snackbar.setAction("Settings", new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  // Build intent that displays the App settings screen.
                  Intent intent = new Intent();
                  intent.setAction(
                     Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                  Uri uri = Uri.fromParts("package",
                     "com.telbeno.drvpartner", null);
                  intent.setData(uri);
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(intent);
               }
            });
            snackbar.show();
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      AuthHeaderProvider.refresh(this);
      // A new observer is registered on each resume, and onPause removes that same instance.
      mapDataObserver = new RideMapDataObserver();
      locationUpdates.addOnListChangedCallback(mapDataObserver);
      
      // Registers foreground location broadcast receiver
      LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,
         new IntentFilter("com.telbeno.drvpartner.action.ACTION_FOREGROUND_ONLY_LOCATION_BROADCAST"));
   }

   @Override
   public void onPause() {
      // Releases what onResume registers, so each resume leaves one observer and one receiver.
      locationUpdates.removeOnListChangedCallback(mapDataObserver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
      super.onPause();
   }

   @Override
   public void onStart() {
      super.onStart();
      
      // Go back to the pre-auth screen when no login is available
      if(agConnectAuth == null && firebaseAuth == null) {
         // PreAuth is started without finishing this activity, and the service is still bound
         // below.
         activity.startActivity(new Intent(this, Ride0PreAuth.class));
      }

      Intent intent = new Intent(this, LocationPublishService.class);
      // BIND_AUTO_CREATE starts the service if it is not running. bindService returns false when
      // the service cannot be found or access is denied.
      final boolean serviceBinded = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      if (!serviceBinded) {
         Log.e(logTag, "Error: The requested service doesn't exist, or this client isn't allowed access to it.");
      }
   }

   @Override
   public void onStop() {
      try {
         // Unbinding happens only when AuthHeaderProvider.isServiceRunning is true. Unbinding a connection that is not bound throws
         // IllegalArgumentException, which is caught below.
         if (AuthHeaderProvider.isServiceRunning(this)) {
            unbindService(serviceConnection);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      super.onStop();
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      // The system calls this on focus changes, and the map callbacks and list observer call it
      // directly. Each call rebuilds the bounds from routePoints, so an empty route makes build
      // throw IllegalStateException.
      super.onWindowFocusChanged(hasFocus);
      boundsBuilder = new LatLngBounds.Builder();
      for (int i = 0; i < routePoints.size(); i++) {
         boundsBuilder.include(routePoints.get(i));
      }
      final LatLngBounds latLngBounds = boundsBuilder.build();

      if(CoordinateConverter.isHmsOnlyAvailable(this)) {
         if(hmsMapFragment != null && huaweiMap != null) {
            com.huawei.hms.maps.model.LatLngBounds bounds = new com.huawei.hms.maps.model.LatLngBounds(
               CoordinateConverter.toHuaweiLatLng(latLngBounds.southwest),
               CoordinateConverter.toHuaweiLatLng(latLngBounds.northeast));

            int mapWidth = hmsMapFragment.getView().getWidth();
            int mapHeight = hmsMapFragment.getView().getHeight();
            Log.d(logTag, String.format("Map Fragment Size: %sW x %sH", mapWidth, mapHeight));

            // Scroll, zoom and rotate gestures are turned off and the camera target is held to the
            // route bounds, so the driver cannot move the map off the route.
            huaweiMap.getUiSettings().setScrollGesturesEnabled(false);
            huaweiMap.getUiSettings().setZoomGesturesEnabled(false);
            huaweiMap.getUiSettings().setRotateGesturesEnabled(false);
            huaweiMap.getUiSettings().setScrollGesturesEnabled(false);

            huaweiMap.setLatLngBoundsForCameraTarget(bounds);

            // Padding is 3% of the map width, truncated: a 1080 px wide map gets (int) 32.4 = 32
            // px on each side.
            huaweiMap.moveCamera(com.huawei.hms.maps.CameraUpdateFactory
               .newLatLngBounds(bounds, mapWidth, mapHeight, (int) (mapWidth * 0.03)));
         }
      } else {
         // The Google branch waits until the fragment has a view and the map is ready. Calling
         // build again on the same builder gives the same bounds as latLngBounds.
         if (googleMapFragment != null && googleMapFragment.getView() != null && googleMap != null) {
            int mapWidth = googleMapFragment.getView().getWidth();
            int mapHeight = googleMapFragment.getView().getHeight();
            Log.d(logTag, String.format("Map Fragment Size: %sW x %sH", mapWidth, mapHeight));
            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), mapWidth, mapHeight, (int) (mapWidth * 0.03)));
         }
      }
   }

   @SuppressLint("MissingPermission")
   @Override
   public void onMapReady(GoogleMap gMap) {
      googleMap = gMap;
      com.google.android.gms.maps.model.PolylineOptions routePolyline = new com.google.android.gms.maps.model.PolylineOptions();
      routePolyline.addAll(routePoints);
      routePolyline.width(5f);
      routePolyline.color(getResources().getColor(R.color.colorRouteLine));
      routePolyline.geodesic(true);
      googleMap.addPolyline(routePolyline);
      com.google.android.gms.maps.model.MarkerOptions originMarker = new com.google.android.gms.maps.model.MarkerOptions();
      originMarker.position(rideInfo.origin.location);
      originMarker.title("Origin");
      originMarker.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_pick2));
      googleMap.addMarker(originMarker);
      com.google.android.gms.maps.model.MarkerOptions destinationMarker = new com.google.android.gms.maps.model.MarkerOptions();
      destinationMarker.position(rideInfo.destination.location);
      destinationMarker.title("Destination");
      destinationMarker.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_dest2));
      googleMap.addMarker(destinationMarker);
      // The bounds set the camera-target limit right away, and the camera itself is moved by
      // onWindowFocusChanged at the end of this method.
      boundsBuilder = new LatLngBounds.Builder();
      for (int i = 0; i < routePoints.size(); i++) {
         boundsBuilder.include(routePoints.get(i));
      }
      // Reading the size requires the fragment's view to exist when the map is ready. Before
      // layout both values can be 0.
      int mapWidth = googleMapFragment.getView().getWidth();
      int mapHeight = googleMapFragment.getView().getHeight();
      Log.d(logTag, String.format("Map Fragment Size: %sW x %sH", mapWidth, mapHeight));

      googleMap.getUiSettings().setScrollGesturesEnabled(false);
      googleMap.getUiSettings().setZoomGesturesEnabled(false);

      googleMap.getUiSettings().setRotateGesturesEnabled(false);

      // Disable drag
      googleMap.getUiSettings().setScrollGesturesEnabled(false);

      googleMap.setLatLngBoundsForCameraTarget(boundsBuilder.build());
      onWindowFocusChanged(true);
   }
   
   public void versionAlert(View view) {
      // For an outdated app the title becomes "Passenger App Version Outdated" and the message
      // asks the passenger to update; the dialog only has an OK button with no action.
      String msg = passengerInfo.isLatest ? "Your passenger currently using the latest passenger app version." :
         "Your passenger is not currently using the latest app version. Please ask your passenger to update.";
      String appendTitle = passengerInfo.isLatest ? "" : " Outdated";
      new AlertDialog.Builder(this).setTitle("Passenger App Version" + appendTitle).setMessage(msg).setPositiveButton("OK", null).show();
   }
}

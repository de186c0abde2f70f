/*
 * Shows one ride's origin, destination, route and price, and, when the accept button is shown,
 * sends an accept request and hands the ride to the accepted-ride screen. onStart reads the ride
 * from the launching Intent and creates a location client, while onCreate sets up one map fragment
 * and one auth instance based on CoordinateConverter.isHmsOnlyAvailable. The matching onMapReady
 * then draws the pins and route line. Each drawn point, plus the driver's last known position,
 * goes into the shared boundsBuilder, and onWindowFocusChanged fits the camera to those bounds
 * whenever it is called after a map exists. AcceptRideTask runs the accept call off the UI thread
 * and blocks touches while it runs; on a successful reply it starts RideCRideAccepted in a fresh
 * task.
 */
package com.telbeno.drvpartner;

import android.app.Activity;
import android.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.BitmapDescriptorFactory;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;
import com.huawei.hms.maps.model.PolylineOptions;
import com.telbeno.drvpartner.models.PassengerInfo;
import com.telbeno.drvpartner.models.RideInfo;

import app.ui.listeners.FinishOnClickListener;
import app.ui.listeners.TokenRefreshListener;
import app.route.PolylineDecoder;
import app.driver.ride.ApiRequestClient;
import app.dispatch.mqtt.CoordinateConverter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GetTokenResult;
import com.huawei.hmf.tasks.OnSuccessListener;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one ride on a Huawei or Google map, chosen by CoordinateConverter.isHmsOnlyAvailable, and lets the
 * driver accept it when showAcceptButton is set.
 */
public class RideBRideDetail extends AppCompatActivity implements
    com.google.android.gms.maps.OnMapReadyCallback, OnMapReadyCallback, SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Only one of the two auth fields is set in onCreate, chosen by isHmsOnlyAvailable; the other
   * stays null, and onStart and onResume test for null before asking either for a current user.
   */
  public AGConnectAuth huaweiAuth;
  public FirebaseAuth firebaseAuth;

  /**
   * Reference to this activity that AcceptRideTask uses to build its dialog and its Intent.
   */
  public Activity activity = this;

  /**
   * Loading overlay that AcceptRideTask shows in onPreExecute and hides again in onPostExecute,
   * whatever the reply.
   */
  public LinearLayout progressBar;
  /**
   * Kept so that onDestroy can dismiss a failure dialog that is still open.
   */
  public AlertDialog alertDialog;

  /**
   * Holds Google LatLngBounds even on the Huawei path; onWindowFocusChanged converts the built
   * corners to Huawei types.
   */
  public LatLngBounds.Builder boundsBuilder;

  // Maps SDK for Android provides access to the Google Maps infrastructure.
  public com.google.android.gms.maps.SupportMapFragment gmsMapFragment;
  /**
   * Stays null until onMapReady(GoogleMap), so onWindowFocusChanged skips camera fitting before
   * then.
   */
  public GoogleMap gmsMap;
  /**
   * Created in onStart only when showAcceptButton is true and the Huawei-only check fails.
   */
  public com.google.android.gms.location.FusedLocationProviderClient gmsLocationClient;
  /**
   * Stays null until the first non-null last location; the null test in the success listener keeps
   * a second car marker from being added.
   */
  public com.google.android.gms.maps.model.Marker gmsDriverMarker = null;

  // Huawei Map Kit SDK for Android provides access to the Huawei Map infrastructure.
  public SupportMapFragment huaweiMapFragment;
  /**
   * Stays null until onMapReady(HuaweiMap), which gates the Huawei branch of onWindowFocusChanged.
   */
  public HuaweiMap huaweiMap;
  /**
   * Created in onStart only when showAcceptButton is true and the Huawei-only check passes.
   */
  public FusedLocationProviderClient huaweiLocationClient;
  /**
   * Car marker for the Huawei map, with the same once-only rule as gmsDriverMarker.
   */
  public Marker huaweiDriverMarker;

  /**
   * Parcelable read from the "rideDetail" extra in onStart; the map callbacks, the detail texts
   * and AcceptRideTask all read its fields.
   */
  public RideInfo rideInfo;
  /**
   * Route points in Google LatLng form; the Huawei map converts them with CoordinateConverter
   * before drawing.
   */
  public List<LatLng> routePoints;

  /**
   * onStart overwrites this default with the "showAcceptButton" extra, which reads as false when
   * the key is absent. It decides whether the accept button is visible, whether the pick-up
   * distance or the status row is shown, and whether the driver's location is fetched.
   */
  public Boolean showAcceptButton = true;

  /**
   * doInBackground runs on a worker thread and returns the reply body as a String, and
   * onPostExecute receives it on the UI thread.
   */
  public class AcceptRideTask extends AsyncTask {
    /**
     * Assigned in doInBackground and read in onPostExecute for its responseCode.
     */
    public ApiRequestClient apiRequest;
    public Activity activity = RideBRideDetail.this;

    @Override
    public Object doInBackground(Object[] objects) {
      // acceptRequest always passes an empty String array, so this cast holds; no entries are
      // read.
      String[] array = (String[]) objects;
      // Starts empty, so a failure before the request is sent returns "" rather than null.
      String responseString = "";
      JSONObject requestBody;
      try {
        // Payload for the dispatch module's acceptRide method, carrying the ride id and a fixed
        // app version code of 35.
        requestBody = new JSONObject();
        requestBody.put("module", "dispatch");
        requestBody.put("method", "acceptRide");
        requestBody.put("rideID", rideInfo.rideId);
        requestBody.put("AppVersionCode", 35);

        this.apiRequest = new ApiRequestClient(RideBRideDetail.this);
        // Returns the reply text; the HTTP status is read later from apiRequest.responseCode.
        responseString = this.apiRequest.sendRequest(requestBody, null);
      } catch (Exception e) {
        // Failures are only printed, and the empty string then goes on to onPostExecute.
        e.printStackTrace();
      }
      return responseString;
    }

    @Override
    public void onPostExecute(Object o) {
      String result = (String) o;
      super.onPostExecute(result);

      Log.d("drvPartnerRideDetail>", "acceptRideRequest ResponseCode : " + this.apiRequest.responseCode);
      // Only HTTP 200 is parsed. Any other status goes straight to hiding the loading indicator,
      // with no message to the driver.
      if (this.apiRequest.responseCode == 200) {
        JSONObject jsonObj;
        try {
          jsonObj = new JSONObject(result);
          Log.d("drvPartnerRideDetail>", "Success :" + jsonObj.get("success"));
          Log.d("drvPartnerRideDetail>", "Response Data :" + jsonObj.toString());
          // Only a JSON boolean true counts as success; a value such as "true" or 1 leads to the
          // failure dialog. A missing key has already thrown in the log line above.
          if (!jsonObj.has("success") || !jsonObj.get("success").equals(true)) {
            // Fallback text, replaced by the server's "message" when the reply includes one.
            String message = "Sorry, an error occured while processing your request!";
            if (jsonObj.has("message")) {
              message = jsonObj.getString("message");
            }

            // The dialog is built on the outer activity, and its OK button gets a
            // FinishOnClickListener given this task.
            RideBRideDetail.this.alertDialog = new AlertDialog.Builder(RideBRideDetail.this.activity)
                .setTitle("Ride Accept Failed")
                .setMessage(message)
                .setNegativeButton("OK",
                    new FinishOnClickListener(this))
                .show();
          } else {
            // getJSONObject throws when "passengerInfo" is missing; the catch below then logs the
            // raw reply and the screen stays open.
            PassengerInfo passengerInfo = new PassengerInfo(jsonObj.getJSONObject("passengerInfo"));
            // A value of -1 marks an on-the-way figure the reply left out. For example, a reply
            // with only OTW_ETA 300 gives distance -1, ETA 300 and radius -1.
            int OTWDistance = -1, OTWETA = -1, OTWRadius = -1;
            if (jsonObj.has("OTW_distance")) {
              OTWDistance = jsonObj.getInt("OTW_distance");
            }

            if (jsonObj.has("OTW_ETA")) {
              OTWETA = jsonObj.getInt("OTW_ETA");
            }

            if (jsonObj.has("OTW_radius")) {
              OTWRadius = jsonObj.getInt("OTW_radius");
            }

            Intent i = new Intent(RideBRideDetail.this.activity, RideCRideAccepted.class);
            // CLEAR_TASK together with NEW_TASK makes the accepted screen the only activity in its
            // task, so Back cannot return to this detail screen.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.putExtra("rideSession", rideInfo);
            i.putExtra("passengerInfo", passengerInfo);
            i.putExtra("OTW_distance", OTWDistance);
            i.putExtra("OTW_ETA", OTWETA);
            i.putExtra("OTW_radius", OTWRadius);

            // Turns each pair of backslashes in the received text into one before decoding, so
            // ab\\cd becomes ab\cd.
            String encodedPolyline = jsonObj.getString("driverRoutePath").replace("\\\\", "\\");
            List routePointList = (new PolylineDecoder()).decodePolyline(encodedPolyline);
            // putParcelableArrayListExtra takes an ArrayList, so the decoded List is copied into
            // one.
            ArrayList tempList = new ArrayList(routePointList);
            i.putParcelableArrayListExtra("routePointList", tempList);

            RideBRideDetail.this.activity.startActivity(i);
            RideBRideDetail.this.finish();
          }
        } catch (JSONException e) {
          // A JSON error, including a missing required key, logs the full reply along with the
          // exception.
          Log.e("drvPartnerRideDetail>", "Response String :" + result, e);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // Hide loading indicator
      RideBRideDetail.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
      // Together with the clearFlags call above, this undoes onPreExecute. It runs for every
      // status, even after the success branch has started the next screen.
      RideBRideDetail.this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();

      // Show loading indicator
      RideBRideDetail.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
          WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
      // While FLAG_NOT_TOUCHABLE is set the window ignores touches, so the accept button cannot be
      // pressed again while the request is in flight.
      RideBRideDetail.this.progressBar.setVisibility(View.VISIBLE);
    }
  }

  public void acceptRequest(View view) {
    // Each tap starts a new task; the empty String array matches the cast in doInBackground.
    new RideBRideDetail.AcceptRideTask().execute(new String[0]);
  }

  public void clickBackBtn(View view) {
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    (this.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

    this.setContentView(R.layout.activity_b_ride_detail);

    (this.findViewById(R.id.rideDetailBtnAccept)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Passes a null view; acceptRequest does not read its argument.
        RideBRideDetail.this.acceptRequest(null);
      }
    });

    // Obtain the current user instance
    if (CoordinateConverter.isHmsOnlyAvailable(this)) {
      this.huaweiAuth = AGConnectAuth.getInstance();
    } else {
      this.firebaseAuth = FirebaseAuth.getInstance();
    }

    // Get a handle to the Fragment Manager.
    FragmentManager fragmentManager = this.getSupportFragmentManager();

    // Add the fragment and set up a listener run when it's done loading to setup the map.
    if (CoordinateConverter.isHmsOnlyAvailable(this)) {
      // The map fragment replaces whatever is in rideBMapContainer, and the commit completes
      // asynchronously.
      this.huaweiMapFragment = SupportMapFragment.newInstance();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.replace(R.id.rideBMapContainer, huaweiMapFragment, null);
      transaction.commit();
      // onMapReady runs once the Huawei map loads; the Google branch below is answered through onMapReady(GoogleMap)
      // instead.
      this.huaweiMapFragment.getMapAsync(this);
    } else {
      this.gmsMapFragment = new com.google.android.gms.maps.SupportMapFragment();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.replace(R.id.rideBMapContainer, gmsMapFragment, null);
      transaction.commit();
      // With a Google fragment, this resolves to the
      // com.google.android.gms.maps.OnMapReadyCallback that this class implements.
      this.gmsMapFragment.getMapAsync(this);
    }

    // Looked up after setContentView, because AcceptRideTask toggles its visibility.
    this.progressBar = (LinearLayout) this.findViewById(R.id.rideDetailProgressBar);

    // Every point passed to include() here and in the map callbacks feeds the area onWindowFocusChanged
    // fits the camera to.
    this.boundsBuilder = new LatLngBounds.Builder();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Dismisses a still-open failure dialog so it is not left attached to a destroyed activity.
    if (this.alertDialog != null && this.alertDialog.isShowing()) {
      this.alertDialog.dismiss();
    }
  }

  @Override
  public void onMapReady(HuaweiMap map) {
    this.huaweiMap = map;

    // Removes any earlier markers and lines before the pins and route are drawn.
    this.huaweiMap.clear();
    this.huaweiMap.addMarker((new MarkerOptions()).position(this.rideInfo.origin.toHuaweiLatLng()).title("Origin")
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_pick2)));
    this.huaweiMap.addMarker((new MarkerOptions()).position(this.rideInfo.destination.toHuaweiLatLng()).title("Destination")
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_dest2)));

    Log.d("drvPartnerRideDetail>", "createRoutePath Destination : " + this.rideInfo.destination.location);
    // Adds the Google-typed origin and destination locations, so the bounds are never empty once a
    // map is stored.
    this.boundsBuilder.include(this.rideInfo.origin.location);
    this.boundsBuilder.include(this.rideInfo.destination.location);

    int routeSize = this.routePoints.size();
    for (int i = 0; i < routeSize; i++) {
      this.boundsBuilder.include(this.routePoints.get(i));
    }

    // Converts the whole route at once, because the Huawei PolylineOptions takes only Huawei
    // LatLng values.
    List<com.huawei.hms.maps.model.LatLng> huaweiPolyRoute = CoordinateConverter.toHuaweiLatLngList(this.routePoints);
    PolylineOptions option = new PolylineOptions();
    option.addAll(huaweiPolyRoute);
    option.width((float) 5);
    option.color(this.getResources().getColor(R.color.colorRouteLine));
    option.geodesic(true);
    this.huaweiMap.addPolyline(option);

    if (this.showAcceptButton) {
      // huaweiLocationClient exists here because onStart creates it under the same
      // showAcceptButton condition.
      com.huawei.hmf.tasks.Task<Location> locationTask = this.huaweiLocationClient.getLastLocation();
      OnSuccessListener successListener = new OnSuccessListener() {
        @Override
        public void onSuccess(Object o) {
          Location location = (Location) o;
          // A null location means the device has no last fix, and the listener then does nothing.
          if (location != null && RideBRideDetail.this.huaweiDriverMarker == null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            RideBRideDetail.this.huaweiDriverMarker = RideBRideDetail.this.huaweiMap.addMarker(new MarkerOptions()
                .flat(true)
                .position(CoordinateConverter.toHuaweiLatLng(latLng))
                .rotation(location.getBearing()));
            RideBRideDetail.this.huaweiDriverMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.car_icon));
            RideBRideDetail.this.boundsBuilder.include(latLng);
            // Refits the camera so the new car position is inside the framed area.
            RideBRideDetail.this.onWindowFocusChanged(true);
          }
        }
      };
      locationTask.addOnSuccessListener(this, successListener);
    }
    // Fits the camera now, as window focus usually arrives before the map is ready.
    this.onWindowFocusChanged(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
    case android.R.id.home:
      this.finish();
      return true;
    default:
      return super.onOptionsItemSelected(menuItem);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Zero means no check has been recorded, so no refresh is attempted. The refresh is Firebase's,
    // so the Huawei path (no firebaseAuth) and a signed-out driver (onStart opens Ride0PreAuth)
    // skip it.
    if (Ride0PreAuth.lastCheckTime > 0 && this.firebaseAuth != null && this.firebaseAuth.getCurrentUser() != null) {
      // For example, a check 56 minutes ago gives 3,360,000 ms, which is 56.0 minutes and above
      // 55, so the token is refreshed.
      long lastCheckElapsedMS = System.currentTimeMillis() - Ride0PreAuth.lastCheckTime;
      float elapsedMinute = lastCheckElapsedMS / 1000.0F / 60.0F;
      if (elapsedMinute > 55) {
        // Force a refresh of the ID token when the last check is older than 55 minutes.
        Task<GetTokenResult> tokenTask = FirebaseAuth.getInstance().getCurrentUser().getIdToken(true);
        TokenRefreshListener refreshListener = new TokenRefreshListener();
        tokenTask.addOnCompleteListener(refreshListener);
      }
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
  }

  @Override
  public void onStart() {
    super.onStart();

    // Opens the sign-in screen when neither backend has a current user; this activity is not
    // finished and goes on to read its extras below.
    if ((this.firebaseAuth == null || this.firebaseAuth.getCurrentUser() == null)
        && (this.huaweiAuth == null || this.huaweiAuth.getCurrentUser() == null)) {
      final Intent intent = new Intent(this, Ride0PreAuth.class);
      this.startActivity(intent);
    }

    final Bundle extras = this.getIntent().getExtras();
    if (extras != null) {
      // Bundle.getBoolean returns false when the key is missing, which hides the accept button and
      // shows the status row.
      this.showAcceptButton = extras.getBoolean("showAcceptButton");

      this.rideInfo = (RideInfo) extras.getParcelable("rideDetail");
      // routePoints must be non-null, since both map callbacks iterate over it.
      this.routePoints = this.rideInfo.routePoints;
      Log.d("drvPartnerRideDetail>", "rideDetail : " + this.rideInfo.toString());

      TextView tvOrigin = (TextView) this.findViewById(R.id.rideDetailTVOrigin);
      TextView tvDest = (TextView) this.findViewById(R.id.rideDetailTVDest);
      TextView tvPrice = (TextView) this.findViewById(R.id.rideDetailTVPrice);
      TextView tvRideDistance = (TextView) this.findViewById(R.id.rideDetailTVRideDistance);
      TextView tvPickUpDistanceTxt = (TextView) this.findViewById(R.id.rideDetailTVPickUpDistanceTxt);
      TextView tvPickUpDistance = (TextView) this.findViewById(R.id.rideDetailTVPickUpDistance);
      TextView tvNote = (TextView) this.findViewById(R.id.rideDetailTVNote);

      Button btnAccept = (Button) this.findViewById(R.id.rideDetailBtnAccept);
      btnAccept.setVisibility(showAcceptButton ? View.VISIBLE : View.GONE);

      tvOrigin.setText(this.rideInfo.origin.placeName + "\n" + this.rideInfo.origin.address);
      tvDest.setText(this.rideInfo.destination.placeName + "\n" + this.rideInfo.destination.address);

      DecimalFormat df = new DecimalFormat("#,###,##0.00");
      // For example, a price of 1234.5 shows as "RM 1,234.50".
      tvPrice.setText("RM " + df.format(this.rideInfo.ridePrice));
      tvNote.setText(this.rideInfo.rideNote != null ? this.rideInfo.rideNote : "-");

      float rideDistance = this.rideInfo.rideDistance;
      // A zero or negative distance leaves the text as laid out. For example, 2500 shows "2.50
      // km(s)", 800 shows "800.00 m(s)", and exactly 1000 stays "1000.00 m(s)" because the test is
      // strictly greater than 1000.
      if (rideDistance > 0) {
        String unit = "m(s)";
        if (rideDistance > 1000) {
          rideDistance = rideDistance / 1000;
          unit = "km(s)";
        }

        tvRideDistance.setText(String.format("%.2f %s", rideDistance, unit));
      }

      if (this.showAcceptButton) {
        tvPickUpDistanceTxt.setText("Pick Up Distance");
        tvPickUpDistance.setText(this.rideInfo.formatPickUpDistance());
        // Sets the color back to the default of the view's own color list, which undoes any green
        // or red from the status branch.
        tvPickUpDistance.setTextColor(tvPickUpDistance.getTextColors().getDefaultColor());
      } else {
        tvPickUpDistanceTxt.setText("Status");

        // "complete" becomes "completed" and then "Completed"; any other status gets "led"
        // appended, so "cancel" becomes "Cancelled".
        String status = this.rideInfo.rideStatus + (this.rideInfo.rideStatus.equals("complete") ? "d" : "led");
        status = status.substring(0, 1).toUpperCase() + status.substring(1);
        tvPickUpDistance.setText(status);
        // Green only for a completed ride; any other status is shown in red.
        tvPickUpDistance.setTextColor(this.rideInfo.rideStatus.equals("complete") ? Color.GREEN : Color.RED);
      }

      TextView tvSvcType = (TextView) this.findViewById(R.id.rideDetailTVSvcType);
      tvSvcType.setText(this.rideInfo.serviceName);
    }

    // Construct a LocationClient for requesting the current location.
    if (this.showAcceptButton) {
      // Uses the same test as onCreate, so the location client matches the map that was created.
      if (CoordinateConverter.isHmsOnlyAvailable(this)) {
        this.huaweiLocationClient = LocationServices.getFusedLocationProviderClient(this);
      } else {
        this.gmsLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this);
      }
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    // Repeats the onCreate test so that only the map that was created is used.
    if (CoordinateConverter.isHmsOnlyAvailable(this)) {
      // The map is null before onMapReady, and the fragment view is null before it is created; in
      // either case the camera is left alone.
      if (this.huaweiMap != null && this.huaweiMapFragment.getView() != null) {
        int mapWidth = this.huaweiMapFragment.getView().getWidth();
        int mapHeight = this.huaweiMapFragment.getView().getHeight();
        Log.d("drvPartnerRideDetail>", String.format("Map Fragment Size: %sW x %sH", mapWidth, mapHeight));

        // Disable scroll gestures.
        this.huaweiMap.getUiSettings().setScrollGesturesEnabled(false);

        // build() needs at least one point; the map field is set only in onMapReady, which
        // includes origin and destination before it calls this method.
        LatLngBounds boundsWithAllMarkers = this.boundsBuilder.build();
        com.huawei.hms.maps.model.LatLngBounds huaweiBounds = new com.huawei.hms.maps.model.LatLngBounds(
            CoordinateConverter.toHuaweiLatLng(boundsWithAllMarkers.southwest), CoordinateConverter.toHuaweiLatLng(boundsWithAllMarkers.northeast));

        // Keeps the camera target inside the same box, and scroll gestures are already off.
        this.huaweiMap.setLatLngBoundsForCameraTarget(huaweiBounds);

        // Padding is 7% of the map width, truncated; a 1080 px wide map gets 75 px.
        com.huawei.hms.maps.CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(huaweiBounds, mapWidth, mapHeight,
            (int) (mapWidth * 0.07));
        this.huaweiMap.moveCamera(cameraUpdate);
      }
    } else {
      if (this.gmsMap != null && this.gmsMapFragment.getView() != null) {
        int mapWidth = this.gmsMapFragment.getView().getWidth();
        int mapHeight = this.gmsMapFragment.getView().getHeight();
        Log.d("drvPartnerRideDetail>", String.format("Map Fragment Size: %sW x %sH", mapWidth, mapHeight));

        // Disable scroll gestures.
        this.gmsMap.getUiSettings().setScrollGesturesEnabled(false);

        LatLngBounds boundsWithAllMarkers = this.boundsBuilder.build();
        // Google types are used directly here, with no conversion needed.
        this.gmsMap.setLatLngBoundsForCameraTarget(boundsWithAllMarkers);

        this.gmsMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(boundsWithAllMarkers, mapWidth, mapHeight,
            (int) (mapWidth * 0.07)));
      }
    }
  }

  @Override
  public void onMapReady(GoogleMap map) {
    this.gmsMap = map;

    // Removes any earlier markers and lines before the pins and route are drawn.
    map.clear();

    com.google.android.gms.maps.model.MarkerOptions originOptions = new com.google.android.gms.maps.model.MarkerOptions();
    originOptions.position(this.rideInfo.origin.location);
    originOptions.title("Origin");
    originOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_pick2));
    this.gmsMap.addMarker(originOptions);

    com.google.android.gms.maps.model.MarkerOptions destinationOptions = new com.google.android.gms.maps.model.MarkerOptions();
    destinationOptions.position(this.rideInfo.destination.location);
    destinationOptions.title("Destination");
    destinationOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_dest2));
    this.gmsMap.addMarker(destinationOptions);

    Log.d("drvPartnerRideDetail>", "createRoutePath Destination : " + this.rideInfo.destination.location);
    this.boundsBuilder.include(this.rideInfo.origin.location);
    this.boundsBuilder.include(this.rideInfo.destination.location);

    int routeSize = this.routePoints.size();
    for (int i = 0; i < routeSize; i++) {
      this.boundsBuilder.include(this.routePoints.get(i));
    }

    com.google.android.gms.maps.model.PolylineOptions option = new com.google.android.gms.maps.model.PolylineOptions();
    // The route list is already in Google LatLng form, so it is added without conversion.
    option.addAll(this.routePoints);
    option.width(5);
    option.color(this.getResources().getColor(R.color.colorRouteLine));
    option.geodesic(true);
    this.gmsMap.addPolyline(option);
    // The camera is fitted before the permission check, so the route is framed even when the
    // driver's location cannot be read.
    this.onWindowFocusChanged(true);

    // Zero is PackageManager.PERMISSION_GRANTED; without fine location permission, no driver
    // marker is drawn on this map.
    if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
      return;
    }

    if (this.showAcceptButton) {
      com.google.android.gms.location.FusedLocationProviderClient locationClient = this.gmsLocationClient;
      // Passing the activity scopes the listener to it, so the Tasks library removes the listener
      // when the activity stops.
      locationClient.getLastLocation().addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener() {
        @Override
        public void onSuccess(Object o) {
          Location location = (Location) o;
          if (location != null && RideBRideDetail.this.gmsDriverMarker == null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            com.google.android.gms.maps.model.MarkerOptions driverOptions = new com.google.android.gms.maps.model.MarkerOptions();
            driverOptions.flat(true);
            driverOptions.position(latLng);
            driverOptions.rotation(location.getBearing());
            RideBRideDetail.this.gmsDriverMarker = RideBRideDetail.this.gmsMap.addMarker(driverOptions);

            RideBRideDetail.this.gmsDriverMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.car_icon));
            // Adds the car position to the bounds, and the next line refits the camera around it.
            RideBRideDetail.this.boundsBuilder.include(latLng);
            RideBRideDetail.this.onWindowFocusChanged(true);
          }
        }
      });
    }
  }
}

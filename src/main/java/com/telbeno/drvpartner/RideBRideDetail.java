package com.telbeno.drvpartner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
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

import app.ui.listeners.RideAcceptFailedClickListener;
import app.ui.listeners.TokenRefreshListener;
import app.ui.listeners.adapter.RideAdapter;
import app.route.PolylineDecoder;
import app.ui.listeners.util.ApiClient;
import app.ui.listeners.util.map.MapUtils;

import g.b.c.h_2;
import g.n.b.p_2;

import h.c.a.b.c.i.k.r;
import h.c.a.b.g.k0;
import h.c.a.b.h.f_2;
import h.c.a.b.l.f0;
import h.c.a.b.l.i_2;
import h.c.a.b.l.k_2;
import h.c.c.o.m_2;
import h.d.d.a.e;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one ride on a Huawei or Google map, chosen by MapUtils.useHuaweiServices, and lets the
 * driver accept it when showAcceptButton is set.
 */
public class RideBRideDetail extends h_2 implements
    h.c.a.b.h.d, OnMapReadyCallback, SharedPreferences.OnSharedPreferenceChangeListener {
  public AGConnectAuth huaweiAuth;
  public FirebaseAuth firebaseAuth;

  public Activity activity = this;

  public LinearLayout progressBar;
  public AlertDialog alertDialog;

  public LatLngBounds.a boundsBuilder;

  // Maps SDK for Android provides access to the Google Maps infrastructure.
  public f_2 gmsMapFragment;
  public h.c.a.b.h.b gmsMap;
  public h.c.a.b.g.a gmsLocationClient;
  public h.c.a.b.h.i.b gmsDriverMarker = null;

  // Huawei Map Kit SDK for Android provides access to the Huawei Map infrastructure.
  public SupportMapFragment huaweiMapFragment;
  public HuaweiMap huaweiMap;
  public FusedLocationProviderClient huaweiLocationClient;
  public Marker huaweiDriverMarker;

  public RideInfo rideInfo;
  public List<LatLng> routePoints;

  /**
   * Overwritten in onStart from the "showAcceptButton" extra, which reads as false when the key is
   * absent.
   */
  public Boolean showAcceptButton = true;

  /**
   * Sends the accept request off the main thread; touches stay blocked from onPreExecute until
   * onPostExecute finishes.
   */
  public class AcceptRideTask extends AsyncTask {
    public ApiClient apiRequest;

    @Override
    public Object doInBackground(Object[] objects) {
      String[] array = (String[]) objects;
      // Stays empty if building or sending the request throws.
      String responseString = "";
      JSONObject requestBody;
      try {
        requestBody = new JSONObject();
        requestBody.put("module", "dispatch");
        requestBody.put("method", "acceptRide");
        requestBody.put("rideID", rideInfo.rideId);
        requestBody.put("AppVersionCode", 35);

        this.apiRequest = new ApiClient(RideBRideDetail.this);
        responseString = this.apiRequest.post(requestBody, null);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return responseString;
    }

    @Override
    public void onPostExecute(Object o) {
      String result = (String) o;
      super.onPostExecute(result);

      Log.d("drvPartnerRideDetail>", "acceptRideRequest ResponseCode : " + this.apiRequest.responseCode);
      // Any other response code skips straight to hiding the loading indicator, with no message to
      // the driver.
      if (this.apiRequest.responseCode == 200) {
        JSONObject jsonObj;
        try {
          jsonObj = new JSONObject(result);
          Log.d("drvPartnerRideDetail>", "Success :" + jsonObj.get("success"));
          Log.d("drvPartnerRideDetail>", "Response Data :" + jsonObj.toString());
          // Only a JSON boolean true counts as success; a missing key, or a value such as "true"
          // or 1, leads to the failure dialog.
          if (!jsonObj.has("success") || !jsonObj.get("success").equals(true)) {
            String message = "Sorry, an error occured while processing your request!";
            if (jsonObj.has("message")) {
              message = jsonObj.getString("message");
            }

            RideBRideDetail.this.alertDialog = new AlertDialog.Builder(RideBRideDetail.this.activity)
                .setTitle("Ride Accept Failed")
                .setMessage(message)
                .setNegativeButton("OK",
                    new RideAcceptFailedClickListener(this))
                .show();
          } else {
            PassengerInfo passengerInfo = new PassengerInfo(jsonObj.getJSONObject("passengerInfo"));
            // -1 marks an OTW value the response did not include, and is passed on as is.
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
            // Starting RideCRideAccepted in a fresh task removes this screen and everything before
            // it from the back stack.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.putExtra("rideSession", rideInfo);
            i.putExtra("passengerInfo", passengerInfo);
            i.putExtra("OTW_distance", OTWDistance);
            i.putExtra("OTW_ETA", OTWETA);
            i.putExtra("OTW_radius", OTWRadius);

            // Collapses each doubled backslash in the encoded path into a single one before
            // decoding.
            String encodedPolyline = jsonObj.getString("driverRoutePath").replace("\\\\", "\\");
            List routePointList = (new PolylineDecoder()).decode(encodedPolyline);
            ArrayList tempList = new ArrayList(routePointList);
            i.putParcelableArrayListExtra("routePointList", tempList);

            RideBRideDetail.this.activity.startActivity(i);
            RideBRideDetail.this.finish();
          }
        } catch (JSONException e) {
          Log.e("drvPartnerRideDetail>", "Response String :" + result, e);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // Hide loading indicator
      RideBRideDetail.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
      // Reached after both caught exceptions too, so parse failures still unblock the screen.
      RideBRideDetail.this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();

      // Show loading indicator
      RideBRideDetail.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
          WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
      RideBRideDetail.this.progressBar.setVisibility(View.VISIBLE);
    }
  }

  public void acceptRequest(View view) {
    // An empty array satisfies the String[] cast in doInBackground; the ride id is read from
    // rideInfo instead.
    new RideBRideDetail.AcceptRideTask().execute(new String[0]);
  }

  public void clickBackBtn(View view) {
    finish();
  }

  @Override
  public void onCreate(Bundle savedI) {
    super.onCreate(savedI);

    (this.K()).d(true);

    this.setContentView(R.layout.activity_b_ride_detail);

    (this.findViewById(R.id.rideDetailBtnAccept)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        RideBRideDetail.this.acceptRequest(null);
      }
    });

    // Obtain the current user instance
    if (MapUtils.useHuaweiServices(this)) {
      this.huaweiAuth = AGConnectAuth.getInstance();
    } else {
      this.firebaseAuth = FirebaseAuth.getInstance();
    }

    // Get a handle to the Fragment Manager.
    p_2 fragmentManager = this.F();

    // Add the fragment and set up a listener run when it's done loading to setup the map.
    if (MapUtils.useHuaweiServices(this)) {
      this.huaweiMapFragment = SupportMapFragment.newInstance();
      g.n.b.a transaction = new g.n.b.a(fragmentManager);
      transaction.f(R.id.rideBMapContainer, huaweiMapFragment, null);
      transaction.c();
      // onMapReady runs once the Huawei map loads; the Google branch below is answered through r
      // instead.
      this.huaweiMapFragment.getMapAsync(this);
    } else {
      this.gmsMapFragment = new f_2();
      g.n.b.a transaction = new g.n.b.a(fragmentManager);
      transaction.f(R.id.rideBMapContainer, gmsMapFragment, null);
      transaction.c();
      this.gmsMapFragment.d(this);
    }

    this.progressBar = (LinearLayout) this.findViewById(R.id.rideDetailProgressBar);

    // Every point passed to b() here and in the map callbacks feeds the area onWindowFocusChanged
    // fits the camera to.
    this.boundsBuilder = new LatLngBounds.a();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Dismissing a dialog that is still showing keeps its window from leaking once the activity is
    // gone.
    if (this.alertDialog != null && this.alertDialog.isShowing()) {
      this.alertDialog.dismiss();
    }
  }

  @Override
  public void onMapReady(HuaweiMap map) {
    // Needs rideInfo and routePoints from onStart's extras; both stay null when the intent carried
    // none.
    this.huaweiMap = map;

    this.huaweiMap.clear();
    this.huaweiMap.addMarker((new MarkerOptions()).position(this.rideInfo.origin.toHmsLatLng()).title("Origin")
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_pick2)));
    this.huaweiMap.addMarker((new MarkerOptions()).position(this.rideInfo.destination.toHmsLatLng()).title("Destination")
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_dest2)));

    Log.d("drvPartnerRideDetail>", "createRoutePath Destination : " + this.rideInfo.destination.latLng);
    this.boundsBuilder.b(this.rideInfo.origin.latLng);
    this.boundsBuilder.b(this.rideInfo.destination.latLng);

    int routeSize = this.routePoints.size();
    for (int i = 0; i < routeSize; i++) {
      this.boundsBuilder.b(this.routePoints.get(i));
    }

    List<com.huawei.hms.maps.model.LatLng> huaweiPolyRoute = MapUtils.toHmsLatLngList(this.routePoints);
    PolylineOptions option = new PolylineOptions();
    option.addAll(huaweiPolyRoute);
    option.width((float) 5);
    option.color(this.getResources().getColor(R.color.colorRouteLine));
    option.geodesic(true);
    this.huaweiMap.addPolyline(option);

    // huaweiLocationClient is created in onStart under the same flag, so it is set whenever this
    // branch runs.
    if (this.showAcceptButton) {
      h.d.d.a.f_2<Location> locationTask = this.huaweiLocationClient.getLastLocation();
      e successListener = new e() {
        @Override
        public void onSuccess(Object o) {
          Location location = (Location) o;
          // The marker is added only once and later fixes are ignored. Adding its position to the
          // bounds and calling onWindowFocusChanged refits the camera to include the driver.
          if (location != null && RideBRideDetail.this.huaweiDriverMarker == null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            RideBRideDetail.this.huaweiDriverMarker = RideBRideDetail.this.huaweiMap.addMarker(new MarkerOptions()
                .flat(true)
                .position(MapUtils.toHmsLatLng(latLng))
                .rotation(location.getBearing()));
            RideBRideDetail.this.huaweiDriverMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.car_icon));
            RideBRideDetail.this.boundsBuilder.b(latLng);
            RideBRideDetail.this.onWindowFocusChanged(true);
          }
        }
      };
      h.d.d.a.j.f_2 taskImpl = (h.d.d.a.j.f_2) locationTask;
      h.d.d.a.j.e holder = new h.d.d.a.j.e<>(h.d.d.a.h_2.a_4.d, successListener);
      // Reuses the fragment cached for this activity, else the one found under the tag, else adds
      // a new one; the result is cached by weak reference.
      WeakReference<h.d.d.a.j.d> weakLifecycleFragment = h.d.d.a.j.d.a.get(this);
      h.d.d.a.j.d fragment;
      if (weakLifecycleFragment != null && weakLifecycleFragment.get() != null) {
        fragment = weakLifecycleFragment.get();
      } else {
        FragmentManager fm = this.getFragmentManager();
        fragment = null;

        try {
          h.d.d.a.j.d lifecycleFragmentImpl = (h.d.d.a.j.d) fm
              .findFragmentByTag("com.huawei.hmf.tasks.lifecycle_fragment_tag");
          if (lifecycleFragmentImpl == null) {
            try {
              fragment = new h.d.d.a.j.d();
              // commitAllowingStateLoss lets the add go through even after the activity state has
              // been saved.
              fm.beginTransaction()
                  .add(fragment, "com.huawei.hmf.tasks.lifecycle_fragment_tag")
                  .commitAllowingStateLoss();
            } catch (Exception e) {
              Log.e("LifecycleCallbackFrg", "create fragment failed." + e.getMessage());
            }
          } else {
            fragment = lifecycleFragmentImpl;
          }

          h.d.d.a.j.d.a.put(this, new WeakReference<>(fragment));
        } catch (ClassCastException e) {
          Log.e("LifecycleCallbackFrg",
              "found LifecycleCallbackFragment but the type do not match. " + e.getMessage());
        }
      }
      // When no fragment could be obtained, the holder is still attached to the task, just not
      // registered anywhere.
      if (fragment != null) {
        synchronized (fragment.b) {
          fragment.b.add(new WeakReference(holder));
        }
      }
      taskImpl.i(holder);
    }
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

    RideAdapter rideAdapter = RideAMain.rideAdapter;
    // Zero means no check has been recorded, so no refresh is attempted.
    if (Ride0PreAuth.lastCheckTime > 0) {
      long lastCheckElapsedMS = System.currentTimeMillis() - Ride0PreAuth.lastCheckTime;
      float elapsedMinute = lastCheckElapsedMS / 1000.0F / 60.0F;
      // Example: 3,360,000 ms since the last check is 56 minutes, which is above 55.
      if (elapsedMinute > 55) {
        // Force a refresh of the ID token when the last check is older than 55 minutes.
        i_2<m_2> tokenTask = FirebaseAuth.getInstance().f.K(true);
        TokenRefreshListener refreshListener = new TokenRefreshListener();
        f0<m_2> tokenTaskImpl = (f0) tokenTask;
        tokenTaskImpl.t(k_2.a, refreshListener);
      }
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
  }

  @Override
  public void onStart() {
    super.onStart();

    // A user from either provider passes; otherwise Ride0PreAuth opens while this activity carries
    // on.
    if ((this.firebaseAuth == null || this.firebaseAuth.f == null)
        && (this.huaweiAuth == null || this.huaweiAuth.getCurrentUser() == null)) {
      final Intent intent = new Intent(this, Ride0PreAuth.class);
      this.startActivity(intent);
    }

    final Bundle extras = this.getIntent().getExtras();
    if (extras != null) {
      this.showAcceptButton = extras.getBoolean("showAcceptButton");

      this.rideInfo = (RideInfo) extras.getParcelable("rideDetail");
      // routePath must be non-null, since both map callbacks iterate over it.
      this.routePoints = this.rideInfo.routePath;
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

      tvOrigin.setText(this.rideInfo.origin.name + "\n" + this.rideInfo.origin.address);
      tvDest.setText(this.rideInfo.destination.name + "\n" + this.rideInfo.destination.address);

      // Example: a price of 12345.5 shows as "RM 12,345.50".
      DecimalFormat df = new DecimalFormat("#,###,##0.00");
      tvPrice.setText("RM " + df.format(this.rideInfo.price));
      tvNote.setText(this.rideInfo.note != null ? this.rideInfo.note : "-");

      float rideDistance = this.rideInfo.rideDistance;
      // A zero or negative distance leaves the text unchanged. Above 1000 it switches to km, so
      // 2500 shows "2.50 km(s)", while exactly 1000 stays "1000.00 m(s)".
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
        tvPickUpDistance.setText(this.rideInfo.pickUpDistanceText());
        tvPickUpDistance.setTextColor(tvPickUpDistance.getTextColors().getDefaultColor());
      } else {
        tvPickUpDistanceTxt.setText("Status");

        // "complete" becomes "Completed"; any other status gets "led", so "cancel" becomes
        // "Cancelled". The first letter is then upper-cased.
        String status = this.rideInfo.status + (this.rideInfo.status.equals("complete") ? "d" : "led");
        status = status.substring(0, 1).toUpperCase() + status.substring(1);
        tvPickUpDistance.setText(status);
        tvPickUpDistance.setTextColor(this.rideInfo.status.equals("complete") ? Color.GREEN : Color.RED);
      }

      TextView tvSvcType = (TextView) this.findViewById(R.id.rideDetailTVSvcType);
      tvSvcType.setText(this.rideInfo.serviceType);
    }

    // Construct a LocationClient for requesting the current location.
    if (this.showAcceptButton) {
      // Without the accept button no driver marker is drawn, so no location client is created.
      if (MapUtils.useHuaweiServices(this)) {
        this.huaweiLocationClient = LocationServices.getFusedLocationProviderClient(this);
      } else {
        h.c.a.b.c.i.a<h.c.a.b.c.i.a.d.c> locationApi = h.c.a.b.g.b.a;
        this.gmsLocationClient = new h.c.a.b.g.a(this);
      }
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    if (MapUtils.useHuaweiServices(this)) {
      // Does nothing until the map callback has run. It is called again once the driver marker is
      // added, so the fit then includes the driver.
      if (this.huaweiMap != null && this.huaweiMapFragment.getView() != null) {
        int mapWidth = this.huaweiMapFragment.getView().getWidth();
        int mapHeight = this.huaweiMapFragment.getView().getHeight();
        Log.d("drvPartnerRideDetail>", String.format("Map Fragment Size: %sW x %sH", mapWidth, mapHeight));

        // Disable scroll gestures.
        this.huaweiMap.getUiSettings().setScrollGesturesEnabled(false);

        LatLngBounds boundsWithAllMarkers = this.boundsBuilder.a();
        com.huawei.hms.maps.model.LatLngBounds huaweiBounds = new com.huawei.hms.maps.model.LatLngBounds(
            MapUtils.toHmsLatLng(boundsWithAllMarkers.a), MapUtils.toHmsLatLng(boundsWithAllMarkers.b_3));

        // Holds the camera target within the fitted area, so the view stays on the ride.
        this.huaweiMap.setLatLngBoundsForCameraTarget(huaweiBounds);

        // Padding is 7% of the map width, e.g. a 1080 px map gives 75.6, truncated to 75 px.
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
        this.gmsMap.c().a(false);

        LatLngBounds boundsWithAllMarkers = this.boundsBuilder.a();
        this.gmsMap.e(boundsWithAllMarkers);

        this.gmsMap.d(h.c.a.b.c.l.o.b.p(boundsWithAllMarkers, mapWidth, mapHeight,
            (int) (mapWidth * 0.07)));
      }
    }
  }

  /**
   * Google counterpart of onMapReady: same markers, route and bounds, plus a permission check
   * before locating the driver.
   */
  @Override
  public void r(h.c.a.b.h.b map) {
    this.gmsMap = map;

    try {
      map.a.clear();
    } catch (RemoteException e) {
      throw new h.c.a.b.h.i.d(e);
    }

    com.google.android.gms.maps.model.MarkerOptions originOptions = new com.google.android.gms.maps.model.MarkerOptions();
    originOptions.n(this.rideInfo.origin.latLng);
    originOptions.b_3 = "Origin";
    originOptions.d = h.c.a.b.c.l.o.b.k(R.drawable.ic_pin_pick2);
    this.gmsMap.a(originOptions);

    com.google.android.gms.maps.model.MarkerOptions destinationOptions = new com.google.android.gms.maps.model.MarkerOptions();
    destinationOptions.n(this.rideInfo.destination.latLng);
    destinationOptions.b_3 = "Destination";
    destinationOptions.d = h.c.a.b.c.l.o.b.k(R.drawable.ic_pin_dest2);
    this.gmsMap.a(destinationOptions);

    Log.d("drvPartnerRideDetail>", "createRoutePath Destination : " + this.rideInfo.destination.latLng);
    this.boundsBuilder.b(this.rideInfo.origin.latLng);
    this.boundsBuilder.b(this.rideInfo.destination.latLng);

    int routeSize = this.routePoints.size();
    for (int i = 0; i < routeSize; i++) {
      this.boundsBuilder.b(this.routePoints.get(i));
    }

    com.google.android.gms.maps.model.PolylineOptions option = new com.google.android.gms.maps.model.PolylineOptions();
    option.n(this.routePoints);
    option.b_3 = 5;
    option.c = this.getResources().getColor(R.color.colorRouteLine);
    option.f = true;
    this.gmsMap.b(option);

    // Unless the check returns 0, the method stops after drawing the route and no driver marker is
    // added.
    if (g.i.c.a.a(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
      return;
    }

    if (this.showAcceptButton) {
      h.c.a.b.g.a locationClient = this.gmsLocationClient;
      r.a apiCallBuilder = r.a();
      apiCallBuilder.a = new k0(locationClient);
      apiCallBuilder.d = 2414;
      locationClient.d(0, apiCallBuilder.a()).f(this, new h.c.a.b.l.f_2() {
        @Override
        public void onSuccess(Object o) {
          Location location = (Location) o;
          // Same once-only rule as the Huawei path: the first fix adds the marker, extends the
          // bounds and refits the camera.
          if (location != null && RideBRideDetail.this.gmsDriverMarker == null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            com.google.android.gms.maps.model.MarkerOptions driverOptions = new com.google.android.gms.maps.model.MarkerOptions();
            driverOptions.i = true;
            driverOptions.n(latLng);
            driverOptions.j = location.getBearing();
            RideBRideDetail.this.gmsDriverMarker = RideBRideDetail.this.gmsMap.a(driverOptions);

            h.c.a.b.h.i.b driverMarker = RideBRideDetail.this.gmsDriverMarker;
            h.c.a.b.h.i.a carIcon = h.c.a.b.c.l.o.b.k(R.drawable.car_icon);
            try {
              h.c.a.b.d.b iconWrapper = carIcon.a;
              driverMarker.a.O0(iconWrapper);
            } catch (RemoteException e) {
              throw new h.c.a.b.h.i.d(e);
            }
            RideBRideDetail.this.boundsBuilder.b(latLng);
            RideBRideDetail.this.onWindowFocusChanged(true);
          }
        }
      });
    }
  }
}

/*
 * Runs the driver's main screen: a list of nearby rides loaded from the server, an action-bar
 * switch that sets the driver's notify-me status and turns location publishing on or off, and the
 * driver's queue number pushed over MQTT. State is shared through the static rideList and
 * rideAdapter and through default SharedPreferences, read and written via AuthHeaderProvider
 * (service-running flag, IN_QUEUE_NO, QUEUE_NO, QUEUE_ID). onCreate stores broker and location
 * settings, picks the auth backend and builds the list; onStart checks sign-in and permissions,
 * registers receivers and starts and binds LocationPublishService; onResume refreshes the list
 * when publishing is on; onStop unbinds. RideListTask and UpdateNotifyMeTask post JSON through
 * ApiRequestClient off the main thread and apply the replies to the views in onPostExecute.
 */
package com.telbeno.drvpartner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.telbeno.drvpartner.models.RideInfo;
import com.telbeno.drvpartner.receivers.LocationUpdatesBroadcastReceiver;
import com.telbeno.drvpartner.services.LocationPublishService;

import app.ui.listeners.ClearQueueNotificationRunnable;
import app.ui.listeners.RationaleClickListener;
import app.ui.adapters.RideListAdapter;
import app.driver.ride.ApiRequestClient;
import app.dispatch.mqtt.CoordinateConverter;
import app.dispatch.mqtt.QueueSubscriber;

import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.data.local.prefs.store.AuthHeaderProvider;

/**
 * Serves as the ride adapter's item click listener and, only between onStart and onStop, as a
 * listener on the default preferences.
 */
public class RideAMain extends AppCompatActivity implements RideListAdapter.OnRideClickListener , SharedPreferences.OnSharedPreferenceChangeListener{
    /**
     * Prefix for every Log call in this class, e.g. "RideAMain> ".
     */
    public final String logTag = getClass().getSimpleName() + "> ";

    /**
     * Static, so it lives with the class rather than with one activity instance; each onCreate
     * wraps it in a new adapter. RideListTask clears and refills it on a successful reply, and
     * turning the switch off empties it.
     */
    static public ArrayList <RideInfo> rideList = new ArrayList<>();
    public ApiRequestClient apiClient;
    public LinearLayout progressLayout;
    public ConstraintLayout noJobLayout;

    /**
     * Replaced on every onCreate; it always wraps the same static rideList, so
     * notifyDataSetChanged is what shows changes to that list.
     */
    static public RideListAdapter rideAdapter;
    public RecyclerView rideRecyclerView;
    public SwitchCompat notifySwitch;
    /**
     * The value UpdateNotifyMeTask sends. It is copied from the switch's checked state only when
     * the guard below is open.
     */
    public Boolean notifyMeStatus = false;
    /**
     * Guard against requests started by the code's own setChecked calls. The switch listener
     * closes it before starting UpdateNotifyMeTask, and that task's onPostExecute reopens it as
     * its last step, so at most one update request runs per user toggle. RideListTask closes it
     * around its own setChecked call.
     */
    public Boolean switchListenerEnabled = true;

    public SharedPreferences prefs;
    /**
     * Only one of these two is set in onCreate, chosen by isHmsOnlyAvailable; the other stays
     * null, and onStart uses the same check to pick which one to read.
     */
    public FirebaseAuth firebaseAuth;
    public AGConnectAuth huaweiAuth;

    /**
     * Alias of this, used where an inner class needs the activity as a Context.
     */
    public final Context activityContext=this;

    public TextView queueNoText;

    /**
     * A new subscriber replaces this on every subscribeQueueUpdates call.
     */
    public QueueSubscriber mqttConnection;

    /**
     * True from onResume until onPause. The MQTT callback reads it to decide whether to schedule
     * clearing the queue notification.
     */
    static public boolean isActivityVisible = true;
    /**
     * Holds the most recent GPS prompt shown by onStart so onDestroy can dismiss it.
     */
    public AlertDialog gpsDialog;

    /**
     * Registered in onCreate and removed only in onDestroy, so a "BroadcastNewJob" local broadcast
     * opens the invite screen even while this screen is stopped.
     */
    public BroadcastReceiver newJobReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent dialogIntent = new Intent(RideAMain.this, xtvt7RideInvite.class);
            // NEW_TASK together with CLEAR_TASK clears any existing task for the invite activity
            // before starting it, so the invite becomes the root of that task.
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dialogIntent);
        }
    };

    public BroadcastReceiver alertReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to true, so an intent that lacks it also refreshes; only an
            // explicit false skips the refresh.
            Boolean newJob =intent.getBooleanExtra("newJob",true);
            // A new task object is made each time because an AsyncTask instance can execute only
            // once.
            if(newJob) new RideListTask().execute(); // Refresh Ride List
        }
    };

    /**
     * Stays null until onCreateOptionsMenu builds the switch layout and assigns it.
     */
    public View.OnClickListener driverNameClickListener;

    /**
     * Attached to the iTenang icon in onCreate; any other view id falls through the switch without
     * effect.
     */
    public View.OnClickListener iTenangClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.xtvt_a_itenang_icon:
                    clickiTenang(v);
                    break;
            }
        }
    };

    /**
     * Null until the service binds and again after an unexpected disconnect; code that calls it
     * relies on onStart having bound the service first.
     */
    public LocationPublishService locationService = null;

    /**
     * Bound in onStart and unbound in onStop, so the binding exists only while the screen is
     * started.
     */
    public ServiceConnection locationServiceConnection =  new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Bound to the service, get the service instance from the binder.
            LocationPublishService.LocalBinder localBinder = (LocationPublishService.LocalBinder) binder;
            locationService = localBinder.getService();
            Log.d(logTag,"mService Connected!");
            // The location subscription is set to match isServiceRunning each time the service binds, which
            // happens on every onStart.
            if(AuthHeaderProvider.isServiceRunning(RideAMain.this)) {
                locationService.subscribeToLocationUpdates();
            } else {
                locationService.unsubscribeFromLocationUpdates();
            }

        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The platform calls this only when the service connection is lost unexpectedly;
            // unbindService in onStop does not trigger it.
            locationService = null;
        }
    };

    /**
     * Receives "BroadcastQueueZone" local broadcasts, registered in onStart. Leaving a zone drops
     * the queue flag, hides the label and reloads rides; entering one stores the queue id and
     * starts a new MQTT subscription.
     */
    public BroadcastReceiver queueZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras default to true. An intent with neither extra runs both branches: setInQueue
            // gets false, then true, and queueId is -1.
            Boolean outOfZone = intent.getBooleanExtra("outOfZone",true);
            if(outOfZone){
                // Inside this branch outOfZone is true, so this always stores false.
                AuthHeaderProvider.setInQueue(RideAMain.this,!outOfZone);
                queueNoText.setVisibility(View.GONE);
                // Refresh Ride List
                new RideListTask().execute();
            }
            Boolean enterZone = intent.getBooleanExtra("enterZone",true);
            int queueId = intent.getIntExtra("queueID",-1);
            if(enterZone) {
                AuthHeaderProvider.setInQueue(RideAMain.this,enterZone);
                AuthHeaderProvider.setQueueId(RideAMain.this,queueId);
                // Builds a fresh QueueSubscriber each time a zone is entered, replacing
                // mqttConnection.
                subscribeQueueUpdates();
                queueNoText.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Reports whether device location is switched on, which is separate from the app's permission;
     * onStart uses it to decide whether to show the GPS prompt. A null LocationManager counts as
     * off.
     */
    public static Boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            // This is a new method provided in API 28
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && lm.isLocationEnabled();
        } else {
            // This was deprecated in API 28
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return mode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }
    /**
     * Opens the system prompt to exempt the app from battery optimization, but only on API 23+ and
     * only while the app is not already exempt. It is called from onCreate and from every
     * onResume, so the prompt can reappear on each return until the exemption is granted.
     */
    public final void requestIgnoreBatteryOptimization(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pmPower = (PowerManager) getSystemService(Context.POWER_SERVICE);
            Intent intentPower = new Intent();
            intentPower.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Log.d(logTag, "ignoreBatteryOptimize: " + pmPower.isIgnoringBatteryOptimizations(getPackageName()));
            if (!pmPower.isIgnoringBatteryOptimizations(getPackageName())) {
                intentPower.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intentPower.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intentPower);
            }
        }
    }

    /**
     * True only when both fine and coarse location are granted; the loop stops at the first
     * missing one. The comparison with 0 is against the value of PERMISSION_GRANTED.
     */
    public final boolean hasLocationPermission() {
        boolean locationPermission = true;
        String [] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                locationPermission=false;
                break;
            }
        }

        return locationPermission;
    }


    /** Launch any URL **/
    public void openUrl(String url) {
        // Hands the parsed URL to whichever app handles ACTION_VIEW for it; Uri.parse does not
        // validate the string.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    };

    /**
     * Stores the broker address, creates a new QueueSubscriber from the application context and
     * installs a callback on its client. The callback turns a per-driver queue number into a label
     * update and, when the number changes, a stored value, a list refresh and a notification.
     */
    public final void subscribeQueueUpdates() {
        // Same address as onCreate stores, set again here so it is in place when this is reached
        // from the zone receiver or the notify-me task.
        AuthHeaderProvider.setMqAddress(this,"ssl://pickup.broker.rideco.example:8883");
        mqttConnection = new QueueSubscriber(getApplicationContext());
        MqttCallbackExtended mqttCallback = new MqttCallbackExtended() {
            // A lost connection is ignored here; nothing is resubscribed from this callback.
            @Override public void connectionLost(Throwable cause) {}
            @Override public void connectComplete(boolean reconnect, String serverURI) { Log.d(logTag, "URI " + serverURI); }
            @Override public void messageArrived(String topic, MqttMessage message) throws JSONException {
                // The payload bytes are decoded with the platform default charset before JSON
                // parsing.
                String msgText = new String(message.getPayload());
                JSONObject msgJson = new JSONObject(msgText);
                // The payload must be a JSON object. Only the entry keyed by the string form of
                // getDriverId is read, e.g. a value of 7 reads key "7", and other keys are ignored.
                if(msgJson.has(String.valueOf(AuthHeaderProvider.getDriverId(RideAMain.this)))){
                    int queueNo = msgJson.getInt(String.valueOf(AuthHeaderProvider.getDriverId(RideAMain.this)));
                    queueNoText.setText(String.valueOf(queueNo));
                    // QUEUE_NO defaults to 999 when nothing is stored, so the first real number
                    // received counts as a change unless it is itself 999.
                    int currentQueueNo = PreferenceManager.getDefaultSharedPreferences(RideAMain.this).getInt("QUEUE_NO",999);
                    // Only a changed number is stored, triggers a list refresh and raises a
                    // notification; a repeat of the same number just rewrites the label.
                    if(currentQueueNo!=queueNo){
                        AuthHeaderProvider.setQueueNo(RideAMain.this,queueNo);
                        new RideListTask().execute();

                        String notifyMes = "Be patient, it's coming soon.";
                        // Worked cases: queueNo 3 gives the corner message, 7 gives the
                        // almost-there message, 12 keeps the patient message.
                        if (queueNo < 5) {
                            notifyMes = "Hi, it's just around the corner. Watch Out!";
                        } else if (queueNo < 10) {
                            notifyMes = "Hi, it's almost there!";
                        }

                        // Builds a resource URI for the raw ping sound from the package name and
                        // resource id.
                        Uri alertSound = Uri.parse("android.resource://"
                                        + getApplicationContext().getPackageName()
                                        + "/" + R.raw.ping
                        );
                        sendNotification("Your current queue number is " + queueNo , notifyMes, alertSound);

                        // The Handler uses the main looper, so the clearing runnable runs on the
                        // UI thread 15000 ms later; when the screen is not visible the
                        // notification stays.
                        if(isActivityVisible){
                            // Run after 15 seconds
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new ClearQueueNotificationRunnable(RideAMain.this), 15000);
                        }
                    }
                }
            }

            @Override public void deliveryComplete(IMqttDeliveryToken token) {
                Log.d(logTag, "Delivery complete");
            }
        };
        mqttConnection.client.setCallback(mqttCallback);
    }

    /**
     * Posts under tag "newQueueNumber" with id 0, so each new queue number replaces the previous
     * notification instead of adding another. Tapping it opens Ride0PreAuth. On API 26+ the
     * "newQueueNumber" channel is created first; below that the builder's sound, vibration and
     * light settings apply directly.
     */
    private void sendNotification(String title, String message, Uri alertSound) {
        Intent intent = new Intent(this, Ride0PreAuth.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; request code 0 is reused on
        // every call.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        if (alertSound == null) {
            // Falls back to the default notification sound when none is passed; the caller in this
            // class always passes the ping resource.
            alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        Log.d("TAG", "Setting Out Sound: " + alertSound.toString());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "newQueueNumber");
        builder.setSmallIcon(R.drawable.mycar_now);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setAutoCancel(true);
        builder.setSound(alertSound);
        // The first value is the delay before vibrating, then on and off alternate: wait 1000 ms,
        // vibrate 1000, pause 1000, vibrate 1000, pause 1000. On API 26+ the channel's settings
        // govern instead.
        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        // Yellow light, 3000 ms on and 3000 ms off, for devices below API 26.
        builder.setLights(Color.YELLOW, 3000, 3000);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // The id matches the builder's channel above. Once a channel exists, recreating it
            // does not change its sound or importance, so the sound set here applies only on first
            // creation.
            NotificationChannel channel = new NotificationChannel("newQueueNumber", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(message);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(alertSound, audioAttributes);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        Notification notification = builder.build();
        // OR-ing keeps any default flags the builder already set while adding default vibration.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // The tag and id together identify the notification, so this replaces an earlier one with
        // the same pair.
        notificationManager.notify("newQueueNumber", 0, notification);
    }


    // ACTION ON CLICK
    // Open external links
    public void clickCarWrap(View view) {
        openUrl("https://rideco.example/carwrapreg");
    }

    public void clickGKPSabah(View view) {
        openUrl("https://rideco.example/lpkpsabah");
    }

    public void clickPemerkasa(View view) {
        openUrl("https://rideco.example/pemerkasa");
    }

    public void clickPermai(View view) {
        openUrl("https://rideco.example/permai");
    }

    public void clickSocso(View view) {
        openUrl("https://forms.office.com/Pages/ResponsePage.aspx?id=FORM_ID");
    }

    /**
     * Also reached through iTenangClickListener, which is set on the icon in onCreate.
     */
    public void clickiTenang(View view) {
        openUrl("https://bit.ly/Amcare");
    }

    // LIFECYCLE CALLBACKS
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before the topic below reads DRIVER_ID and before onStart uses it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_a_main);

        queueNoText=findViewById(R.id.rideAQueueNo);
        progressLayout = findViewById(R.id.actAProgressBar);
        // mqtt Init
        AuthHeaderProvider.setMqAddress(this,"ssl://pickup.broker.rideco.example:8883");
        AuthHeaderProvider.setUpdateInterval(this,3750);
        AuthHeaderProvider.setFastestInterval(this,3000);
        AuthHeaderProvider.setMaxWaitTime(this,5000);
        // Topic
        AuthHeaderProvider.setPublishTopic(this,"dispatch/driver/online/"+prefs.getInt("DRIVER_ID",0));
        AuthHeaderProvider.setRideStatus(this,1);

        // Listen to broadcast
        LocalBroadcastManager.getInstance(this).registerReceiver(newJobReceiver, new IntentFilter("BroadcastNewJob"));

        if(CoordinateConverter.isHmsOnlyAvailable(RideAMain.this))
            huaweiAuth = AGConnectAuth.getInstance();
        else
            firebaseAuth = FirebaseAuth.getInstance();

        findViewById(R.id.xtvt_a_itenang_icon).setOnClickListener(iTenangClickListener);
        noJobLayout = findViewById(R.id.noJobLayout);

        FirebaseUser currentUser = null;
        if(!CoordinateConverter.isHmsOnlyAvailable(RideAMain.this)){
            currentUser = firebaseAuth.getCurrentUser();
        }

        rideRecyclerView = findViewById(R.id.rvRideList);
        rideRecyclerView.setLayoutManager(new LinearLayoutManager(this,RecyclerView.VERTICAL,false));
        // The new adapter shares the static list, so rides loaded by an earlier instance appear
        // immediately.
        rideAdapter = new RideListAdapter(this,rideList);
        // Item clicks in the list come back to this activity.
        rideAdapter.onItemClickListener = this;
        rideRecyclerView.setAdapter(rideAdapter);


        // Without both location permissions the screen hands over to Ride0PrompLocation in a fresh
        // task and closes. finish() only schedules closing, so the setup below still runs.
        if(!hasLocationPermission()) {
            Intent myIntent = new Intent(activityContext, Ride0PrompLocation.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            activityContext.startActivity(myIntent);
            finish();
        }
        requestIgnoreBatteryOptimization();

        // The queue label shows only when isServiceRunning and IN_QUEUE_NO are both true. 999 is shown when
        // no number is stored.
        if(AuthHeaderProvider.isServiceRunning(RideAMain.this)) {
            Boolean inQueueStatus = PreferenceManager.getDefaultSharedPreferences(RideAMain.this).getBoolean("IN_QUEUE_NO",false);
            if(inQueueStatus){
                // A driver already in a queue when the screen is created resubscribes to queue
                // updates and shows the stored number.
                subscribeQueueUpdates();
                queueNoText.setText(String.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getInt("QUEUE_NO",999)));
                queueNoText.setVisibility(View.VISIBLE);
            } else
                queueNoText.setVisibility(View.GONE);
        } else {
            queueNoText.setVisibility(View.GONE);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.a_main_topright, menu);

        // Get my switch menu item.
        MenuItem myswitch = menu.findItem(R.id.myswitch);
        // The action view comes from a separate layout holding the switch and the driver image.
        myswitch.setActionView(R.layout.activity_a_switch_layout);

        if (myswitch.getItemId() == R.id.myswitch) {
            View view = myswitch.getActionView();
            if (view != null) {
                notifySwitch = view.findViewById(R.id.notifyActionBarSwitch);
                // The initial state is set before the change listener is attached, so it does not
                // start an update request.
                notifySwitch.setChecked(AuthHeaderProvider.isServiceRunning(this));
                ImageView tvDriverName = view.findViewById(R.id.tvDriverName);
                // Tapping the driver image opens the profile screen with FLAG_ACTIVITY_NEW_TASK.
                driverNameClickListener = new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Activity activity = RideAMain.this;
                        Intent profileIntent = new Intent(activity, RideE_Profile.class);
                        profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(profileIntent);
                    }
                };
                tvDriverName.setOnClickListener(driverNameClickListener);

                // Two parts run on each change. While the guard is open, a user toggle closes it,
                // records the new state and starts UpdateNotifyMeTask. Then, whatever the guard,
                // the current state subscribes or unsubscribes location and reloads or clears the
                // list. Programmatic setChecked calls with the guard closed still run the second
                // part.
                notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        try {
                            if(switchListenerEnabled) {
                                switchListenerEnabled = false;
                                notifyMeStatus = isChecked;
                                Log.d(logTag, "Notification Listener isChecked: "+isChecked);
                                new UpdateNotifyMeTask().execute();
                            }

                            // Reads the switch's current state rather than isChecked; inside this
                            // callback both agree.
                            if (notifySwitch.isChecked()) {
                                locationService.subscribeToLocationUpdates();
                                new RideListTask().execute();
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            } else {
                                locationService.unsubscribeFromLocationUpdates();
                                // Turning off empties the shared list locally and shows the no-job
                                // layout without a server call.
                                rideList.clear();
                                rideAdapter.notifyDataSetChanged();
                                noJobLayout.setVisibility(View.VISIBLE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }


                        } catch (Exception e) {
                            // Any exception in either part is printed and swallowed, so the switch
                            // keeps its new position.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override public void onDestroy() {
        // Dismissing a dialog that is still showing before the activity goes away avoids a leaked
        // window.
        if(gpsDialog!=null&&gpsDialog.isShowing()) gpsDialog.dismiss();
        // All three are unregistered inside one try, so a failure there is printed and
        // super.onDestroy still runs.
        try{
            // newJobReceiver is registered in onCreate, the other two in onStart.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(newJobReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(queueZoneReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id =item.getItemId();
        // The slide_menu item opens the driver menu screen; other items go to the default
        // handling.
        if (id == R.id.slide_menu) {
            Intent myIntent =new Intent(this, RideLDriverMenu.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            startActivity(myIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override public void onPause() {
        super.onPause();
        // From here on the MQTT callback stops scheduling notification clearing.
        isActivityVisible = false;
        // The keep-screen-on flag needs clearing only when publishing is on, because onResume
        // cleared it otherwise.
        if(AuthHeaderProvider.isServiceRunning(this)) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(logTag, "onRequestPermissionResult");
        // 34 is the request code onStart passes to requestPermissions; other codes are ignored.
        if (requestCode == 34) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(logTag, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                if (AuthHeaderProvider.isServiceRunning(this))
                    locationService.subscribeToLocationUpdates();
            } else {
                // Permission denied.

                // Notify the user via a SnackBar that they have rejected a core permission,
                // with a shortcut to the app settings screen.
                Snackbar.make(
                                findViewById(R.id.activity_a_main),
                                R.string.permission_denied_explanation,
                                Snackbar.LENGTH_INDEFINITE)
                        .setAction("Settings",
                                new View.OnClickListener() {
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
                                })
                        .show();
            }
        }
    }
    @Override public void onResume() {
        // Runs before super.onResume so later code in this method sees refreshed values.
        AuthHeaderProvider.refresh(this);
        super.onResume();
        isActivityVisible=true;
        // The screen stays on only while publishing is on.
        if(AuthHeaderProvider.isServiceRunning(this))getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The list reloads on each resume, but only while publishing is on.
        if(AuthHeaderProvider.isServiceRunning(this))new RideListTask().execute();
        // Clear notification after 3 secs delay
        new Handler().postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    NotificationManager notificationManager = (NotificationManager)RideAMain.this.getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel("newRideNotification",0);
                }
            }, 3000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Log.d(logTag, "isActiveNetworkMetered: " + cm.getRestrictBackgroundStatus());
            // Only on a metered network is the restrict-background status read again and switched
            // on.
            if(cm.isActiveNetworkMetered()){
                int restrictBackgroundStatus = cm.getRestrictBackgroundStatus();
                switch(restrictBackgroundStatus){
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                        // Background data usage is blocked for this app. Wherever possible,
                        // the app should also use less data in the foreground.
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                        // The app is whitelisted. Wherever possible,
                        // the app should use less data in the foreground and background.
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                        // Data Saver is disabled. Since the device is connected to a
                        // metered network, the app should use less data wherever possible.
                        break;
                }
            }
        }
        // Battery exemption is requested on every resume, as in onCreate.
        requestIgnoreBatteryOptimization();
    }
    @Override public void onStart() {
        super.onStart();
        Log.d(logTag, "QUEUE_NO" + prefs.getInt("QUEUE_NO",999));
        if(notifySwitch!=null) {
            // setChecked fires the change listener only when the state actually changes; if it
            // does and the guard is open, an update request starts.
            notifySwitch.setChecked(AuthHeaderProvider.isServiceRunning(this));
        }
        // Paired with the unregister in onStop.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // The no-job layout follows the shared list, which may still hold rides from an earlier
        // load.
        if(rideList!=null&&rideList.size()>0) noJobLayout.setVisibility(View.GONE);
        else noJobLayout.setVisibility(View.VISIBLE);

        Boolean isAuthenticated = false;
        // The backend choice mirrors onCreate. Without a Huawei user the screen just closes;
        // without a Firebase user it opens Ride0PreAuth first. finish() does not stop the rest of
        // this method.
        if(CoordinateConverter.isHmsOnlyAvailable(RideAMain.this)) {
            if (huaweiAuth.getCurrentUser() != null) isAuthenticated = true;
            if (!isAuthenticated) finish();
        } else {
            FirebaseUser currentUser=firebaseAuth.getCurrentUser();
            if (currentUser==null) {
                Intent i =new Intent(this, Ride0PreAuth.class);
                startActivity(i);
                finish();
            }
        }

        if(!hasLocationPermission()) {
            // The rationale Snackbar appears only when all three permissions want a rationale;
            // otherwise the permissions are requested directly with code 34, whose result arrives
            // in onRequestPermissionsResult.
            boolean shouldProvideRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.

            if (shouldProvideRationale) {
                Log.i(logTag, "Displaying permission rationale to provide additional context.");
                Snackbar.make(findViewById(R.id.activity_a_main),
                        R.string.permission_rationale,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new RationaleClickListener(this) )
                        .show();
            } else {
                Log.i(logTag, "Requesting permission");
                // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the permission
                // previously and checked "Never ask again".

                String [] permissions = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                };
                ActivityCompat.requestPermissions(this, permissions,
                        34);
            }
        }

        // Without fine location this start ends here: no GPS prompt, no receiver registration and
        // no service start or binding.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Log.d(logTag, "GPS enabled : " + String.valueOf(isLocationEnabled(activityContext)));
        if (!isLocationEnabled(activityContext)) {
            // The prompt cannot be dismissed by back or outside taps and has only a Yes button,
            // which opens location settings. A new prompt is built on each start while location is
            // off, and gpsDialog keeps the latest.
            gpsDialog = new AlertDialog.Builder(activityContext)
                    .setTitle("Location Setting")
                    .setMessage("Your location currently disabled. Enable GPS?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activityContext.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                        }
                    }).show();
        }

        // Listen for alerts and queue zone changes, also while stopped; each start drops the
        // registrations of an earlier start first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(queueZoneReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("BroadcastAlert"));
        LocalBroadcastManager.getInstance(this).registerReceiver(queueZoneReceiver, new IntentFilter("BroadcastQueueZone"));

        Intent intent = new Intent(this, LocationPublishService.class);
        // Starting the service before binding keeps it running after onStop unbinds.
        startService(intent);
        // BIND_AUTO_CREATE creates the service if needed; a false return means the bind failed and
        // only an error is logged.
        if(!bindService(intent, locationServiceConnection,Context.BIND_AUTO_CREATE)){
            Log.e(logTag,"Error: The requested service doesn't exist, or this client isn't allowed access to it.");
        }
    }
    @Override public void onStop() {
        try {
            // unbindService throws when nothing is bound, as happens when onStart returned before
            // binding, so the call is wrapped.
            unbindService(locationServiceConnection);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Preference changes are not tracked while the screen is stopped.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }
    /**
     * Only the ENABLE_LOC_PUBLISH key is handled; the switch is brought in line with the stored
     * running flag, which can fire the switch listener.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key == "ENABLE_LOC_PUBLISH") {
            if(notifySwitch!=null) notifySwitch.setChecked(AuthHeaderProvider.isServiceRunning(RideAMain.this));
            // The label is visible only when isServiceRunning and IN_QUEUE_NO are both true.
            int visibility = AuthHeaderProvider.isServiceRunning(RideAMain.this)&&PreferenceManager.getDefaultSharedPreferences(this).getBoolean("IN_QUEUE_NO",false)?View.VISIBLE:View.GONE;
            queueNoText.setVisibility(visibility);
        }
    }

    /**
     * Handles the Request Updates button and requests start of location updates.
     */
    public void requestLocationUpdates(View view) {
        try {
            Log.i(logTag, "Starting location updates");
            AuthHeaderProvider.setRequestingLocationUpdates(this, true);

            Intent intent = new Intent(this, LocationUpdatesBroadcastReceiver.class);
            intent.setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
            // Request code 0 with the same component and action lets removeLocationUpdates rebuild
            // an equal PendingIntent; FLAG_UPDATE_CURRENT reuses an existing one and refreshes its
            // extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(AuthHeaderProvider.getLocationRequest(this), pendingIntent);
        } catch (SecurityException e) {
            // A SecurityException undoes the earlier setRequestingLocationUpdates call before returning.
            AuthHeaderProvider.setRequestingLocationUpdates(this, false);
            e.printStackTrace();
            return;
        }
    }

    /**
     * Handles the Remove Updates button, and requests removal of location updates.
     */
    public void removeLocationUpdates(View view) {
        Log.i(logTag, "Removing location updates");
        AuthHeaderProvider.setRequestingLocationUpdates(this, false);
        Intent intent = new Intent(this, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(pendingIntent);
    }

    /**************
     *  AsyncReader
     *  For Remote Server Data Retrieval
     *
     */
    public class RideListTask extends AsyncTask {
        @Override public Object doInBackground(Object[] objects) {
            String sResponse="";

            try {
                JSONObject submitPost = new JSONObject();
                submitPost.put("module","dispatch");
                submitPost.put("method","listRideNearby");
                // Latitude and longitude come from the last location AuthHeaderProvider stored,
                // not from a fresh fix.
                submitPost.put("lat",AuthHeaderProvider.getLastLocation(RideAMain.this).getLatitude());
                submitPost.put("lng",AuthHeaderProvider.getLastLocation(RideAMain.this).getLongitude());
                // The apiClient field is overwritten by each task run; onPostExecute logs its
                // responseCode.
                apiClient =new ApiRequestClient(RideAMain.this);
                sResponse =apiClient.sendRequest(submitPost,null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sResponse;
        }
        @Override public void onPostExecute(Object o) {
            String sResponse = (String)o;
            super.onPostExecute(sResponse);
            Log.i(logTag, "requestRidelist ResponseCode : " + apiClient.responseCode);
            try {
                if(sResponse.equals(null)) return;
                // An empty reply fails to parse here, and the JSONException handler logs it.
                JSONObject jsonData =new JSONObject(sResponse);
                Log.d(logTag, "Success :"+jsonData.get("success"));
                Log.d(logTag, "Response Data :"+jsonData.toString());
                // equals(true) compares against Boolean.TRUE, so only a JSON boolean true passes;
                // a string "true" or the number 1 does not, and the list is left as it was.
                if (jsonData.get("success").equals(true)) {
                    // The list is cleared only on success, so a failed reply keeps the rides shown
                    // before.
                    rideList.clear();

                    if(jsonData.has("rideList")){
                        JSONArray jsArray = jsonData.getJSONArray("rideList");
                        for (int i=0;i<jsArray.length();i++){
                            // Each array element must be a JSON object; anything else fails the
                            // cast and lands in the generic catch with the list partly refilled.
                            RideInfo rideInfo= new RideInfo((JSONObject)jsArray.get(i));
                            rideList.add(rideInfo);
                        }
                    }
                    if(rideList!=null&&rideList.size()>0) noJobLayout.setVisibility(View.GONE);
                    else noJobLayout.setVisibility(View.VISIBLE);
                    rideAdapter.notifyDataSetChanged();
                    if(jsonData.has("notifyMeStatus")){
                        // The guard is closed around setChecked so a server-reported status does
                        // not start an update request; the listener's subscribe or clear part
                        // still runs if the state changes.
                        switchListenerEnabled = false;
                        if (notifySwitch != null) {
                            notifySwitch.setChecked(jsonData.getBoolean("notifyMeStatus"));
                        }
                        switchListenerEnabled = true;
                    }
                }
            }catch (JSONException jex){
                Log.d(logTag, "Response String :" + sResponse);
                jex.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the try, so the progress layout is hidden whatever the outcome.
            progressLayout.setVisibility(View.GONE);
        }

        @Override public void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }
    }
    /**************
     *  AsyncReader
     *  For Remote Server Data Retrieval
     *
     */
    public class UpdateNotifyMeTask extends AsyncTask {
        @Override public Object doInBackground(Object[] objects) {
            String sResponse="";

            try {

                JSONObject submitPost = new JSONObject();
                submitPost.put("module","dispatch");
                submitPost.put("method","updateNotifyMe");
                submitPost.put("notifyMeStatus",notifyMeStatus);
                // The position is read from the last location AuthHeaderProvider stored, as in
                // RideListTask.
                LatLng lastKnownLocation = new LatLng(AuthHeaderProvider.getLastLocation(RideAMain.this).getLatitude(),AuthHeaderProvider.getLastLocation(RideAMain.this).getLongitude());
                submitPost.put("currentLocation", lastKnownLocation);
                Log.d(logTag, "LastKnownLocation: "+lastKnownLocation);

                // The device token is read from a static field of Ride0PreAuth.
                submitPost.put("deviceToken",Ride0PreAuth.deviceToken);
                submitPost.put("deviceModel",Build.MODEL);
                submitPost.put("ANDROID_ID",Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID));
                submitPost.put("AppVersion", 35);
                apiClient =new ApiRequestClient(RideAMain.this);
                Log.d(logTag, "Sent Request: "+submitPost.toString());
                sResponse =apiClient.sendRequest(submitPost,null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sResponse;
        }

        @Override public void onPostExecute(Object o) {
            String sResponse = (String)o;
            super.onPostExecute(sResponse);
            Boolean failedTask = false;
            String errorMsg = "Action failed, please try again later.";
            try {
                // An empty reply from a failed request does not parse and is handled as a failure
                // below.
                JSONObject jsonData =new JSONObject(sResponse);
                Log.d(logTag, "Success :"+jsonData.get("success"));
                Log.d(logTag, "Response Data :"+jsonData.toString());
                // A missing "success" key has already thrown in the log line above.
                if (jsonData.has("success")&&jsonData.get("success").equals(true)) {
                    // Success keeps the switch at the requested state; the guard is still closed,
                    // so this cannot start another request.
                    notifySwitch.setChecked(notifyMeStatus);
                    if(jsonData.has("queue")){
                        JSONObject queue = jsonData.getJSONObject("queue");
                        // A queue object in the reply stores membership, its qID and qNo, shows
                        // qNo, and subscribes for later changes; e.g. qNo 4 shows "4" right away.
                        AuthHeaderProvider.setInQueue(RideAMain.this,true);
                        AuthHeaderProvider.setQueueId(RideAMain.this,queue.getInt("qID"));
                        AuthHeaderProvider.setQueueNo(RideAMain.this,queue.getInt("qNo"));
                        queueNoText.setText(String.valueOf(queue.getInt("qNo")));
                        subscribeQueueUpdates(); //Start listening to respective queue
                        queueNoText.setVisibility(View.VISIBLE);
                    } else {
                        queueNoText.setVisibility(View.GONE);
                        AuthHeaderProvider.setInQueue(RideAMain.this,false);
                        // Removing QUEUE_NO makes later reads fall back to 999, so the next pushed
                        // number counts as a change.
                        prefs.edit().remove("QUEUE_ID").remove("QUEUE_NO").apply();
                    }
                } else {
                    // Reverts the switch when the server does not confirm. If the user turned it
                    // on, this sets it off, and the listener then unsubscribes location and clears
                    // the list without a new request.
                    notifySwitch.setChecked(!notifyMeStatus);
                }
                // A server message is shown whether or not the update succeeded.
                if(jsonData.has("message")){
                    new AlertDialog.Builder(RideAMain.this)
                            .setTitle("Update Online Status")
                            .setMessage(jsonData.getString("message"))
                            .setPositiveButton("OK", null)
                            .show();
                }
            }catch (JSONException jex){
                Log.d(logTag, "Response String :" + sResponse);
                jex.printStackTrace();
                failedTask = true;
            }catch (Exception e) {
                e.printStackTrace();
                failedTask = true;
            }
            // A parse failure or any other exception shows a toast and reverts the switch the same
            // way as an unconfirmed reply.
            if(failedTask){
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                notifySwitch.setChecked(!notifyMeStatus);
            }
            // Reopened only after every setChecked above, so the next user toggle starts a new
            // request.
            switchListenerEnabled = true;
            progressLayout.setVisibility(View.GONE);
        }

        @Override public void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Test-side host for running the app under Robolectric. The constructor starts the TLS backend and
 * the MQTT broker once per JVM, then resets the app's static state and the device: permissions,
 * locked keyguard, bindable services and GPS. launch and signedIn start the app; follow then calls
 * step repeatedly inside until, which pumps the main looper. step acts as the activity manager: it
 * turns started intents into built activities on the screens stack, delivers results to requesters
 * and tears down finished screens, keeping stopped in line with each screen's lifecycle.
 */
package com.telbeno.drvpartner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.telbeno.drvpartner.services.LocationPublishService;

import example.backend.Backend;
import example.backend.State;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadow.api.Shadow;

/**
 * The Android host's part for the app under Robolectric, shared by StartApp and the tests: the servers
 * the app talks to (the backend stand-in on 443 and an MQTT broker on 8883, reached through the hosts
 * file), what the driver grants, the services Android binds, the device's GPS, and launching the app and
 * following the activities it starts.
 */
public final class AppHost {
    /**
     * Password of the server key store, used for the backend's TLS and for the broker's.
     */
    public static final String PASSWORD = "changeit";
    /**
     * Static, so later AppHost instances reuse the running servers and only replace their state.
     */
    public static Backend backend;
    public static Server broker;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activity stack, bottom first; the last entry is the top screen.
     */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    public final Gallery gallery = new Gallery();
    private final List<Object[]> forResult = new ArrayList<>();   // {requester, its intent, started screen}
    /**
     * Screens already stopped, so each lifecycle call is made once and step knows which top screen
     * to restart.
     */
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    /**
     * Notifications whose full-screen intent was already sent, so each one fires only once.
     */
    private final Set<Notification> fullScreenSent = new HashSet<>();

    /** Servers up (once per JVM: the ports can be bound once) with fresh state, nobody signed in, permissions granted. */
    public AppHost() throws Exception {
        if (backend == null) {
            backend = new Backend().start(443, tls());
            broker = startBroker();
        }
        // Fresh backend state on every construction, while the servers keep running.
        backend.state = new State();
        // Signs both providers out and clears the static fields of Ride0PreAuth and the ride
        // screens, so nothing carries over from an earlier test in the same JVM.
        FirebaseAuth.getInstance().signOut();
        AGConnectAuth.getInstance().signOut();
        Ride0PreAuth.userToken = null;
        Ride0PreAuth.deviceToken = null;
        Ride0PreAuth.lastCheckTime = 0;
        RideAMain.rideList.clear();
        RideCRideAccepted.locationHistory = new androidx.databinding.ObservableArrayList<>();   // a fresh process: no screens observe them
        RideDOnBoard.locationUpdates = new androidx.databinding.ObservableArrayList<>();
        RideDOnBoard.tollItems.clear();
        // Granted up front, so the app's permission checks pass without prompts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        // The keyguard is locked, so step sends the full-screen intents of posted notifications.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // a new process: the local broadcast managers (the app's and paho's) hold no receivers of an earlier app
        forget(androidx.localbroadcastmanager.content.LocalBroadcastManager.class);
        forget(android.support.v4.content.LocalBroadcastManager.class);
        // From here on, both services answer bindService with a real binder.
        bindable(LocationPublishService.class);
        bindable(MqttService.class);
        // Location is switched on with the GPS provider enabled, ready for gpsFix.
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gallery.install();
    }

    /**
     * Nulls the class's static mInstance, so its next getInstance builds a new one. A class
     * without that field throws NoSuchFieldException.
     */
    private static void forget(Class<?> singleton) throws ReflectiveOperationException {
        java.lang.reflect.Field instance = singleton.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Server-side TLS only: the PKCS12 keys are loaded with PASSWORD, and the null trust managers
     * and random source mean the JDK defaults.
     */
    static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        return ssl;
    }

    static File keyStore() {
        // server.p12 must sit beside the file named by javax.net.ssl.trustStore. Without that
        // property, new File(null) throws NullPointerException.
        return new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "server.p12");
    }

    /** The brokers the app names, with TLS and the app's credentials. */
    static Server startBroker() throws Exception {
        // Only the TLS port listens, because the plain port is disabled. Persistence and telemetry
        // are off, and anonymous clients are refused.
        Properties p = new Properties();
        // The broker binds on the address this name resolves to.
        p.setProperty("host", InetAddress.getByName("broker.example").getHostAddress());
        p.setProperty("port", "disabled");
        p.setProperty("ssl_port", "8883");
        p.setProperty("jks_path", keyStore().getAbsolutePath());
        p.setProperty("key_store_type", "pkcs12");
        p.setProperty("key_store_password", PASSWORD);
        p.setProperty("key_manager_password", PASSWORD);
        p.setProperty("ssl_provider", "JDK");
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        Context context = RuntimeEnvironment.getApplication();
        // The broker accepts exactly the user name and password the app reads from its own string
        // resources; a null secret is refused.
        String user = context.getString(R.string.mqtt_username), password = context.getString(R.string.mqtt_password);
        Server server = new Server();
        server.startServer(new MemoryConfig(p), Collections.emptyList(), null,
                (clientId, name, secret) -> user.equals(name) && secret != null && password.equals(new String(secret)), null);
        return server;
    }

    /** As Android does for bindService: the real service, created, answering with its binder. */
    public <T extends android.app.Service> T bindable(Class<T> service) {
        // Built and created once. A bindService call with an equal intent then receives this
        // instance's binder.
        T instance = Robolectric.buildService(service).create().get();
        Intent intent = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), instance.onBind(intent));
        return instance;
    }

    /** A fix from the device's GPS. */
    public void gpsFix(double lat, double lng) {
        // A reading accurate to 5 m, stamped with both clocks. It becomes the last known location
        // and is delivered to current listeners.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        gps.simulateLocation(fix);
    }

    /** Runs the main looper until the condition holds, letting background threads post to it and time pass. */
    public static void until(String what, BooleanSupplier condition, long timeoutMs) {
        // Works only in Robolectric's paused looper mode, because the extracted shadow must be a
        // ShadowPausedLooper.
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        // The deadline is on the real clock: timeoutMs 15000 gives 15 s of wall time however far
        // the device clock moves.
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (true) {
            // Runs what is already due before testing, so the condition sees the latest posts.
            main.idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            long waited = System.nanoTime();
            // Waits up to 100 ms for another thread to post work.
            main.poll(100);
            main.idleFor(Duration.ofNanos(System.nanoTime() - waited));   // the device's clock runs on meanwhile
        }
    }

    /** Taps the app's icon. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // No requester, so no result is expected from the launched screen.
        return open(launcher, null);
    }

    /** Launches the app and signs the driver in on the given sign-in screen, until the given screen shows. */
    public <T extends Activity> T signedIn(String email, Class<? extends Activity> signIn, Class<T> screen) {
        launch();
        // Allows 10 s to reach the sign-in screen, then 15 s for the target. signIn does nothing
        // if the screen lacks its fields.
        signIn(follow(signIn, 10000), email);
        return follow(screen, 15000);
    }

    /** The screen on top. */
    public Activity top() {
        // Throws IndexOutOfBoundsException when no screen is open.
        return screens.get(screens.size() - 1).get();
    }

    private Activity open(Intent intent, Activity requester) {
        // Implicit intents are resolved through the package manager, and the method returns null
        // when nothing matches.
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) return null;   // nothing on this device handles it (a browser, the dialer, ...)
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        // Follows Android's order: pause the old top, set up (create, start, resume) the new
        // screen, then stop the old top.
        if (below != null && !stopped.contains(below)) below.pause();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            // Built from a new Intent, so the activity does not share the caller's Intent object.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, new Intent(intent)).setup();
            screens.add(screen);
            // Keeps the same intent object, because receiveResult looks the request up by it.
            if (requester != null) forResult.add(new Object[]{requester, intent, screen.get()});
            // stopped.add is false for a screen that is already stopped, so stop is not called
            // twice.
            if (below != null && stopped.add(below)) below.stop();
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app run until it shows a screen of the given class on top: opens every activity the app starts,
     * hands results back to their requesters, and closes finished screens.
     */
    public <T extends Activity> T follow(Class<T> target, long timeoutMs) {
        // Each poll runs one step. The target must be on top and not finishing.
        until(target.getSimpleName(), () -> {
            step();
            return !screens.isEmpty() && target.isInstance(top()) && !top().isFinishing();
        }, timeoutMs);
        return target.cast(top());
    }

    /**
     * One round: on the locked phone a notification's full-screen intent is sent, once, as Android does; the screens
     * the app started are opened, finished ones closed. Returns the opened screens.
     */
    public List<Activity> step() {
        // Only while locked: full-screen intents fire as they would on a locked phone, once per
        // notification.
        if (((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
            for (Notification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                try {
                    if (posted.fullScreenIntent != null && fullScreenSent.add(posted)) posted.fullScreenIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        List<Activity> opened = new ArrayList<>();
        Intent next;
        // Drains every intent the app started since the last round, including ones started by
        // screens opened earlier in this loop.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            Activity requester = null;
            // Robolectric keeps one list of started-for-result intents for all screens: the top running screen asked
            for (int i = screens.size() - 1; i >= 0 && requester == null; i--) {
                ActivityController<? extends Activity> screen = screens.get(i);
                ShadowActivity shadow = shadowOf(screen.get());
                ShadowActivity.IntentForResult pending = shadow.peekNextStartedActivityForResult();
                // Matched by object identity, and finishing screens are skipped, so the request is
                // popped from the screen that made it.
                if (pending != null && pending.intent == next && !screen.get().isFinishing()) {
                    shadow.getNextStartedActivityForResult();
                    requester = screen.get();
                }
            }
            // When the gallery answers the request itself, no screen is opened for it.
            if (requester != null && gallery.answer(requester, next)) continue;
            // CLEAR_TASK finishes every current screen. The new screen is still opened above them,
            // and the sweep below then closes them.
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> screen : screens) screen.get().finish();
            }
            Activity screen = open(next, requester);
            if (screen != null) opened.add(screen);
        }
        // Walks from the top down, so removing by index does not skip entries.
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (!screen.get().isFinishing()) continue;
            screens.remove(i);
            // A stopped screen needs only destroy; a running one goes through pause and stop
            // first.
            if (stopped.remove(screen)) screen.destroy();
            else screen.pause().stop().destroy();
            // Iterates a copy because matching entries are removed. Each requester receives the
            // finished screen's result code and data.
            for (Object[] pending : new ArrayList<>(forResult)) {
                if (pending[2] != screen.get()) continue;
                forResult.remove(pending);
                ShadowActivity done = shadowOf(screen.get());
                shadowOf((Activity) pending[0]).receiveResult((Intent) pending[1], done.getResultCode(), done.getResultIntent());
            }
        }
        // If the new top was stopped, it comes back through restart and resume, as when the screen
        // above it finishes.
        if (!screens.isEmpty() && stopped.remove(screens.get(screens.size() - 1))) {
            screens.get(screens.size() - 1).restart().resume();
        }
        return opened;
    }

    /** On a stand-in's sign-in screen, the driver types the e-mail (and a name) and taps "Sign in". */
    public static void signIn(Activity screen, String email) {
        // Reads the public fields email, name and signIn by reflection and uses them in that
        // order. A screen with email but no name gets the e-mail typed and no click. The name is
        // the text before the first '@', so an e-mail without '@' makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        try {
            Class<?> type = screen.getClass();
            ((EditText) type.getField("email").get(screen)).setText(email);
            ((EditText) type.getField("name").get(screen)).setText(email.substring(0, email.indexOf('@')));
            ((View) type.getField("signIn").get(screen)).performClick();
        } catch (NoSuchFieldException e) {
            // not a sign-in screen
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts of a screen, in layout order. */
    public static List<String> texts(Activity screen) {
        // Starts at the decor view, so everything in the window is walked.
        return texts(screen.getWindow().getDecorView());
    }

    /** The visible texts of a window's views (a screen's or a dialog's), in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree; the labels inside a GONE layout are
        // left out even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        // Pre-order: a view's own text comes before its children's, and empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}

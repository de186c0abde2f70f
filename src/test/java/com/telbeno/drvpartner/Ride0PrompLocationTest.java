/*
 * Checks the location disclosure screen that a driver reaches after signing in while the three
 * location permissions are denied; prompt builds that situation and returns the screen. Allow
 * requests all three with request code 34, and a grant continues to the main screen. A denial
 * offers a Settings action that opens this app's details page. When a rationale should be shown,
 * Allow first shows a snackbar whose OK action requests again. The privacy and terms links open
 * through a chooser, and Not now finishes the screen.
 */
package com.telbeno.drvpartner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.firebase.ui.auth.SignInActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A driver who has not allowed location reaches the disclosure screen from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class Ride0PrompLocationTest {
    /**
     * The request must contain these three permissions in exactly this order, as the
     * assertArrayEquals below checks.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    static Ride0PrompLocation prompt(AppHost host) {
        // Denied before launch, so after sign-in the app routes to the disclosure screen instead
        // of the main one.
        shadowOf(host.app).denyPermissions(LOCATION);
        host.launch();
        AppHost.signIn(host.follow(SignInActivity.class, 10000), "driver@example.com");
        return host.follow(Ride0PrompLocation.class, 15000);
    }

    /** Taps the action of the Snackbar on show. */
    static void snackbarAction(Ride0PrompLocation screen, String action) {
        // Idling the main looper for a second lets a pending snackbar appear before its buttons
        // are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the word, ignoring case, so the
        // loop keeps only buttons whose text equals the action exactly.
        screen.getWindow().getDecorView().findViewsWithText(found, action, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && action.equals(((Button) view).getText().toString())) view.performClick();
        }
    }

    @Test
    public void allowRequestsTheThreeLocationPermissionsAndGrantedOpensTheMainScreen() throws Exception {
        AppHost host = new AppHost();
        Ride0PrompLocation prompt = prompt(host);
        StartApp.perform(prompt, "tap:Allow");
        ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        assertEquals(34, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);

        shadowOf(host.app).grantPermissions(LOCATION);
        // Result codes of 0 are PERMISSION_GRANTED; with all three granted the screen moves on to
        // the main screen.
        prompt.onRequestPermissionsResult(34, LOCATION, new int[]{0, 0, 0});
        host.follow(RideAMain.class, 5000);
    }

    @Test
    public void deniedOffersSettingsRationaleAsksFirstLinksOpenABrowserAndCancelCloses() throws Exception {
        AppHost host = new AppHost();
        Ride0PrompLocation prompt = prompt(host);
        // -1 for each is PERMISSION_DENIED, which brings up the snackbar with the Settings action.
        prompt.onRequestPermissionsResult(34, LOCATION, new int[]{-1, -1, -1});
        snackbarAction(prompt, "Settings");
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own details page through a package: URI.
        assertEquals("package:com.telbeno.drvpartner", settings.getDataString());

        for (String permission : LOCATION) shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        StartApp.perform(prompt, "tap:Allow");
        // With a rationale due, Allow requests nothing yet; only the OK action on the rationale
        // snackbar does.
        assertNull(shadowOf(prompt).getLastRequestedPermission());
        snackbarAction(prompt, "OK");
        assertEquals(34, shadowOf(prompt).getLastRequestedPermission().requestCode);

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // Registering an activity that views https URLs gives the link intents something to
        // resolve to; each link is wrapped in a chooser whose inner intent carries the URL.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, web);
        String[][] links = {{"Privacy policy", "https://rideapp.example/privacy"}, {"Terms of service", "https://rideapp.example/tos"}};
        for (String[] link : links) {
            StartApp.perform(prompt, "tap:" + link[0]);
            Intent chooser = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(link[1], ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        }

        StartApp.perform(prompt, "tap:Not now");
        // Not now closes the screen without requesting anything.
        assertTrue(prompt.isFinishing());
    }
}

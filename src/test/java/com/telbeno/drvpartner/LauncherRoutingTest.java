/*
 * A parameterized Robolectric test of the launcher's Google sign-in path. Each parameter row pairs
 * a driver's address with the screen the launcher must end on for that driver. The test signs the
 * driver in through AppHost, waiting for that screen. It then checks that the driver id stored in
 * preferences matches the backend's record for the driver.
 */
package com.telbeno.drvpartner;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.firebase.ui.auth.SignInActivity;

import app.data.local.prefs.store.AuthHeaderProvider;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** The launcher on the Google path opens the screen that the driver sync names. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LauncherRoutingTest {
    /**
     * "{0}" names each run after the driver's address.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> drivers() {
        return Arrays.asList(new Object[][]{
                {"driver@example.com", RideAMain.class},
                {"new@example.com", RideGNewDriver1.class},
                {"email@example.com", RideNVEmail1.class},
                {"phone@example.com", RideOVPhone3.class}});
    }

    private final String email;
    private final Class<? extends Activity> screen;

    public LauncherRoutingTest(String email, Class<? extends Activity> screen) {
        this.email = email;
        this.screen = screen;
    }

    @Test
    public void syncOpensTheScreenForTheDriver() throws Exception {
        AppHost host = new AppHost();
        host.signedIn(email, SignInActivity.class, screen);
        // The id saved locally must equal the one the backend holds for the same address.
        assertEquals(AppHost.backend.state.drivers.get(email).id, AuthHeaderProvider.getDriverId(host.app));
    }
}

/*
 * Runs one scenario twice through Robolectric's parameterized runner, once as "fcm" and once as
 * "hms". Each run signs a driver in with the matching sign-in screen and hands a renewed token to
 * that service's onNewToken. It then checks that the token landed in Ride0PreAuth.deviceToken,
 * taps the main screen's notify switch, and checks that the backend's record for that driver now
 * holds the token. The "hms.available" property is set only for the hms run and cleared after
 * every run, along with quitting the main screen, so a run does not carry it into the next.
 */
package com.telbeno.drvpartner.services;

import static org.junit.Assert.assertEquals;

import com.firebase.ui.auth.SignInActivity;
import com.huawei.hms.support.hwid.HuaweiIdSignInActivity;
import com.telbeno.drvpartner.AppHost;
import com.telbeno.drvpartner.MainScreenTest;
import com.telbeno.drvpartner.Ride0PreAuth;
import com.telbeno.drvpartner.RideAMain;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

/** A push token renewed while the app runs is kept, and the next online switch sends it to the backend. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PushTokenTest {
    @Parameters(name = "{0}")
    public static List<Object[]> services() {
        // Each row is the single constructor argument, and the "{0}" name labels the runs "fcm"
        // and "hms".
        return Arrays.asList(new Object[][]{{"fcm"}, {"hms"}});
    }

    private final String service;
    private RideAMain main;

    public PushTokenTest(String service) {
        this.service = service;
    }

    @After
    public void quit() throws Exception {
        MainScreenTest.quit(main);
        System.clearProperty("hms.available");
    }

    @Test
    public void renewedTokenGoesWithTheNextOnlineSwitch() throws Exception {
        // Set before the host is built and the driver signs in, so everything that starts from
        // here on sees it; quit() removes it again.
        if (service.equals("hms")) System.setProperty("hms.available", "true");
        AppHost host = new AppHost();
        main = host.signedIn("driver@example.com", service.equals("hms") ? HuaweiIdSignInActivity.class : SignInActivity.class, RideAMain.class);
        if (service.equals("fcm")) {
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("renewed-" + service);
        } else {
            Robolectric.buildService(MyHMSMessagingService.class).create().get().onNewToken("renewed-" + service);
        }
        assertEquals("renewed-" + service, Ride0PreAuth.deviceToken);
        main.notifySwitch.performClick();
        // The backend record is read only after MainScreenTest.answered() returns, following the
        // click on the switch.
        MainScreenTest.answered();
        assertEquals("renewed-" + service, AppHost.backend.state.drivers.get("driver@example.com").deviceToken);
    }
}

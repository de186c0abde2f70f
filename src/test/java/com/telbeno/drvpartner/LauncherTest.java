/*
 * Launcher tests: the Huawei sign-in path with its push token, cancelling sign-in, offering a
 * restart after a flexible update, and renewing an expired user token. The "hms.available" system
 * property selects the Huawei path and must be set before the AppHost is created. It is cleared
 * after every test so the next one takes the Google path.
 */
package com.telbeno.drvpartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.firebase.auth.FirebaseUser;
import com.huawei.hms.support.hwid.HuaweiIdSignInActivity;

import app.data.local.prefs.store.AuthHeaderProvider;
import app.ui.listeners.AppUpdateInfoListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @After
    public void googleAgain() {
        // Clearing the property after each test keeps a failed Huawei test from switching later
        // tests to the Huawei path.
        System.clearProperty("hms.available");
    }

    @Test
    public void huaweiPathSignsInWithHuaweiIdAndReachesTheMainScreen() throws Exception {
        System.setProperty("hms.available", "true");
        AppHost host = new AppHost();
        host.signedIn("driver@example.com", HuaweiIdSignInActivity.class, RideAMain.class);
        // the push token came from HMS and reached the backend with the sync
        assertNotNull(AppHost.backend.state.drivers.get("driver@example.com").deviceToken);
        // The token the launcher holds must be the exact one stored for the driver on the backend.
        assertEquals(Ride0PreAuth.deviceToken, AppHost.backend.state.drivers.get("driver@example.com").deviceToken);
    }

    @Test
    public void signInCancelledByTheDriverClosesTheApp() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // Pressing back on the sign-in screen cancels sign-in.
        host.follow(SignInActivity.class, 10000).onBackPressed();
        // Waits up to 10 seconds until stepping the host yields nothing and no screens remain
        // open.
        AppHost.until("the app closes", () -> host.step().isEmpty() && host.screens.isEmpty(), 10000);
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void aDownloadedFlexibleUpdateOffersARestart() throws Exception {
        AppHost host = new AppHost();
        Ride0PreAuth launcher = (Ride0PreAuth) host.launch();
        // The fake update manager is bound to the launcher and replaces its real manager, so the
        // update flow runs against scripted store states.
        FakeAppUpdateManager store = new FakeAppUpdateManager(launcher);
        store.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        launcher.appUpdateManager = store;
        // The listener is attached by hand, so the launcher's own handling of the update info runs
        // against the fake.
        store.getAppUpdateInfo().addOnSuccessListener(new AppUpdateInfoListener(launcher));
        AppHost.until("the update flow", store::isConfirmationDialogVisible, 5000);
        // The fake is moved in order from accepted to download started to download completed; the
        // restart offer is expected only after completion.
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        AppHost.until("the restart offer", () -> AppHost.texts(launcher).contains("An update has just been downloaded."), 5000);
    }

    @Test
    public void expiredTokenIsRenewedAndAFreshOneKept() throws Exception {
        AppHost host = new AppHost();
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("u1", "driver@example.com", "Aiman"));
        AuthHeaderProvider.setUserToken(host.app, "old");
        // The expiry is in epoch seconds, 600 seconds ahead, so the token is still valid and
        // refresh must keep "old".
        AuthHeaderProvider.setUserTokenExpiry(host.app, System.currentTimeMillis() / 1000 + 600);
        AuthHeaderProvider.refresh(host.app);
        AppHost.until("refresh", () -> true, 0);
        assertEquals("old", AuthHeaderProvider.getUserToken(host.app));

        // An expiry one second in the past makes the token expired, so refresh must fetch a new
        // one.
        AuthHeaderProvider.setUserTokenExpiry(host.app, System.currentTimeMillis() / 1000 - 1);
        AuthHeaderProvider.refresh(host.app);
        AppHost.until("refresh", () -> !"old".equals(AuthHeaderProvider.getUserToken(host.app)), 5000);
        assertNotEquals(null, AuthHeaderProvider.getUserToken(host.app));
        // The new expiry must be stored in seconds and lie in the future.
        assertTrue(AuthHeaderProvider.prefs(host.app).getLong("USER_TOKEN_EXPIRY", 0) > System.currentTimeMillis() / 1000);
    }
}

/*
 * Covers the driver's profile screen. fromMenu reaches any screen by clicking the main screen's
 * slide menu and then an entry on the driver menu; MessagesTest reuses it. The tests check that
 * the profile fills from the backend, including the photo and the version label, and that sign-out
 * returns to the matching sign-in screen on the Firebase and Huawei paths. They also check that
 * only the live instance of a recreated profile is closed by sign-out, and that a non-200 answer
 * shows its code and leaves the fields empty. The hms.available property selects the Huawei path
 * and is cleared after every test.
 */
package com.telbeno.drvpartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RatingBar;
import android.widget.TextView;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.hms.support.hwid.HuaweiIdSignInActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @After
    public void googleAgain() {
        System.clearProperty("hms.available");
    }

    /** The main screen's menu, then the menu's entry. */
    static <T extends Activity> T fromMenu(AppHost host, RideAMain main, int entry, Class<T> screen) {
        // clickMenuItem runs the activity's menu-item handler for the slide menu id, as a tap on
        // the toolbar item would; each follow then waits up to five seconds for the named screen
        // and returns it.
        shadowOf(main).clickMenuItem(R.id.slide_menu);
        host.follow(RideLDriverMenu.class, 5000).findViewById(entry).performClick();
        return host.follow(screen, 5000);
    }

    static String text(Activity screen, int id) {
        // Assumes the id belongs to a TextView on that screen; any other view type fails with a
        // ClassCastException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void profileIsFilledWithItsPhotoAndSignOutAsksToSignInAgain() throws Exception {
        AppHost host = new AppHost();
        RideE_Profile profile = fromMenu(host, host.signedIn("driver@example.com", SignInActivity.class, RideAMain.class), R.id.xtvt_l_profile_txt, RideE_Profile.class);
        // the photo that the backend keeps for the driver (a 16x16 image) replaces the placeholder
        AppHost.until("the photo", () -> ((BitmapDrawable) profile.driverImage.getDrawable()).getBitmap().getWidth() == 16, 10000);
        assertEquals("Aiman", text(profile, R.id.pFileDriverName));
        assertEquals("Aiman Hakim bin Rahman", text(profile, R.id.tvEDriverName));
        assertEquals("101", text(profile, R.id.tvEIDNumber));
        assertEquals("Male", text(profile, R.id.tvEGender));
        // The rating is a float, so it is compared with a tolerance of 0.01 rather than exactly.
        assertEquals(4.8f, ((RatingBar) profile.findViewById(R.id.pFileDriverRating)).getRating(), 0.01f);
        assertEquals("WXY1234", text(profile, R.id.tvECarReg));
        assertEquals("Perodua Myvi", text(profile, R.id.tvECarModel));
        assertEquals("2019", text(profile, R.id.tvECarYear));
        assertEquals("Silver", text(profile, R.id.tvECarColor));
        assertEquals("EVP-2025-0101", text(profile, R.id.tvEEVPNo));
        assertEquals("2027-05-31", text(profile, R.id.tvELicenseExpiry));
        // On the Firebase path the version label has no suffix; the Huawei test expects an H
        // appended to the same version.
        assertEquals("v3.35", text(profile, R.id.profileVersion));

        profile.findViewById(R.id.xtvtEBtnSignOut).performClick();
        // Sign-out must lead back to the Firebase sign-in screen and leave FirebaseAuth with no
        // current user.
        host.follow(SignInActivity.class, 10000);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void profileClosedByARotationIsNotAskedToFinishOnSignOut() throws Exception {
        AppHost host = new AppHost();
        RideE_Profile before = fromMenu(host, host.signedIn("driver@example.com", SignInActivity.class, RideAMain.class), R.id.xtvt_l_profile_txt, RideE_Profile.class);
        // recreate replaces the top activity with a fresh instance, as a rotation does; before
        // keeps a reference to the instance that was torn down.
        RideE_Profile after = (RideE_Profile) host.screens.get(host.screens.size() - 1).recreate().get();
        // Signing out directly through FirebaseAuth, not through the button, shows that the screen
        // reacts to the auth state itself.
        FirebaseAuth.getInstance().signOut();
        AppHost.until("the profile closed", after::isFinishing, 5000);
        // The live instance closes on sign-out, while the destroyed one is not asked to finish a
        // second time.
        assertFalse(before.isFinishing());
    }

    @Test
    public void huaweiSignOutCancelsTheAuthorizationAndAsksToSignInAgain() throws Exception {
        // Set before AppHost is built, so the whole run, sign-in included, takes the Huawei path.
        System.setProperty("hms.available", "true");
        AppHost host = new AppHost();
        RideE_Profile profile = fromMenu(host, host.signedIn("driver@example.com", HuaweiIdSignInActivity.class, RideAMain.class), R.id.xtvt_l_profile_txt, RideE_Profile.class);
        assertEquals("v3.35H", text(profile, R.id.profileVersion));
        profile.findViewById(R.id.xtvtEBtnSignOut).performClick();
        host.follow(HuaweiIdSignInActivity.class, 10000);
        assertNull(AGConnectAuth.getInstance().getCurrentUser());
        // Besides the Huawei sign-in screen appearing, the profile itself must have been finished.
        assertTrue(profile.isFinishing());
    }

    @Test
    public void answerOtherThan200ShowsItsCodeAndFillsNothingWithoutSuccess() throws Exception {
        AppHost host = new AppHost();
        RideAMain main = host.signedIn("driver@example.com", SignInActivity.class, RideAMain.class);
        // the driver's registration is back in process: the backend answers 202 Accepted, without success
        AppHost.backend.state.drivers.get("driver@example.com").status = "vehicle";
        RideE_Profile profile = fromMenu(host, main, R.id.xtvt_l_profile_txt, RideE_Profile.class);
        // The toast text carries the HTTP status code the backend answered, here 202.
        AppHost.until("the toast Error 202", () -> ShadowToast.showedToast("Error 202"), 10000);
        // The fields stay empty and the progress bar is hidden, so a failed load leaves neither a
        // half-filled form nor a spinner that never stops.
        assertEquals("", text(profile, R.id.tvEDriverName));
        assertEquals(android.view.View.GONE, profile.progressBar.getVisibility());
    }
}

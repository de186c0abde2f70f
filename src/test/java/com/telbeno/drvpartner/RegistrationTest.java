/*
 * Walks a new driver through the four registration screens against the in-process backend.
 * stepOne, stepTwo and stepThree fill a form with valid answers and return the next screen, so
 * later tests chain them to reach the step they check. Each test then asserts the validation
 * messages, shown as snackbars or dialogs, and what the backend state holds once a step is saved,
 * such as the normalised national ID, phone and plate. choose fails the test when an item is not
 * offered, and pickPhoto relies on host.step to deliver the gallery's answer. The Huawei property
 * is cleared after every test.
 */
package com.telbeno.drvpartner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.hms.support.hwid.HuaweiIdSignInActivity;

import example.backend.State;

import net.gotev.uploadservice.UploadServiceConfig;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** A new driver registers in four steps: basics and photo, personal and bank details, vehicle, documents. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    static final String NEW = "new@example.com";

    @After
    public void googleAgain() {
        System.clearProperty("hms.available");
    }

    /** The message of the snackbar the screen shows; it then times out. */
    static String snackbar(Activity screen) {
        // Waits for the snackbar's text view to exist before reading it, since the message may
        // follow a backend call.
        AppHost.until("a message", () -> screen.findViewById(com.google.android.material.R.id.snackbar_text) != null, 10000);
        String text = ((TextView) screen.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
        // Advancing the main looper ten seconds lets the snackbar time out, so the next check
        // cannot read this same message again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return text;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogMessage(long timeoutMs) {
        // Requires the dialog to be showing as well, so a dialog left over from an earlier step is
        // not read.
        AppHost.until("a dialog", () -> dialog() != null && dialog().isShowing(), timeoutMs);
        // android.R.id.message is the standard message view inside an AlertDialog.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** In the picker dialog on top, the item with this text. */
    static void choose(String item) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Compares against the adapter item itself, so the picker's list must hold the plain
            // strings shown; the first match is clicked and any later duplicate is ignored.
            if (item.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    static void pickPhoto(AppHost host, Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        host.step();   // the gallery answers
    }

    static RideGNewDriver2 stepOne(AppHost host, RideGNewDriver1 one) {
        // The national ID and phone are typed with separators; the first test shows the backend
        // stores them stripped, and the phone with a +60 prefix.
        one.natIdField.setText("950505-10-5555");
        one.phoneField.setText("012-345 6780");
        pickPhoto(host, one, R.id.drvPic);
        one.agreeCheckBox.setChecked(true);
        one.findViewById(R.id.reg1ValBtnRegister).performClick();
        return host.follow(RideGNewDriver2.class, 10000);
    }

    static RideJNewDriver3 stepTwo(AppHost host, RideGNewDriver2 two) {
        two.firstNameField.setText("Nur");
        two.lastNameField.setText("Aisyah");
        two.addressField.setText("12 Jalan Mawar");
        two.cityField.setText("Shah Alam");
        two.districtField.setText("Petaling");
        two.postcodeField.setText("40000");
        // State and bank are not typed but chosen from the picker dialog that a click on each
        // field opens.
        two.stateField.performClick();
        choose("Selangor");
        two.bankNameField.performClick();
        choose("CIMB Bank");
        two.accountNumberField.setText("1234567890");
        // Gender is set by its button; without it the submit stops at the gender message.
        two.findViewById(R.id.regFemaleBtn).performClick();
        two.findViewById(R.id.reg2BtnSubmit).performClick();
        return host.follow(RideJNewDriver3.class, 10000);
    }

    static RideKNewDriver4 stepThree(AppHost host, RideJNewDriver3 three) {
        three.plateInput.setText("BKL 43-21");
        // Brand is picked before model and colour because choosing a brand clears both, as the
        // vehicle test shows.
        pick(three.typeInput, "MPV");
        pick(three.yearInput, "2024");
        pick(three.brandInput, "Perodua");
        pick(three.modelInput, "Perodua Myvi");
        pick(three.colorInput, "White");
        three.findViewById(R.id.reg3ValBtnRegister).performClick();
        return host.follow(RideKNewDriver4.class, 10000);
    }

    static void pick(TextView field, String item) {
        field.performClick();
        choose(item);
    }

    @Test
    public void stepOneChecksTheFormThenSavesTheBasics() throws Exception {
        AppHost host = new AppHost();
        RideGNewDriver1 one = host.signedIn(NEW, SignInActivity.class, RideGNewDriver1.class);
        assertEquals("new", one.shortNameField.getText().toString());   // prefilled by the sync
        assertEquals("I'm not new", one.signOutText.getText().toString());

        // Only the phone is filled and the national ID is still blank, so the blanks message comes
        // first.
        one.phoneField.setText("0123456780");
        one.findViewById(R.id.reg1ValBtnRegister).performClick();
        assertEquals("Please fill all the blanks.", snackbar(one));
        one.natIdField.setText("900101-14-5678");
        // A short number, a foreign prefix and letters are each refused; the first argument of
        // assertEquals names the input that failed.
        for (String wrong : new String[]{"12345", "+44 20", "abc"}) {
            one.phoneField.setText(wrong);
            one.findViewById(R.id.reg1ValBtnRegister).performClick();
            assertEquals(wrong, "Please enter a valid phone no.", snackbar(one));
        }
        // Spaces around an otherwise valid number do not make it invalid.
        one.phoneField.setText(" 012-345 6780 ");
        one.findViewById(R.id.reg1ValBtnRegister).performClick();
        assertEquals("Please select your profile picture.", snackbar(one));
        pickPhoto(host, one, R.id.drvPic);
        one.findViewById(R.id.reg1ValBtnRegister).performClick();
        // The checks run in order: blanks, phone, picture, terms. Each new message shows the
        // earlier checks passed.
        assertEquals("You must agree our TOS and policy to proceed.", snackbar(one));

        one.agreeCheckBox.setChecked(true);
        one.findViewById(R.id.reg1ValBtnRegister).performClick();   // the national ID of driver@example.com
        // A duplicate national ID is reported in a dialog, not a snackbar, and the screen stays on
        // step one.
        assertEquals("This national ID is already registered.", dialogMessage(10000));
        dialog().dismiss();

        one.natIdField.setText("950505-10-5555");
        one.findViewById(R.id.reg1ValBtnRegister).performClick();
        RideGNewDriver2 two = host.follow(RideGNewDriver2.class, 10000);
        State state = AppHost.backend.state;
        State.Driver driver = state.drivers.get(NEW);
        // Stored without separators: 950505-10-5555 becomes 950505105555, and 012-345 6780 drops
        // its leading 0 and gains +60 to become +60123456780.
        assertEquals("950505105555", driver.natId);
        assertEquals("+60123456780", driver.phone);
        // The photo thumbnail exists in the backend's files under the path the driver record
        // names.
        assertNotNull(state.files.get(driver.thumbPath));
        // The second screen receives the backend's bank and state lists, compared by equality.
        assertEquals(state.banks, two.bankList);
        assertEquals(state.states, two.stateList);
    }

    @Test
    public void photoNeedsTheStoragePermissionAnImageFileAndIsTurnedUpright() throws Exception {
        AppHost host = new AppHost();
        RideGNewDriver1 one = host.signedIn(NEW, SignInActivity.class, RideGNewDriver1.class);
        String storage = Manifest.permission.READ_EXTERNAL_STORAGE;
        // With storage denied, the first tap requests the permission with request code 99 instead
        // of opening the gallery.
        shadowOf(host.app).denyPermissions(storage);
        one.photoView.performClick();
        assertEquals(99, shadowOf(one).getLastRequestedPermission().requestCode);
        // Once a rationale should be shown, a tap shows a snackbar first; only its action requests
        // the permission again.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        one.photoView.performClick();
        host.step();
        assertNull(one.photoBase64);   // no picker yet: the rationale asks first
        AppHost.until("the rationale", () -> one.findViewById(com.google.android.material.R.id.snackbar_action) != null, 5000);
        one.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(99, shadowOf(one).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(storage);
        host.gallery.add(null);   // a picture with no file path: left out
        // The grant result is delivered by calling the callback directly; on a grant the screen
        // opens the gallery, which host.step then answers.
        one.onRequestPermissionsResult(99, new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.step();
        assertNull(one.photoBase64);
        // A .bmp picture is refused with the format message and leaves no photo set.
        host.gallery.add(Gallery.photo("scan.bmp", 40, 30, 0));
        one.onRequestPermissionsResult(99, new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.step();
        assertEquals("Wrong file format.", snackbar(one));
        assertNull(one.photoBase64);

        // A 640x480 picture tagged as rotated 90 degrees must come out upright and scaled:
        // rotating gives 480x640, shown at 300x400, a factor of 0.625 on both sides.
        host.gallery.add(Gallery.photo("portrait.jpg", 640, 480, ExifInterface.ORIENTATION_ROTATE_90));
        pickPhoto(host, one, R.id.drvPic);
        Bitmap shown = ((BitmapDrawable) one.photoView.getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(400, shown.getHeight());
        // The flag and a non-empty Base64 encoding show the picture was accepted for saving, not
        // only displayed.
        assertTrue(one.picUpdated);
        assertTrue(android.util.Base64.decode(one.photoBase64, android.util.Base64.DEFAULT).length > 0);
    }

    @Test
    public void stepTwoPicksStateBankAndGenderThenSavesPersonalDetails() throws Exception {
        AppHost host = new AppHost();
        RideGNewDriver2 two = stepOne(host, host.signedIn(NEW, SignInActivity.class, RideGNewDriver1.class));
        // Submitting the empty form stops at the blanks message.
        two.findViewById(R.id.reg2BtnSubmit).performClick();
        assertEquals("Please fill all the blanks.", snackbar(two));
        two.stateField.performClick();
        // The state picker offers exactly as many entries as the backend's state list holds.
        assertEquals(AppHost.backend.state.states.size(), dialog().getListView().getCount());
        choose("Penang");
        assertEquals("Penang", two.stateField.getText().toString());
        // Every text field holds a value but no gender is chosen, so the next message shows gender
        // is checked after the blanks.
        for (TextView field : new TextView[]{two.firstNameField, two.lastNameField, two.addressField, two.cityField,
                two.districtField, two.postcodeField, two.bankNameField, two.accountNumberField}) field.setText("x");
        two.findViewById(R.id.reg2BtnSubmit).performClick();
        assertEquals("Please select your gender.", snackbar(two));

        // stepTwo overwrites the placeholder values with valid ones and submits.
        RideJNewDriver3 three = stepTwo(host, two);
        State.Driver driver = AppHost.backend.state.drivers.get(NEW);
        assertEquals("Selangor", driver.personal.getString("state"));
        assertEquals("CIMB Bank", driver.personal.getString("bankName"));
        assertEquals("Female", driver.gender);
        // Step three's year list starts at the backend's newest year and holds 15 entries.
        assertEquals(String.valueOf(AppHost.backend.state.newestYear), three.yearNames.get(0));
        assertEquals(15, three.yearNames.size());
        assertTrue(ShadowLog.getLogs().stream().noneMatch(entry -> entry.msg.contains("1234567890")));   // no bank account in the log
    }

    @Test
    public void stepThreePicksTheVehicleThenSavesIt() throws Exception {
        AppHost host = new AppHost();
        RideJNewDriver3 three = stepTwo(host, stepOne(host, host.signedIn(NEW, SignInActivity.class, RideGNewDriver1.class)));
        pick(three.brandInput, "Toyota");
        pick(three.modelInput, "Toyota Vios");
        pick(three.colorInput, "Black");
        pick(three.brandInput, "Proton");   // another brand clears model and colour and offers its own models
        assertEquals("", three.modelInput.getText().toString());
        assertEquals("", three.colorInput.getText().toString());
        // The new brand offers exactly its own two models, in this order.
        assertEquals(Arrays.asList("Proton Persona", "Proton Saga"), three.modelNames);
        three.findViewById(R.id.reg3ValBtnRegister).performClick();
        // Model and colour were cleared by the brand change, so the form is incomplete again.
        assertEquals("Please fill all the blanks.", snackbar(three));

        three.plateInput.setText("WXY 1234");   // driver@example.com's car
        pick(three.typeInput, "Sedan");
        pick(three.yearInput, "2019");
        pick(three.modelInput, "Proton Saga");
        pick(three.colorInput, "Red");
        three.findViewById(R.id.reg3ValBtnRegister).performClick();
        // A duplicate plate is reported in a dialog and keeps the driver on step three.
        assertEquals("This vehicle is already registered.", dialogMessage(10000));
        dialog().dismiss();

        // stepThree overwrites the form with a plate no one has registered.
        RideKNewDriver4 four = stepThree(host, three);
        State.Driver driver = AppHost.backend.state.drivers.get(NEW);
        // The plate BKL 43-21 is stored as BKL4321, without the space and the dash.
        assertEquals("BKL4321", driver.vehicle.getString("regNo"));
        // Brand, model and type are stored as backend numbers, not as the names picked.
        assertEquals(1, driver.vehicle.getInt("vBrand"));
        assertEquals(11, driver.vehicle.getInt("vModel"));
        assertEquals(2, driver.vehicle.getInt("vType"));
        // Step four receives the driver and vehicle ids the backend assigned.
        assertEquals(driver.id, four.driverId);
        assertEquals(driver.vehicleId, four.vehicleId);
    }

    /** On the Huawei path: the documents go up with the HUAWEI ID token; the next sync sends the driver on to verification. */
    @Test
    public void stepFourUploadsTheRequiredDocuments() throws Exception {
        System.setProperty("hms.available", "true");
        AppHost host = new AppHost();
        RideKNewDriver4 four = stepThree(host, stepTwo(host, stepOne(host,
                host.signedIn(NEW, HuaweiIdSignInActivity.class, RideGNewDriver1.class))));
        File licence = Gallery.photo("licence.jpg", 800, 500, ExifInterface.ORIENTATION_NORMAL);
        int[] slots = {R.id.imageViewIC, R.id.imageViewPSV, R.id.imageViewInsurance, R.id.imageViewLicense};
        // The first three slots are filled from the gallery; the licence slot is first tried with
        // a pick that has no file path.
        for (int i = 0; i < 3; i++) pickPhoto(host, four, slots[i]);
        assertNotNull(four.icImageView.getDrawable());
        host.gallery.add(null);   // a picture with no file path: left out
        pickPhoto(host, four, R.id.imageViewLicense);
        four.findViewById(R.id.reg4BtnUpload).performClick();
        assertEquals("Please choose all required documents.", snackbar(four));

        host.gallery.add(licence);
        pickPhoto(host, four, R.id.imageViewLicense);
        // The token is swapped for one the server refuses; the screen must then show the server's
        // message and stay open. The real token is put back before the successful upload.
        String token = Ride0PreAuth.userToken;
        Ride0PreAuth.userToken = "revoked";
        four.findViewById(R.id.reg4BtnUpload).performClick();
        assertEquals("Please sign in again.", snackbar(four));   // the server's refusal
        assertFalse(four.isFinishing());

        Ride0PreAuth.userToken = token;
        four.findViewById(R.id.reg4BtnUpload).performClick();
        // The upload is asynchronous and the screen finishes only once it is done, so waiting for
        // isFinishing waits for the upload.
        AppHost.until("the upload", four::isFinishing, 15000);
        State.Driver driver = AppHost.backend.state.drivers.get(NEW);
        // Four documents are stored under doc0 to doc3; the licence, picked into the fourth slot,
        // is stored as doc1, so slot order and document key differ.
        assertEquals(Arrays.asList("doc0", "doc1", "doc2", "doc3"), driver.docs.keySet().stream().sorted().toList());
        assertArrayEquals(Files.readAllBytes(licence.toPath()), AppHost.backend.state.files.get(driver.docs.get("doc1")));
        // A completed upload moves the driver's status to active.
        assertEquals("active", driver.status);
        // the Application set the upload service up with a notification channel that exists
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(UploadServiceConfig.getDefaultNotificationChannel()));

        host.step();
        // After one more step, a new sign-in on the Huawei path sends the now active driver on to
        // RideNVEmail1.
        host.signedIn(NEW, HuaweiIdSignInActivity.class, RideNVEmail1.class);
    }

    /** A driver who left after the vehicle step finds the earlier answers filled in, photo included. */
    @Test
    public void returningDriverFindsEarlierAnswersFilledIn() throws Exception {
        AppHost host = new AppHost();
        // The driver leaves at step four without uploading; host.step lets pending work settle,
        // and launch starts the app again.
        stepThree(host, stepTwo(host, stepOne(host, host.signedIn(NEW, SignInActivity.class, RideGNewDriver1.class)))).finish();
        host.step();
        host.launch();
        // The sync sends the returning driver back to step one, not to step four.
        RideGNewDriver1 one = host.follow(RideGNewDriver1.class, 15000);
        assertEquals("950505105555", one.natIdField.getText().toString());
        assertEquals("+60123456780", one.phoneField.getText().toString());
        // The photo is loaded back asynchronously, so the test waits for its encoding before
        // submitting.
        AppHost.until("the photo", () -> one.photoBase64 != null, 10000);
        // Agreement to the terms is not restored and must be ticked again.
        one.agreeCheckBox.setChecked(true);
        one.findViewById(R.id.reg1ValBtnRegister).performClick();
        RideGNewDriver2 two = host.follow(RideGNewDriver2.class, 10000);
        assertEquals("Aisyah", two.lastNameField.getText().toString());
        assertEquals("CIMB Bank", two.bankNameField.getText().toString());
        assertEquals("Female", two.gender);
        two.findViewById(R.id.reg2BtnSubmit).performClick();
        RideJNewDriver3 three = host.follow(RideJNewDriver3.class, 10000);
        assertEquals("BKL4321", three.plateInput.getText().toString());
        assertEquals("Perodua Myvi", three.modelInput.getText().toString());
        assertEquals("MPV", three.typeInput.getText().toString());
        pick(three.brandInput, "Toyota");
        pick(three.modelInput, "Toyota Vios");
        host.screens.get(host.screens.size() - 1).pause().stop().restart().resume();   // the driver leaves the app and comes back
        // The model chosen before leaving survives the stop and restart.
        assertEquals("Toyota Vios", three.modelInput.getText().toString());
        pick(three.colorInput, "White");
        three.findViewById(R.id.reg3ValBtnRegister).performClick();
        host.follow(RideKNewDriver4.class, 10000);
        // The stored model now differs from the one stepThree saved, so the new submit overwrote
        // the vehicle rather than keeping the first.
        assertEquals(31, AppHost.backend.state.drivers.get(NEW).vehicle.getInt("vModel"));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(entry -> entry.msg.contains("1234567890")));   // nor on the way back
    }

    @Test
    public void notThisDriverSignsOutOnBothPaths() throws Exception {
        // Runs once per path; each round sets the property before building its own AppHost.
        for (String hms : new String[]{"false", "true"}) {
            System.setProperty("hms.available", hms);
            AppHost host = new AppHost();
            Class<? extends Activity> signIn = "true".equals(hms) ? HuaweiIdSignInActivity.class : SignInActivity.class;
            RideGNewDriver1 one = host.signedIn(NEW, signIn, RideGNewDriver1.class);
            // Tapping the sign-out text must sign out, not just close the screen.
            one.signOutText.performClick();
            Activity signInScreen = host.follow(signIn, 10000);
            // The first screen of the run, Ride0PreAuth, still holds the bottom of the stack.
            assertTrue(host.screens.get(0).get() instanceof Ride0PreAuth);
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            // Both auth providers are signed out whichever path was used.
            assertNull(AGConnectAuth.getInstance().getCurrentUser());
            AppHost.signIn(signInScreen, "driver@example.com");   // the driver the phone belongs to
            // Signing in as the registered driver goes straight to the main screen, so nothing
            // from the abandoned registration carries over.
            host.follow(RideAMain.class, 15000);
        }
    }
}

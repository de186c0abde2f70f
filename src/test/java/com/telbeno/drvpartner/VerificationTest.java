/*
 * Tests the e-mail and phone verification screens against the backend inbox of sent codes. Each
 * test signs in a seeded account whose unverified contact decides the first screen, then requests
 * a code. It tries an incomplete code, a wrong code and an expired code before the right one.
 * Expiry is forced by moving state.now past State.OTP_VALIDITY_SECONDS. The resend limit is shown
 * by asking again within the minute. The @After clears hms.available so the Huawei test does not
 * leave later tests on that path.
 */
package com.telbeno.drvpartner;

import static com.telbeno.drvpartner.RegistrationTest.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.firebase.ui.auth.SignInActivity;
import com.huawei.hms.support.hwid.HuaweiIdSignInActivity;

import example.backend.State;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The driver proves the e-mail address and the mobile number with a 4-digit code sent there. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {
    @After
    public void googleAgain() {
        System.clearProperty("hms.available");
    }

    /**
     * Finds the view by id name or text, on a showing dialog first, and throws if there is none.
     */
    static void tap(Activity screen, String text) {
        StartApp.view(screen, text).performClick();
    }

    /** Types the keys into whichever box has the focus, as a keyboard does. */
    static void type(List<EditText> boxes, String keys) {
        for (char key : keys.toCharArray()) {
            // Only the box focused at that key gets it; with none focused the key is dropped. Four
            // keys fill four boxes only because the screen moves focus after each one.
            for (EditText box : boxes) {
                if (box.isFocused()) {
                    box.append(String.valueOf(key));
                    break;
                }
            }
        }
    }

    static String codes(List<EditText> boxes) {
        StringBuilder all = new StringBuilder();
        // A '|' follows each box: four empty boxes give "||||", three filled and one empty give
        // "a|b|c||".
        for (EditText box : boxes) all.append(box.getText()).append('|');
        return all.toString();
    }

    static String wrong(String code) {
        // Changes only the fourth digit, adding one modulo 10: "4529" becomes "4520". The code
        // must have at least four characters.
        return code.substring(0, 3) + (char) ('0' + (code.charAt(3) - '0' + 1) % 10);
    }

    @Test
    public void emailCodeThenPhoneCodeOpenTheMainScreen() throws Exception {
        AppHost host = new AppHost();
        State state = AppHost.backend.state;
        RideNVEmail1 one = host.signedIn("email@example.com", SignInActivity.class, RideNVEmail1.class);
        assertEquals("email@example.com", one.emailInput.getText().toString());
        tap(one, "Send code");
        RideNVEmail2 two = host.follow(RideNVEmail2.class, 10000);
        // The second screen names the address the code was sent to.
        assertTrue(two.contentText.getText().toString().endsWith(" email@example.com."));

        tap(two, "Change email");
        one = host.follow(RideNVEmail1.class, 5000);
        assertEquals("Please recheck your email and request again.", snackbar(one));
        one.emailInput.setText("farid@example.com");
        tap(one, "Send code");   // within a minute of the last code
        assertTrue(snackbar(one).startsWith("Please request again after "));
        // The refused request puts the input back to the address the last code went to, and shows
        // getCodeButton.
        assertEquals("email@example.com", one.emailInput.getText().toString());
        assertEquals(View.VISIBLE, one.getCodeButton.getVisibility());
        one.getCodeButton.performClick();
        two = host.follow(RideNVEmail2.class, 5000);

        String code = state.inbox.get("email@example.com");
        type(two.otpBoxes, code.substring(0, 3));   // each key moves on to the next box
        assertEquals(code.charAt(0) + "|" + code.charAt(1) + "|" + code.charAt(2) + "||", codes(two.otpBoxes));
        assertTrue(two.otpBoxes.get(3).isFocused());
        // Delete on the empty fourth box moves focus back to the third.
        two.otpBoxes.get(3).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(two.otpBoxes.get(2).isFocused());   // delete goes back
        tap(two, "Verify");
        // Three of four boxes filled is refused as incomplete.
        assertEquals("Please enter OTP code in the box provided.", snackbar(two));

        two.clearOtpBoxes();
        type(two.otpBoxes, wrong(code));
        tap(two, "Verify");
        assertEquals("Sorry, wrong OTP entered.", snackbar(two));
        // A wrong code empties all four boxes.
        assertEquals("||||", codes(two.otpBoxes));

        // state.now is in seconds, one past validity, so the right code now counts as expired.
        state.now = System.currentTimeMillis() / 1000 + State.OTP_VALIDITY_SECONDS + 1;
        type(two.otpBoxes, code);
        tap(two, "Verify");
        assertEquals("Sorry, your OTP expired. Please request again.", snackbar(two));

        tap(two, "Resend code");
        one = host.follow(RideNVEmail1.class, 5000);
        tap(one, "Send code");
        two = host.follow(RideNVEmail2.class, 10000);
        // The inbox is read again because the resend put a new code there.
        type(two.otpBoxes, state.inbox.get("email@example.com"));
        tap(two, "Verify");
        RideOVPhone3 phone = host.follow(RideOVPhone3.class, 10000);   // the phone is not verified yet
        assertTrue(state.drivers.get("email@example.com").emailVerified);

        // Typed in local form with separators; the code is filed under +60129876543, so the number
        // is sent in international form.
        phone.phoneInput.setText("012-987 6543");
        tap(phone, "Send code");
        RideOVPhone4 phoneCode = host.follow(RideOVPhone4.class, 10000);
        type(phoneCode.codeFields, state.inbox.get("+60129876543"));
        tap(phoneCode, "Verify");
        host.follow(RideAMain.class, 15000);
        assertTrue(state.drivers.get("email@example.com").phoneVerified);
    }

    /** On the Huawei path. */
    @Test
    public void phoneCodeChecksNumberAndCode() throws Exception {
        System.setProperty("hms.available", "true");
        AppHost host = new AppHost();
        State state = AppHost.backend.state;
        RideOVPhone3 one = host.signedIn("phone@example.com", HuaweiIdSignInActivity.class, RideOVPhone3.class);
        // The seeded account's number fills the input.
        assertEquals("+60131234567", one.phoneInput.getText().toString());
        for (String wrong : new String[]{"0123", "+1 555", "call me"}) {
            one.phoneInput.setText(wrong);
            tap(one, "Send code");
            // The wrong value is the assertion message, naming which input failed.
            assertEquals(wrong, "Please enter a valid phone no.", snackbar(one));
        }
        one.phoneInput.setText("013-123 4567");
        tap(one, "Send code");
        RideOVPhone4 two = host.follow(RideOVPhone4.class, 10000);
        assertTrue(two.messageText.getText().toString().endsWith(" +60131234567."));

        String code = state.inbox.get("+60131234567");
        // Types the last three digits, leaving the fourth box empty.
        type(two.codeFields, code.substring(1));
        tap(two, "Verify");
        assertEquals("Please enter OTP code in the box provided.", snackbar(two));
        two.clearCodeFields();
        type(two.codeFields, wrong(code));
        tap(two, "Verify");
        assertEquals("Sorry, wrong OTP entered.", snackbar(two));
        assertEquals("||||", codes(two.codeFields));
        state.now = System.currentTimeMillis() / 1000 + State.OTP_VALIDITY_SECONDS + 1;
        type(two.codeFields, code);
        tap(two, "Verify");
        assertEquals("Sorry, your OTP expired. Please request again.", snackbar(two));
        state.now = 0;

        tap(two, "Change mobile number");
        one = host.follow(RideOVPhone3.class, 5000);
        assertEquals("Plase recheck your mobile no and request again.", snackbar(one));
        tap(one, "Send code");   // within a minute of the last code
        assertTrue(snackbar(one).startsWith("Please request again after "));
        one.getCodeButton.performClick();
        two = host.follow(RideOVPhone4.class, 5000);
        // The code read earlier is typed again; no new one is read from the inbox.
        type(two.codeFields, code);
        tap(two, "Verify");
        host.follow(RideAMain.class, 15000);
        assertTrue(state.drivers.get("phone@example.com").phoneVerified);
    }
}

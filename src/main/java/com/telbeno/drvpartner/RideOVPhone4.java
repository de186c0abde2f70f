/*
 * Collects a four-digit one-time code typed into separate single-character fields and sends it to
 * the backend to verify the driver's phone. onCreate gathers the EditText children of the code
 * layout into codeFields and attaches this activity as their TextWatcher plus a per-field key
 * listener, so typing moves focus forward and backspace moves it back. checkPhoneCode joins the
 * digits through getEnteredCode and runs VerifyOtpTask only when exactly four characters result.
 * The task blocks touches and shows progress while the request runs, then opens the main screen or
 * shows a message and resets the fields. changePhone and resendPhoneCode both return to the phone
 * entry screen with the current number and differ only in the recheck flag.
 */
package com.telbeno.drvpartner;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.agconnect.auth.AGConnectAuth;

import androidx.appcompat.app.AppCompatActivity;

import app.data.local.prefs.store.AuthHeaderProvider;
import app.driver.ride.ApiRequestClient;
import app.dispatch.mqtt.CoordinateConverter;

import java.util.ArrayList;

import org.json.JSONObject;

public class RideOVPhone4
        extends AppCompatActivity
        implements TextWatcher {

    //====Variables===
    public String logTag = getClass().getSimpleName() + "> "; // Name this output line

    //====Declaring Views===
    public ArrayList<EditText> codeFields = new ArrayList<>(4);
    public TextView messageText;
    public LinearLayout progressLayout;

    /**
     * Set only when the HMS-only check in onCreate is true and stays null otherwise; onPostExecute
     * reads it only after the same check, and the && short-circuits before it is used.
     */
    public AGConnectAuth agAuth;

    /**
     * Start index shared by every loop over the code fields.
     */
    public static final int initialIndex = 0;

    //====Handle edittext autofocus movement===
    public String previousText;

    /**
     * Static and given the activity explicitly, so the inner VerifyOtpTask can call it; enables or
     * disables every field in codeFields.
     */
    public static void setCodeFieldsEnabled(RideOVPhone4 phone4Instance, Boolean enabled) {
        for (int i = initialIndex; i < phone4Instance.codeFields.size(); i++)
            phone4Instance.codeFields.get(i).setEnabled(enabled);
    }

    //====Open Previous Activity===
    public void openPhoneEntry(Boolean needRecheckMobile) {
        // Returns to the phone entry screen, carrying the number this screen was started with.
        Intent phoneEntryIntent = new Intent(this, RideOVPhone3.class);

        //====Include current mobile no===
        String phoneNumber = getIntent().getStringExtra("mobileNo");
        // phoneNumber is null when this activity was launched without a mobileNo extra, and it is
        // forwarded unchanged.
        phoneEntryIntent.putExtra("mobileNo", phoneNumber);
        // true when reached through changePhone, false through resendPhoneCode.
        phoneEntryIntent.putExtra("recheckMobileNo", needRecheckMobile);

        // CLEAR_TASK together with NEW_TASK makes the phone entry screen the root of a fresh task,
        // so this verification screen is not left behind on the back stack.
        phoneEntryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        phoneEntryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(phoneEntryIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.xtvt_q_verify_phone2);

        //====Initialize Views===
        messageText = findViewById(R.id.regV4EContent2Tv);
        progressLayout = findViewById(R.id.regEmailV4ProgressBar);

        // The number and a full stop are appended to whatever text the layout already holds, e.g.
        // "Sent to " plus "0123" shows "Sent to 0123.".
        if (getIntent().hasExtra("mobileNo")) {
            String phoneNumber = getIntent().getStringExtra("mobileNo");
            String message = messageText.getText().toString();
            messageText.setText(message + phoneNumber + ".");
        }

        //====Declare firebase auth===
        if (CoordinateConverter.isHmsOnlyAvailable(this))
            agAuth = AGConnectAuth.getInstance();
        else FirebaseAuth.getInstance();

        //====Gather phone code layout===
        LinearLayout phoneCodeLayout = findViewById(R.id.regV4ECodeLayout);

        //====Assign code fields & add text watcher===
        for (int i = initialIndex; i < phoneCodeLayout.getChildCount(); i++) {
            View viewInstance = phoneCodeLayout.getChildAt(i);

            // Only EditText children become code fields; each is inserted at its child index i, so
            // list order follows layout order.
            if (viewInstance instanceof EditText) {
                //====Add fields into ArrayList===
                codeFields.add(i, (EditText) viewInstance);

                //====Code Fields: Set movement listener===
                codeFields.get(i).addTextChangedListener(this);
            }
        }

        //====Focus first field, then set backspace listeners===
        codeFields.get(0).requestFocus();

        // Backspace on any field but the first moves focus to the previous field with the cursor
        // at its end; the listener returns false so the key still reaches the field and deletes as
        // usual.
        for (int fieldIndex = initialIndex; fieldIndex < codeFields.size(); fieldIndex++) {
            // Copied into a final local because the anonymous listener needs an effectively final
            // index.
            final int fieldIndexCopy = fieldIndex;
            codeFields.get(fieldIndex).setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Only ACTION_DOWN is handled, so one press of backspace moves back once
                    // instead of on both down and up.
                    if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                        //====Delete listener for pressing backspace ===
                        if (fieldIndexCopy != initialIndex) {

                            codeFields.get(fieldIndexCopy - 1).requestFocus();
                            codeFields.get(fieldIndexCopy - 1).setSelection(codeFields.get(fieldIndexCopy - 1).length());
                        }

                    return false;
                }
            });
        }

        //====Clear phone codes===
        clearCodeFields();
}

    //====Open Previous Activity===
    public void changePhone(View view) {
        openPhoneEntry(true);
    }

    //====Open Previous Activity===
    public void resendPhoneCode(View view) {
        openPhoneEntry(false);
    }

    //====Clear all code fields===
    public final void clearCodeFields() {
        // Setting "" fires afterTextChanged, which returns early on empty text, so clearing does
        // not move focus; focus is then put back on the first field.
        for (int i = initialIndex; i < codeFields.size(); i++)
            codeFields.get(i).setText("");

        codeFields.get(0).requestFocus();
    }

    /**
     * Joins the trimmed text of every field in order, where blank fields add nothing, and returns
     * the result only if it is exactly four characters long, otherwise "". Example: fields "1",
     * "", "3", "4" join to "134", length 3, so "" is returned.
     */
    public final String getEnteredCode() {
        String verifyCode = "";

        for (int i = initialIndex; i < codeFields.size(); i++) {
            String codeDigit = "";

            //====Skip blank code fields===
            if (!codeFields.get(i).getText().toString().trim().equals(""))
                codeDigit = codeFields.get(i).getText().toString().trim();

            verifyCode = verifyCode + codeDigit;

            //====Print out joint code===
            Log.d(logTag, String.format("Code %s: %s", codeDigit, verifyCode));
        }

        // "" is what callers treat as no complete code.
        if (verifyCode.trim().length() == 4) return verifyCode;
        else return "";
    }

    public void checkPhoneCode(View view) {
        if (!getEnteredCode().equals("")) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when the input method is accepting text; the token comes
            // from the currently focused view.
            if (imm.isAcceptingText())
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

            // A new task is created on each tap with a complete code.
            new VerifyOtpTask(view).execute();
        } else
            //====Display error message===
            Snackbar.make(view, "Please enter OTP code in the box provided.", Snackbar.LENGTH_LONG).show();
    }

    /**
     * Runs the verification request off the main thread; anchorView is where every Snackbar from
     * the result is attached.
     */
    public class VerifyOtpTask extends AsyncTask<Void, Void, String> {
        public View anchorView; public ApiRequestClient apiClient;
        public final String logTag = VerifyOtpTask.class.getSimpleName() + "> ";

        public VerifyOtpTask(View view) {this.anchorView = view;}

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the request is built in doInBackground.
            AuthHeaderProvider.refresh(RideOVPhone4.this);

            // Blocks input for the duration of the request; onPostExecute clears this flag at its
            // end.
            getWindow().setFlags( // Window will never receive touch events
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            );

            //====Show loading sequence===
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(Void... voids) {
             // Stays "" if building or sending the request throws, since the catch only prints the
             // trace.
             String responseString = "";

            try {
                apiClient = new ApiRequestClient(RideOVPhone4.this);
                JSONObject requestJSON = new JSONObject();

                requestJSON.put("module", "driver");
                requestJSON.put("method", "verifyOTPByPhone");
                // The code is read again from the fields here, so it reflects their content when
                // the task runs.
                requestJSON.put("OTP", getEnteredCode());

                //====Send OTP verification request===
                responseString = apiClient.sendRequest(requestJSON, null);
            } catch (Exception err) {err.printStackTrace();}

            return responseString;
        }

        @Override
        public void onPostExecute(String responseString) {
            Log.d(RideOVPhone4.this.logTag + logTag, "ResponseCode : " + apiClient.responseCode);
            Log.d(RideOVPhone4.this.logTag + logTag, "responseString : " + responseString);

            // Only HTTP 200 responses are parsed; any other code goes straight to unblocking the
            // window and hiding progress, with no message.
            if (apiClient.responseCode == 200) {
                try {
                    JSONObject responseJSON = new JSONObject(responseString);

                    // Branches are tried in order, so a body with both success false and a message
                    // shows the server message. success must be the boolean true: equals(true)
                    // compares against Boolean.TRUE, so a string "true" would not match.
                    if (responseJSON.has("success") && responseJSON.get("success").equals(true)) {
                        //====Register user success and verified mobile===
                        if (CoordinateConverter.isHmsOnlyAvailable(RideOVPhone4.this)
                                && agAuth.getCurrentUser().getPhone() == null) {
                            Intent welcome = new Intent(RideOVPhone4.this, RideAMain.class);
                            welcome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            welcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(welcome);
                        } else {
                            Intent welcome = new Intent(RideOVPhone4.this, RideAMain.class);
                            welcome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            welcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(welcome);
                        }
                    } else if (responseJSON.has("otp_expired") && responseJSON.get("otp_expired").equals(true)) {
                        //====OTP is expired===
                        Snackbar.make(anchorView, "Sorry, your OTP expired. Please request again.", Snackbar.LENGTH_LONG).show();
                        // An expired code leaves the entered digits in place, unlike the two
                        // branches below which clear them.
                        setCodeFieldsEnabled(RideOVPhone4.this,true);
                    } else if (responseJSON.has("message")) {
                        //====Show server message===
                        Snackbar.make(anchorView, responseJSON.getString("message"), Snackbar.LENGTH_LONG).show();
                        setCodeFieldsEnabled(RideOVPhone4.this,true);
                        clearCodeFields();
                    } else if (responseJSON.has("success") && responseJSON.get("success").equals(false)) {
                        //====Wrong code entered===
                        Snackbar.make(anchorView, "Sorry, wrong OTP entered.", Snackbar.LENGTH_LONG).show();
                        setCodeFieldsEnabled(RideOVPhone4.this,true);
                        clearCodeFields();
                    }
                } catch (Exception err) {
                    Log.d(logTag, "Response string: " + responseString);
                    err.printStackTrace();
                }
            }

            //====Set actions to hide progress bar===
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Snapshot of the field content before each edit, kept for afterTextChanged to compare
     * against.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        this.previousText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * Finds which field changed by comparing Editable instances. Empty text returns at once. With
     * two or more characters the field is cut back to one: the last character is kept unless it
     * equals the old content, in which case everything but the last is kept, so the newly typed
     * digit wins wherever it was typed. Example: old "5", typing 7 after gives "57" and keeps "7";
     * typing 7 before gives "75", last "5" equals the old text, so "7" is kept.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        for (int index = initialIndex; index < codeFields.size(); index++) {
            if (editable == codeFields.get(index).getEditableText()) {

                if (editable.toString().equals("")) {
                    return;
                } else if (editable.length() >= 2) {
                    String lastChar = editable.toString().substring((editable.length() - 1), editable.length());
                    if (!lastChar.equals(previousText)) {
                        // setText fires this watcher again with one character, which then advances
                        // focus through the branch below.
                        codeFields.get(index).setText(lastChar);
                    } else {
                        codeFields.get(index).setText(editable.toString().substring(0, (editable.length() - 1)));
                    }
                } else if (index != codeFields.size() - 1) {
                    codeFields.get(index + 1).requestFocus();
                    codeFields.get(index + 1).setSelection(codeFields.get(index + 1).length());
                    return;
                }
            }
        }
    }

    public void requestEmailVerifyNow(View view) {
    }

}

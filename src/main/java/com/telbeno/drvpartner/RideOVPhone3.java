/*
 * Phone verification request step, which RideNVEmail2 opens when the server reports the phone
 * unverified. The typed number is checked with libphonenumber, normalised to E.164 and stored in
 * phoneNumber, which both RequestPhoneTask and goToVerificationPage read. RequestPhoneTask blocks
 * touches while it asks the server to send a code. On success it opens RideOVPhone4 with the
 * number as "mobileNo"; otherwise it shows a wait time or a server message. An incoming "mobileNo"
 * extra prefills the field, and a true "recheckMobileNo" extra shows a reminder.
 */
package com.telbeno.drvpartner;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.data.local.prefs.store.AuthHeaderProvider;
import app.driver.ride.ApiRequestClient;

import com.google.android.material.snackbar.Snackbar;

import androidx.appcompat.app.AppCompatActivity;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class RideOVPhone3 extends AppCompatActivity {
    public String logTag = getClass().getSimpleName()+"> ";

    public LinearLayout progressBar;
    public EditText phoneInput;
    public Button getCodeButton;

    /**
     * Normalised number set by requestEmailVerifyNow before the task starts; it stays null until a
     * valid number is entered.
     */
    public String phoneNumber;

    /**
     * Sends the stored normalised number, not the field text. The view argument is unused and the
     * task passes null, and the flags make RideOVPhone4 the only activity in the task.
     */
    public void goToVerificationPage(View view) {
        Intent intent = new Intent(this, RideOVPhone4.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("mobileNo", phoneNumber);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xtvt_p_verify_phone1);
        progressBar = (LinearLayout) findViewById(R.id.regPhoneV1ProgressBar);
        phoneInput = (EditText) findViewById(R.id.regV3EtPhone);
        getCodeButton = (Button) findViewById(R.id.regV3BtnGotCode);

        if(getIntent().hasExtra("mobileNo")){
            String mobileNo = getIntent().getStringExtra("mobileNo");
            phoneInput.setText(mobileNo);
        }

        if(getIntent().hasExtra("recheckMobileNo") && getIntent().getBooleanExtra("recheckMobileNo", false)){
            Snackbar.make(findViewById(R.id.regV1LayoutMain),"Plase recheck your mobile no and request again.",
                    Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Requests phone verification only for input that phoneUtil accepts. A thrown parse exception and a rejected
     * number both show the same message, and no request is sent.
     */
    public void requestEmailVerifyNow(View view) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(this);
        try {
            // MY is the default region for numbers typed without a leading + and country code, so
            // a national number is read in that country's numbering plan. E.164 formatting then
            // gives + and the country code followed by the national number, with no spaces, dashes
            // or trunk prefix.
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneInput.getText().toString(), "MY");
            if(phoneUtil.isValidNumber(numberProto)){
                phoneNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                new RequestPhoneTask(view).execute();
            }else{
                Snackbar.make(view,"Please enter a valid phone no.",Snackbar.LENGTH_LONG).show();
            }
        } catch (NumberParseException e) {
            Log.e(logTag, "NumberParseException was thrown: " + e.toString());
            Snackbar.make(view,"Please enter a valid phone no.",Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * One task runs per valid tap and sends phoneNumber as mobileNo.
     */
    public class RequestPhoneTask extends AsyncTask<Void, Void, String>{
        public final String logTag = this.getClass().getSimpleName()+"> ";
        public View anchorView;

        public ApiRequestClient apiClient;

        public RequestPhoneTask(View anchor) {
            this.anchorView = anchor;
        }

        @Override
        public String doInBackground(Void... params) {
            // Left empty if the request throws; with a 200 code, the empty text then fails to
            // parse in onPostExecute and is only logged.
            String responseString="";

            try{
                apiClient = new ApiRequestClient(RideOVPhone3.this);
                JSONObject requestJson = new JSONObject();
                requestJson.put("module","driver");
                requestJson.put("method","requestVerificationPhone");
                requestJson.put("mobileNo", phoneNumber);

                responseString = apiClient.sendRequest(requestJson,null);
            }catch (Exception e){
                e.printStackTrace();
            }

            return responseString;
        }

        @Override
        public void onPostExecute(String responseString) {
            Log.d(RideOVPhone3.this.logTag+logTag,"requestEmailVerify ResponseCode : "+apiClient.responseCode);
            Log.d(RideOVPhone3.this.logTag+logTag,"requestEmailVerify responseString : "+responseString);

            // A non-200 code gives no feedback, but the touch block and overlay are still cleared
            // below.
            if(apiClient.responseCode==200){
                try{
                    JSONObject responseJson = new JSONObject(responseString);

                    // Tried in order: a true success opens the code page, a wait notice wins over
                    // a message, and a response with none of these keys shows nothing.
                    if(responseJson.has("success") && responseJson.get("success").equals(true)){
                        goToVerificationPage(null);
                    }else if(responseJson.has("nextRequestWait") && responseJson.get("nextRequestWait").equals(true)){
                        // Seconds are scaled to milliseconds, e.g. 90 becomes 90000. The time is
                        // then printed as 12-hour time with AM/PM in the device's default zone.
                        Date nextRequestTime = new Date(responseJson.getLong("nextRequestTime")*1000);
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");

                        Snackbar.make(anchorView,"Please request again after "+sdf.format(nextRequestTime),
                                Snackbar.LENGTH_LONG).show();
                        // The field is overwritten with the server's nextRequesRcpt value, and the
                        // next tap reparses whatever the field then holds.
                        phoneInput.setText(responseJson.getString("nextRequesRcpt"));
                        getCodeButton.setVisibility(View.VISIBLE);
                    }else if(responseJson.has("message")){
                        Snackbar.make(anchorView,responseJson.getString("message"),Snackbar.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    Log.d(logTag,"Response string: "+responseString);
                    e.printStackTrace();
                }
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request is built. Touches stay blocked until
            // onPostExecute clears the flag, so no second request starts meanwhile.
            AuthHeaderProvider.refresh(RideOVPhone3.this);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Collects an email address, asks the server through ApiRequestClient to send a verification
 * email, and on success opens RideNVEmail2 with the address in the "email" extra. RideNVEmail2 can
 * start this screen again with that extra and a "recheckEmail" flag, which prefill the field and
 * show a reminder. RequestEmailTask carries the request: onPreExecute blocks touches and shows the
 * progress overlay, doInBackground sends the JSON request off the main thread, and onPostExecute
 * reads the response, then restores touch and hides the overlay.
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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

//Registration email verification first page
public class RideNVEmail1 extends AppCompatActivity {
    public String logTag = getClass().getSimpleName()+"> ";

    public LinearLayout progressBar;
    public EditText emailInput;
    public Button getCodeButton;

    /**
     * The view argument is unused, so the task can call this with null. CLEAR_TASK together with
     * NEW_TASK leaves the verification page as the only activity in the task, so Back does not
     * return here; the address passed on is the field's current text.
     */
    public void goToVerificationPage(View view) {
        Intent intent = new Intent(this, RideNVEmail2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String email = emailInput.getText().toString();
        intent.putExtra("email", email);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xtvt_n_verify_email1);
        progressBar = (LinearLayout) findViewById(R.id.regEmailV1ProgressBar);
        emailInput = (EditText) findViewById(R.id.regV1EtEmail);
        getCodeButton = (Button) findViewById(R.id.regV1BtnGotCode);

        // Set when RideNVEmail2 sends the user back, so the address is edited rather than retyped.
        if(getIntent().hasExtra("email")){
            String email = getIntent().getStringExtra("email");
            emailInput.setText(email);
        }

        // The reminder appears only when the flag is present and true; RideNVEmail2.changeEmail
        // passes true and resendCode passes false.
        if(getIntent().hasExtra("recheckEmail") && getIntent().getBooleanExtra("recheckEmail", false)){
            Snackbar.make(findViewById(R.id.regV1LayoutMain),"Please recheck your email and request again.",
                    Snackbar.LENGTH_LONG).show();
        }
    }

    public void requestEmailVerifyNow(View view) {
        new RequestEmailTask(view).execute();
    }

    /**
     * Each tap creates a new task, because an AsyncTask instance can be executed only once.
     */
    public class RequestEmailTask extends AsyncTask<Void, Void, String>{
        public final String logTag = this.getClass().getSimpleName()+"> ";
        public View anchorView;

        public ApiRequestClient apiClient;

        public RequestEmailTask(View anchor) {
            this.anchorView = anchor;
        }

        @Override
        public String doInBackground(Void... params) {
            // Stays empty if building or sending the request throws; with a 200 code, the JSON
            // parse in onPostExecute then throws, and that is caught and logged.
            String responseString="";

            try{
                apiClient = new ApiRequestClient(RideNVEmail1.this);
                JSONObject requestJson = new JSONObject();
                requestJson.put("module","driver");
                requestJson.put("method","requestVerificationEmail");
                requestJson.put("email", emailInput.getText().toString());

                responseString = apiClient.sendRequest(requestJson,null);
            }catch (Exception e){
                e.printStackTrace();
            }

            return responseString;
        }

        @Override
        public void onPostExecute(String responseString) {
            Log.d(RideNVEmail1.this.logTag+logTag,"requestEmailVerify ResponseCode : "+apiClient.responseCode);
            Log.d(RideNVEmail1.this.logTag+logTag,"requestEmailVerify responseString : "+responseString);

            // A non-200 code gives the user no feedback, but the touch block and overlay are still
            // cleared below.
            if(apiClient.responseCode==200){
                try{
                    JSONObject responseJson = new JSONObject(responseString);

                    // The branches are tried in order, so a true success flag wins over a wait
                    // notice or a message.
                    if(responseJson.has("success") && responseJson.get("success").equals(true)){
                        goToVerificationPage(null);
                    }else if(responseJson.has("nextRequestWait") && responseJson.get("nextRequestWait").equals(true)){
                        // nextRequestTime is in seconds and is scaled to milliseconds, e.g. 90
                        // becomes 90000. It is then shown as 12-hour time with AM/PM in the
                        // device's default zone, and the field is overwritten with nextRequesRcpt.
                        Date nextRequestTime = new Date(responseJson.getLong("nextRequestTime")*1000);
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");

                        Snackbar.make(anchorView,"Please request again after "+sdf.format(nextRequestTime),
                                Snackbar.LENGTH_LONG).show();
                        emailInput.setText(responseJson.getString("nextRequesRcpt"));
                        getCodeButton.setVisibility(View.VISIBLE);
                    }else if(responseJson.has("message")){
                        Snackbar.make(anchorView,responseJson.getString("message"),Snackbar.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    Log.d(logTag,"Response string: "+responseString);
                    e.printStackTrace();
                }
            }

            // Undoes the touch block and overlay set in onPreExecute.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request. Touches stay blocked until onPostExecute
            // clears the flag, so no second request can be started meanwhile.
            AuthHeaderProvider.refresh(RideNVEmail1.this);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}

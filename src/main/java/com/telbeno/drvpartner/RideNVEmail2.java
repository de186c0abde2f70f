/*
 * Second step of email verification: shows the address passed from RideNVEmail1, collects a
 * one-time code typed one character per EditText box in the code layout, and sends it with
 * VerifyOtpTask. The activity is the TextWatcher for every box. beforeTextChanged saves the box's
 * old text in previousText, and afterTextChanged uses it to keep one character per box and to move
 * focus forward; a key listener moves focus back on delete. After a successful check the task
 * opens the phone verification page or the main page, while changeEmail and resendCode return to
 * RideNVEmail1.
 */
package com.telbeno.drvpartner;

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

import app.data.local.prefs.store.AuthHeaderProvider;
import app.driver.ride.ApiRequestClient;
import app.dispatch.mqtt.CoordinateConverter;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.agconnect.auth.AGConnectAuth;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONObject;

//Registration email verification second page
public class RideNVEmail2 extends AppCompatActivity implements TextWatcher {
    public String logTag = getClass().getSimpleName()+"> ";
    public static final int zeroIndex = 0;

    public TextView contentText;
    public LinearLayout progressBar;

    /**
     * Holds the code boxes in layout order. The capacity of 4 is only an initial size; the count
     * comes from the layout's EditText children.
     */
    public ArrayList<EditText> otpBoxes = new ArrayList<>(4);
    /**
     * Written by beforeTextChanged for whichever box is changing, and read by afterTextChanged for
     * the same edit.
     */
    public String previousText;

    /**
     * Carries the original address back so RideNVEmail1 prefills it. backToRecheck becomes the
     * recheckEmail extra that decides whether a reminder shows there, and the flags leave the
     * email page as the only activity in the task.
     */
    public void returnToEmailPage(Boolean backToRecheck) {
        Intent intent = new Intent(this, RideNVEmail1.class);
        intent.putExtra("email",getIntent().getStringExtra("email"));
        intent.putExtra("recheckEmail",backToRecheck);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void changeEmail(View view){
        returnToEmailPage(true);
    }

    public void resendCode(View view){
        returnToEmailPage(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xtvt_o_verify_email2);
        contentText = (TextView) findViewById(R.id.regV2EContent2Tv);
        progressBar = (LinearLayout) findViewById(R.id.regEmailV2ProgressBar);

        if(getIntent().hasExtra("email")){
            String email = getIntent().getStringExtra("email");
            String content = contentText.getText().toString();
            // Appends the address and a period to the text this view already has from the layout.
            contentText.setText(content+email+".");
        }

        // Only obtains one provider's auth instance; the returned object is not kept.
        if(CoordinateConverter.isHmsOnlyAvailable(this)){
            AGConnectAuth.getInstance();
        }else{
            FirebaseAuth.getInstance();
        }

        LinearLayout codeLayout = (LinearLayout) findViewById(R.id.regV2ECodeLayout);
        // Each box is stored at its child position in the layout and gets this activity as its
        // TextWatcher.
        for(int childIndex=0;childIndex<codeLayout.getChildCount();childIndex++){
            View child = codeLayout.getChildAt(childIndex);
            if(child instanceof EditText){
                otpBoxes.add(childIndex,(EditText) child);
                otpBoxes.get(childIndex).addTextChangedListener(this);
            }
        }

        otpBoxes.get(0).requestFocus();

        for(int i=0;i<otpBoxes.size();i++){
            // index is copied to a final local so each listener keeps its own box position.
            final int index = i;

            otpBoxes.get(i).setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Pressing delete in any box but the first moves focus to the previous box,
                    // with the cursor at its end. Returning false leaves the key event unconsumed.
                    if(keyCode==KeyEvent.KEYCODE_DEL && event.getAction()==KeyEvent.ACTION_DOWN){
                        if(index!=0){
                            otpBoxes.get(index-1).requestFocus();
                            otpBoxes.get(index-1).setSelection(otpBoxes.get(index-1).length());
                        }
                    }
                    return false;
                }
            });
        }

        // Starts every box empty and focuses the first. Setting empty text reaches
        // afterTextChanged, which returns early on empty input, so focus stays put.
        clearOtpBoxes();
    }

    /**
     * Static, so callers pass in the activity whose boxes change.
     */
    public static void setBoxesEnabled(RideNVEmail2 context, Boolean enabled){
        for(int i=0;i<context.otpBoxes.size();i++){
            context.otpBoxes.get(i).setEnabled(enabled);
        }
    }

    public final void clearOtpBoxes(){
        for(int i=0;i<otpBoxes.size();i++){
            otpBoxes.get(i).setText("");
        }
        otpBoxes.get(0).requestFocus();
    }

    /**
     * Joins each box's trimmed text in order and accepts only a total of exactly 4 characters;
     * otherwise it returns an empty string. For example, boxes "1","2","","4" join to "124", which
     * has length 3, so the result is empty. checkCode treats an empty result as no code.
     */
    public final String getOtpCode(){
        String code = "";

        for(int i=0;i<otpBoxes.size();i++){
            String partial="";
            if(!otpBoxes.get(i).getText().toString().trim().equals("")){
                partial = otpBoxes.get(i).getText().toString().trim();
            }
            code = code+partial;
            Log.d(logTag,String.format("Code length %d: %d",partial.length(),code.length()));
        }

        if(code.trim().length()!=4){
            code = "";
        }

        return code;
    }

    public void requestEmailVerifyNow(View view) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        previousText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        for(int position=0; position<otpBoxes.size(); position++){
            // Finds the box that owns the edited text by comparing Editable instances.
            if(s==otpBoxes.get(position).getEditableText()){
                if(s.toString().equals("")){
                    return;
                }

                // Two or more characters means a character was typed into a filled box. If the
                // last character differs from the old text, it is the new one and is kept;
                // otherwise the new character went before the old one, so the text minus its last
                // character is kept. With old "3", typing 7 after gives "37" and keeps "7", and
                // typing 7 before gives "73" and also keeps "7". The setText call runs this
                // watcher again with one character, which then moves focus on.
                if(s.length()>=2){
                    String latestChar;
                    latestChar = s.toString().substring(s.length()-1,s.length());
                    if (!latestChar.equals(previousText)) {
                        otpBoxes.get(position).setText(latestChar);
                    } else {
                        otpBoxes.get(position).setText(s.toString().substring(0, s.length() - 1));
                    }
                }else{
                    // A single character moves focus to the next box with the cursor at its end;
                    // the last box keeps focus.
                    if(position != otpBoxes.size()-1) {
                        otpBoxes.get(position + 1).requestFocus();
                        otpBoxes.get(position + 1).setSelection(otpBoxes.get(position + 1).length());
                        return;
                    }
                }
            }
        }
    }

    public void checkCode(View view) {
        if(!getOtpCode().equals("")){
            // Hides the soft keyboard only when it is accepting text, then starts verification; an
            // incomplete code only shows a prompt.
            InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
            if(imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            new VerifyOtpTask(view).execute();
        }else{
            Snackbar.make(view,"Please enter OTP code in the box provided.",Snackbar.LENGTH_LONG).show();
        }
    }

    public class VerifyOtpTask extends AsyncTask<Void, Void, String>{
        public final String logTag = this.getClass().getSimpleName()+"> ";
        public View anchorView;
        public ApiRequestClient apiClient;

        public VerifyOtpTask(View anchor) {
            this.anchorView = anchor;
        }

        @Override
        public String doInBackground(Void... params) {
            String responseString="";

            try{
                apiClient = new ApiRequestClient(RideNVEmail2.this);
                JSONObject requestJson = new JSONObject();
                requestJson.put("module","driver");
                requestJson.put("method","verifyOTPByEmail");
                // getOtpCode is read again here on the worker thread, from the boxes' current
                // text.
                requestJson.put("OTP", getOtpCode());

                responseString = apiClient.sendRequest(requestJson,null);
            }catch (Exception e){
                e.printStackTrace();
            }

            return responseString;
        }

        @Override
        public void onPostExecute(String responseString) {
            Log.d(RideNVEmail2.this.logTag+logTag,"ResponseCode : "+apiClient.responseCode);
            Log.d(RideNVEmail2.this.logTag+logTag,"responseString : "+responseString);

            // A non-200 code gives no feedback, but the touch block and overlay are still restored
            // below.
            if(apiClient.responseCode==200){
                try{
                    JSONObject responseJson = new JSONObject(responseString);

                    if(responseJson.has("success") && responseJson.get("success").equals(true)){
                        Intent intent;
                        // The phone step opens only when phoneVerified is present and false; if it
                        // is absent or true, the main page opens. Either way, the new activity
                        // becomes the only one in its task.
                        if(responseJson.has("phoneVerified") && responseJson.get("phoneVerified").equals(false) ) {
                            intent = new Intent(RideNVEmail2.this, RideOVPhone3.class);
                        }else{
                            intent = new Intent(RideNVEmail2.this, RideAMain.class);
                        }

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }else if(responseJson.has("otp_expired") && responseJson.get("otp_expired").equals(true)){
                        // An expired code re-enables the boxes but keeps their text.
                        Snackbar.make(anchorView,"Sorry, your OTP expired. Please request again.",
                                Snackbar.LENGTH_LONG).show();
                        RideNVEmail2.setBoxesEnabled(RideNVEmail2.this,true);
                    }else if(responseJson.has("message")) {
                        Snackbar.make(anchorView, responseJson.getString("message"), Snackbar.LENGTH_LONG).show();
                        RideNVEmail2.setBoxesEnabled(RideNVEmail2.this, true);
                        clearOtpBoxes();
                    }else if(responseJson.has("success") && responseJson.get("success").equals(false)){
                        Snackbar.make(anchorView,"Sorry, wrong OTP entered.",Snackbar.LENGTH_LONG).show();
                        RideNVEmail2.setBoxesEnabled(RideNVEmail2.this,true);
                        clearOtpBoxes();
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
            // Runs before the request. Touches stay blocked until onPostExecute clears the flag.
            AuthHeaderProvider.refresh(RideNVEmail2.this);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}

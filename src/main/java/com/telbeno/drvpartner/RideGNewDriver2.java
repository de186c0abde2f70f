/*
 * Collects a new driver's personal and bank details, checks them and sends them to the driver API,
 * then opens RideJNewDriver3 with vehicle lookup data taken from the reply. The state and bank
 * fields take no typing and are filled from list dialogs instead. onCreate picks the auth backend
 * and wires the views, and onStart closes the screen when no user is signed in, then refills the
 * fields from a passed-in bundle. Submitting goes button, regPersonalSubmit, SubmitPersonalTask:
 * the task blocks touches, builds and sends the JSON off the UI thread, then parses the reply and
 * restores the screen.
 */
package com.telbeno.drvpartner;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.agconnect.auth.AGConnectAuth;

import app.common.util.log.LogMessageBuilder;
import app.ui.listeners.TextSelectDialogClickListener;
import app.driver.ride.ApiRequestClient;
import app.dispatch.mqtt.CoordinateConverter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RideGNewDriver2 extends AppCompatActivity
{
    /**
     * Prefix for log lines, built from the runtime class name, e.g. "RideGNewDriver2> ".
     */
    public String                                  logTag           = this.getClass().getSimpleName() + "> ";
    public LinearLayout                            progressBar;
    public FirebaseAuth                            firebaseAuth;
    public AGConnectAuth                           huaweiAuth;
    public EditText                                firstNameField, lastNameField, addressField, cityField, districtField, postcodeField, stateField, bankNameField, accountNumberField;
    public RadioGroup                              genderGroup;
    /**
     * Stays null until a radio button is checked, by the user or by onStart from driverInfo;
     * regPersonalSubmit will not send while it is null.
     */
    public String                                  gender           = null;
    /**
     * Bundle from the launching intent used to prefill the form; null when the intent carries no
     * "driverInfo" extra.
     */
    public Bundle                                  driverInfo;
    public List<String>                            bankList         = new ArrayList<>();
    public List<String>                            stateList        = new ArrayList<>();
    /**
     * Holds the most recent selection dialog so onDestroy can dismiss it; each tap on the state or
     * bank field replaces this reference.
     */
    public AlertDialog                             dialog;
    /**
     * Dispatches by view id; only the submit button is handled, so any other view given this
     * listener does nothing.
     */
    public View.OnClickListener submitClickListener = new View.OnClickListener()
    {
        
        
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.reg2BtnSubmit:
                    regPersonalSubmit(v);
            }
        }
    };
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        //get actionbar
        ActionBar actionBar = getSupportActionBar();
        
        //set the action bar title
        actionBar.setTitle("Partner Info");
        
        setContentView(R.layout.activity_g_new_driver_personal);
        
        // Only one of huaweiAuth and firebaseAuth is set here; onStart repeats the same check so
        // it reads the field that was set.
        if (CoordinateConverter.isHmsOnlyAvailable(this)) {
            huaweiAuth = AGConnectAuth.getInstance();
        }
        else {
            firebaseAuth = FirebaseAuth.getInstance();
        }
        
        progressBar     = findViewById(R.id.regProgressBar);
        
        //Get Personal input fields
        firstNameField = findViewById(R.id.reg2PrsFnm);
        lastNameField  = findViewById(R.id.reg2PrsLnm);
        addressField   = findViewById(R.id.reg2PrsAdrs);
        cityField      = findViewById(R.id.reg2PrsCty);
        districtField  = findViewById(R.id.reg2PrsDstr);
        stateField     = findViewById(R.id.reg2PrsStat);
        postcodeField  = findViewById(R.id.reg2PrsPcd);
        bankNameField  = findViewById(R.id.reg2PrsBankName);
        accountNumberField  = findViewById(R.id.reg2PrsAccNo);
        driverInfo      = getIntent().hasExtra("driverInfo") ? getIntent().getBundleExtra("driverInfo") : null;
        
        genderGroup = findViewById(R.id.regGenderGrp);
        genderGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId)
                    {
                        // Any checked id other than the male button is stored as "Female".
                        gender = checkedId == R.id.regMaleBtn ? "Male" : "Female";
                    }
                }
        );
    
        // TYPE_NULL keeps the soft keyboard from opening, so these two fields are meant to be
        // filled through the selection dialogs below.
        stateField.setInputType(InputType.TYPE_NULL);
        bankNameField.setInputType(InputType.TYPE_NULL);
        
        // A list passed by the caller replaces the field; otherwise the two built-in entries are
        // used.
        if (getIntent().hasExtra("stateList")) {
                    stateList = getIntent().getStringArrayListExtra("stateList");
        }
        else {
            stateList.add("Kuala Lumpur");
            stateList.add("Selangor");
        }
    
    
        if (getIntent().hasExtra("bankList")) {
            bankList = getIntent().getStringArrayListExtra("bankList");
        }
        else {
            bankList.add("Maybank");
            bankList.add("Bank Islam");
        }
    
        stateField.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                // A fresh dialog is built on each click from the current list and kept in the
                // dialog field.
                dialog = createSelectionDialog(RideGNewDriver2.this,"Select State", stateList, stateField);
                dialog.show();
            }
        });
    
        // Gaining focus also opens the dialog, so reaching the field by focus, not only by a
        // click, shows the choices.
        stateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus) {
                    stateField.callOnClick();
                }
            }
        });
    
        bankNameField.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                dialog = createSelectionDialog(RideGNewDriver2.this,"Select Bank", bankList, bankNameField);
                dialog.show();
            }
        });
    
        bankNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus) {
                    bankNameField.callOnClick();
                }
            }
        });
        
        findViewById(R.id.reg2BtnSubmit).setOnClickListener(submitClickListener);
    }
    
    
    /**
     * Elements of dialogItems must be Strings, because copying them into a String[] throws
     * ArrayStoreException otherwise. The target field and the same list are handed to
     * TextSelectDialogClickListener, which handles the tapped item.
     */
    public static AlertDialog createSelectionDialog(RideGNewDriver2 context, String title, List dialogItems, EditText textTarget)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
    
        //Title
        builder.setTitle(title);
    
        //Build items
        builder.setItems(
                (String[]) dialogItems.toArray(new String[0]),
                new TextSelectDialogClickListener(context, textTarget, dialogItems));
    
         return builder.create();
    }
    
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Dismissing a dialog that is still showing when the activity is destroyed avoids
        // Android's leaked window error.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // finish() does not stop this method, so the prefill below still runs before the activity
        // closes.
        if (CoordinateConverter.isHmsOnlyAvailable(this)) {
            if (huaweiAuth.getCurrentUser() == null) {
                this.finish();
            }
        }
        else {
            if (firebaseAuth.getCurrentUser() == null) {
                Log.d(logTag, LogMessageBuilder.begin("Current User Null: ").append(firebaseAuth.getCurrentUser()).toString());
                this.finish();
            }
        }
        
        // Runs on every onStart, so coming back to this screen overwrites any edits with the
        // driverInfo values.
        if (driverInfo != null) {
            firstNameField.setText(driverInfo.getString("firstName"));
            lastNameField.setText(driverInfo.getString("lastName"));
            addressField.setText(driverInfo.getString("address"));
            cityField.setText(driverInfo.getString("city"));
            districtField.setText(driverInfo.getString("district"));
            postcodeField.setText(driverInfo.getString("postalcode"));
            stateField.setText(driverInfo.getString("state"));
            bankNameField.setText(driverInfo.getString("bankName"));
            accountNumberField.setText(driverInfo.getString("accNo"));
            
            int genderBtnId;
            // Any gender value other than "Male" checks the female button; check() fires the
            // listener set in onCreate, which fills the gender field.
            if (driverInfo.getString("gender").equals("Male")) {
                genderBtnId = R.id.regMaleBtn;
            }
            else {
                genderBtnId = R.id.regFemaleBtn;
            }
            genderGroup.check(genderBtnId);
        }
    }
    
    
    public void regPersonalSubmit(View submitBtn)
    {
        // Fields are checked in this order and the loop stops at the first blank one.
        EditText[]    textFields = new EditText[]{
                firstNameField, lastNameField, addressField, cityField,
                districtField, postcodeField, stateField, bankNameField, accountNumberField
        };
        String        fieldValue = null;
        boolean   allFilled       = true;
        
        for (EditText entry : textFields) {
            fieldValue = entry.getText().toString().trim();
            // Writes the trimmed text back so the request sends trimmed values, e.g. "  Ali "
            // becomes "Ali"; fields after the first blank are left untrimmed.
            entry.setText(fieldValue);
            
            // A field holding only spaces trims to "" and counts as blank.
            if (fieldValue.length() <= 0) {
                allFilled = false;
                break;
            }
        }
        
        // Blank fields are reported before a missing gender, so only one message shows per tap.
        if (!allFilled) {
            Snackbar.make(submitBtn, "Please fill all the blanks.", Snackbar.LENGTH_LONG).show();
            return ;
        }
        else if (gender == null) {
            Snackbar.make(submitBtn, "Please select your gender.", Snackbar.LENGTH_LONG).show();
            return ;
        }
        // An AsyncTask instance can be executed only once, so each submit creates a new task.
        SubmitPersonalTask submitPersonalTask = new SubmitPersonalTask();
        submitPersonalTask.execute();
    }
    
    
    
    
    
    /**
     * Inner, non-static class: it reads the activity's fields and window directly; onPreExecute
     * and onPostExecute run on the UI thread, doInBackground on a worker thread.
     */
    public class SubmitPersonalTask extends AsyncTask<Void, Void, String>
    {
        public final String logTag = getClass().getSimpleName() + "> ";
    
        public ApiRequestClient apiClient;
    
    
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        
            // FLAG_NOT_TOUCHABLE makes the window ignore touches while the request runs, so the
            // form cannot be edited or submitted again; onPostExecute clears it.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        
            progressBar.setVisibility(View.VISIBLE);
        }
    
    
        @Override
        public String doInBackground(Void... mParams)
        {
            // Returned unchanged if building or sending the request throws.
            String responseString = "";
        
            try {
                // Kept in a field so onPostExecute can read the HTTP response code from the same
                // client.
                apiClient = new ApiRequestClient(RideGNewDriver2.this);
                
                JSONObject requestBody = new JSONObject();
                requestBody.put("module", "driver");
                requestBody.put("method", "newDriverPersonal");
                // Values are read after regPersonalSubmit trimmed them; gender is sent under
                // "drvGender" and the postcode under "postCode", not the key names used in
                // driverInfo.
                requestBody.put("firstName", firstNameField.getText().toString());
                requestBody.put("lastName", lastNameField.getText().toString());
                requestBody.put("drvGender", gender);
                requestBody.put("address", addressField.getText().toString());
                requestBody.put("city", cityField.getText().toString());
                requestBody.put("district", districtField.getText().toString());
                requestBody.put("postCode", postcodeField.getText().toString());
                requestBody.put("state", stateField.getText().toString());
                requestBody.put("bankName", bankNameField.getText().toString());
                requestBody.put("accNo", accountNumberField.getText().toString());
                // Sent as a fixed number with every request.
                requestBody.put("BuildVersion", 35);
                
                responseString = apiClient.sendRequest(requestBody, null);
                Log.d(RideGNewDriver2.this.logTag, "Sent request: " + requestBody.getString("method"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        
            return responseString;
        }
        
        
        @Override
        public void onPostExecute(String responseString)
        {
            // Combined tag, e.g. "RideGNewDriver2> SubmitPersonalTask> ".
            final String responseTag = RideGNewDriver2.this.logTag + this.logTag;
    
            LogMessageBuilder.logResponseCode(LogMessageBuilder.begin("newDriver ResponseCode : "), apiClient.responseCode, responseTag);
        
            // Only a 200 reply is parsed; any other code just restores the screen, leaving the
            // user on the form to try again.
            if (apiClient.responseCode == 200) {
                try {
                    JSONObject      jsonObject      = new JSONObject(responseString);
                    // equals(true) matches only a JSON boolean true; a string "true" or the number
                    // 1 does not start the next screen.
                    if (jsonObject.has("success") && jsonObject.get("success").equals(true)) {
                        // Each optional key below becomes an extra only when present and, for
                        // lists, non-empty.
                        Intent next = new Intent(RideGNewDriver2.this, RideJNewDriver3.class);
    
                        if (jsonObject.has("year")) {
                            next.putExtra("year", jsonObject.getString("year"));
                        }
    
                        if (jsonObject.has("vhcTypes")) {
                            JSONArray vhcTypes = jsonObject.getJSONArray("vhcTypes");
                            if (vhcTypes.length() > 0) {
                                // HashMap is Serializable, so it can travel as an intent extra.
                                // For example [{"id":1,"name":"Car"}] becomes {1="Car"}; a
                                // repeated id keeps the last name.
                                HashMap<Integer, String> vhcTypeMap  = new HashMap<>();
                                JSONObject                    vhcTypeEntry;
    
                                for (int i = 0; i < vhcTypes.length(); i++) {
                                    vhcTypeEntry = vhcTypes.getJSONObject(i);
                                    vhcTypeMap.put(vhcTypeEntry.getInt("id"), vhcTypeEntry.getString("name"));
                                }
    
                                next.putExtra("vhcTypes", vhcTypeMap);
                            }
                        }
    
                        if (jsonObject.has("brands")) {
                            JSONArray brands = jsonObject.getJSONArray("brands");
                            if (brands.length() > 0) {
                                HashMap<Integer, String> brandMap = new HashMap<>();
                                JSONObject brand;
    
                                for (int i = 0; i < brands.length(); i++) {
                                    brand = brands.getJSONObject(i);
                                    brandMap.put(brand.getInt("id"), brand.getString("name"));
                                }
    
                                next.putExtra("brands", brandMap);
                            }
                        }
    
                        if (jsonObject.has("models")) {
                            // "models" is an object keyed by brand id, each holding an array of
                            // models, e.g. {"3":[{"modelID":7,"modelName":"X"}]} becomes
                            // {3={7="X"}}.
                            JSONObject fullModelList = jsonObject.getJSONObject("models");
                            if (fullModelList.length() > 0) {
                                HashMap<Integer, HashMap<Integer, String>> modelMap      = new HashMap<>();
                                HashMap<Integer, String>                   partialList;
                                Iterator<String>            modelIter = fullModelList.keys();
                                JSONArray                                  modelList;
                                JSONObject                                 modelRow;
                                String  modelBrandID;
    
                                while (modelIter.hasNext()) {
                                    modelBrandID = modelIter.next();
                                    modelList = fullModelList.getJSONArray(modelBrandID);
                                    partialList = new HashMap<>();
    
                                    for (int i = 0; i < modelList.length(); i++) {
                                        modelRow = modelList.getJSONObject(i);
                                        partialList.put(modelRow.getInt("modelID"), modelRow.getString("modelName"));
                                    }
    
                                    // Integer.valueOf throws NumberFormatException for a
                                    // non-numeric key; the catch below then skips starting the
                                    // next screen.
                                    modelMap.put(Integer.valueOf(modelBrandID), partialList);
                                }
                                next.putExtra("models", modelMap);
                            }
                        }
    
                        if (jsonObject.has("colors")) {
                            JSONArray colorList = jsonObject.getJSONArray("colors");
                            if (colorList.length() > 0) {
                                // Keyed by the "model" string, so two entries for the same model
                                // keep only the later color.
                                HashMap<String, String>    colorMap        = new HashMap<>();
                                JSONObject                 colorEntry;
    
                                for (int i = 0; i < colorList.length(); i++) {
                                    colorEntry = colorList.getJSONObject(i);
                                    colorMap.put(colorEntry.getString("model"), colorEntry.getString("color"));
                                }
    
                                next.putExtra("colors", colorMap);
                            }
                        }
    
                        if (jsonObject.has("vehicleInfo")) {
                            JSONObject   vehicleJSONObject = jsonObject.getJSONObject("vehicleInfo");
                            // Every vehicleInfo value is copied as a string; getString turns
                            // numbers into text, e.g. 2019 becomes "2019".
                            Bundle       vehicleBundle     = new Bundle();
                            Iterator<String> keyIter           = vehicleJSONObject.keys();
                            String           key;
    
                            while (keyIter.hasNext()) {
                                key = keyIter.next();
                                vehicleBundle.putString(key, vehicleJSONObject.getString(key));
                            }
    
                            next.putExtra("vehicleInfo", vehicleBundle);
                        }
    
                        // Together these flags clear the current task, so Back from the next
                        // screen does not return to this form.
                        next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        RideGNewDriver2.this.startActivity(next);
                    }
    
                    // The reply is logged whether or not it reported success.
                    Log.d(logTag, "Response string: " + responseString);
                } catch (Exception e) {
                    Log.d(logTag, "Response string: " + responseString);
                    e.printStackTrace();
                }
            }
        
            // Runs on every outcome, re-enabling touches and hiding the progress bar.
            RideGNewDriver2.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            RideGNewDriver2.this.progressBar.setVisibility(View.INVISIBLE);
        }
        
    }
    
}

/*
 * Collects a driver's vehicle details (plate, type, brand, model, colour and year) and submits
 * them to the backend as a "newVehicle" request. The picker lists come from maps passed in the
 * launching Intent. Each read-only field opens a single-choice dialog, and the chosen name is
 * mapped back to its id in vehicleTypeId, brandId or modelId, which the background task sends
 * instead of the display text. Picking a brand rebuilds modelNames from modelMap, so a brand must
 * be chosen before the model picker has entries. onStart finishes the activity when no user is
 * signed in, and fills the fields once from a "vehicleInfo" bundle. A successful response opens
 * RideKNewDriver4 in a fresh task, carrying the returned ids and document info.
 */
package com.telbeno.drvpartner;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.agconnect.auth.AGConnectAuth;

import app.ui.listeners.DismissDialogClickListener;
import app.driver.ride.ApiRequestClient;
import app.dispatch.mqtt.CoordinateConverter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Its fields are public and shared by the listeners set up in onCreate and by the inner
 * NewVehicleTask, which reads the inputs and ids straight from this activity.
 */
public class RideJNewDriver3 extends AppCompatActivity {

    public String logTag = this.getClass().getSimpleName() + "> ";
    /**
     * onCreate sets only one of firebaseAuth and agConnectAuth, depending on
     * CoordinateConverter.isHmsOnlyAvailable; the other stays null, so any use must test the same
     * condition first, as onStart does.
     */
    public FirebaseAuth firebaseAuth;

    public AGConnectAuth agConnectAuth;

    /**
     * Attached to the register button in onStart; clicks from any other view id are ignored.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.reg3ValBtnRegister) {
                reg3Submit(v);
            }
        }
    };
    public LinearLayout progressBar;
    public EditText plateInput, typeInput, brandInput, modelInput, colorInput, yearInput;
    /**
     * These defaults are replaced in onCreate by the sorted values of vehicleTypeMap and brandMap,
     * so without the Intent extras both lists end up empty, because the maps start empty.
     */
    public List<String> vehicleTypeNames = Arrays.asList("Sedan", "HashBack", "MPV");
    public List<String> brandNames = Arrays.asList("Toyota", "Proton", "Honda");
    /**
     * Holds only the models of the currently selected brand; it is refilled when a brand is picked
     * and during the onStart prefill.
     */
    public List<String> modelNames = new ArrayList<>();
    public List<String> colorNames = new ArrayList<>();
    public List<String> yearNames = new ArrayList<>();
    public Bundle vehicleInfoBundle;
    public HashMap<Integer, String> vehicleTypeMap = new HashMap<>();
    public HashMap<Integer, String> brandMap = new HashMap<>();
    /**
     * Keyed by brand id; each value maps a model id to its model name.
     */
    public HashMap<Integer, HashMap<Integer, String>> modelMap = new HashMap<>();
    /**
     * Only the values are shown and sent; the picked colour travels as its display text, not as a
     * key.
     */
    public HashMap<String, String> colorMap = new HashMap<>();
    /**
     * Set by the pickers or the onStart prefill and null until then; these ids, not the field
     * texts, go into the request.
     */
    public Integer vehicleTypeId, brandId, modelId;
    /**
     * Only the most recently shown dialog is kept, so onDestroy can dismiss it.
     */
    public AlertDialog currentDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle("Vehicle Info");
        setContentView(R.layout.activity_j_new_driver_vehicle);
        if (CoordinateConverter.isHmsOnlyAvailable(this)) agConnectAuth = AGConnectAuth.getInstance();
        else firebaseAuth = FirebaseAuth.getInstance();
        progressBar = findViewById(R.id.regProgressBar);
        plateInput = (findViewById(R.id.reg3VhcPlt));
        typeInput = (findViewById(R.id.reg3VhcTyp));
        brandInput = (findViewById(R.id.reg3VhcBrd));
        modelInput = (findViewById(R.id.reg3VhcMdl));
        colorInput = (findViewById(R.id.reg3VhcClr));
        yearInput = (findViewById(R.id.reg3VhcMafctr));
        // A present "vehicleInfo" bundle is read once in onStart to prefill the form, then
        // cleared.
        vehicleInfoBundle = getIntent().hasExtra("vehicleInfo") ? getIntent().getBundleExtra("vehicleInfo") : null;
        // The "year" extra arrives as a string and must be numeric; with a value Y, the loop below
        // lists Y, Y-1 … Y-14, newest first.
        int year = getIntent().hasExtra("year") ? Integer.valueOf(getIntent().getStringExtra("year")) : Calendar.getInstance().get(Calendar.YEAR);
        // Offer the last 15 manufacturing years
        for (int i = year; i > year - 15; i--) yearNames.add(String.valueOf(i));
        // The extra must be a serialized HashMap; the key and value types inside it are not
        // checked by this cast.
        vehicleTypeMap = getIntent().hasExtra("vhcTypes") ? (HashMap<Integer, String>) getIntent().getSerializableExtra("vhcTypes") : vehicleTypeMap;
        // The dialog shows names in alphabetical order, so its index "which" points into
        // vehicleTypeNames, not into the map, and the id has to be found again by name.
        vehicleTypeNames = new ArrayList<>(vehicleTypeMap.values());
        Collections.sort(vehicleTypeNames);
        brandMap = getIntent().hasExtra("brands") ? (HashMap<Integer, String>) getIntent().getSerializableExtra("brands") : brandMap;
        brandNames = new ArrayList<>(brandMap.values());
        Collections.sort(brandNames);
        modelMap = getIntent().hasExtra("models") ? (HashMap<Integer, HashMap<Integer, String>>) getIntent().getSerializableExtra("models") : modelMap;
        colorMap = getIntent().hasExtra("colors") ? (HashMap<String, String>) getIntent().getSerializableExtra("colors") : colorMap;
        colorNames = new ArrayList<>(colorMap.values());
        Collections.sort(colorNames);
        // TYPE_NULL keeps the soft keyboard closed, so tapping the field only opens the picker
        // dialog.
        typeInput.setInputType(InputType.TYPE_NULL);
        typeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RideJNewDriver3.this);
                builder.setTitle("Select Vehicle Type")
                        .setItems(vehicleTypeNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Scans the map for the entry whose name matches the picked one.
                                // If several entries share a name, the first one in HashMap order
                                // wins.
                                Iterator<Map.Entry<Integer, String>> iterator = vehicleTypeMap.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<Integer, String> next = iterator.next();
                                    if (next.getValue() == vehicleTypeNames.get(which)) {
                                        vehicleTypeId = next.getKey();
                                        break;
                                    }
                                }
                                typeInput.setText(vehicleTypeNames.get(which));
                            }
                        });
                currentDialog = builder.show();

            }
        });

        // Focus can arrive without a click, for example through keyboard navigation; this opens
        // the same picker, so the user never types into the field.
        typeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    typeInput.callOnClick();
            }
        });

        yearInput.setInputType(InputType.TYPE_NULL);
        yearInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RideJNewDriver3.this);
                builder.setTitle("Select Vehicle Year")
                        .setItems(yearNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                yearInput.setText(yearNames.get(which));
                            }
                        });
                currentDialog = builder.show();

            }
        });
        yearInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    yearInput.callOnClick();
            }
        });

        brandInput.setInputType(InputType.TYPE_NULL);
        brandInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RideJNewDriver3.this);
                builder.setTitle("Select Vehicle Brand")
                        .setItems(brandNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Model and colour are cleared because the earlier choices may not
                                // belong to the newly chosen brand.
                                modelInput.setText("");
                                colorInput.setText("");
                                modelNames.clear();
                                Iterator<Map.Entry<Integer, String>> iterator = brandMap.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<Integer, String> next = iterator.next();
                                    if (next.getValue() == brandNames.get(which)) {
                                        brandId = next.getKey();
                                        break;
                                    }
                                }
                                // Loads the chosen brand's models, sorted for display. If modelMap
                                // has no entry for brandId, modelNames stays empty after the clear
                                // above, and the model picker shows no items.
                                Iterator<Map.Entry<Integer, HashMap<Integer, String>>> modelIterator = modelMap.entrySet().iterator();
                                while (modelIterator.hasNext()) {
                                    Map.Entry<Integer, HashMap<Integer, String>> next = modelIterator.next();
                                    if (Objects.equals(next.getKey(), brandId)) {
                                        modelNames = new ArrayList<>(next.getValue().values());
                                        Collections.sort(modelNames);
                                        break;
                                    }
                                }
                                brandInput.setText(brandNames.get(which));
                            }
                        });
                currentDialog = builder.show();

            }
        });
        brandInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) brandInput.callOnClick();
            }
        });

        modelInput.setInputType(InputType.TYPE_NULL);
        modelInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RideJNewDriver3.this);
                builder.setTitle("Select Vehicle Model")
                        .setItems(modelNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                colorInput.setText("");
                                // This callback can run only when modelNames has items, and
                                // modelNames is filled only from an existing modelMap entry for
                                // brandId, so this get finds a map.
                                Iterator<Map.Entry<Integer, String>> iterator = modelMap.get(brandId).entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<Integer, String> next = iterator.next();
                                    if (next.getValue() == modelNames.get(which)) {
                                        modelId = next.getKey();
                                        break;
                                    }
                                }
                                modelInput.setText(modelNames.get(which));
                            }
                        });
                currentDialog = builder.show();

            }
        });
        modelInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) modelInput.callOnClick();
            }
        });


        colorInput.setInputType(InputType.TYPE_NULL);
        colorInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RideJNewDriver3.this);
                builder.setTitle("Select Vehicle Color")
                        .setItems(colorNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                colorInput.setText(colorNames.get(which));
                            }
                        });
                currentDialog = builder.show();

            }
        });

        colorInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) colorInput.callOnClick();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing avoids a leaked-window error once the activity
        // is gone.
        if (currentDialog != null) if (currentDialog.isShowing()) currentDialog.dismiss();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Tests the same condition as onCreate, so only the auth handle that was set is used.
        // finish() does not return early, so the rest of onStart still runs.
        if (CoordinateConverter.isHmsOnlyAvailable(this)) {
            if (agConnectAuth.getCurrentUser() == null) finish();
        } else {
            if (firebaseAuth.getCurrentUser() == null) {
                Log.d(logTag, "Current User Null: " + firebaseAuth.getCurrentUser());
                finish();
            }
        }

        if (vehicleInfoBundle != null) {
            // Each of these must be a numeric string; the parses sit before the try below.
            vehicleTypeId = Integer.valueOf(vehicleInfoBundle.getString("vType"));
            brandId = Integer.valueOf(vehicleInfoBundle.getString("vBrand"));
            modelId = Integer.valueOf(vehicleInfoBundle.getString("vModel"));
            try {
                plateInput.setText(vehicleInfoBundle.getString("regNo"));
                colorInput.setText(vehicleInfoBundle.getString("vColor"));
                yearInput.setText(vehicleInfoBundle.getString("vYear"));

                String vType = "";
                // Reverse lookup from id to name; if the id is not in the map, the field is shown
                // empty.
                Iterator<Map.Entry<Integer, String>> iterator = vehicleTypeMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, String> next = iterator.next();
                    if (Objects.equals(next.getKey(), vehicleTypeId)) {
                        vType = next.getValue();
                        break;
                    }
                }
                typeInput.setText(vType);

                String vBrand = "";
                Iterator<Map.Entry<Integer, String>> brandIterator = brandMap.entrySet().iterator();
                while (brandIterator.hasNext()) {
                    Map.Entry<Integer, String> next = brandIterator.next();
                    if (Objects.equals(next.getKey(), brandId)) {
                        vBrand = next.getValue();
                        break;
                    }
                }
                brandInput.setText(vBrand);
                // Rebuilding modelNames here lets the model picker work without choosing the brand
                // again.
                HashMap<Integer, String> models = modelMap.get(brandId);
                modelNames = new ArrayList<>(models.values());
                String vModel = "";
                Iterator<Map.Entry<Integer, String>> modelIterator = models.entrySet().iterator();
                while (modelIterator.hasNext()) {
                    Map.Entry<Integer, String> next = modelIterator.next();
                    if (Objects.equals(next.getKey(), modelId)) {
                        vModel = next.getValue();
                        break;
                    }
                }
                modelInput.setText(vModel);


            } catch (Exception e) {
                // A failure, such as brandId having no entry in modelMap, stops the prefill at
                // that point; fields already set keep their values.
                e.printStackTrace();
            }

            // Prefilled once, so a later start keeps the driver's own changes.
            vehicleInfoBundle = null;
        }
        // Attached on every start; setting the listener again replaces the earlier one.
        findViewById(R.id.reg3ValBtnRegister).setOnClickListener(clickListener);
    }

    public void reg3Submit(View view) {
        // Fields are checked in this order. Each is trimmed in place, so the trimmed text is also
        // what gets sent, and the loop stops at the first empty field.
        EditText[] regInputs = {plateInput, typeInput, brandInput, modelInput, colorInput, yearInput};
        boolean isFulfilled = true;
        for (EditText eField : regInputs) {
            eField.setText(eField.getText().toString().trim());
            if (eField.getText().toString().length() <= 0 && isFulfilled) {
                isFulfilled = false;
                break;
            }
        }
        if (!isFulfilled) {
            Snackbar.make(view, "Please fill all the blanks.", Snackbar.LENGTH_LONG).show();
        } else {
            // Each submit creates a new task, because an AsyncTask instance can execute only once.
            new NewVehicleTask().execute();
        }

    }

    public class NewVehicleTask extends AsyncTask<Void, Void, Object> {
        public final String logTag = NewVehicleTask.class.getSimpleName() + "> ";
        public ApiRequestClient apiClient;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // FLAG_NOT_TOUCHABLE blocks all touches on the window while the request runs, so the
            // form cannot be submitted twice; onPostExecute clears it on every path.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Void[] objects) {
            // On any exception the empty string is returned, and onPostExecute decides what to do
            // from apiClient.responseCode alone.
            String response = "";
            try {
                apiClient = new ApiRequestClient(RideJNewDriver3.this);
                // Whitespace and hyphens are stripped from the plate, so "WXY 12-34" is sent as
                // "WXY1234".
                String vhcRegNo = plateInput.getText().toString().replaceAll(("\\s+"), "").replaceAll("-", "");
                JSONObject reg3Data = new JSONObject();
                reg3Data.put("module", "driver");
                reg3Data.put("method", "newVehicle");
                reg3Data.put("vhcRegNo", vhcRegNo);
                // Type, brand and model go out as the ids chosen in the pickers; colour and year
                // go as their displayed text.
                reg3Data.put("vhcType", vehicleTypeId);
                reg3Data.put("vhcBrands", brandId);
                reg3Data.put("vhcModels", modelId);
                reg3Data.put("vhcColor", colorInput.getText().toString());
                reg3Data.put("vhcYears", yearInput.getText().toString());

                response = apiClient.sendRequest(reg3Data, null);
                Log.d(RideJNewDriver3.this.logTag, "Sent request: " + reg3Data.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        public void onPostExecute(Object o) {
            String responseStr = (String) o;
            String jLogTag = RideJNewDriver3.this.logTag + logTag;
            Log.d(jLogTag, "newDriver ResponseCode : " + apiClient.responseCode);
            // Only HTTP 200 is parsed. Any other code skips straight to restoring the window, with
            // no message shown.
            if (apiClient.responseCode == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject responseObject = new JSONObject(responseStr);
                    // get returns a Boolean for a JSON true, so only a real boolean true passes;
                    // the string "true" or the number 1 falls through to the error branch.
                    if (responseObject.has("success") && responseObject.get("success").equals(true)) {
                        Log.d(logTag, "Response string: " + responseStr);
                        Intent regIntent = new Intent(RideJNewDriver3.this, RideKNewDriver4.class);
                        if (responseObject.has("driverID"))
                            regIntent.putExtra("driverID", responseObject.getInt("driverID"));
                        if (responseObject.has("vehicleID"))
                            regIntent.putExtra("vehicleID", responseObject.getInt("vehicleID"));
                        // Each key under "docs" is copied as a string into a Bundle passed on as
                        // "docsInfo".
                        if (responseObject.has("docs")) {
                            JSONObject docsObject = responseObject.getJSONObject("docs");
                            Bundle bundle = new Bundle();
                            Iterator<String> iterator = docsObject.keys();
                            while (iterator.hasNext()) {
                                String next = iterator.next();
                                bundle.putString(next, docsObject.getString(next));
                            }
                            regIntent.putExtra("docsInfo", bundle);
                        }
                        // CLEAR_TASK together with NEW_TASK removes this activity and the rest of
                        // the stack, so Back does not lead into the registration steps again.
                        regIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(regIntent);

                    } else {
                        String errorMsg;
                        // The server's own error text is preferred; the fixed message is used only
                        // when the response has no "error" key.
                        if (responseObject.has("error"))
                            errorMsg = responseObject.getString("error");
                        else
                            errorMsg = "Sorry, your National ID or phone number already registered in our system!";
                        Log.d(logTag, "Response string: " + responseStr);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RideJNewDriver3.this);
                        alertDialogBuilder.setTitle("Oops!").setMessage(errorMsg).setPositiveButton("OK", new DismissDialogClickListener(this));
                        // Stored in currentDialog so onDestroy can dismiss it if the activity goes
                        // away while it is open.
                        currentDialog = alertDialogBuilder.show();

                    }
                } catch (Exception e) {
                    // A malformed response is only logged; the user sees no message, and the
                    // window is restored below.
                    Log.d(logTag, "Response string: " + responseStr);
                    e.printStackTrace();
                }
            }
            // Runs whatever the response, re-enabling touches and hiding the progress view shown
            // in onPreExecute.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}

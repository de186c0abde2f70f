/*
 * Runs the first partner registration screen on Android: it checks for a signed-in account, fills
 * the form, gets a profile photo, validates the input and posts it in the background. A saved
 * thumbnail can be downloaded on a worker thread, or the user can pick a gallery image, which is
 * turned upright from its EXIF tag, scaled to 300 pixels wide and stored as Base64 JPEG. The
 * download thread, the picker result and the upload task share photoBase64 and picUpdated.
 * regSubmit must set phoneNumber before DriverRegisterTask reads it. onStart must run before
 * regOut on the HMS path, because only onStart creates huaweiAuthService.
 */
package com.telbeno.drvpartner;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.firebase.ui.auth.AuthUI;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import de.hdodenhof.circleimageview.CircleImageView;

import app.dispatch.mqtt.CoordinateConverter;
import app.driver.ride.ApiRequestClient;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * First registration step for a partner. It can prefill from the "driverBasic" extra, collects
 * short name, national ID, phone and photo, posts them through ApiRequestClient, and on success opens
 * RideGNewDriver2. Only one of agConnectAuth and firebaseAuth is ever set, chosen by
 * CoordinateConverter.isHmsOnlyAvailable, so every later branch must repeat that same check before using
 * either.
 */
public class RideGNewDriver1 extends AppCompatActivity {
    /**
     * Built from the runtime class name. DriverRegisterTask declares its own logTag, which hides
     * this one inside the inner class, so the task writes RideGNewDriver1.this.logTag when it
     * needs the outer tag.
     */
    public String logTag = this.getClass().getSimpleName() + "> ";
    public FirebaseAuth firebaseAuth;
    public AGConnectAuth agConnectAuth;
    /**
     * Assigned only in onStart on the HMS path. The HMS branch of regOut calls cancelAuthorization
     * on it, so that branch relies on onStart having run first.
     */
    public HuaweiIdAuthService huaweiAuthService;
    public EditText shortNameField;
    public EditText natIdField;
    public EditText phoneField;
    public TextView signOutText;
    public ConstraintLayout mainLayout;
    public CheckBox agreeCheckBox;
    public AlertDialog alertDialog;
    public LinearLayout progressBar;
    /**
     * The E.164 form of the typed number. regSubmit writes it just before starting the upload
     * task, and doInBackground reads it.
     */
    public String phoneNumber;
    public CircleImageView photoView;
    /**
     * Base64 JPEG of the current photo, written by the thumbnail thread or by onActivityResult.
     * regSubmit only needs it to be non-null, but it is uploaded only when picUpdated is true.
     */
    public String photoBase64;
    /**
     * Becomes true once the user picks a gallery image. It stops the thumbnail thread from
     * replacing that image and tells the server whether drvPic is included. It starts as false so
     * the unboxing in !picUpdated never meets a null.
     */
    public Boolean picUpdated = false;
    /**
     * Holds the "driverBasic" extra, or null when the launching intent has none, in which case the
     * form starts empty.
     */
    public Bundle driverBundle;

    /**
     * One listener serves the register button, the sign-out label and the photo view, and picks
     * the action by view id. Any other id is ignored.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.reg1ValBtnRegister:
                    regSubmit(v);
                    break;
                case R.id.reg1ValBtnOut:
                    regOut(v);
                    break;
                case R.id.drvPic:
                    getPicFromStorage(v);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setTitle("Partner Registration");

        setContentView(R.layout.activity_g_new_driver_check);

        // The backend is chosen once here. onStart and regOut repeat the same check instead of
        // testing which field is null.
        if(CoordinateConverter.isHmsOnlyAvailable(RideGNewDriver1.this)){
            agConnectAuth =  AGConnectAuth.getInstance();
        }
        else{
            firebaseAuth =  FirebaseAuth.getInstance();
        }

        Log.d(logTag,"Im here");
        signOutText = (TextView) findViewById(R.id.reg1ValBtnOut);
        progressBar = (LinearLayout) findViewById(R.id.regProgressBar);
        shortNameField = (EditText) findViewById(R.id.reg1ShortName);
        natIdField = (EditText) findViewById(R.id.reg1NatID);

        phoneField = (EditText) findViewById(R.id.reg1PhoneNo);
        mainLayout = (ConstraintLayout) findViewById(R.id.rideGMainLayout);
        agreeCheckBox = (CheckBox) findViewById(R.id.reg1ValAgree);
        photoView = (CircleImageView) findViewById(R.id.drvPic);

        driverBundle = (getIntent().hasExtra("driverBasic")) ? getIntent().getBundleExtra("driverBasic") : null;
        if (driverBundle != null) {
            shortNameField.setText(driverBundle.getString("driverSName"));
            natIdField.setText(driverBundle.getString("driverNatID"));
            phoneField.setText(driverBundle.getString("driverPhone"));
            // The thumbnail is fetched only when driverThumb is non-empty. Its value is appended
            // as a path to the fixed server address used on the next line.
            if (!driverBundle.getString("driverThumb").equals("")) {
                // The download runs on a plain thread because Android does not allow network
                // access on the main thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            URL urlConnect = new URL("https://api.rides.example/" + driverBundle.getString("driverThumb"));
                            HttpURLConnection conn = (HttpURLConnection) urlConnect.openConnection();
                            conn.setUseCaches(true);
                            InputStream inputStream = conn.getInputStream();
                            // Decode Bitmap
                            final Bitmap thumbBitmap = BitmapFactory.decodeStream(inputStream);
                            // The view may only be touched on the UI thread. picUpdated is read
                            // when the runnable runs, so an image picked during the download is
                            // not overwritten.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!picUpdated) photoView.setImageBitmap(thumbBitmap);
                                }
                            });
                            // The download is re-encoded as JPEG quality 100, the same format the
                            // picker path uses. This fills photoBase64, so a prefilled photo
                            // passes regSubmit's photo check even though doInBackground does not
                            // send it.
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            if (!picUpdated) photoBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }

        photoView.setOnClickListener(clickListener);
        findViewById(R.id.reg1ValBtnRegister).setOnClickListener(clickListener);
        findViewById(R.id.reg1ValBtnOut).setOnClickListener(clickListener);
    }

    /**
     * Returns a new bitmap turned by angle degrees, with filtering on. For 90 or 270 the sides
     * swap, so a 400x300 source becomes 300x400.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle){
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * If the permission is missing, the request is sent and the second check fails, so no picker
     * opens now. Once permission is granted, onRequestPermissionsResult calls this again with a
     * null view, which the method never reads.
     */
    public void getPicFromStorage(View view) {
        if (!checkPermission()) {
            requestPermission();
        }
        if (checkPermission()) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            Log.d(logTag, "getPicFromStorage Invoked");
            // Request code 1 is the value onActivityResult matches to recognise this pick.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(logTag, String.format("onActivityResult requestCode: %d, resultCode: %d", requestCode, resultCode));
        // resultCode is not checked. A pick that returns no data intent is skipped by the null
        // test.
        if (requestCode == 1 && data != null) {
            Uri imageUri;
            imageUri = data.getData();
            // The DATA column gives a file path, which both BitmapFactory.decodeFile and
            // ExifInterface below need.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = this.getContentResolver().query(imageUri, filePathColumn, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(filePathColumn[0]);
            cursor.moveToFirst();
            String imagePath = cursor.getString(column_index);
            cursor.close();
            // An item with no file path (such as a cloud item) is left out, as a cancelled pick is.
            if (imagePath == null) return;
            // Takes the text after the last dot, so "/sdcard/DCIM/a.jpg" gives "jpg". A path with
            // no dot gives the whole path, and the match below is case-sensitive, so "JPG" is
            // rejected.
            String fileExt = imagePath.substring(imagePath.lastIndexOf(".") + 1);
            Log.d(logTag, "filePath: " + fileExt);
            if (fileExt.equals("img") || fileExt.equals("jpg") || fileExt.equals("jpeg") || fileExt.equals("gif") || fileExt.equals("png")) {
                Bitmap pictureSnap = BitmapFactory.decodeFile(imagePath);
                if (pictureSnap == null) return;   // a file that cannot be read is left out too
                ExifInterface exif = null;
                try {
                    exif = new ExifInterface(imagePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // With no readable EXIF data the orientation counts as undefined, and the switch
                // leaves the bitmap as decoded.
                int orientation = exif == null ? ExifInterface.ORIENTATION_UNDEFINED : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        pictureSnap = rotateBitmap(pictureSnap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        pictureSnap = rotateBitmap(pictureSnap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        pictureSnap = rotateBitmap(pictureSnap, 270);
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }

                // The width is fixed at 300 and the height follows the aspect ratio. A 4000x3000
                // image gives ratio 1.333 and height round(225.0) = 225, while a 3000x4000 image
                // gives ratio 0.75 and height 400.
                float ratio = pictureSnap.getWidth() / (float) pictureSnap.getHeight();
                int width = 300;
                int height = Math.round(width / ratio);
                Bitmap scaled = Bitmap.createScaledBitmap(pictureSnap, width, height, false);

                photoView.setImageBitmap(scaled);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                photoBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                // createScaledBitmap can return its own input when the size already matches, so
                // the source is recycled only when it is a different object from the one still
                // shown.
                if (scaled != pictureSnap) pictureSnap.recycle();
                // This is set only after photoBase64 holds the new image, so from now on the
                // thumbnail thread leaves both the view and photoBase64 alone.
                picUpdated = true;
            } else {
                Snackbar.make(mainLayout,"Wrong file format.",Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing here stops the error dialog from outliving its window when the activity is
        // destroyed while the dialog is open.
        if ((alertDialog != null) && alertDialog.isShowing()){
            alertDialog.dismiss();
        }

    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(RideGNewDriver1.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // This is true only after an earlier denial without "don't ask again". In that case the
        // request waits until the user taps OK on an indefinite snackbar.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Log.i(logTag, "Displaying permission rationale to provide additional context.");
            Snackbar.make(findViewById(R.id.rideGMainLayout),"This permission is needed for core functionality",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Code 99 is the value onRequestPermissionsResult checks.
                            ActivityCompat.requestPermissions(RideGNewDriver1.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    99);
                        }
                    })
                    .show();
        } else {
            Log.i(logTag, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(RideGNewDriver1.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    99);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(logTag, "onRequestPermissionResult");
        // Only results for code 99 are handled. Others are logged and ignored.
        if (requestCode == 99) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(logTag, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                getPicFromStorage(null);
            } else {
                // When the permission is denied, the only way forward offered is the app's system
                // settings page, opened from an indefinite snackbar.
                Snackbar.make(findViewById(R.id.rideGMainLayout),"Permission was denied, but is needed for core functionality.",
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The "package:" URI built from this app's own application id
                                // tells the settings screen which app to show.
                                Uri uri = Uri.fromParts("package",
                                        BuildConfig.APPLICATION_ID, null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // When no user is signed in, the method returns before username is used, so the label is
        // never set from a null.
        String username = null;
        if(CoordinateConverter.isHmsOnlyAvailable(RideGNewDriver1.this)){
            Log.d(logTag,"Enter OnStart");
            // Without a signed-in account the screen closes and returns, so neither the auth
            // service nor the label is set up.
            if (agConnectAuth.getCurrentUser() == null ){
                finish();
                return;
            }
            /* Huawei login options */
            HuaweiIdAuthParamsHelper authParamsHelper = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM);
            HuaweiIdAuthParams authParams = authParamsHelper.setAccessToken()
                    .createParams();
            huaweiAuthService = HuaweiIdAuthManager.getService(RideGNewDriver1.this, authParams);

            //get name of user
            Log.d("Rendal", String.valueOf(AGConnectAuth.getInstance().getCurrentUser().getDisplayName()));
            username = AGConnectAuth.getInstance().getCurrentUser().getDisplayName();
        }
        else{
            FirebaseUser fbUser = firebaseAuth.getCurrentUser();
            if (fbUser == null ){
                Log.d(logTag,"Current User Null: "+firebaseAuth.getCurrentUser());
                finish();
                return;
            }
            username = fbUser.getDisplayName();
        }

        // The label names the current account, so a user on the wrong account can sign out with
        // one tap.
        signOutText.setText("I'm not "+username);
    }

    public void regOut(View view){
        if(CoordinateConverter.isHmsOnlyAvailable(RideGNewDriver1.this)){
            // The HMS path signs out locally first, then cancels the HUAWEI ID authorization. It
            // navigates only when that cancel succeeds; a failure is only logged with its status
            // code, and the screen stays open.
            AGConnectAuth.getInstance().signOut();

            Task<Void> cancelTask = huaweiAuthService.cancelAuthorization();
            cancelTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        // return to login screen
                        Log.i(logTag, "onSuccess: ");
                        Intent userregister = new Intent (RideGNewDriver1.this, Ride0PreAuth.class);
                        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return
                        // to this registration screen.
                        userregister.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        userregister.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(userregister);
                    } else {
                        Exception exception = task.getException();
                        if (exception instanceof ApiException) {
                            int errorCode = ((ApiException) exception).getStatusCode();
                            Log.i(logTag, "onFailure: " + errorCode);
                        }
                    }
                }
            });
        }
        else{
            // Unlike the HMS branch, this branch opens the pre-auth screen when sign-out
            // completes, whether it succeeded or not.
            AuthUI.getInstance()
                    .signOut(RideGNewDriver1.this)
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull com.google.android.gms.tasks.Task<Void> task)
                        {
                            Log.d(logTag,"Signed Out: ");
                            Intent userRegister = new Intent (RideGNewDriver1.this, Ride0PreAuth.class);
                            userRegister.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            userRegister.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(userRegister);
                        }
                    });
        }
    }

    public void regSubmit(View view){
        // Checks run in a fixed order: phone parse, then blanks, phone validity, photo and
        // agreement. Only the first failure is shown. Numbers typed without a leading + are read
        // as Malaysian because of the "MY" region.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(RideGNewDriver1.this);
        String regionCode = "MY";
        EditText[] fields = {shortNameField,natIdField,phoneField};
        boolean regValPass = true;

        try{
            // Parsing runs before the blank check, so an empty phone field raises
            // NumberParseException and shows the phone message rather than the blanks message.
            Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse(phoneField.getText().toString(), regionCode);
            /** check if any field is empty */
            for (int i=0;i<fields.length;i++) {
                EditText field = fields[i];
                // The trimmed text is written back into the field, so doInBackground later reads
                // the trimmed name and ID.
                field.setText(field.getText().toString().trim()); //remove whitespaces
                String typedText = field.getText().toString();
                // The loop stops at the first field that is empty after trimming.
                if (typedText.length() <= 0) {
                    regValPass = false;
                    break;
                }
            }
            if(regValPass){
                /** check if phone number valid */
                if (phoneUtil.isValidNumber(phoneNumberProto)){
                    /** check if profile pic selected */
                    if (photoBase64!=null && photoBase64!=""){
                        /** check if t&c, and privacy agreed */
                        if(agreeCheckBox.isChecked()){
                            // E.164 gives a plus sign and country code and drops the national
                            // leading zero. For example, "0123456789" in region MY becomes
                            // "+60123456789".
                            phoneNumber = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                            // A new task is built for each submit, because an AsyncTask instance
                            // can be executed only once.
                            new DriverRegisterTask().execute();
                        }
                        else{
                            Snackbar.make(view,"You must agree our TOS and policy to proceed.",Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else{
                        Snackbar.make(view,"Please select your profile picture.",Snackbar.LENGTH_LONG).show();
                    }
                }
                else{
                    Snackbar.make(view,"Please enter a valid phone no.",Snackbar.LENGTH_LONG).show();
                }
            }
            else{
                Snackbar.make(view,"Please fill all the blanks.",Snackbar.LENGTH_LONG).show();
            }
        }catch (NumberParseException e) {
            Log.e(logTag, "NumberParseException was thrown: " + e.toString());
            Snackbar.make(view,"Please enter a valid phone no.",Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * AsyncTask class for driver registration
     */
    public class DriverRegisterTask extends AsyncTask<Void, Void, String> {
        /**
         * Hides the outer logTag inside this class. onPostExecute joins the two tags into
         * logTagMethod.
         */
        public final String logTag = DriverRegisterTask.class.getSimpleName() + "> ";
        /**
         * apiClient
         * to communicate with API server
         * */
        public ApiRequestClient apiClient;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Blocks all touches on the window while the request runs, which stops double submits
            // and edits. The flag is cleared at the end of onPostExecute.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(Void... unused) {
            // Stays empty if anything below throws. onPostExecute then acts only if the client's
            // responseCode is HTTP 200.
            String resultResponse = "";

            try {
                // Removes all whitespace, then all hyphens, so "123456-12-1234" is sent as
                // "123456121234".
                String natID = natIdField.getText().toString().replaceAll("\\s+","");
                natID = natID.replaceAll("-","");

                apiClient = new ApiRequestClient(RideGNewDriver1.this);
                JSONObject jsonSend = new JSONObject();
                jsonSend.put("module", "driver");
                jsonSend.put("method", "newDriverBasic");
                jsonSend.put("drvName", shortNameField.getText().toString());
                jsonSend.put("drvNatID", natID);
                jsonSend.put("drvPhone", phoneNumber);
                // Tells the server whether drvPic is present, since the photo is only attached
                // when the user picked one.
                jsonSend.put("updatePhoto", picUpdated);

                // Read from a static field on Ride0PreAuth, whatever value it holds at this
                // moment.
                jsonSend.put("deviceToken", Ride0PreAuth.deviceToken);
                jsonSend.put("deviceModel", Build.MODEL);
                jsonSend.put("ANDROID_ID", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID)); //ANDROID_ID
                jsonSend.put("AppVersion", "3.35");
                // A thumbnail that was only prefilled from the server is not sent back. Only a
                // newly picked image is uploaded.
                if (picUpdated) {
                    jsonSend.put("drvPic", photoBase64);
                }

                resultResponse = apiClient.sendRequest(jsonSend, null);
                Log.d(RideGNewDriver1.this.logTag, "Sent request: " + jsonSend.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }

            return resultResponse;
        }

        @Override
        public void onPostExecute(String response){
            String logTagMethod = RideGNewDriver1.this.logTag + logTag;
            Log.d(logTagMethod, "newDriver ResponseCode : " + apiClient.responseCode);
            // For any response code other than 200, no message is shown. The method only falls
            // through to restore touches and hide the progress bar.
            if(apiClient.responseCode == HttpURLConnection.HTTP_OK){
                try{
                    JSONObject driverRegJSONRep = new JSONObject(response);
                    // equals(true) matches only a JSON boolean true. A string "true" or the number
                    // 1 goes to the error branch.
                    if(driverRegJSONRep.has("success") && driverRegJSONRep.get("success").equals(true)){
                        // The answer may hold the saved personal and bank details: only its keys are logged.
                        Log.d(logTag, "Response keys: "+driverRegJSONRep.names());

                        Intent intent = new Intent(RideGNewDriver1.this, RideGNewDriver2.class);
                        // Each list becomes an ArrayList<String> extra. An empty list is not
                        // added, so the next screen sees no extra rather than an empty one.
                        if (driverRegJSONRep.has("bankList")) {
                            ArrayList<String> bankArr = new ArrayList<>();
                            JSONArray jsonAryBank = driverRegJSONRep.getJSONArray("bankList");
                            for (int i = 0; i < jsonAryBank.length(); ++i) {
                                bankArr.add(jsonAryBank.getString(i));
                            }
                            if (0 < bankArr.size()) {
                                intent.putStringArrayListExtra("bankList", bankArr);
                            }
                        }
                        if (driverRegJSONRep.has("stateList")) {
                            ArrayList<String> stateArr = new ArrayList<String>();
                            JSONArray jsonAryState = driverRegJSONRep.getJSONArray("stateList");
                            for (int i = 0; i < jsonAryState.length(); ++i) {
                                stateArr.add(jsonAryState.getString(i));
                            }
                            if (0 < stateArr.size()) {
                                intent.putStringArrayListExtra("stateList", stateArr);
                            }
                        }

                        // Every driverInfo value is stored as a string in a Bundle. getString
                        // turns numbers or booleans into their text form.
                        if(driverRegJSONRep.has("driverInfo")){
                            JSONObject driverInfoJSON = driverRegJSONRep.getJSONObject("driverInfo");
                            Bundle driverInfo = new Bundle();
                            Iterator<String> keys= driverInfoJSON.keys();
                            while(keys.hasNext())
                            {
                                String key = keys.next();
                                driverInfo.putString(key,driverInfoJSON.getString(key));
                            }
                            intent.putExtra("driverInfo",driverInfo);
                        }

                        // Clearing the task replaces this screen, so Back on the next step does
                        // not return here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    else{
                        // The server's "error" text is shown when present; otherwise a fixed
                        // message about an already registered ID or phone is used.
                        String errText = "";
                        if (driverRegJSONRep.has("error")) {
                            errText = driverRegJSONRep.getString("error");
                        }else {
                            errText = "Sorry, your National ID or phone number already registered in our system!";
                        }

                        Log.d(logTag, "Response string: "+response);
                        AlertDialog.Builder builder = new AlertDialog.Builder(RideGNewDriver1.this);
                        builder.setTitle("Oops!");
                        builder.setMessage(errText)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // the dialog closes itself on click
                                }
                            }
                        );
                        // The dialog is kept in a field so onDestroy can dismiss it if the
                        // activity goes away while it is showing.
                        alertDialog = builder.show();
                    }
                }catch (Exception e) {
                    Log.d(logTag, "Response string: "+response);
                    e.printStackTrace();
                }
            }

            // Runs after every outcome, success or not, and re-enables touches that onPreExecute
            // blocked.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            RideGNewDriver1.this.progressBar.setVisibility(View.INVISIBLE);
        }
    }//end of DriverRegisterTask
}

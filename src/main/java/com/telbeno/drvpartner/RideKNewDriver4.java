/*
 * Lets a driver attach photos of up to ten documents, each to a fixed image slot, and send them in
 * one multipart POST. A tap on a slot goes through clickListener to a select method, which calls
 * pickImage with that slot's index. onActivityResult then uses the same request code as the index
 * into imageViews and in the "docN" key of docPaths, so onCreate must build imageViews before any
 * pick result can arrive. When a docsInfo bundle is passed in, earlier images are downloaded on
 * background threads and shown in the slots named by the digits of each key. sendAllDocs requires
 * the first four slots to show an image, then uploads every path in docPaths with the driver and
 * vehicle ids, and uploadCallback closes the screen once the server reports success.
 */
package com.telbeno.drvpartner;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.agconnect.auth.AGConnectAuth;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.listeners.StoragePermissionClickListener2;
import app.dispatch.mqtt.CoordinateConverter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.gotev.uploadservice.observer.request.RequestObserverDelegate;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import net.gotev.uploadservice.data.HttpUploadTaskParameters;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.network.ServerResponse;

import org.json.JSONObject;

public class RideKNewDriver4 extends AppCompatActivity {
    public String TAG = getClass().getSimpleName();

    /**
     * Request code for the storage permission prompt. It is kept apart from the slot request codes
     * 0 to 9 that pickImage passes to the image picker.
     */
    public static final int PERMISSIONS_REQUEST_STORAGE = 99;

    /**
     * Read from the "driverID" and "vehicleID" intent extras and 0 when an extra is absent; both
     * are sent as form parameters with the upload.
     */
    public int driverId, vehicleId;

    /**
     * One view per document slot. Their position in imageViews, not the order here, gives each
     * slot its request code.
     */
    public ImageView icImageView, licenseImageView,
            psvImageView,   insuranceImageView,
            ehailingInsuranceImageView, puspakomImageView,
            authLetterImageView, taxiCardImageView,
            taxiPermitImageView, okuCardImageView;

    public LinearLayout progressBar;
    public TextView progressText;
    public AlertDialog dialog;
    /**
     * Keys must hold a slot index in their digits, and each value is a path appended to a fixed
     * base URL to fetch an image that was uploaded before; null when the intent carries no
     * "docsInfo" extra.
     */
    public Bundle docsInfo;

    public String apiEndpoint, apiHost, apiUrl;
    public Boolean forceHttps;

    /**
     * Replaced in onCreate by a fixed-size list of the ten slots, so index 0 is the IC slot and
     * index 9 the OKU card slot.
     */
    public List<ImageView> imageViews = new ArrayList<>();

    /**
     * Maps "doc0" to "doc9" to local file paths. Picking a slot again overwrites its entry, so
     * each slot uploads at most one file, and the keys become the multipart field names.
     */
    public HashMap<String, String> docPaths = new HashMap<String, String>();

    /**
     * Builds a new bitmap through a rotation matrix with filtering on. createBitmap sizes the
     * result to the rotated bounds, so a 4000x3000 source turned by 90 comes back 3000x4000. The
     * source is left for the caller to recycle.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Opens the system image picker with requestCode as the request code, so onActivityResult
     * learns which slot was tapped. Without read permission this call only asks for it and picks
     * nothing. After a grant the user has to tap the slot again.
     */
    public void pickImage(int requestCode) {

        // When the permission is missing, it either shows a rationale snackbar whose OK action is
        // handled by StoragePermissionClickListener2 or asks the system directly. Neither path
        // opens the picker in this call.
        if (ContextCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is missing and must be requested.
            boolean shouldProvideRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            permission.READ_EXTERNAL_STORAGE);


            if (shouldProvideRationale) {
                Log.i(TAG, "Displaying permission rationale to provide additional context.");
                Snackbar snackbar = Snackbar.make(
                        findViewById(R.id.rideKMainLayout),
                        "This permission is needed for core functionality",
                        Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("OK", new StoragePermissionClickListener2(this));
                snackbar.show();
            } else {
                Log.i(TAG, "Requesting permission");

                // Permission has not been granted yet. Request it here.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission.READ_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_STORAGE);
            }

        }

        // Checked again because the request above is answered later in onRequestPermissionsResult.
        // The picker opens only if the permission was already held on entry.
        if (ContextCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            // The slot index travels as the request code and comes back unchanged to
            // onActivityResult.
            startActivityForResult(i, requestCode);

        }

    }


    /**
     * Turns a picked gallery item into a file path through the MediaStore DATA column, shows an
     * EXIF-corrected preview scaled to 300 pixels wide in the matching slot, and records the path
     * under "doc" plus the request code. A cancelled pick gives a result other than RESULT_OK and
     * changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ImageView targetImage = null;
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Only the first row of the query is used; the picker returns a single item.
            cursor.moveToFirst();

            cursor.getString(columnIndex);

            String filePath = cursor.getString(columnIndex);
            cursor.close();
            // An item with no file path (such as a cloud item) is left out, as a cancelled pick is.
            if (filePath == null) return;

            // Request codes reach here only from the select methods (0 to 9), which match the
            // positions in imageViews.
            targetImage = imageViews.get(requestCode);
            // Takes the text after the last dot. A path with no dot gives lastIndexOf -1, so the
            // whole path is compared. The comparison below is case-sensitive, so a ".JPG" file
            // gets no preview, though its path is still recorded at the end.
            String imageType = filePath.substring(filePath.lastIndexOf(".") + 1);

            Log.d(TAG, "filePath: "+filePath);
            if (imageType.equals("img") || imageType.equals("jpg") || imageType.equals("jpeg") || imageType.equals("gif") || imageType.equals("png")) {
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap == null) return;   // a file that cannot be read is left out too

                ExifInterface ei = null;
                try {
                    ei = new ExifInterface(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An unreadable EXIF block counts as ORIENTATION_UNDEFINED and falls to the
                // default branch, which keeps the bitmap as decoded.
                int orientation = ei == null ? ExifInterface.ORIENTATION_UNDEFINED : ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                Bitmap rotatedBitmap = null;
                // Only the three pure rotations are corrected; mirrored or transposed orientations
                // are shown as stored.
                switch(orientation) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotatedBitmap = rotateBitmap(bitmap, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotatedBitmap = rotateBitmap(bitmap, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotatedBitmap = rotateBitmap(bitmap, 270);
                        break;

                    default:
                        rotatedBitmap = bitmap;
                }
                bitmap = rotatedBitmap;
                // The width is fixed at 300 and the height follows the aspect ratio: a 3000x4000
                // photo gives 0.75 and a height of 300 / 0.75 = 400.
                int targetWidth = 300;
                float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
                int targetHeight = Math.round(targetWidth / aspectRatio);
                // Filtering is off, which trades smoothness for speed when scaling down.
                Bitmap result = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
                targetImage.setBackgroundResource(android.R.color.transparent);
                targetImage.setImageBitmap(result);
                // createScaledBitmap may return its input when the size already matches; recycling
                // only when the objects differ keeps the bitmap that is on screen alive.
                if (result != bitmap) bitmap.recycle();
            }

            // Recorded even when the extension gave no preview, so such a file is still uploaded
            // but its slot stays empty and does not count toward the required documents.
            docPaths.put("doc"+requestCode, filePath);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_k_new_driver_docs);

        apiHost = getResources().getString(R.string.api_host);
        apiEndpoint = getResources().getString(R.string.api_endpoint);
        forceHttps = getResources().getBoolean(R.bool.FORCE_HTTPS);
        apiUrl = String.format("%s://%s/%s", forceHttps ? "https" : "http", apiHost, apiEndpoint);

        // Gets the AGConnect auth instance when CoordinateConverter reports only HMS, and the
        // Firebase one otherwise. The instance returned is not kept.
        if (CoordinateConverter.isHmsOnlyAvailable(this)){
            AGConnectAuth.getInstance();
        }else{
            FirebaseAuth.getInstance();
        }
        progressBar = (LinearLayout) findViewById(R.id.regProgressBar);
        progressText = (TextView) findViewById(R.id.progressBarText);
        progressText.setText("Loading...");

        icImageView = (ImageView) findViewById(R.id.imageViewIC);
        licenseImageView = (ImageView) findViewById(R.id.imageViewLicense);
        psvImageView = (ImageView) findViewById(R.id.imageViewPSV);
        insuranceImageView = (ImageView) findViewById(R.id.imageViewInsurance);
        ehailingInsuranceImageView = (ImageView) findViewById(R.id.imageViewEhailingInsurance);
        puspakomImageView = (ImageView) findViewById(R.id.imageViewPuspakom);
        authLetterImageView = (ImageView) findViewById(R.id.imageViewAuthorizedLetter);
        taxiCardImageView = (ImageView) findViewById(R.id.imageViewTaxiCard);
        taxiPermitImageView = (ImageView) findViewById(R.id.imageViewTaxiPermit);
        okuCardImageView = (ImageView) findViewById(R.id.imageViewOKUCard);

        driverId = getIntent().getIntExtra("driverID", 0);
        vehicleId = getIntent().getIntExtra("vehicleID", 0);

        docsInfo = getIntent().hasExtra("docsInfo") ? getIntent().getBundleExtra("docsInfo") : null;

        // This order defines the slot indices used by the select methods, by onActivityResult and
        // by the docsInfo keys. Arrays.asList gives a fixed-size list.
        imageViews = Arrays.asList(icImageView, licenseImageView,
                psvImageView, insuranceImageView,
                ehailingInsuranceImageView, puspakomImageView,
                authLetterImageView, taxiCardImageView,
                taxiPermitImageView, okuCardImageView);

        if (docsInfo != null) {
            for(String key: docsInfo.keySet()){
                // Strips every non-digit, so "doc7" gives 7, the taxi card slot. A key whose
                // digits do not form an index from 0 to 9 throws on the UI thread here, or in get
                // below.
                int index = Integer.valueOf(key.replaceAll("\\D+", ""));
                // One thread per key. Each downloads and decodes off the UI thread, so images can
                // appear in any order.
                Thread imgThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The URL is a fixed base followed by the docsInfo value for this key,
                            // and caching is allowed. Any failure is only printed and leaves that
                            // slot as it was.
                            HttpURLConnection con =  (HttpURLConnection)
                                    ( new URL("https://api.example/" +docsInfo.getString(key))).openConnection();
                            con.setUseCaches(true);
                            // decodeStream returns null for a body that is not an image, which
                            // leaves the slot with no drawable.
                            Bitmap b = BitmapFactory.decodeStream(con.getInputStream());
                            // Views may only be touched on the UI thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageViews.get(index).setBackgroundResource(android.R.color.transparent);
                                    imageViews.get(index).setImageBitmap(b);
                                }
                            });
                        } catch(MalformedURLException e) {
                            e.printStackTrace();
                        } catch(IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                imgThread.start();
            }


        }

        // All ten slots share one listener, which chooses the action by view id.
        icImageView.setOnClickListener(clickListener);
        licenseImageView.setOnClickListener(clickListener);
        psvImageView.setOnClickListener(clickListener);
        insuranceImageView.setOnClickListener(clickListener);
        ehailingInsuranceImageView.setOnClickListener(clickListener);
        puspakomImageView.setOnClickListener(clickListener);
        authLetterImageView.setOnClickListener(clickListener);
        taxiCardImageView.setOnClickListener(clickListener);
        taxiPermitImageView.setOnClickListener(clickListener);
        okuCardImageView.setOnClickListener(clickListener);

    }

    /**
     * Maps each slot view id to its select method, and the upload button id to sendAllDocs. Other
     * ids are ignored.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imageViewIC:
                    selectPicNatID(view);
                    break;
                case R.id.imageViewLicense:
                    selectPicLicense(view);
                    break;
                case R.id.imageViewPSV:
                    selectPSV(view);
                    break;
                case R.id.imageViewInsurance:
                    selectInsurance(view);
                    break;
                case R.id.imageViewEhailingInsurance:
                    selectEHInsurance(view);
                    break;
                case R.id.imageViewPuspakom:
                    selectPuspakom(view);
                    break;
                case R.id.imageViewAuthorizedLetter:
                    selectAuthLetter(view);
                    break;
                case R.id.imageViewTaxiCard:
                    selectTxCard(view);
                    break;
                case R.id.imageViewTaxiPermit:
                    selectTxPermit(view);
                    break;
                case R.id.imageViewOKUCard:
                    selectOKU(view);
                    break;
                case R.id.reg4BtnUpload:
                    sendAllDocs(view);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A dialog still showing is dismissed so it does not outlive the activity's window.
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        // Only the storage request code is handled, and only the first result is read, since a
        // single permission is asked for.
        if (requestCode == PERMISSIONS_REQUEST_STORAGE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The grant does not resume the pick, because the slot's request code is not kept
                // across the prompt, so the user is asked to tap the slot again.
                Snackbar.make(
                        findViewById(R.id.rideKMainLayout),
                        "Please select your picture again.",
                        Snackbar.LENGTH_LONG).show();
            } else {
                // Permission denied.
                Snackbar snackbar = Snackbar.make(
                        findViewById(R.id.rideKMainLayout),
                        "Permission was denied, but is needed for core functionality.",
                        Snackbar.LENGTH_INDEFINITE);
                // Opens this app's system settings page, using BuildConfig.APPLICATION_ID as the
                // package, where the permission can be turned on by hand.
                snackbar.setAction("Settings", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                BuildConfig.APPLICATION_ID, null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
                snackbar.show();
            }
        }
    }


    /**
     * Each select method passes its slot's position in imageViews; 6 is authLetterImageView.
     */
    public void selectAuthLetter(View view) {
        pickImage(6);
    }

    public void selectEHInsurance(View view) {
        pickImage(4);
    }

    public void selectInsurance(View view) {
        pickImage(3);
    }

    public void selectOKU(View view) {
        pickImage(9);
    }

    public void selectPSV(View view) {
        pickImage(2);
    }

    public void selectPicLicense(View view) {
        pickImage(1);
    }
    /**
     * Index 0 is the IC slot, one of the four checked in sendAllDocs.
     */
    public void selectPicNatID(View view) {
        pickImage(0);
    }

    public void selectPuspakom(View view) {
        pickImage(5);
    }

    public  void selectTxCard(View view) {
        pickImage(7);
    }

    public void selectTxPermit(View view) {
        pickImage(8);
    }

    /**
     * Builds and starts one multipart upload of every picked document. It runs only when the first
     * four slots (IC, license, PSV, insurance) show an image. Setup errors appear as a snackbar,
     * and the server's reply goes to uploadCallback.
     */
    public void sendAllDocs(View view) {

        try {
            ImageView[] images = {icImageView, licenseImageView, psvImageView, insuranceImageView};
            boolean allPicSelected = true;

            for (ImageView image: images) {
                // The check looks at what the slot shows, so an image downloaded from docsInfo
                // counts as chosen even though it adds no entry to docPaths and is not sent again.
                if (image.getDrawable() == null) {
                    allPicSelected = false;
                    break;
                }
            }

            if (!allPicSelected) {
                Snackbar.make(
                        view,
                        "Please choose all required documents.",
                        Snackbar.LENGTH_LONG
                ).show();
                return;
            }

            // A fresh id on each call makes every tap a separate upload rather than a resumption
            // of an earlier one.
            String uploadId = UUID.randomUUID().toString();

            MultipartUploadRequest uploadRequest = new MultipartUploadRequest(this, apiUrl);
            uploadRequest.setUploadID(uploadId);
            uploadRequest.setMethod("POST");
            uploadRequest.setMaxRetries(3);
            // The token is read from Ride0PreAuth at the moment of the call.
            uploadRequest.setBearerAuth(Ride0PreAuth.userToken);
            uploadRequest.addParameter("module", "docs");
            uploadRequest.addParameter("method", "upload");
            uploadRequest.addParameter("driverID", String.valueOf(driverId));
            uploadRequest.addParameter("vehicleID", String.valueOf(vehicleId));

            // Each entry adds the local file under its "docN" field name; HashMap iteration gives
            // no fixed order among the files.
            for( HashMap.Entry<String, String> doc: docPaths.entrySet() ){
                uploadRequest.addFileToUpload(doc.getValue(), doc.getKey());
            }

            // Subscribing with this activity as context and lifecycle owner ties the callbacks to
            // the activity's lifecycle.
            uploadRequest.subscribe(this, this, uploadCallback);
        } catch (Exception exc) {
            Log.d(TAG, "");
            Snackbar.make(view, "Error: "+exc.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Only the reply and errors are reported to the user. A response with success true finishes
     * this screen.
     */
    public RequestObserverDelegate uploadCallback = new RequestObserverDelegate() {

        @SuppressLint("SetTextI18n")
        @Override
        public void onSuccess(Context context, UploadInfo uploadInfo,
                                ServerResponse response) {

            String message = "";
            try {
                // The body must be a JSON object. If "success" is missing or not a boolean,
                // getBoolean throws and the catch below shows whatever message was read before
                // that, which may be empty.
                JSONObject rData = new JSONObject(response.getBodyString());

                Log.d(TAG, "stringResponse: "+response.getBodyString());
                message = rData.has("message") ? rData.getString("message") : "";

                // On success the screen closes without a message. On failure the server's message
                // is shown, or "Error" when it sends none.
                if (rData.getBoolean("success")) {
                    finish();
                } else {
                    message = rData.has("message") ? rData.getString("message") : "Error";
                    Snackbar.make(
                            findViewById(R.id.rideKMainLayout),
                            message,
                            Snackbar.LENGTH_LONG
                    ).show();
                }
            } catch (Exception exc) {
                Log.d(TAG, "message: " + exc.getMessage());
                Snackbar.make(
                        findViewById(R.id.rideKMainLayout),
                        message,
                        Snackbar.LENGTH_LONG
                ).show();
            }
        }

        @Override
        public void onError(Context context, UploadInfo uploadInfo, Throwable exception) {
            // Upload failures, including those left after the retries, show the exception's
            // message.
            Snackbar.make(
                    findViewById(R.id.rideKMainLayout),
                    exception.getMessage(),
                    Snackbar.LENGTH_LONG
            ).show();
        }

        @Override
        public void onProgress(Context context, UploadInfo uploadInfo) {}

        @Override
        public void onCompleted(Context context, UploadInfo uploadInfo) {
        }

        @Override
        public void onCompletedWhileNotObserving() {
        }
    };

    /**
     * Owner of the dialog buttons that close this screen.
     */
    public class DialogHandler {
        /**
         * Gives code that holds a DialogHandler a reference to the enclosing activity.
         */
        public RideKNewDriver4 activity = RideKNewDriver4.this;
    }
}

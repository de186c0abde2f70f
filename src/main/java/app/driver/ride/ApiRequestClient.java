/*
 * Posts a JSON object to a server address built from app resources and returns the reply body as
 * one string. The constructor reads host, path and the HTTPS switch once. sendRequest then opens a
 * connection and sets timeouts and headers, including an Authorization value made of a prefix and
 * the stored user token. It writes the body, records the status code in responseCode and reads the
 * reply, unzipping it when the server marks it as gzip. Any caught failure returns an empty
 * string; network, TLS and read errors also show a toast through the activity.
 */
package app.driver.ride;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.telbeno.drvpartner.R;

import app.dispatch.mqtt.CoordinateConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import app.data.local.prefs.store.AuthHeaderProvider;

public class ApiRequestClient {

    public final Activity activity;
    public final String logTag = ApiRequestClient.class.getSimpleName() + "> ";

    public final String host;
    public final String endpoint;
    public final Boolean forceHttps;

    // HTTP status code of the last response
    public int responseCode;

    /**
     * Resources are read only here, so a changed host, endpoint or HTTPS flag applies only to
     * clients created afterwards.
     */
    public ApiRequestClient(Activity activity) {
        this.activity = activity;
        host = activity.getResources().getString(R.string.api_host);
        endpoint = activity.getResources().getString(R.string.api_endpoint);
        forceHttps = activity.getResources().getBoolean(R.bool.FORCE_HTTPS);
    }


    /**
     * Blocks until the reply is read or a timeout fires (10 s to connect, 15 s per read), so
     * Android requires it to run off the UI thread. Returns the body, or an empty string on any
     * caught failure, so an empty reply and a failure look alike in the returned string.
     */
    public String sendRequest(JSONObject jsonQuery, JSONObject jsonHeader) throws
            JSONException {

        String logPrefix = logTag;
        logPrefix += this.activity.getClass().getSimpleName() + ">";

        /**
         * Sending request
         */
        String proto = (forceHttps == false)?"http":"https";
        String myURL = String.format("%s://%s/%s?%s", proto, host, endpoint, "");
        Log.d(logPrefix, "EndPoint URL: "+myURL );

        InputStream in = null;
        StringBuffer sb;
        HttpURLConnection httpURLConnection = null;

        try {

            URL url = new URL(myURL);

            //Open connection
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(10 * 1000);
            httpURLConnection.setReadTimeout(15 * 1000);
            httpURLConnection.setRequestProperty("Accept", "application/json");
            // Because gzip is requested explicitly, HttpURLConnection leaves the reply compressed,
            // and the Content-Encoding check further down unzips it.
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");

            //Define content of this request
            httpURLConnection.setDoInput(true);

            //Header required
            String hdr = "Authorization";
            String authorization;
            // Only the prefix of the Authorization value depends on this check; the stored token
            // is the same in both branches.
            if (CoordinateConverter.isHmsOnlyAvailable(activity)) {
                authorization = String.format("%s %s", "App.Driver.Huawei", AuthHeaderProvider.getUserToken(activity));
            } else {
                authorization = String.format("%s %s", "App.Driver", AuthHeaderProvider.getUserToken(activity));
            }
            httpURLConnection.setRequestProperty(hdr,authorization);

            //Define POST method
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            httpURLConnection.setRequestProperty("Content-Length",
                    "" + jsonQuery.toString().getBytes(StandardCharsets.UTF_8).length);
            // The bytes written later must match this count exactly or the write fails; both come
            // from the same UTF-8 encoding of jsonQuery, so multi-byte characters are counted
            // correctly.
            httpURLConnection.setFixedLengthStreamingMode(jsonQuery.toString().getBytes("utf-8").length);

            //Disable caching
            httpURLConnection.setUseCaches(false);
            Log.d(logPrefix, String.format("Use Cache value :%s", httpURLConnection.getUseCaches()));

            httpURLConnection.connect();
            Log.d(logPrefix, "Connecting httpURLConnection ...");
            //Post POST parameters
            try(OutputStream os = httpURLConnection.getOutputStream()) {
                byte[] input;
                input = jsonQuery.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            //Code of response
            Log.d(logPrefix, "Response Code : " + httpURLConnection.getResponseCode());
            // Stored before the body is read, because getInputStream throws IOException for error
            // statuses; the caller can still inspect the code after an empty return. If the
            // request fails before this point, the field keeps the value from an earlier call.
            this.responseCode = httpURLConnection.getResponseCode();

            // Payload response may be compressed
            Log.d(logPrefix, "Content Encoding : " + httpURLConnection.getContentEncoding());
            in = httpURLConnection.getInputStream();  //See IOException
            boolean gzip = "gzip".equals(httpURLConnection.getContentEncoding());
            Log.d(logPrefix, "GZIP status :" + gzip);
            if (gzip) in = new GZIPInputStream(in);

            InputStreamReader inputStreamReader = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(inputStreamReader);

            String line = "";
            sb = new StringBuffer();
            // readLine drops line breaks, so a reply of "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) { sb.append(line); }
            String resp = sb.toString();
            reader.close();
            inputStreamReader.close();

            return resp;

        } catch (java.net.ConnectException ex) {
           // The three specific handlers must stay above the IOException one, since each catches
           // an IOException subclass. A toast may only be shown from the UI thread, hence
           // runOnUiThread.
           Log.d(logPrefix, ex + "Error connecting to " + this.host);
           activity.runOnUiThread(new Runnable() {
               public void run() {
                   Toast.makeText(activity.getApplicationContext(),"Error connecting to " + host, Toast.LENGTH_LONG).show();
               }
           });

        } catch (java.net.SocketTimeoutException ex) {
            Log.d(logPrefix, ex + "No response from " + this.host);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity.getApplicationContext(),"No response from " + host, Toast.LENGTH_LONG).show();
                }
            });

        } catch (javax.net.ssl.SSLHandshakeException ex) {
            Log.d(logPrefix, ex + "Unsecure connection, aborted" + this.host);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity.getApplicationContext(),"Unsecure connection, aborted ", Toast.LENGTH_LONG).show();
                }
            });
        } catch (java.io.IOException ex) {
            Log.d(logPrefix, ex + "Unrecognize response");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity.getApplicationContext(),"Unrecognize response", Toast.LENGTH_LONG).show();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // Also runs after a successful return, so an opened connection is released on every
            // path.
            httpURLConnection.disconnect();
        }
        return "";

    }

}

/*
 * Sends a JSON body by POST over HTTPS to one built-in address and returns the reply text, or an
 * empty string after any caught failure. It authenticates with the user token read through the
 * stored Context. It stores the HTTP status in responseCode and unzips gzip replies before
 * returning them.
 */
package app.driver.ride;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import app.data.local.prefs.store.AuthHeaderProvider;

/**
 * Same request flow as ApiRequestClient, but with a fixed host and path and one Authorization
 * prefix. The header takes the stored token through the Context given to the constructor; the
 * error toasts go through the public activity field: with none set, a failed request ends in a
 * NullPointerException instead of a toast (the receivers catch it).
 */
public class DispatchApiClient {

    public final String logTag = DispatchApiClient.class.getSimpleName() + "> ";

    // HTTP status code of the last response
    public int responseCode;

    /**
     * Not set by the constructor. A caller that wants error toasts assigns it before calling
     * sendRequest.
     */
    public Activity activity;

    /** Context for the stored user token; the receivers that use this client have no Activity. */
    public Context context;

    public DispatchApiClient(Context context) {
        this.context = context;
    }

    /**
     * Blocks until the reply is read or a timeout fires (10 s to connect, 15 s per read), so
     * Android requires it to run off the UI thread. An empty return means either a caught failure
     * or an empty reply body.
     */
    public String sendRequest(JSONObject jsonQuery, JSONObject jsonHeader) throws
            JSONException {
        String logPrefix = logTag;
        logPrefix += "sendRequestToServer> ";

        /**
         * Sending request
         */
        String myURL;
        // No resource or HTTPS switch is consulted here. The query part is empty, so the address
        // always ends in '?'.
        myURL = String.format("https://%s/%s?%s", "backend.example", "dispatch/api.driver.do", "");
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
            // and the Content-Encoding check below unzips it.
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");

            //Define content of this request
            httpURLConnection.setDoInput(true);

            //Header required
            String hdr = "Authorization";
            // The same prefix is used on every device, followed by a space and the token; for
            // example, token t gives "App.Driver t".
            String authorization = String.format("App.Driver %s", AuthHeaderProvider.getUserToken(context));
            httpURLConnection.setRequestProperty(hdr,authorization);

            //Define POST method
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            httpURLConnection.setRequestProperty("Content-Length",
                    "" + jsonQuery.toString().getBytes("utf-8").length);
            // Fixed-length mode streams the body unbuffered, and exactly this many bytes must be
            // written later. Both counts come from the same UTF-8 encoding of jsonQuery.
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
            // Stored before getInputStream, which throws IOException on error statuses, so the
            // code survives a failed read. If the request fails before this point, the field keeps
            // the value from an earlier call.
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
            // readLine strips line breaks, so a multi-line reply "a\nb" is returned as "ab".
            while ((line = reader.readLine()) != null) { sb.append(line); }
            String resp = sb.toString();
            reader.close();
            inputStreamReader.close();

            return resp;

        } catch (java.net.ConnectException ex) {
            // The specific handlers must precede the IOException catch, since each catches an
            // IOException subclass. The toast goes through runOnUiThread because it may only be
            // shown from the UI thread.
            Log.d(logPrefix, ex + "Error connecting to " + "backend.example");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity.getApplicationContext(),"Error connecting to " + "backend.example", Toast.LENGTH_LONG).show();
                }
            });

        } catch (java.net.SocketTimeoutException ex) {
            Log.d(logPrefix, ex + "No response from " + "backend.example");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity.getApplicationContext(),"No response from " + "backend.example", Toast.LENGTH_LONG).show();
                }
            });

        } catch (javax.net.ssl.SSLHandshakeException ex) {
            Log.d(logPrefix, ex + "Unsecure connection, aborted" + "backend.example");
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

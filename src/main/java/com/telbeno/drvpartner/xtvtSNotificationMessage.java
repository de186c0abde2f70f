/*
 * Shows the driver's notification messages in a list and reloads them from the server each time
 * the screen resumes. A NotificationLoadTask refreshes the auth header, blocks touches and shows a
 * spinner before it starts. It then sends a driver/getMessages request in the background, and on
 * the main thread replaces the contents of messages, the list given to the adapter, when the reply
 * succeeds. Touch and spinner are restored after every load, whether it succeeded or not.
 */
package com.telbeno.drvpartner;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.local.prefs.store.AuthHeaderProvider;
import app.ui.adapters.NotificationAdapter;
import app.driver.ride.ApiRequestClient;

import com.telbeno.drvpartner.models.NotificationMessage;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class xtvtSNotificationMessage extends AppCompatActivity implements NotificationAdapter.OnNotificationClickListener {

    public String logTag = this.getClass().getSimpleName() + ">";

    public LinearLayout progressBar;

    public RecyclerView recyclerView;

    public NotificationAdapter adapter;

    /**
     * This field is never reassigned; loads clear and refill this same list object, the one passed
     * to the adapter, before notifying it.
     */
    public List<NotificationMessage> messages =  new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setTitle("Notification");
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setContentView(R.layout.xtvt_s_driver_notification);

        this.progressBar = this.findViewById(R.id.xtvtSProgressBar);

        this.recyclerView = this.findViewById(R.id.xtvt_s_notification_list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.adapter = new NotificationAdapter(this,this.messages);
        // Taps on list rows go to this activity through the adapter's listener field.
        this.adapter.onNotificationClickListener = this;
        this.recyclerView.setAdapter(this.adapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        this.recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // An AsyncTask can run only once, so each resume creates a new task, which reloads the
        // list on every return to this screen.
        NotificationLoadTask task = new NotificationLoadTask(this);
        task.execute();
    }

    public class NotificationLoadTask extends AsyncTask
    {
        public final String logTag = NotificationLoadTask.class.getSimpleName() + "> ";
        public Object context;
        public ApiRequestClient apiClient;

        public NotificationLoadTask(Object context)
        {
            this.context = context;
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            // Refreshes the stored auth header before the request is built on the background
            // thread.
            AuthHeaderProvider.refresh((Context) this.context);

           // Touches on the whole window are ignored until onPostExecute clears this flag.
           xtvtSNotificationMessage.this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            );
           xtvtSNotificationMessage.this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object[] objects)
        {
            // On any exception the task returns this empty string, and the response code then
            // decides whether parsing is tried.
            String responseString = "";

            try
            {
                this.apiClient = new ApiRequestClient(xtvtSNotificationMessage.this);

                JSONObject object = new JSONObject();
                object.put("module", "driver");
                object.put("method", "getMessages");

                // The body is a JSON object naming the module and method; the second argument is
                // passed as null.
                responseString = this.apiClient.sendRequest(object,null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


            return responseString;
        }

        @Override
        public void onPostExecute(Object o) {

            String responseString = (String) o;

            Log.d(xtvtSNotificationMessage.this.logTag + this.logTag, "ResponseCode : " + this.apiClient.responseCode);
            Log.d(xtvtSNotificationMessage.this.logTag + this.logTag, "responseString : " + responseString);

            // Only HTTP 200 is parsed; any other code keeps the current list on screen.
            if(this.apiClient.responseCode == 200)
            {
                try
                {
                    JSONObject object = new JSONObject(responseString);

                    if(object.has("success"))
                    {
                        // equals(true) matches only a JSON boolean true, so a string "true" counts
                        // as failure.
                        if (object.get("success").equals(true))
                        {
                            JSONArray jsonArray = object.getJSONArray("msgList");

                            // An empty msgList leaves the previous messages shown instead of
                            // clearing them.
                            if (jsonArray.length() > 0)
                            {
                                xtvtSNotificationMessage.this.messages.clear();

                                for (int x = 0; x < jsonArray.length(); x++) {
                                    xtvtSNotificationMessage.this.messages.add(new NotificationMessage((JSONObject) jsonArray.get(x)));
                                }

                                xtvtSNotificationMessage.this.adapter.notifyDataSetChanged();
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.d(this.logTag, "Response string: " + responseString);
                    e.printStackTrace();
                }
            }

            // These two steps run on every path, so the screen never stays locked or shows the
            // spinner after a load.
            xtvtSNotificationMessage.this.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            );
            xtvtSNotificationMessage.this.progressBar.setVisibility(View.INVISIBLE);

        }
    }
}

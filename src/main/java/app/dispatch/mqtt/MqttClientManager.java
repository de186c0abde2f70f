/*
 * Owns one Paho Android MQTT client used to publish driver messages. The constructor reads the
 * broker address, publish topic and driver id from default shared preferences and the credentials
 * from string resources. It then builds the client with in-memory persistence, installs a callback
 * and calls connect at once. connect only starts an asynchronous attempt; the listener on its
 * token enables a 100-message offline buffer on success. publish tries to reconnect when needed
 * and sends retained QoS 1 messages only when the client reports itself connected. Exceptions in
 * every method are printed rather than thrown.
 */
package app.dispatch.mqtt;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.telbeno.drvpartner.R;

import java.io.UnsupportedEncodingException;

import androidx.preference.PreferenceManager;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import app.data.local.prefs.store.AuthHeaderProvider;

/**
 * This MqttClientManager class is intended to be used for the purposes of PUBLISHING messages to the
 * MQ broker.
 */
public class MqttClientManager {
    /**
     * MqttDisconnectListener logs under this same tag through its manager reference.
     */
    public final String logTag = MqttClientManager.class.getSimpleName();
    public String publishTopic;
    /**
     * In-memory persistence, so in-flight QoS 1 state is lost if the process ends.
     */
    public MemoryPersistence persistence = new MemoryPersistence();
    public MqttAndroidClient client;

    public final String password;
    public final String username;
    public final String brokerHost;
    public final String clientId;


    public MqttClientManager(Context context) {
        // The defaults apply when a preference is unset: host "broker.example" and topic
        // "/driver/default".
        brokerHost = PreferenceManager.getDefaultSharedPreferences(context).getString("MQ_ADDRESS", "broker.example");
        publishTopic = PreferenceManager.getDefaultSharedPreferences(context).getString("PUB_TOPIC", "/driver/default");
        // The client id is "driver" plus the stored driver id, e.g. id 42 gives "driver42"; an
        // unset id gives "driver0".
        clientId = "driver" + PreferenceManager.getDefaultSharedPreferences(context).getInt("DRIVER_ID", 0);
        username = context.getString(R.string.mqtt_username);
        password = context.getString(R.string.mqtt_password);


        client = new MqttAndroidClient(
                context, brokerHost, clientId, persistence
        );
        // Callback automatically triggers as and when new message arrives on specified topic
        MqttCallbackExtended callback = new MqttCallbackExtended() {
            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Log.d(logTag, message.toString());
            }

            @Override
            public void connectionLost(Throwable t) {
                Log.d(logTag, "Connection to server lost");
                try {
                    // A manual reconnect is tried only while AuthHeaderProvider reports the
                    // service running; Paho's automatic reconnect is also enabled in connect.
                    if (AuthHeaderProvider.isServiceRunning(context)){
                        connect();
                    }
                    if (t != null) {
                        // Rethrowing the cause routes it to the catch blocks below, which print
                        // its stack trace; a null cause is skipped.
                        throw t;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.d(logTag, "Delivery complete");
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // reconnect is true when Paho's automatic reconnect, not an explicit connect,
                // restored the session.
                Log.d(logTag, serverURI + ", reconnect: " + reconnect);
            }
        };
        // The callback is set before the first connect so that events from the first session reach
        // it.
        client.setCallback(callback);

        connect();
    }

    /**
     * The purpose of this method is to setup connection to the MQ broker.
     */
    public final void connect() {
        final MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setUserName(username);
        options.setPassword(password.toCharArray());
        // With clean session off, the broker keeps session state for this client id across
        // reconnects.
        options.setCleanSession(false);
        // This logs the library defaults before the API-level override below changes them.
        Log.d(logTag, String.format(
                "Currently, " +
                        "Keep Alive Interval: %d" +
                        ", ConnectionTimeout: %d"
                , options.getKeepAliveInterval(), options.getConnectionTimeout()
        ));

        // On Android 10 (API 29) and above, keep-alive becomes 20 seconds and the connect timeout
        // 30 seconds; older versions keep the defaults logged above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            options.setKeepAliveInterval(20);
            options.setConnectionTimeout(30);
        }

        try{
            // Skips connecting when already connected, so repeated calls from publish or
            // connectionLost do not start a second session.
            if (client == null || !client.isConnected()){
                // connect returns a token at once; the outcome reaches the listener attached to
                // that token below.
                IMqttToken connectToken = client.connect(options, null, null);
                IMqttActionListener connectListener = new IMqttActionListener() {
                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.d(logTag,
                                "Failed to connect to: " +
                                        brokerHost + exception.toString()
                        );
                    }

                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.d(logTag, "Connection success!");
                        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                        disconnectedBufferOptions.setBufferEnabled(true);
                        // Up to 100 messages sent while disconnected are buffered in memory only;
                        // with deleteOldest false, a full buffer rejects further messages instead
                        // of dropping the oldest.
                        disconnectedBufferOptions.setBufferSize(100);
                        disconnectedBufferOptions.setPersistBuffer(false); disconnectedBufferOptions.setDeleteOldestMessages(false);
                        client.setBufferOpts(disconnectedBufferOptions);
                    }
                };
                // The listener is attached to the returned token after the connect call
                connectToken.setActionCallback(connectListener);
            }
        } catch (MqttException ex){
            ex.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * This method is used to publish messages towards the MQ broker.
     * @param payload Message content
     */
    public void publish(String payload) {
        try {
            // connect only starts an asynchronous attempt, so the check below can still find the
            // client disconnected, and then this payload is not sent.
            if (!client.isConnected()) {
                connect();
            }

            if (client != null && client.isConnected()) {
                byte[] encodedPayload;
                encodedPayload = payload.getBytes("UTF-8");
                MqttMessage message = new MqttMessage(encodedPayload);
                // Retained at QoS 1: the broker keeps this as the topic's last message for later
                // subscribers and delivers it at least once.
                message.setRetained(true);
                message.setQos(1);

                // Publishing failures are only printed, so callers get no signal that a message
                // was not sent.
                client.publish(publishTopic, message);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MqttPersistenceException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            e.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

}

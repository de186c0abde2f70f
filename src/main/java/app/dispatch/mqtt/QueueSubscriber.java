/*
 * Keeps a second Paho MQTT client subscribed to a per-queue dispatch topic. The constructor builds
 * the client id and topic from shared preferences and the host and credentials from string
 * resources. It then registers a callback and connects. subscribe runs only from connect's success
 * listener, after the offline buffer is set, so each successful connect re-issues the
 * subscription, including one started from connectionLost. Incoming messages are only logged.
 */
package app.dispatch.mqtt;

import android.content.Context;
import android.util.Log;

import com.telbeno.drvpartner.R;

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
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class QueueSubscriber {
    /**
     * It is static so QueueSubscribeListener can log under the same tag without an instance.
     */
    public static final String logTag = DispatchLogTag.class.getSimpleName();
    public final String queueClientId;
    public final String host;
    public final String username;
    public final String password;
    public final String subscribeTopic;

    public MemoryPersistence persistence;
    public MqttAndroidClient client;

    public QueueSubscriber(Context context) {
        // The "driverQ" prefix keeps this id apart from MqttClientManager's "driver" id for the
        // same driver, e.g. 42 gives "driverQ42" versus "driver42"; a broker disconnects an
        // earlier session that reuses a client id.
        queueClientId = "driverQ" + PreferenceManager.getDefaultSharedPreferences(context).getInt("DRIVER_ID", 0);
        host = context.getString(R.string.mq_host);
        username = context.getString(R.string.mqtt_username);
        password = context.getString(R.string.mqtt_password);

        // For example, QUEUE_ID 7 gives "dispatch/queue/7" and an unset id gives
        // "dispatch/queue/0". The topic is fixed at construction, so a later QUEUE_ID change needs
        // a new instance.
        subscribeTopic = String.format("dispatch/queue/%d", PreferenceManager.getDefaultSharedPreferences(context).getInt("QUEUE_ID", 0));

        persistence  = new MemoryPersistence();

        client = new MqttAndroidClient(context, host, queueClientId, persistence);
        // Callback automatically triggers as and when new message arrives on specified topic
        MqttCallbackExtended callback = new MqttCallbackExtended() {
            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Log.d(logTag, message.toString());
            }

            @Override
            public void connectionLost(Throwable t) {
                try {
                    // Unlike MqttClientManager, this reconnects with no service-running check.
                    connect();
                    // throw hands the cause to the catch, which prints it; a null cause makes
                    // throw raise NullPointerException, which is printed the same way.
                    throw t;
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
                Log.d(logTag, serverURI);
            }
        };
        client.setCallback(callback);
        connect();
    }

    public final void connect() {
        final MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        // With clean session off, the broker keeps this client id's subscription and its QoS 1
        // messages across reconnects.
        options.setCleanSession(false);
        options.setUserName(username);
        options.setPassword(password.toCharArray());


        try {
            // The listener goes straight into connect here, rather than being attached to the
            // returned token afterwards.
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(logTag,
                            "Failed to connect to: " +
                            host + exception.toString()
                    );
                }

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false); disconnectedBufferOptions.setDeleteOldestMessages(false);
                    client.setBufferOpts(disconnectedBufferOptions);
                    // Calling subscribe from the success callback ensures the client is connected
                    // when it runs.
                    subscribe();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes at QoS 1 and reports the result to QueueSubscribeListener; an MqttException is
     * logged and swallowed.
     */
    private void subscribe() {
        try {
            client.subscribe(subscribeTopic, 1,null, new QueueSubscribeListener(this));
        } catch (MqttException e) {
            Log.e(logTag, "Exception whilst subscribing");
            e.printStackTrace();
        }
    }
}

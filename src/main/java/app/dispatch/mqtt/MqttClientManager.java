package app.dispatch.mqtt;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.telbeno.drvpartner.R;

import java.io.UnsupportedEncodingException;

import p.a.a.a.a.k_2;
import p.a.a.b.a.j_2;
import p.a.a.b.a.l_2;
import p.a.a.b.a.n_2;
import p.a.a.b.a.o_2;
import p.a.a.b.a.q;
import app.data.local.prefs.store.AuthHeaderProvider;

/**
 * This MqttClientManager class is intended to be used for the purposes of PUBLISHING messages to the
 * MQ broker.
 */
public class MqttClientManager {
    /**
     * MqttDisconnectListener also logs under this tag.
     */
    public final String logTag = MqttClientManager.class.getSimpleName();
    public String publishTopic;
    public p.a.a.b.a.w.a persistence = new p.a.a.b.a.w.a();
    public p.a.a.a.a.e client;

    public final String password;
    public final String username;
    public final String brokerHost;
    public final String clientId;


    public MqttClientManager(Context context) {
        brokerHost = g.s.a.a(context).getString("MQ_ADDRESS", "broker.example");
        publishTopic = g.s.a.a(context).getString("PUB_TOPIC", "/driver/default");
        // For example, a DRIVER_ID of 42 gives "driver42"; a missing id falls back to "driver0".
        clientId = "driver" + g.s.a.a(context).getInt("DRIVER_ID", 0);
        username = context.getString(R.string.mqtt_username);
        password = context.getString(R.string.mqtt_password);


        client = new p.a.a.a.a.e(
                context, brokerHost, clientId, persistence
        );
        // Callback automatically triggers as and when new message arrives on specified topic
        client.m = new j_2() {
            @Override
            public void a(String topic, o_2 message) throws Exception {
                Log.d(logTag, message.toString());
            }

            @Override
            public void b(Throwable t) {
                Log.d(logTag, "Connection to server lost");
                try {
                    // Reconnects only when this check on the context passes; the throwable is
                    // rethrown only so that the catch blocks print it.
                    if (AuthHeaderProvider.isServiceRunning(context)){
                        connect();
                    }
                    if (t != null) {
                        throw t;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            @Override
            public void c(p.a.a.b.a.e token) {
                Log.d(logTag, "Delivery complete");
            }

            @Override
            public void d(boolean reconnect, String serverURI) {
                Log.d(logTag, serverURI + ", reconnect: " + reconnect);
            }
        };

        connect();
    }

    /**
     * The purpose of this method is to setup connection to the MQ broker.
     */
    public final void connect() {
        final l_2 options = new l_2();
        options.g = true;
        options.d = true;
        options.b = username;
        options.c = password.toCharArray().clone();
        options.d = false;
        // This logs the values before the override below, so on Android 10 and later it shows the
        // earlier values, not 20 and 30.
        Log.d(logTag, String.format(
                "Currently, " +
                        "Keep Alive Interval: %d" +
                        ", ConnectionTimeout: %d"
                , options.a_4, options.e
        ));

        // On Android 10 (Q) and later, the fields logged as keep-alive interval and connection
        // timeout are set to 20 and 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            options.a_4 = 20;
            options.e = 30;
        }

        try{
            // Skips the connect while the client already reports connected, so repeated calls do
            // nothing.
            if (client == null || !client.e()){
                p.a.a.b.a.g_2 connectToken = client.c(options, null, null);
                p.a.a.b.a.c connectListener = new p.a.a.b.a.c() {
                    @Override
                    public void a(p.a.a.b.a.g_2 asyncActionToken, Throwable exception) {
                        Log.d(logTag,
                                "Failed to connect to: " +
                                        brokerHost + exception.toString()
                        );
                    }

                    @Override
                    public void b(p.a.a.b.a.g_2 asyncActionToken) {
                        Log.d(logTag, "Connection success!");
                        // Buffer settings are applied only after a successful connect, so every
                        // reconnect applies them again.
                        p.a.a.b.a.b disconnectedBufferOptions = new p.a.a.b.a.b();
                        disconnectedBufferOptions.b = true;
                        disconnectedBufferOptions.a = 100;
                        disconnectedBufferOptions.c = false; disconnectedBufferOptions.d = false;
                        client.r(disconnectedBufferOptions);
                    }
                };
                // The listener is attached to the returned token after the connect call
                ((k_2) connectToken).a = connectListener;
            }
        } catch (n_2 ex){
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
            // The connect is asynchronous, so right after a reconnect the check below may still
            // fail and the message is dropped without an error.
            if (!client.e()) {
                connect();
            }

            if (client != null && client.e()) {
                byte[] encodedPayload;
                encodedPayload = payload.getBytes("UTF-8");
                o_2 message = new o_2(encodedPayload);
                message.a();
                message.c = true;
                message.b(1);

                client.f(publishTopic, message);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (q e) {
            e.printStackTrace();
        } catch (n_2 e) {
            e.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

}

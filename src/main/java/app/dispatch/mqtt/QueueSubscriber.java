package app.dispatch.mqtt;

import android.content.Context;
import android.util.Log;

import com.telbeno.drvpartner.R;

import p.a.a.b.a.j_2;
import p.a.a.b.a.l_2;
import p.a.a.b.a.n_2;
import p.a.a.b.a.o_2;

public class QueueSubscriber {
    /**
     * The tag is the simple name of DispatchLogTag, and QueueSubscribeListener also logs under it.
     */
    public static final String logTag = DispatchLogTag.class.getSimpleName();
    public final String queueClientId;
    public final String host;
    public final String username;
    public final String password;
    public final String subscribeTopic;

    public p.a.a.b.a.w.a persistence;
    public p.a.a.a.a.e client;

    public QueueSubscriber(Context context) {
        // The "driverQ" prefix keeps this client id apart from the publisher's "driver" id for the
        // same driver.
        queueClientId = "driverQ" + g.s.a.a(context).getInt("DRIVER_ID", 0);
        host = context.getString(R.string.mq_host);
        username = context.getString(R.string.mqtt_username);
        password = context.getString(R.string.mqtt_password);

        // For example, a QUEUE_ID of 7 gives "dispatch/queue/7"; a missing id gives
        // "dispatch/queue/0".
        subscribeTopic = String.format("dispatch/queue/%d", g.s.a.a(context).getInt("QUEUE_ID", 0));

        persistence  = new p.a.a.b.a.w.a();

        client = new p.a.a.a.a.e(context, host, queueClientId, persistence);
        // Callback automatically triggers as and when new message arrives on specified topic
        client.m = new j_2() {
            @Override
            public void a(String topic, o_2 message) throws Exception {
                Log.d(logTag, message.toString());
            }

            @Override
            public void b(Throwable t) {
                // Unlike the publisher, this reconnects unconditionally on every loss, then
                // rethrows only so that the throwable gets printed.
                try {
                    connect();
                    throw t;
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
                Log.d(logTag, serverURI);
            }
        };
        connect();
    }

    public final void connect() {
        final l_2 options = new l_2();
        options.g = true;
        options.d = false;
        options.b = username;
        options.c = password.toCharArray().clone();


        try {
            // The listener is passed straight to the connect call, so it is in place before any
            // result arrives.
            client.c(options, null, new p.a.a.b.a.c() {
                @Override
                public void a(p.a.a.b.a.g_2 asyncActionToken, Throwable exception) {
                    Log.d(logTag,
                            "Failed to connect to: " +
                            host + exception.toString()
                    );
                }

                @Override
                public void b(p.a.a.b.a.g_2 asyncActionToken) {
                    p.a.a.b.a.b disconnectedBufferOptions = new p.a.a.b.a.b();
                    disconnectedBufferOptions.b = true;
                    disconnectedBufferOptions.a = 100;
                    disconnectedBufferOptions.c = false; disconnectedBufferOptions.d = false;
                    client.r(disconnectedBufferOptions);
                    // Subscribing from the success callback renews the subscription after every
                    // successful connect, including reconnects after a loss.
                    subscribe();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void subscribe() {
        try {
            client.v(subscribeTopic, 1,null, new QueueSubscribeListener(this));
        } catch (n_2 e) {
            // A failed subscribe is only logged and is not retried until the next successful
            // connect.
            Log.e(logTag, "Exception whilst subscribing");
            e.printStackTrace();
        }
    }
}

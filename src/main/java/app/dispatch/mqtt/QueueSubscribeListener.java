/*
 * Logs the outcome of QueueSubscriber's subscription under the shared dispatch tag. Success names
 * the subscriber's topic, while failure logs without the exception.
 */
package app.dispatch.mqtt;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

public class QueueSubscribeListener implements IMqttActionListener {
    public final QueueSubscriber subscriber;

    public QueueSubscribeListener(QueueSubscriber subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        Log.w(QueueSubscriber.logTag, "Subscribed fail!");
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        Log.w(QueueSubscriber.logTag, "Subscribed! Topic" + subscriber.subscribeTopic);
    }
}

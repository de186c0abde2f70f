package app.dispatch.mqtt;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * This MqttDisconnectListener class is the custom listener for the disconnection process
 * of the MQ broker.
 */
public class MqttDisconnectListener implements IMqttActionListener {
    /**
     * Only logs the disconnect outcome under the manager's tag; the manager must be non-null for
     * either callback to run.
     */
    public final MqttClientManager manager;

    public MqttDisconnectListener(MqttClientManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        Log.d(manager.logTag, "Disconnection failed!");
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        Log.d(manager.logTag, "Successfully disconnected.");
    }
}

package app.dispatch.mqtt;

import android.util.Log;

/**
 * This MqttDisconnectListener class is the custom listener for the disconnection process
 * of the MQ broker.
 */
public class MqttDisconnectListener implements p.a.a.b.a.c {
    /**
     * Only logs the disconnect outcome under the manager's tag; the manager must be non-null for
     * either callback to run.
     */
    public final MqttClientManager manager;

    public MqttDisconnectListener(MqttClientManager manager) {
        this.manager = manager;
    }

    @Override
    public void a(p.a.a.b.a.g_2 asyncActionToken, Throwable exception) {
        Log.d(manager.logTag, "Disconnection failed!");
    }

    @Override
    public void b(p.a.a.b.a.g_2 asyncActionToken) {
        Log.d(manager.logTag, "Successfully disconnected.");
    }
}

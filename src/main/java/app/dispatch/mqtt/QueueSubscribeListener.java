package app.dispatch.mqtt;

import android.util.Log;

public class QueueSubscribeListener implements p.a.a.b.a.c {
    /**
     * Both outcomes are logged at warn level; the success message includes the subscriber's topic.
     */
    public final QueueSubscriber subscriber;

    public QueueSubscribeListener(QueueSubscriber subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public void a(p.a.a.b.a.g_2 asyncActionToken, Throwable exception) {
        Log.w(QueueSubscriber.logTag, "Subscribed fail!");
    }

    @Override
    public void b(p.a.a.b.a.g_2 asyncActionToken) {
        Log.w(QueueSubscriber.logTag, "Subscribed! Topic" + subscriber.subscribeTopic);
    }
}

// Stand-in for HMS Push Kit's RemoteMessage (Huawei Mobile Services are not available on this machine).
package com.huawei.hms.push;

import android.os.Bundle;

/** Built from a Bundle with the keys "from", "data" (JSON text), and "title"/"body" of the notification part. */
public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getData() {
        return bundle.getString("data");
    }

    /** Null when the message has no notification part. */
    public Notification getNotification() {
        if (!bundle.containsKey("title") && !bundle.containsKey("body")) {
            return null;
        }
        return new Notification(bundle.getString("body"));
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}

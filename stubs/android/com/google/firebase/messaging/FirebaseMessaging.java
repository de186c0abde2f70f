// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (no Google servers here): the token is made on the device.
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * Random per process and registered nowhere, whereas FCM issues tokens from its servers.
     */
    private static final String TOKEN = newToken();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The registration token of this process: random, made once. */
    public Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }

    private static String newToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}

// Stand-in for HMS Push Kit's HmsInstanceId (Huawei Mobile Services are not available on this machine).
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.hms.common.ApiException;

import java.security.SecureRandom;

/** Push tokens are made on the device, one per app ID, and kept in the app's private preferences. */
public class HmsInstanceId {
    private static final int ARGUMENTS_INVALID = 907135000;
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /** Blocking; call it off the main thread. */
    public String getToken(String appId, String scope) throws ApiException {
        if (TextUtils.isEmpty(appId)) {
            throw new ApiException(ARGUMENTS_INVALID, "app ID missing");
        }
        SharedPreferences prefs = context.getSharedPreferences("hms_instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString(appId, null);
        // Made on the device and registered nowhere, whereas Push Kit's token comes from its
        // servers; the scope argument is ignored.
        if (token == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            prefs.edit().putString(appId, token).commit();
        }
        return token;
    }
}

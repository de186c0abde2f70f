// Stand-in for HMS Account Kit's HuaweiIdAuthManager (Huawei Mobile Services are not available on this machine).
package com.huawei.hms.support.hwid;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * The HUAWEI ID signed in on this device is kept in memory. Its ID token is unsigned: the base64url
 * (UTF-8, no padding) of {"uid","email","name","provider":"huawei","exp"}, valid for one hour; the uid
 * is a name-based UUID of the email. The access token carries {"uid","email","name"} the same way,
 * followed by "." and a random part.
 */
public class HuaweiIdAuthManager {
    static final String EXTRA_ACCOUNT = "com.huawei.hms.support.hwid.ACCOUNT";
    private static final int SIGN_IN_REQUIRED = 2001;
    private static final int SIGN_IN_CANCELLED = 2012;
    private static final long ID_TOKEN_LIFETIME_SECS = 3600;
    /**
     * Held only in this process, so a restart loses the sign-in, unlike HMS Core, which keeps a
     * HUAWEI ID signed in across app restarts.
     */
    private static AuthHuaweiId signedIn;

    public static HuaweiIdAuthService getService(Context context, HuaweiIdAuthParams params) {
        // The params are ignored, unlike HMS Account Kit, where they decide what a sign-in asks
        // for and returns.
        return new AuthService(context);
    }

    public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent data) {
        AuthHuaweiId account = data == null ? null : data.getParcelableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            return Tasks.fromException(new ApiException(SIGN_IN_CANCELLED, "sign-in cancelled"));
        }
        return Tasks.fromResult(account);
    }

    /** Signs this HUAWEI ID in on the device with new tokens. */
    static AuthHuaweiId signIn(String email, String name) {
        String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        long exp = System.currentTimeMillis() / 1000 + ID_TOKEN_LIFETIME_SECS;
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        try {
            JSONObject account = new JSONObject().put("uid", uid).put("email", email).put("name", name);
            String accessToken = encode(account.toString().getBytes(StandardCharsets.UTF_8)) + "." + encode(nonce);
            String idToken = encode(account.put("provider", "huawei").put("exp", exp).toString()
                    .getBytes(StandardCharsets.UTF_8));
            signedIn = new AuthHuaweiId(uid, email, name, idToken, accessToken, exp);
            return signedIn;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static final class AuthService implements HuaweiIdAuthService {
        private final Context context;

        AuthService(Context context) {
            this.context = context;
        }

        @Override
        public Intent getSignInIntent() {
            return new Intent(context, HuaweiIdSignInActivity.class);
        }

        /** Gives the signed-in HUAWEI ID fresh tokens; fails when nobody is signed in. */
        @Override
        public Task<AuthHuaweiId> silentSignIn() {
            AuthHuaweiId account = signedIn;
            if (account == null) {
                return Tasks.fromException(new ApiException(SIGN_IN_REQUIRED, "no HUAWEI ID signed in"));
            }
            return Tasks.fromResult(signIn(account.getEmail(), account.getDisplayName()));
        }

        @Override
        public Task<Void> signOut() {
            signedIn = null;
            return Tasks.fromResult(null);
        }

        @Override
        public Task<Void> cancelAuthorization() {
            // Does no more than signOut here, unlike HMS Account Kit, where it also revokes the
            // app's authorization so the next sign-in asks for consent again.
            signedIn = null;
            return Tasks.fromResult(null);
        }
    }
}

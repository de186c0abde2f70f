// Stand-in for Firebase Auth's FirebaseUser (firebase-auth is not served here): issues its own unsigned ID tokens.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseUser {
    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final long REFRESH_MARGIN_SECONDS = 300;

    private final String uid;
    private final String email;
    private final String displayName;
    private GetTokenResult token;

    public FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The cached token, or a fresh one when forced or when the cached one is about to expire. */
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        long now = System.currentTimeMillis() / 1000;
        if (forceRefresh || token == null || now >= token.getExpirationTimestamp() - REFRESH_MARGIN_SECONDS) {
            long exp = now + TOKEN_LIFETIME_SECONDS;
            try {
                JSONObject claims = new JSONObject()
                        .put("uid", uid)
                        .put("email", email)
                        .put("name", displayName == null ? "" : displayName)
                        .put("provider", "google")
                        .put("exp", exp);
                byte[] json = claims.toString().getBytes(StandardCharsets.UTF_8);
                // The token is only base64url JSON claims with no header or signature, whereas
                // Firebase ID tokens are signed JWTs issued by Google's servers.
                token = new GetTokenResult(Base64.encodeToString(json, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), exp);
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(token);
    }
}

// Stand-in for AGConnect Auth's AGConnectAuth (agconnect-auth is not served here).
package com.huawei.agconnect.auth;

import android.util.Base64;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** The current user is kept in memory; signing in with a HUAWEI ID credential makes that account the user. */
public class AGConnectAuth {
    private static final AGConnectAuth INSTANCE = new AGConnectAuth();
    private static AGConnectUser currentUser;

    public static AGConnectAuth getInstance() {
        return INSTANCE;
    }

    public AGConnectUser getCurrentUser() {
        return currentUser;
    }

    /** Reads the account from the HUAWEI ID access token: base64url JSON {"uid","email","name"}, then "." and a random part. */
    public Task<SignInResult> signIn(AGConnectAuthCredential credential) {
        try {
            // Read from the token itself with no check, whereas AGConnect Auth signs in through
            // its servers; the user also lives only in memory.
            String account = credential.accessToken.substring(0, credential.accessToken.indexOf('.'));
            JSONObject json = new JSONObject(new String(Base64.decode(account, Base64.URL_SAFE), StandardCharsets.UTF_8));
            currentUser = new AGConnectUser(json.getString("uid"), json.getString("email"), json.getString("name"));
            return Tasks.fromResult(new SignInResult(currentUser));
        } catch (JSONException | RuntimeException e) {
            return Tasks.fromException(new IllegalArgumentException("not a HUAWEI ID access token", e));
        }
    }

    public void signOut() {
        currentUser = null;
    }
}

/*
 * Handles a successful Huawei ID sign-in result. It stores the account's ID token and expiry
 * through AuthHeaderProvider. It then turns the account's access token into an AppGallery Connect
 * credential and signs in, and SignInSuccessListener logs the resulting user.
 */
package app.dispatch.mqtt;

import android.content.Context;
import android.util.Log;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.HwIdAuthProvider;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import app.data.local.prefs.store.AuthHeaderProvider;

public class AuthSuccessListener implements OnSuccessListener {
    public final Context appContext;

    public AuthSuccessListener(Context context) {
        appContext = context;
    }


    @Override
    public void onSuccess(Object o) {
        // The cast assumes the task result is an AuthHuaweiId; any other type throws
        // ClassCastException before any token is stored.
        AuthHuaweiId huaweiAccount = (AuthHuaweiId) o;
        String userToken = huaweiAccount.getIdToken();
        AuthHeaderProvider.setUserToken(appContext, userToken);
        // The expiry is stored in seconds, the unit getExpirationTimeSecs returns.
        AuthHeaderProvider.setUserTokenExpiry(appContext, huaweiAccount.getExpirationTimeSecs());
        Log.d("TAG", "userToken received");
        // Create credential with the huaweiAccount.
        AGConnectAuthCredential credential = HwIdAuthProvider.credentialWithToken(huaweiAccount.getAccessToken());
        // Sign in with the AGC authentication service.
        AGConnectAuth.getInstance().signIn(credential).addOnSuccessListener(new SignInSuccessListener(this));
    }
}

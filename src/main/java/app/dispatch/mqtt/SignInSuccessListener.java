package app.dispatch.mqtt;

import android.util.Log;

import com.huawei.agconnect.auth.SignInResult;

public class SignInSuccessListener implements h.d.d.a.e {

    /**
     * The listener argument is not kept.
     */
    public SignInSuccessListener(AuthSuccessListener listener) {
    }

    @Override
    public void onSuccess(Object o) {
        // Any result that is not a SignInResult throws ClassCastException.
        SignInResult signInResult = (SignInResult) o;
        // Obtain sign in information.
        Log.d("TAG", "UserInfo" + signInResult.getUser().toString());
    }
}

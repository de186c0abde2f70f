/*
 * Logs the user from the AppGallery Connect sign-in started by AuthSuccessListener. The cast
 * assumes the result is a SignInResult.
 */
package app.dispatch.mqtt;

import android.util.Log;

import com.huawei.agconnect.auth.SignInResult;
import com.huawei.hmf.tasks.OnSuccessListener;

public class SignInSuccessListener implements OnSuccessListener {

    public SignInSuccessListener(AuthSuccessListener listener) {
    }

    @Override
    public void onSuccess(Object o) {
        SignInResult signInResult = (SignInResult) o;
        // Obtain sign in information.
        Log.d("TAG", "UserInfo" + signInResult.getUser().toString());
    }
}

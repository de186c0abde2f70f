/*
 * Logs the user from a successful sign-in; the TokenManager passed in is unused.
 */
package app.ui.listeners;

import android.util.Log;

import com.huawei.agconnect.auth.SignInResult;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.telbeno.drvpartner.Ride0PreAuth;

public class SignInResultCallback implements OnSuccessListener {

    public SignInResultCallback(Ride0PreAuth.TokenManager tokenManager) {
    }

    @Override
    public void onSuccess(Object result) {
        // The listener is raw-typed, so the compiler does not check this cast.
        SignInResult signInResult = (SignInResult) result;
        Log.d("MainActivity>", "UserInfo"+signInResult.getUser().toString());
    }
}

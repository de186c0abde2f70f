// Stand-in for FirebaseUI's AuthUI (firebase-ui-auth is not served here): signs in through the plain SignInActivity.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Only the current Firebase user is cleared here, while FirebaseUI's signOut also signs out of
     * the identity providers, such as Google Sign-In.
     */
    public Task<Void> signOut(Context context) {
        return FirebaseAuth.getInstance().updateCurrentUser(null);
    }

    public static class IdpConfig {
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig config : idpConfigs) providers.add(config.getProviderId());
            return this;
        }

        /** An intent for SignInActivity, resolved through its action (no Context is at hand here). */
        public Intent build() {
            return new Intent(SignInActivity.ACTION_SIGN_IN).putStringArrayListExtra(SignInActivity.EXTRA_PROVIDERS, providers);
        }
    }
}

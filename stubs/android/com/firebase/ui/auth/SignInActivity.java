// Stand-in for FirebaseUI's sign-in screens (firebase-ui-auth is not served here): an e-mail and a name, nothing checked remotely.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class SignInActivity extends Activity {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.SIGN_IN";
    public static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.extra.PROVIDERS";

    public EditText email;
    public EditText name;
    public Button signIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in");
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        ArrayList<String> providers = getIntent().getStringArrayListExtra(EXTRA_PROVIDERS);
        TextView via = new TextView(this);
        via.setText("Providers: " + (providers == null ? "" : TextUtils.join(", ", providers)));
        layout.addView(via);

        email = new EditText(this);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(email);

        name = new EditText(this);
        name.setHint("Name");
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        layout.addView(name);

        signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        layout.addView(signIn);
        setContentView(layout);
    }

    /** Signs in the typed e-mail; the uid is derived from it, so the same e-mail is always the same user. */
    private void signIn() {
        String address = email.getText().toString().trim();
        String displayName = name.getText().toString().trim();
        // Only an "@" is required and no password is asked, while FirebaseUI's e-mail flow checks
        // the address format and asks for a password.
        if (!address.contains("@")) {
            email.setError("Enter an e-mail address");
            return;
        }
        if (displayName.isEmpty()) {
            name.setError("Enter your name");
            return;
        }
        String uid = UUID.nameUUIDFromBytes(address.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString();
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(uid, address, displayName));
        setResult(RESULT_OK);
        finish();
    }
}

// Stand-in for the HUAWEI ID sign-in screen of HMS Core (Huawei Mobile Services are not available on this machine).
package com.huawei.hms.support.hwid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A plain form: "Sign in" signs the HUAWEI ID with that email in and finishes with RESULT_OK and the
 * account for HuaweiIdAuthManager.parseAuthResultFromIntent; back finishes with RESULT_CANCELED.
 */
public class HuaweiIdSignInActivity extends Activity {
    public EditText email;
    public EditText name;
    public Button signIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("HUAWEI ID");
        email = new EditText(this);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        name = new EditText(this);
        name.setHint("Display name");
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);
        form.addView(email);
        form.addView(name);
        form.addView(signIn);
        setContentView(form);
    }

    private void signIn() {
        String address = email.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            email.setError("Enter your email address");
            return;
        }
        String displayName = name.getText().toString().trim();
        if (displayName.isEmpty()) {
            displayName = address.substring(0, address.indexOf('@'));
        }
        // Any well-formed email signs in at once, with no password or account check, unlike the
        // HUAWEI ID screen, which verifies the account.
        setResult(RESULT_OK, new Intent().putExtra(HuaweiIdAuthManager.EXTRA_ACCOUNT,
                HuaweiIdAuthManager.signIn(address, displayName)));
        finish();
    }
}

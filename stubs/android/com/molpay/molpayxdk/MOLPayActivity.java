// Stand-in for the MOLPay mobile XDK's MOLPayActivity (the MOLPay SDK is not served here).
package com.molpay.molpayxdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment screen that takes no payment: it shows the requested amount and always hands back a
 * failed transaction result ("status_code" "11"), as RESULT_OK with the JSON string in the
 * {@link #MOLPayTransactionResult} extra. Only {@link #setNextResult(String)} changes the answer.
 */
public class MOLPayActivity extends Activity {

    /** Request code callers start this screen with. */
    public static final int MOLPayXDK = 9999;
    /** Intent extra holding the payment details (a HashMap of the mp_* keys below). */
    public static final String MOLPayPaymentDetails = "paymentDetails";
    /** Result extra holding the transaction result as a JSON string. */
    public static final String MOLPayTransactionResult = "transactionResult";

    // Payment-detail keys.
    public static final String mp_dev_mode = "mp_dev_mode";
    public static final String mp_username = "mp_username";
    public static final String mp_password = "mp_password";
    public static final String mp_merchant_ID = "mp_merchant_ID";
    public static final String mp_app_name = "mp_app_name";
    public static final String mp_verification_key = "mp_verification_key";
    public static final String mp_amount = "mp_amount";
    public static final String mp_order_ID = "mp_order_ID";
    public static final String mp_currency = "mp_currency";
    public static final String mp_country = "mp_country";
    public static final String mp_channel = "mp_channel";
    public static final String mp_bill_description = "mp_bill_description";
    public static final String mp_bill_name = "mp_bill_name";
    public static final String mp_bill_email = "mp_bill_email";
    public static final String mp_bill_mobile = "mp_bill_mobile";
    public static final String mp_channel_editing = "mp_channel_editing";
    public static final String mp_editing_enabled = "mp_editing_enabled";
    public static final String mp_is_escrow = "mp_is_escrow";
    public static final String mp_bin_lock = "mp_bin_lock";
    public static final String mp_bin_lock_err_msg = "mp_bin_lock_err_msg";
    public static final String mp_sandbox_mode = "mp_sandbox_mode";
    public static final String mp_express_mode = "mp_express_mode";
    public static final String mp_advanced_email_validation_enabled = "mp_advanced_email_validation_enabled";
    public static final String mp_advanced_phone_validation_enabled = "mp_advanced_phone_validation_enabled";
    public static final String mp_bill_name_edit_disabled = "mp_bill_name_edit_disabled";
    public static final String mp_bill_email_edit_disabled = "mp_bill_email_edit_disabled";
    public static final String mp_bill_mobile_edit_disabled = "mp_bill_mobile_edit_disabled";
    public static final String mp_bill_description_edit_disabled = "mp_bill_description_edit_disabled";
    public static final String mp_language = "mp_language";
    public static final String mp_cash_waittime = "mp_cash_waittime";
    public static final String mp_non_3DS = "mp_non_3DS";
    public static final String mp_card_list_disabled = "mp_card_list_disabled";
    public static final String mp_disabled_channels = "mp_disabled_channels";
    public static final String mp_allowed_channels = "mp_allowed_channels";
    public static final String mp_transaction_id = "mp_transaction_id";
    public static final String mp_request_type = "mp_request_type";

    private static String nextResult;

    /**
     * Sets the transaction result JSON the next started screen hands back, once. For tests only;
     * null restores the failed answer.
     */
    public static void setNextResult(String transactionResultJson) {
        nextResult = transactionResultJson;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Map<?, ?> details = getIntent().getSerializableExtra(MOLPayPaymentDetails) instanceof HashMap
                ? (HashMap<?, ?>) getIntent().getSerializableExtra(MOLPayPaymentDetails) : new HashMap<>();

        String result = nextResult != null ? nextResult : failedResult(details);
        nextResult = null;
        // Set now, so leaving by Back returns the same answer as the Close button.
        setResult(RESULT_OK, new Intent().putExtra(MOLPayTransactionResult, result));

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Payment");
        title.setTextSize(20);
        root.addView(title);

        TextView amount = new TextView(this);
        amount.setText("Amount: " + details.get(mp_currency) + " " + details.get(mp_amount));
        root.addView(amount);

        if (details.get(mp_bill_description) != null) {
            TextView description = new TextView(this);
            description.setText(String.valueOf(details.get(mp_bill_description)));
            root.addView(description);
        }

        TextView notice = new TextView(this);
        notice.setText("Online payment is not available. Nothing has been charged.");
        notice.setPadding(0, pad, 0, pad);
        root.addView(notice);

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close);

        setContentView(root);
    }

    /** A failed transaction for the requested order: nothing paid. */
    private static String failedResult(Map<?, ?> details) {
        JSONObject json = new JSONObject();
        try {
            json.put("status_code", "11");
            json.put("order_id", String.valueOf(details.get(mp_order_ID)));
            json.put("amount", String.valueOf(details.get(mp_amount)));
            json.put("err_desc", "Online payment is not available.");
        } catch (JSONException e) {
            // put only throws for non-finite numbers; every value here is a string.
        }
        return json.toString();
    }
}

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
 * "transactionResult" extra; the payment details come as a HashMap of mp_* keys in "paymentDetails".
 * Only {@link #setNextResult(String)} changes the answer.
 */
public class MOLPayActivity extends Activity {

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

        Map<?, ?> details = getIntent().getSerializableExtra("paymentDetails") instanceof HashMap
                ? (HashMap<?, ?>) getIntent().getSerializableExtra("paymentDetails") : new HashMap<>();

        String result = nextResult != null ? nextResult : failedResult(details);
        nextResult = null;
        // Set now, so leaving by Back returns the same answer as the Close button.
        setResult(RESULT_OK, new Intent().putExtra("transactionResult", result));

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Payment");
        title.setTextSize(20);
        root.addView(title);

        TextView amount = new TextView(this);
        amount.setText("Amount: " + details.get("mp_currency") + " " + details.get("mp_amount"));
        root.addView(amount);

        if (details.get("mp_bill_description") != null) {
            TextView description = new TextView(this);
            description.setText(String.valueOf(details.get("mp_bill_description")));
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
            json.put("order_id", String.valueOf(details.get("mp_order_ID")));
            json.put("amount", String.valueOf(details.get("mp_amount")));
            json.put("err_desc", "Online payment is not available.");
        } catch (JSONException e) {
            // put only throws for non-finite numbers; every value here is a string.
        }
        return json.toString();
    }
}

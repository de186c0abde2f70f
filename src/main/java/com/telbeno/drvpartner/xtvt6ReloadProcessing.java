/*
 * Builds the parameter map for the MOLPay payment screen from the top-up request in the launching
 * intent, then starts that screen for a result. reloadSource chooses the channels: 0 allows only
 * fpx, 1 only cash, 2 only credit. For cash, a pending cash transaction saved earlier that matches
 * the amount and has not expired turns the request into a receipt lookup of that transaction.
 * onActivityResult reads the result JSON: status "00" shows success, "22" saves the pending
 * transaction's id, amount and expiry to default shared preferences for that later lookup, and
 * anything else shows a failure; each dialog's OK closes this activity.
 */
package com.telbeno.drvpartner;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.molpay.molpayxdk.MOLPayActivity;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class xtvt6ReloadProcessing extends AppCompatActivity {

    public Bundle driverInfo; public float reloadAmount; public int reloadSource;
    /**
     * Two decimals with thousands grouping, e.g. 1234.5 formats as "1,234.50".
     */
    public String logTag = getClass().getSimpleName(); public DecimalFormat amountFormat = new DecimalFormat("###,##0.00");
    public String[] allowedChannels, disabledChannels;
    /**
     * Sent as mp_cash_waittime and added to the pay date to compute the expiry saved for a pending
     * cash payment.
     */
    public int cashWaitHours = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle("Wallet Top-Up");
        setContentView(R.layout.xtvt_f_wallet_reload_processing);

        //====Register Driver Info===
        driverInfo = getIntent().hasExtra("driverInfo") ? getIntent().getBundleExtra("driverInfo") : null;
        // Without the extra the amount is 0; the default 10 only applies if the extra exists but
        // is not stored as a float.
        reloadAmount = getIntent().hasExtra("reloadAmount") ? getIntent().getFloatExtra("reloadAmount",10) : 0f;
        reloadSource = getIntent().hasExtra("reloadSource") ? getIntent().getIntExtra("reloadSource",0) : 0;

        //====Set payment variable===
        HashMap<String, Object> paymentDetails = new HashMap<>();
        // Merchant settings are read from string resources, not from the intent.
        paymentDetails.put("mp_dev_mode", false);
        paymentDetails.put("mp_username", getResources().getString(R.string.mp_username));
        paymentDetails.put("mp_password", getResources().getString(R.string.mp_password));
        paymentDetails.put("mp_merchant_ID", getResources().getString(R.string.mp_merchant_id));
        paymentDetails.put("mp_app_name", getResources().getString(R.string.mp_app_name));
        paymentDetails.put("mp_verification_key", getResources().getString(R.string.mp_verification_key));
        paymentDetails.put("mp_amount",reloadAmount);
        // Current time in milliseconds, "D" and the driver id, e.g. time 123 and driver "42" give
        // "123D42".
        paymentDetails.put("mp_order_ID", Calendar.getInstance().getTimeInMillis() + "D" + driverInfo.getString("driverID"));
        paymentDetails.put("mp_currency", "MYR");
        paymentDetails.put("mp_country", "MY");
        // Default channel; each case of the switch below replaces it, so only an unknown
        // reloadSource keeps it.
        paymentDetails.put("mp_channel", "credit3");
        // e.g. a reloadAmount of 10 gives "Driver Reload RM 10.00".
        paymentDetails.put("mp_bill_description", "Driver Reload RM " + amountFormat.format(reloadAmount));
        paymentDetails.put("mp_bill_name", driverInfo.getString("driverName"));
        paymentDetails.put("mp_bill_email", driverInfo.getString("email"));
        paymentDetails.put("mp_bill_mobile", driverInfo.getString("tel"));
        paymentDetails.put("mp_channel_editing", true);
        paymentDetails.put("mp_editing_enabled", false);
        paymentDetails.put("mp_is_escrow", "");
        paymentDetails.put("mp_bin_lock", new String[]{"414170", "414171"});
        paymentDetails.put("mp_bin_lock_err_msg", "Only UOB allowed");
        paymentDetails.put("mp_sandbox_mode", false);
        paymentDetails.put("mp_express_mode", false);
        paymentDetails.put("mp_advanced_email_validation_enabled", true);
        paymentDetails.put("mp_advanced_phone_validation_enabled", false);
        paymentDetails.put("mp_bill_name_edit_disabled", true);
        paymentDetails.put("mp_bill_email_edit_disabled", true);
        paymentDetails.put("mp_bill_mobile_edit_disabled", true);
        paymentDetails.put("mp_bill_description_edit_disabled", true);
        paymentDetails.put("mp_language", "EN");
        paymentDetails.put("mp_cash_waittime", cashWaitHours);
        paymentDetails.put("mp_non_3DS", true);

        //====Keep credit card list enabled===
        paymentDetails.put("mp_card_list_disabled", false);
        // The map and the field hold the same array until a case below assigns new arrays and puts
        // them again.
        paymentDetails.put("mp_disabled_channels", disabledChannels = new String[]{"Cash-Deposit"});

        switch (reloadSource) {
            case 0: // Online banking (FPX)
                paymentDetails.put("mp_channel", "multi");
                allowedChannels = new String[]{"fpx"};
                disabledChannels = new String[]{"Cash-Deposit", // Disable from showing on UI
                        "cash",
                        "credit",
                        "credit3"};

                paymentDetails.put("mp_allowed_channels", allowedChannels);
                paymentDetails.put("mp_disabled_channels", disabledChannels);

                break;
            case 1: // Cash top-up
                paymentDetails.put("mp_channel", "cash");
                allowedChannels = new String[]{"cash"};
                disabledChannels = new String[]{"Cash-Deposit", // Disable from showing on UI
                        "credit",
                        "credit3"};

                Log.d("TAG","currentTimeMillis: " + System.currentTimeMillis());
                Log.d("TAG","getLastCashTransactionTimeExpiry: " + PreferenceManager.getDefaultSharedPreferences(this).getLong("RAZER_LAST_CASH_TRANSACTION_TIME_EXPIRY",0L));

                paymentDetails.put("mp_allowed_channels", allowedChannels);
                paymentDetails.put("mp_disabled_channels", disabledChannels);

                // All three must hold: an expiry has been saved (above 0), it has not passed yet,
                // and reloadAmount equals the saved amount exactly as a float. Example: a pending
                // payment saved at pay date plus one hour, retried within that hour for the same
                // amount, asks for the receipt of the saved transaction instead of a new one.
                if(PreferenceManager.getDefaultSharedPreferences(this).getLong("RAZER_LAST_CASH_TRANSACTION_TIME_EXPIRY",0L) > 0
                        && System.currentTimeMillis() < PreferenceManager.getDefaultSharedPreferences(this).getLong("RAZER_LAST_CASH_TRANSACTION_TIME_EXPIRY",0L)
                        && reloadAmount == PreferenceManager.getDefaultSharedPreferences(this).getFloat("RAZER_LAST_CASH_TRANSACTION_AMOUNT",0.0F))
                {
                    paymentDetails.put("mp_transaction_id", PreferenceManager.getDefaultSharedPreferences(this).getString("RAZER_LAST_CASH_TRANSACTION_ID",""));
                    paymentDetails.put("mp_request_type", "Receipt");
                } else {
                    // Otherwise the cash settings set above stand.
                    break;
                }

                // No break: a still pending cash transaction also takes the credit settings below
            case 2: // Credit card top-up
                // Also reached from case 1 by fall-through, replacing the cash channel settings.
                paymentDetails.put("mp_channel", "credit3");
                allowedChannels = new String[]{"credit"};
                disabledChannels = new String[]{"Cash-Deposit" // Disable from showing on UI
                };

                paymentDetails.put("mp_allowed_channels", allowedChannels);
                paymentDetails.put("mp_disabled_channels", disabledChannels);

                break;
        }

        Log.d(logTag, "Source Reload is " + reloadSource);

        // Initiate Payment
        Intent intent = new Intent(this, MOLPayActivity.class);
        intent.putExtra("paymentDetails", paymentDetails);
        // 9999 is the request code onActivityResult checks for.
        startActivityForResult(intent, 9999);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any other request code, or a result that is not RESULT_OK, shows no dialog and leaves
        // this activity open.
        if (requestCode == 9999 && resultCode == RESULT_OK) {
            try {
                String paymentResult = intent.getStringExtra("transactionResult");
                Log.d("MOLPAY", "MOLPay result = " + paymentResult);

                JSONObject jOb = new JSONObject(paymentResult);

                // status_code is compared as a string, so "00" must match exactly.
                if(jOb.has("status_code") && jOb.getString("status_code").equals("00")) {
                    // Display alert dialog
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setTitle("Top-Up Success"); // set dialog title
                    alertBuilder.setMessage("Thank you. Please wait a few minutes for your reload and status to be reflected."); // set dialog content
                    alertBuilder.setPositiveButton("OK", (dialogInterface, i) -> { // set positive button (text) and add listener
                        finish(); // Close current activity page
                    });
                    alertBuilder.show();

                } else if(jOb.has("status_code") && jOb.getString("status_code").equals("22")){//pending

                    String transactionID = jOb.getString("txn_ID");
                    float payableAmount = Float.valueOf(jOb.getString("payable_amt"));
                    // paydate is in seconds; e.g. 1000 becomes 1,000,000 ms.
                    long payDate = jOb.getLong("paydate") * 1000; // Multiply with 1000 (millisecond)

                    // Short date with medium time in the UK locale, used only for the message
                    // below.
                    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM, Locale.UK);
                    // Expiry is pay date plus cashWaitHours, e.g. 1,000,000 + 3,600,000 =
                    // 4,600,000 ms for one hour.
                    Date valueDate = new Date(payDate + TimeUnit.HOURS.toMillis(cashWaitHours));

                    // These are the values case 1 in onCreate reads on a later cash top-up; apply
                    // writes them asynchronously.
                    PreferenceManager.getDefaultSharedPreferences(this)
                            .edit()
                            .putString("RAZER_LAST_CASH_TRANSACTION_ID", transactionID)
                            .putFloat("RAZER_LAST_CASH_TRANSACTION_AMOUNT", payableAmount)
                            .putLong("RAZER_LAST_CASH_TRANSACTION_TIME_EXPIRY", valueDate.getTime())
                            .apply();

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setTitle("Top-Up 7-11 Pending"); // set dialog title
                    // The amount is shown as the raw payable_amt string from the result.
                    alertBuilder.setMessage(String.format("Hi, your top-up still pending. Please pay %s before %s.",
                            jOb.getString("payable_amt"),
                            dateFormat.format(valueDate))); // set dialog content
                    alertBuilder.setPositiveButton("OK", (dialogInterface, i) -> { // set positive button (text) and add listener
                        finish(); // Close current activity page
                    });
                    alertBuilder.show();

                } else {
                    // Any other status, or a result without status_code, is treated as failed.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setTitle("Reload Failed"); // set dialog title
                    alertBuilder.setMessage("We are sorry for inconveniences, please try again soon."); // set dialog content
                    alertBuilder.setPositiveButton("OK", (dialogInterface, i) -> { // set positive button (text) and add listener
                        finish(); // Close current activity page
                    });
                    alertBuilder.show();
                }

            } catch (Exception exception) {
                // A result that cannot be parsed is only printed; no dialog appears and the
                // activity stays open.
                exception.printStackTrace();
            }
        }
    }
}

/*
 * Shows a driver's wallet, with cash, credit and old balances and a transaction history, loaded
 * from the wallet API each time the screen resumes. Two buttons open bottom sheets. One collects a
 * reload amount and source and hands off to a separate processing activity. The other moves money
 * from the cash or old wallet into credit through a background API call. The balances set by the
 * load task are the limits the transfer sheet checks against, and a successful transfer starts a
 * new load so those figures and the list refresh.
 */
package com.telbeno.drvpartner;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.agconnect.auth.AGConnectAuth;

import app.common.util.log.LogMessageBuilder;
import app.data.local.prefs.store.AuthHeaderProvider;
import app.ui.listeners.WalletTypeDialogClickListener;
import app.ui.adapters.WalletAdapter;
import app.driver.ride.ApiRequestClient;
import app.dispatch.mqtt.CoordinateConverter;
import app.route.TransactionInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the adapter's row-click listener; it is registered as
 * historyAdapter.onWalletClickListener in onCreate.
 */
public class RideFWalletInfo extends AppCompatActivity implements WalletAdapter.OnWalletClickListener{
    // log tag
    public final String logTag = this.getClass().getSimpleName() +">";
    /**
     * Full-screen spinner for the wallet load; TransferToCreditTask declares its own progressBar,
     * which hides this one inside that task.
     */
    public LinearLayout progressBar;
    public Boolean walletLoaded;
    /**
     * Backing list handed to historyAdapter in onCreate. The load task clears and refills this
     * same instance, so reassigning the field would leave the adapter showing the old list.
     */
    public List<TransactionInfo> transactions =  new ArrayList<>();
    public WalletAdapter historyAdapter;
    /**
     * Filled by a successful load and passed to the reload activity; it is still empty if the load
     * has not finished or the response had no driverInfo.
     */
    public Bundle driverInfo = new Bundle();
    public TextView cashBalanceView, creditBalanceView, oldBalanceView, walletNote;
    /**
     * These stay 0 until a load returns the matching key, so before that every transfer amount
     * fails the balance check.
     */
    public float cashBalance = 0.00f, creditBalance = 0.00f, oldBalance = 0.00f;
    public BottomSheetDialog dialog;
    public View reloadView, transferView;
    /**
     * The list order defines the source codes sent on, because the index of the chosen label is
     * what travels: for reload "Online Banking" is 0, and for transfer "Cash Wallet" is 0 and "Old
     * Wallet" is 1.
     */
    public List<String> reloadSources, transferSources;
    public AlertDialog sourcePicker;
    public String selectedSource;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up action bar
        ActionBar myActionBar = getSupportActionBar();
        myActionBar.setTitle("Wallet Info");
        myActionBar.setDisplayHomeAsUpEnabled(true);

        // finally load layout
        setContentView(R.layout.activity_f_wallet_info);

        // set up flags & listeners
        walletLoaded = false;
        // One listener serves both buttons and dispatches on view id; any other id is only logged.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag,"Button clicked: "+ v.getId());
                switch (v.getId()){
                    case R.id.oldWalletTransfer:
                        transferToCredit(v);
                        break;
                    case R.id.walletReload:
                        reloadWallet(v);
                        break;
                }
            }
        };
        findViewById(R.id.oldWalletTransfer).setOnClickListener(listener);
        findViewById(R.id.walletReload).setOnClickListener(listener);

        // initialise the auth instance of the available services
        if (CoordinateConverter.isGmsAvailable(this)) {
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        }else {
            AGConnectAuth mAuth = AGConnectAuth.getInstance();
        }
        // find views & init views
        progressBar = findViewById(R.id.walletInfoProgressBar);
        cashBalanceView = findViewById(R.id.tvCashBalance);
        creditBalanceView = findViewById(R.id.tvCreditBalance);
        oldBalanceView = findViewById(R.id.tvOldBalance);
        walletNote = findViewById(R.id.rideFWalletText);
        RecyclerView walletHistory = findViewById(R.id.rvWalletHistory);
        walletHistory.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        historyAdapter = new WalletAdapter(RideFWalletInfo.this, transactions);
        historyAdapter.onWalletClickListener = RideFWalletInfo.this;
        walletHistory.setAdapter(historyAdapter);
        walletHistory.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The note is HTML rendered through Html.fromHtml, with each English paragraph followed by
        // a Malay one. It is hidden later when a load returns a non-empty transaction list.
        String msgContent = "<body style=\"text-align:justify;\">Dear respective driver partners, please be advised that current credit/cash wallet stated is not the actual figure. ";
        msgContent += "We are working on transferring the amount to your wallet by stages. Kindly note that you can still receive requests from passengers once you enabled the app online.";
        msgContent += "<br/><br/><i>Kepada rakan pemandu yang dihormati, harap maklum bahawa dompet kredit / tunai semasa yang dinyatakan bukan angka sebenar. Kami sedang berusaha untuk memindahkan jumlah";
        msgContent += " ke dompet anda secara berperingkat. Peringatan bahawa anda masih boleh menerima permintaan daripada penumpang setelah anda mengaktifkan aplikasi dalam talian.</i>";
        msgContent += "<br/><br/>In the meantime, enjoy low commission when you accept any rides.";
        msgContent += "<br/><br/><i>Nikmati komisen rendah apabila anda menerima perjalanan.</i></body>";
        walletNote.setText(Html.fromHtml(msgContent));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // closing wallet dialog to prevent leaked window
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate arrives as android.R.id.home. Finishing returns to
        // whatever screen is below.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Otherwise, do nothing and use the core event handling
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        AuthHeaderProvider.refresh(this);
        LoadWalletInfoTask loadTask;
        // walletLoaded is only ever assigned false here, so every resume, including the first
        // after onCreate, starts a new load. Coming back from the reload activity therefore
        // refreshes the balances.
        if (!walletLoaded) {
            loadTask = new LoadWalletInfoTask();
            loadTask.execute();
        }
    }


    /**
     * Sends one getWalletInfo request off the main thread and applies the result on the main
     * thread. onPreExecute shows the full-screen spinner, and onPostExecute hides it whatever the
     * outcome.
     */
    public class LoadWalletInfoTask extends AsyncTask<String, String, String> {
        // async task to load wallet info
        public ApiRequestClient apiClient;

        @Override
        public String doInBackground(String... strings) {
            // If the client throws, the empty string is returned. Parsing it in onPostExecute then
            // throws JSONException, which is logged, and the screen keeps its previous values.
            String authResponse = "";
            try {
                // build request json
                JSONObject mJsonData = new JSONObject();
                mJsonData.put("module", "wallet");
                mJsonData.put("method", "getWalletInfo");

                // setting up api client
                apiClient = new ApiRequestClient(RideFWalletInfo.this);
                Log.d(logTag, "Sent Request: " + mJsonData.toString());
                authResponse = apiClient.sendRequest(mJsonData, null);
            } catch (Exception dbe) {
                dbe.printStackTrace();
            }
            return authResponse;
        }

        // callback after wallet info api is called
        @Override
        public void onPostExecute(String resultJson) {
            super.onPostExecute(resultJson);
            // check response status
            try {
                JSONObject responseJson = new JSONObject(resultJson);
                // get throws when "success" is absent, so such a response goes straight to the
                // JSONException branch and nothing below is applied.
                Log.d(logTag, "Success :" + responseJson.get("success"));
                Log.d(logTag, "Response Data :" + responseJson.toString());

                // equals(true) compares against Boolean.TRUE, so only a JSON boolean true passes;
                // a string "true" or the number 1 does not.
                if (responseJson.has("success") && responseJson.get("success").equals(true)) {
                    // get driver info
                    if (responseJson.has("driverInfo")) {
                        JSONObject driverInfoJson = responseJson.getJSONObject("driverInfo");
                        // Once driverInfo is present, all four keys must exist. getString throws
                        // on a missing one, which also skips the balances and list below.
                        driverInfo.putString("driverID", driverInfoJson.getString("driverID"));
                        driverInfo.putString("driverName", driverInfoJson.getString("driverName"));
                        driverInfo.putString("email", driverInfoJson.getString("driverEmail"));
                        driverInfo.putString("tel", driverInfoJson.getString("driverTel"));
                    }

                    // get wallet balance
                    DecimalFormat decimalFormat = new DecimalFormat("###,##0.00");
                    if (responseJson.has("caBal")) {
                        // Narrowed to float, the type the transfer check compares the entered
                        // amount against.
                        cashBalance = (float) responseJson.getDouble("caBal");
                        cashBalanceView.setText(decimalFormat.format(cashBalance));
                    }
                    if (responseJson.has("crBal")) {
                        creditBalance = (float) responseJson.getDouble("crBal");
                        creditBalanceView.setText(decimalFormat.format(creditBalance));
                    }
                    if (responseJson.has("oldBal")) {
                        oldBalance = (float) responseJson.getDouble("oldBal");
                        oldBalanceView.setText(decimalFormat.format(oldBalance));
                    }

                    // get transaction list
                    if (responseJson.has("transList")) {
                        // The list is cleared only when transList is present, so a response
                        // without it leaves the previous history showing.
                        transactions.clear();
                        JSONArray transJson = responseJson.getJSONArray("transList");
                        for (int i = 0; i < transJson.length(); i++) {
                            transactions.add(new TransactionInfo(transJson.getJSONObject(i)));
                        }
                        historyAdapter.notifyDataSetChanged();
                        // The note shows only while the returned list is empty; a response without
                        // transList leaves its visibility unchanged.
                        if (transJson.length() > 0) {
                            walletNote.setVisibility(View.GONE);
                        } else {
                            walletNote.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (JSONException e) {
                LogMessageBuilder.logResponseError("Response String :", resultJson, logTag, e);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Also reached after either catch branch, so the spinner is hidden whenever this
            // method completes.
            progressBar.setVisibility(View.GONE);
        }

        // onPreExecute called before the procedure begins.
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both sheets are stored in dialog, so this closes whichever one was opened most recently.
     */
    public void cancelWalletTransfer(View v){
        dialog.dismiss();
    }

    /**
     * Opens the reload sheet. A valid tap passes the amount, driver details and source index to
     * xtvt6ReloadProcessing.
     */
    public void reloadWallet(View target){
        reloadSources = new ArrayList<>();
        reloadSources.add("Online Banking");
        reloadView = getLayoutInflater().inflate(R.layout.xtvt_f_wallet_reload, null);
        // Each call builds a new sheet and replaces the reference held in dialog.
        dialog = new BottomSheetDialog(this);
        dialog.setContentView(reloadView);
        dialog.show();
        TextView sourceView = reloadView.findViewById(R.id.bswReloadSource);
        sourceView.setText(reloadSources.get(0));
        sourceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // The picker is given sourceView and the same list, and is rebuilt on every tap.
                sourcePicker = buildSourcePicker("Source Wallet", reloadSources, sourceView);
                sourcePicker.show();
            }
        });
        Button reloadBtn = reloadView.findViewById(R.id.bswReloadBtn);
        EditText reloadValue = reloadView.findViewById(R.id.bswReloadAmount);
        reloadBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View v){
              try {
                  // The amount is read at tap time, so edits made after the sheet opened are used.
                  final String reloadAmt = reloadValue.getText().toString();
                  if (reloadAmt.equals("")) {
                      Snackbar.make(v, "Please enter reload amount.", Snackbar.LENGTH_SHORT).show();
                  } else {
                      // Text that is not a number, such as "abc", throws NumberFormatException. It
                      // is caught below and only printed, so the sheet stays open with no message.
                      float reloadVal = Float.parseFloat(reloadAmt);
                      // The minimum is inclusive: "9.99" gets the snackbar, while "10" proceeds.
                      if (reloadVal >= 10) {
                          Intent goReloadProcess = new Intent(RideFWalletInfo.this, xtvt6ReloadProcessing.class);
                          goReloadProcess.putExtra("reloadAmount", reloadVal);
                          goReloadProcess.putExtra("driverInfo", driverInfo);
                          // indexOf gives 0 for "Online Banking" and -1 for any label that is not
                          // in reloadSources.
                          goReloadProcess.putExtra("reloadSource", reloadSources.indexOf(sourceView.getText().toString()));
                          startActivity(goReloadProcess);
                          // The sheet is closed only after the processing activity has been
                          // started, so a rejected amount keeps it open for correction.
                          dialog.dismiss();
                      } else {
                          Snackbar.make(v, "Minimum reload amount is RM 10.", Snackbar.LENGTH_SHORT).show();
                      }
                  }
              }catch(Exception e){
                  e.printStackTrace();
              }
          }
        });
    }

    /**
     * Opens the transfer sheet. transferView must be inflated before any TransferToCreditTask is
     * constructed, because the task reads its spinner from transferView at construction.
     */
    public void transferToCredit(View target){
        transferSources = new ArrayList<>();
        transferSources.add("Cash Wallet");
        transferSources.add("Old Wallet");
        transferView = getLayoutInflater().inflate(R.layout.xtvt_f_wallet_transfer, null);
        dialog = new BottomSheetDialog(this);
        dialog.setContentView(transferView);
        dialog.show();
        TextView sourceView = transferView.findViewById(R.id.bsWTransferSource);
        sourceView.setText(transferSources.get(0));
        sourceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                sourcePicker = buildSourcePicker("Source Wallet", transferSources, sourceView);
                sourcePicker.show();
            }
        });
        Button transferBtn = transferView.findViewById(R.id.bsWTransferBtn);
        transferBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v){
                try {
                    // While a transfer runs its spinner shows, and a second tap starts no other one.
                    if (transferView.findViewById(R.id.bsWTransferProgressBar).getVisibility() == View.VISIBLE) return;
                    TextView sourceWallet = transferView.findViewById(R.id.bsWTransferSource);
                    EditText walletAmount = transferView.findViewById(R.id.bsWTransferAmount);
                    selectedSource = sourceWallet.getText().toString();
                    // A label outside the two cases leaves sourceAmt at 0, so every amount then
                    // fails the check below.
                    float sourceAmt = 0.00f;
                    switch (selectedSource) {
                        case "Cash Wallet":
                            sourceAmt = cashBalance;
                            break;
                        case "Old Wallet":
                            sourceAmt = oldBalance;
                            break;
                    }
                    final String transferAmt = walletAmount.getText().toString();
                    if (transferAmt.equals("")) {
                        Snackbar.make(v, "Please enter transfer amount.", Snackbar.LENGTH_SHORT).show();
                    } else {
                        float transferVal = Float.parseFloat(transferAmt);
                        // For example, with a cash balance of 25.50, entering "30" is rejected,
                        // and "20" sends ("0", "20.0"), since String.valueOf(20f) is "20.0". Zero
                        // or a negative amount also gets the insufficient-balance message.
                        if ((transferVal > 0) && (transferVal <= sourceAmt)) {
                            TransferToCreditTask tCreditTask = new TransferToCreditTask();
                            tCreditTask.execute(String.valueOf(transferSources.indexOf(selectedSource)), String.valueOf(transferVal));
                        }else {
                            Snackbar.make(v, "You have insufficient balance in your source wallet.", Snackbar.LENGTH_LONG).show();
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Posts a walletTransferToCredit request with the source index and amount. On success it
     * starts a LoadWalletInfoTask. It closes the sheet once a parsed response arrives and reports
     * the outcome in a snackbar on the activity layout.
     */
    public class TransferToCreditTask extends AsyncTask<String, String, String> {
        // async task to transfer wallet balance
        public ApiRequestClient apiClient;
        /**
         * This initialiser runs when the task is constructed and takes the spinner from the
         * transferView current at that moment. It hides the outer progressBar, so this task shows
         * and hides only the sheet's spinner, which the tap guard checks.
         */
        public LinearLayout progressBar = transferView.findViewById(R.id.bsWTransferProgressBar);

        @Override
        public String doInBackground(String... params) {
            String transferResponse = "";
            try {
                // build request json
                JSONObject mJsonData = new JSONObject();
                mJsonData.put("module", "wallet");
                mJsonData.put("method", "walletTransferToCredit");
                // Both values arrive as strings from execute and are sent as JSON strings, not
                // numbers.
                mJsonData.put("sourceWallet", params[0]);
                mJsonData.put("transferAmount", params[1]);

                // setting up api client
                apiClient = new ApiRequestClient(RideFWalletInfo.this);
                Log.d(logTag, "Sent Request: " + mJsonData.toString());
                // As in the load task, a failure leaves the empty string, which ends in the
                // JSONException branch of onPostExecute.
                transferResponse = apiClient.sendRequest(mJsonData, null);
            } catch (Exception dbe) {
                dbe.printStackTrace();
            }
            return transferResponse;
        }

        // callback after wallet transfer api is called
        @Override
        public void onPostExecute(String resultString) {
            super.onPostExecute(resultString);
            // check response status
            try {
                JSONObject responseJson = new JSONObject(resultString);
                Log.d(logTag, "Success :" + responseJson.get("success"));
                Log.d(logTag, "Response Data :" + responseJson.toString());
                String snackMessage = null;
                if (responseJson.has("success") && responseJson.get("success").equals(true)) {
                    snackMessage = "Wallet balance transferred.";
                    // The reload brings the balances up to date, so the next transfer is checked
                    // against the new figures.
                    LoadWalletInfoTask loadTask = new LoadWalletInfoTask();
                    loadTask.execute();
                } else {
                    if (responseJson.has("message")) {
                        // When the call fails, a message from the server takes priority over the
                        // generic text.
                        snackMessage = responseJson.getString("message");
                    }else{
                        snackMessage = "Sorry, an error occured.";
                    }
                }
                if (snackMessage != null) {
                    // The sheet is closed on both success and failure. The snackbar is attached to
                    // the activity layout so it stays visible after the sheet is gone.
                    dialog.dismiss();
                    Snackbar.make(findViewById(R.id.xtvt6MainLayout), snackMessage, Snackbar.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                LogMessageBuilder.logResponseError("Response String :", resultString, logTag, e);
            }catch(Exception e){
                e.printStackTrace();
            }
            // On a parse failure the sheet stays open, and hiding its spinner lets the tap guard
            // accept another attempt.
            progressBar.setVisibility(View.GONE);
        }

        // onPreExecute called before the procedure begins.
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the dialog without showing it; callers call show() themselves.
     */
    public AlertDialog buildSourcePicker(String label, List<String> inputList, TextView targetView){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(label);
        // toArray keeps list order, so a clicked position is also an index into inputList, which
        // the listener receives along with targetView.
        builder.setItems(inputList.toArray(new String[0]), new WalletTypeDialogClickListener(this, targetView, inputList));
        return builder.create();
    }

}

/*
 * Drives the driver's wallet screen against the in-process backend: balances, transfers between
 * wallets, reload amount checks and the payment screen's paid, pending and unpaid answers. Tests
 * reach the wallet by signing in and opening it from the main menu. They then seed or read the
 * driver's record in AppHost.backend.state, so a balance shown on screen can be compared with the
 * stored one. The reload helper starts the reload processing screen directly, with the extras the
 * wallet would send. It presets the payment screen's next answer first, so its steps run in a
 * fixed order: set the answer, start, follow, back out.
 */
package com.telbeno.drvpartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.SignInActivity;
import com.molpay.molpayxdk.MOLPayActivity;

import example.backend.State;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /**
     * Clicks, then waits up to 5000 for the message to appear among the texts under messageRoot,
     * so the step fails if the click never shows it; a sheet's dialog window checks messages on
     * the sheet, the screen's decor view those on the screen.
     */
    static void tap(View view, String message, View messageRoot) {
        view.performClick();
        AppHost.until(message, () -> AppHost.texts(messageRoot).contains(message), 5000);
    }

    /** The list's rows, as laid out on a phone's screen. */
    static View row(RecyclerView list, int n) {
        // A RecyclerView creates its row views only when laid out, so the list is first measured
        // and laid out at a fixed 1080 by 1920 pixel size; n then counts laid-out children from
        // the top, which matches the adapter position while the list is at its start.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(n);
    }

    static TextView field(View row, int id) {
        return row.findViewById(id);
    }

    @Test
    public void walletShowsBalancesAndRowsAndTransfersToCredit() throws Exception {
        AppHost host = new AppHost();
        RideAMain main = host.signedIn("driver@example.com", SignInActivity.class, RideAMain.class);
        State.Driver aiman = AppHost.backend.state.drivers.get("driver@example.com");
        // Emptying the history keeps the wallet note visible below and makes the transfer's two
        // rows the only ones later.
        aiman.transactions.clear();
        RideFWalletInfo wallet = ProfileTest.fromMenu(host, main, R.id.xtvt_l_wallet_txt, RideFWalletInfo.class);
        // The balances arrive from the backend after the screen opens, so the test waits for the
        // cash balance and then reads the other two straight away.
        AppHost.until("the balances", () -> "120.50".equals(ProfileTest.text(wallet, R.id.tvCashBalance)), 10000);
        assertEquals("35.00", ProfileTest.text(wallet, R.id.tvCreditBalance));
        assertEquals("10.00", ProfileTest.text(wallet, R.id.tvOldBalance));
        assertEquals(View.VISIBLE, wallet.walletNote.getVisibility());   // no transactions yet

        // the amount checks: empty, zero, above the cash balance; nothing is sent
        wallet.findViewById(R.id.oldWalletTransfer).performClick();
        // The transfer sheet lives in its own dialog, so its validation messages are searched
        // under that dialog's window.
        View sheet = wallet.transferView, sheetWindow = wallet.dialog.getWindow().getDecorView();
        EditText amount = sheet.findViewById(R.id.bsWTransferAmount);
        tap(sheet.findViewById(R.id.bsWTransferBtn), "Please enter transfer amount.", sheetWindow);
        // 120.51 is one cent above the 120.50 cash balance; zero is refused with the same message
        // as an overdraw.
        for (String refused : new String[]{"0", "120.51"}) {
            amount.setText(refused);
            tap(sheet.findViewById(R.id.bsWTransferBtn), "You have insufficient balance in your source wallet.", sheetWindow);
        }
        // The backend's cash balance is unchanged, showing that none of the three refused amounts
        // was sent.
        assertEquals(120.50, aiman.caBal, 1e-9);

        // from the old wallet, picked in the source picker
        sheet.findViewById(R.id.bsWTransferSource).performClick();
        // Position 1 of the source picker is the old wallet, as the label check on the next line
        // confirms.
        wallet.sourcePicker.getListView().performItemClick(null, 1, 1);
        assertEquals("Old Wallet", ((TextView) sheet.findViewById(R.id.bsWTransferSource)).getText().toString());
        amount.setText("5");
        // The success message is looked for on the wallet screen itself, not on the sheet.
        tap(sheet.findViewById(R.id.bsWTransferBtn), "Wallet balance transferred.", wallet.getWindow().getDecorView());
        // Transferring 5 takes the old wallet from 10.00 to 5.00 and the credit wallet from 35.00
        // to 40.00.
        AppHost.until("the balances again", () -> "5.00".equals(ProfileTest.text(wallet, R.id.tvOldBalance)), 10000);
        assertEquals("40.00", ProfileTest.text(wallet, R.id.tvCreditBalance));
        assertEquals(View.GONE, wallet.walletNote.getVisibility());
        RecyclerView rows = wallet.findViewById(R.id.rvWalletHistory);
        // tDate is in seconds, so it is multiplied by 1000 for Date, then formatted with the
        // default locale to match the row.
        String today = new SimpleDateFormat("dd MMMM").format(new Date(aiman.transactions.get(0).getLong("tDate") * 1000));
        // The credit row comes first and the debit row second; both show 5.00 and differ only in
        // description and colour.
        View credited = row(rows, 0), debited = row(rows, 1);
        assertEquals(today, field(credited, R.id.rvTransDate).getText().toString());
        assertEquals("Transfer to credit wallet", field(credited, R.id.rvTransDesc).getText().toString());
        assertEquals("5.00", field(credited, R.id.rvTransAmount).getText().toString());
        assertEquals(Color.GREEN, field(credited, R.id.rvTransAmount).getCurrentTextColor());
        assertEquals("Transfer from old wallet", field(debited, R.id.rvTransDesc).getText().toString());
        assertEquals("5.00", field(debited, R.id.rvTransAmount).getText().toString());   // shown without its sign
        assertEquals(Color.RED, field(debited, R.id.rvTransAmount).getCurrentTextColor());

        // the old wallet was spent elsewhere since: the server's message
        aiman.oldBal = 1;
        // The backend now holds 1 while the screen still shows 5.00, so the client-side check lets
        // 5 through and the server refuses it, with wording that differs from the client's own
        // message above.
        wallet.findViewById(R.id.oldWalletTransfer).performClick();
        // The source label is set directly rather than through the picker, so the sheet must take
        // the source from this text.
        wallet.transferView.<TextView>findViewById(R.id.bsWTransferSource).setText("Old Wallet");
        wallet.transferView.<EditText>findViewById(R.id.bsWTransferAmount).setText("5");
        tap(wallet.transferView.findViewById(R.id.bsWTransferBtn), "Insufficient balance in the source wallet.", wallet.getWindow().getDecorView());
        // Neither wallet changed, so a transfer the server refuses leaves both balances as they
        // were.
        assertEquals(1, aiman.oldBal, 1e-9);
        assertEquals(40, aiman.crBal, 1e-9);
    }

    @Test
    public void reloadChecksItsAmountAndAnUnpaidPaymentFails() throws Exception {
        AppHost host = new AppHost();
        RideAMain main = host.signedIn("driver@example.com", SignInActivity.class, RideAMain.class);
        RideFWalletInfo wallet = ProfileTest.fromMenu(host, main, R.id.xtvt_l_wallet_txt, RideFWalletInfo.class);
        // The driver's details, with driverID, load after the screen opens, and the reload below
        // builds its order ID from them.
        AppHost.until("the wallet", () -> wallet.driverInfo.containsKey("driverID"), 10000);

        wallet.findViewById(R.id.walletReload).performClick();
        View sheet = wallet.reloadView, sheetWindow = wallet.dialog.getWindow().getDecorView();
        sheet.findViewById(R.id.bswReloadSource).performClick();
        // Position 0 of the reload source picker is chosen; the payment details below show it maps
        // to the "multi" channel.
        wallet.sourcePicker.getListView().performItemClick(null, 0, 0);
        tap(sheet.findViewById(R.id.bswReloadBtn), "Please enter reload amount.", sheetWindow);
        sheet.<EditText>findViewById(R.id.bswReloadAmount).setText("9.99");
        // 9.99 is just below the RM 10 minimum; neither refusal starts the payment screen, as the
        // next assertion checks.
        tap(sheet.findViewById(R.id.bswReloadBtn), "Minimum reload amount is RM 10.", sheetWindow);
        assertNull(shadowOf(host.app).peekNextStartedActivity());

        sheet.<EditText>findViewById(R.id.bswReloadAmount).setText("10");
        sheet.findViewById(R.id.bswReloadBtn).performClick();
        MOLPayActivity payment = host.follow(MOLPayActivity.class, 5000);
        Map<?, ?> details = (Map<?, ?>) payment.getIntent().getSerializableExtra("paymentDetails");
        // The amount is carried as a float, so 10f is expected rather than 10 or "10".
        assertEquals(10f, details.get("mp_amount"));
        assertEquals("multi", details.get("mp_channel"));   // online banking (FPX)
        assertEquals("Aiman", details.get("mp_bill_name"));
        assertEquals("driver@example.com", details.get("mp_bill_email"));
        assertEquals("+60123456789", details.get("mp_bill_mobile"));
        // Only the order ID's ending is checked: D followed by the driverID 101.
        assertEquals(true, ((String) details.get("mp_order_ID")).endsWith("D101"));

        payment.onBackPressed();   // the payment screen answers unpaid
        xtvt6ReloadProcessing reload = host.follow(xtvt6ReloadProcessing.class, 5000);
        // The failure dialog is the latest dialog shown, and the test waits until it is showing,
        // since the reload screen shows it after handling the payment's answer.
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        AppHost.until("the answer", () -> failed.isShowing(), 5000);
        assertEquals(true, AppHost.texts(failed.getWindow().getDecorView()).contains("Reload Failed"));
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.follow(RideFWalletInfo.class, 5000);
        // OK on the failure dialog returns to the wallet and leaves the reload screen finishing.
        assertEquals(true, reload.isFinishing());
    }

    /** The reload screen as the wallet starts it; the payment stand-in gives the answer the test sets. The payment's details. */
    static Map<?, ?> reload(AppHost host, float amount, int source, String answer) {
        // Only driverID goes into the driver bundle, and the order ID checked above ends with it.
        android.os.Bundle driver = new android.os.Bundle();
        driver.putString("driverID", "101");
        // This must be set before the payment screen opens, because it is the answer that screen
        // returns when it is backed out of.
        MOLPayActivity.setNextResult(answer);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        host.app.startActivity(new Intent(host.app, xtvt6ReloadProcessing.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("reloadAmount", amount).putExtra("driverInfo", driver).putExtra("reloadSource", source));
        MOLPayActivity payment = host.follow(MOLPayActivity.class, 5000);
        payment.onBackPressed();
        host.follow(xtvt6ReloadProcessing.class, 5000);
        // The details are read from the payment screen's own intent, which still holds them after
        // that screen has been backed out of.
        return (Map<?, ?>) payment.getIntent().getSerializableExtra("paymentDetails");
    }

    /**
     * Looks only at the most recently shown dialog, so it must be called right after the answer
     * that produced it.
     */
    static boolean answered(String text) {
        return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text);
    }

    @Test
    public void paidAndPendingAnswersAndThePendingReceiptReused() throws Exception {
        AppHost host = new AppHost();
        // Status code 00 is the paid answer, which the screen shows as Top-Up Success.
        reload(host, 50, 0, "{\"status_code\":\"00\",\"txn_ID\":\"T1\",\"amount\":\"50.00\"}");
        assertEquals(true, answered("Top-Up Success"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // While its dialog is open, host.top() is still the reload screen, and pressing OK makes
        // it finish.
        xtvt6ReloadProcessing paid = (xtvt6ReloadProcessing) host.top();
        AppHost.until("OK closes the screen", paid::isFinishing, 5000);

        long payDate = System.currentTimeMillis() / 1000;
        // Status code 22 is the pending answer, and paydate is in seconds.
        reload(host, 20, 1, "{\"status_code\":\"22\",\"txn_ID\":\"T2\",\"payable_amt\":\"20.00\",\"paydate\":" + payDate + "}");
        // The deadline shown is paydate plus one hour (3600000 ms), in the UK short date and
        // medium time format.
        String expiry = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.UK).format(new Date(payDate * 1000 + 3600000));
        assertEquals(true, answered("Hi, your top-up still pending. Please pay 20.00 before " + expiry + "."));

        // a cash reload of the same amount asks for the pending payment's receipt; another amount is a new payment
        Map<?, ?> same = reload(host, 20, 1, null), other = reload(host, 30, 1, null);
        // Both reloads pass a null answer because only the details the payment screen opened with
        // are checked; the 20 cash reload matches the pending 20.00 payment and asks for a receipt
        // for T2, while 30 matches nothing and gets no transaction ID.
        assertEquals("T2", same.get("mp_transaction_id"));
        assertEquals("Receipt", same.get("mp_request_type"));
        assertNull(other.get("mp_transaction_id"));
        assertEquals("cash", other.get("mp_channel"));
    }
}

/*
 * Applies a wallet chosen in a list dialog: it shows the choice in the text view and records it on
 * RideFWalletInfo.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.TextView;

import com.telbeno.drvpartner.RideFWalletInfo;

import java.util.List;

public class WalletTypeDialogClickListener implements DialogInterface.OnClickListener {
    public final TextView view;
    public final List items;
    public final RideFWalletInfo info;

    public WalletTypeDialogClickListener(RideFWalletInfo rideFWalletInfo, TextView textView, List walletList) {
        this.info = rideFWalletInfo;
        this.view = textView;
        this.items = walletList;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        view.setText((CharSequence)items.get(which));
        // selectedSource gets the same item that is shown, so items must hold Strings or this cast
        // throws.
        info.selectedSource = (String)items.get(which);
    }
}

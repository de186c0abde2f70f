/*
 * Puts the list item picked in a choice dialog into an EditText; the activity argument is not
 * kept.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import com.telbeno.drvpartner.RideGNewDriver2;

import java.util.List;

public class TextSelectDialogClickListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final List items;

    public TextSelectDialogClickListener(RideGNewDriver2 rideGNewDriver, EditText editText, List items) {
        this.input = editText;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index of the picked row in items, so items must list the dialog's rows in
        // the same order.
        input.setText((CharSequence)items.get(which));
    }
}

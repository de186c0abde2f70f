package app.driver.ride;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telbeno.drvpartner.R;

/**
 * Asks for a toll location and amount and passes both back to the host as raw strings.
 */
public class AddTollDialog extends DialogFragment {

    /*
        The method listener-callback interface in the fragment.

        The host activity must implement this interface in order to receive event callbacks.
        Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface TollDialogListener {
        void onTollAdded(DialogFragment dialog, String loc, String amt);
        void onCancelled(DialogFragment dialog);
    }

    // Use this instance of the interface to send event messages to the host activity
    public TollDialogListener listener;

    // Override the Fragment.onAttach() method to instantiate the TollDialogListener
    @Override
    public void onAttach(Context context) {
        // The host context must implement TollDialogListener, or attaching fails with
        // ClassCastException.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the TollDialogListener so we can send events to the host
            listener = (TollDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(" must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.activity_d_toll_entry, null);
        builder.setTitle("Add Toll Fare").setView(view);

        builder
            .setPositiveButton("Add Toll", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Fields are read only when the button is clicked. Values go out unvalidated
                    // and may be empty strings.
                    EditText loc = view.findViewById(R.id.rideDTollLoc);
                    EditText amt = view.findViewById(R.id.rideDTollAmount);
                    // Send the positive button event back to the host activity
                    listener.onTollAdded(AddTollDialog.this,
                            loc.getText().toString(),
                            amt.getText().toString());
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                // Runs only on the Cancel button. Dismissing with back or an outside tap does not
                // call onCancelled.
                public void onClick(DialogInterface dialog, int id) {
                    // Send the negative button event back to the host activity
                    listener.onCancelled(AddTollDialog.this);
                }
            });
        return builder.create();
    }


}

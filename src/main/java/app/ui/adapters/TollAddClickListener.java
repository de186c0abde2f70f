/*
 * Undoes a toll removal: it puts the adapter's selectedToll back at selectedPosition, tells the
 * list about the insert, then calls updateTotal on the listener, which must be a RideDToll.
 */
package app.ui.adapters;

import android.view.View;

import com.telbeno.drvpartner.RideDToll;

public class TollAddClickListener implements View.OnClickListener {

    public final TollListAdapter adapter;

    public TollAddClickListener(TollListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // Relies on removeItem having set both fields first; a second removal before undo
        // overwrites them.
        adapter.tolls.add(adapter.selectedPosition, adapter.selectedToll);
        adapter.notifyItemInserted(adapter.selectedPosition);
        if (adapter.onTollClickListener != null) {
            ((RideDToll) adapter.onTollClickListener).updateTotal();
        }
    }
}

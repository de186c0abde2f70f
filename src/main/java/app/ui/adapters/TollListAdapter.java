package app.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.telbeno.drvpartner.R;
import com.telbeno.drvpartner.RideDToll;

import java.text.DecimalFormat;
import java.util.List;

import app.route.RateEntry;

/**
 * Adapter for toll rows. TollAddClickListener reads selectedToll and selectedPosition to put a
 * toll back into tolls.
 */
public class TollListAdapter extends RecyclerView.Adapter {

    public LayoutInflater inflater;
    public List<RateEntry> tolls;
    public Context context;
    public TollListAdapter.OnTollClickListener onTollClickListener;
    public RateEntry selectedToll;
    public int selectedPosition;

    public TollListAdapter(Context context, List<RateEntry> tolls) {
        this.context = context;
        inflater = LayoutInflater.from(context); //inflater for the row layout
        this.tolls = tolls; // store given data in class
    }

    @Override
    public int getItemCount() {
        return this.tolls.size(); // return total number of data in our list
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        TollViewHolder holder = (TollViewHolder) viewHolder;
        //use position to get data for position in list
        //combine with holder to set the list item data
        //display it in ViewHolder
        String tollLabel = this.tolls.get(position).label;
        // Numbering starts at 1 and follows the row position, so position 0 shows "1. " followed
        // by its label.
        holder.tvLocation.setText(String.format("%d. %s", position + 1, tollLabel));

        // The pattern always shows two decimals with grouped thousands: 12.5 shows "12.50" and
        // 1500 shows "1,500.00".
        String tollRate = new DecimalFormat("###,##0.00").format(this.tolls.get(position).rate);
        holder.tvPrice.setText(tollRate);
    }

    /**
     * Removes a swiped row and keeps it in selectedToll/selectedPosition so the "UNDO" action of
     * the Snackbar can put it back.
     */
    public void removeItem(int position) {
        selectedToll = tolls.get(position);
        selectedPosition = position;
        tolls.remove(position);
        notifyItemRemoved(position);
        if (onTollClickListener != null) {
            ((RideDToll) onTollClickListener).updateTotal();
        }
        Snackbar.make(((Activity) context).findViewById(android.R.id.content), "Toll removed", Snackbar.LENGTH_LONG)
                .setAction("UNDO", new TollAddClickListener(this))
                .show();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate(link to) the item/row layout xml
        View view = inflater.inflate(R.layout.activity_d_toll_list_rv, parent, false);

        //create and return a ViewHolder object which hold the row item
        //which consist of views in the item/row layout
        return new TollViewHolder(view);
    }

    /*
     * 2 roles of ViewHolder
     * 1. Contains the row layout views (e.g. TextView, ImageView)
     * 2. Allowing RecyclerView to recycle itself to be reused to be bind with new data
     *   - Responsible for updating data of our row layout views/widgets on each recycling
     * */
    public class TollViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView tvLocation, tvPrice;

        public TollViewHolder(View itemView) {
            super(itemView);
            this.tvLocation = itemView.findViewById(R.id.tvTollLocation);
            this.tvPrice = itemView.findViewById(R.id.tvTollPrice);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // clicking a toll row does nothing
        }
    }

    public interface OnTollClickListener {

    }
}

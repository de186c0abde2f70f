package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telbeno.drvpartner.R;
import com.telbeno.drvpartner.RideZCancel;

import java.util.List;

import app.route.RouteItem;

/**
 * Adapter for cancel reasons with a single selection. The tick is shown only on the reason whose
 * selected flag is true.
 */
public class CancelReasonAdapter extends RecyclerView.Adapter {

    public LayoutInflater inflater;
    public List<RouteItem> reasons;
    public OnCancelReasonClickListener onCancelReasonClickListener;

    public CancelReasonAdapter(Context context, List<RouteItem> data) {
        inflater = LayoutInflater.from(context); //inflater for the row layout
        this.reasons = data; // store given data in class
    }

    @Override
    public int getItemCount() {
        return reasons.size(); // return total number of data in our list
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        CancelReasonAdapter.CancelReasonViewHolder holder = (CancelReasonAdapter.CancelReasonViewHolder) viewHolder;
        //use position to get data for position in list
        //combine with holder to set the list item data
        //display it in ViewHolder
        String reason = reasons.get(position).note;
        holder.tvReason.setText(reason);

        // INVISIBLE rather than GONE keeps the tick's space, so the reason text does not shift
        // when the selection moves.
        Integer tickVisibility = reasons.get(position).selected ? View.VISIBLE : View.INVISIBLE;
        holder.imTickBox.setVisibility(tickVisibility);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate(link to) the item/row layout xml
        View view = this.inflater.inflate(R.layout.activity_z_recyclerview_list, parent, false);

        //create and return a ViewHolder object which hold the row item
        //which consist of views in the item/row layout
        CancelReasonAdapter.CancelReasonViewHolder cancelReasonViewHolder = new CancelReasonAdapter.CancelReasonViewHolder(view);
        return cancelReasonViewHolder;
    }

    /*
     * 2 roles of ViewHolder
     * 1. Contains the row layout views (e.g. TextView, ImageView)
     * 2. Allowing RecyclerView to recycle itself to be reused to be bind with new data
     *   - Responsible for updating data of our row layout views/widgets on each recycling
     * */
    public class CancelReasonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tvReason;
        public ImageView imTickBox;

        public CancelReasonViewHolder(View itemView) {
            super(itemView);
            this.tvReason = (TextView) itemView.findViewById(R.id.tvCancelReason);
            this.imTickBox = (ImageView) itemView.findViewById(R.id.imCancelTickBox);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (CancelReasonAdapter.this.onCancelReasonClickListener != null) {
                int position = this.getAdapterPosition();
                // The listener must be a RideZCancel. Its cancelAdapter is expected to be this
                // adapter, so that position matches the reasons being changed.
                RideZCancel cancel = (RideZCancel) onCancelReasonClickListener;
                CancelReasonAdapter reasonAdapter = cancel.cancelAdapter;
                // only the clicked reason stays ticked
                for (int i = 0; i < reasonAdapter.reasons.size(); i++) {
                    reasonAdapter.reasons.get(i).selected = Boolean.FALSE;
                }
                reasonAdapter.reasons.get(position).selected = Boolean.TRUE;
                cancel.cancelAdapter.notifyDataSetChanged();
                // The confirm button is enabled and shown only after a reason has been picked.
                // cancelId then holds that reason's id, kept in its title.
                cancel.cancelButton.setEnabled(true);
                cancel.cancelButton.setVisibility(View.VISIBLE);
                cancel.cancelId = cancel.cancelAdapter.reasons.get(position).title;
            }
        }
    }

    public interface OnCancelReasonClickListener {

    }
}

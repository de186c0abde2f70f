package app.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telbeno.drvpartner.R;
import com.telbeno.drvpartner.RideBRideDetail;
import com.telbeno.drvpartner.RideMRideHistory;
import com.telbeno.drvpartner.models.RideInfo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adapter for past rides. A tap opens the ride detail screen without the showAcceptButton extra.
 */
public class RideHistoryAdapter extends RecyclerView.Adapter {

    public LayoutInflater inflater;
    public List<RideInfo> rides;
    public OnHistoryClickListener onHistoryClickListener;

    public RideHistoryAdapter(Context context, List<RideInfo> data) {
        inflater = LayoutInflater.from(context); //inflater for the row layout
        this.rides = data; // store given data in class
    }

    @Override
    public int getItemCount() {
        return rides.size(); // return total number of data in our list
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        HistoryViewHolder holder = (HistoryViewHolder) viewHolder;
        //use position to get data for position in list
        //combine with holder to set the list item data
        //display it in ViewHolder
        String rideOrigin = rides.get(position).origin.address;
        holder.tvOrigin.setText(rideOrigin);

        String rideDest = rides.get(position).destination.address;
        holder.tvDestination.setText(rideDest);

        String ridePrice = new DecimalFormat("###,##0.00").format(rides.get(position).ridePrice);
        holder.tvPrice.setText(ridePrice);

        // 12-hour clock with an AM/PM marker, so a 14:05:09 pickup shows its time as "02:05:09
        // PM".
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa");
        holder.tvPickUp.setText(formatter.format(rides.get(position).pickUpTime));

        holder.tvServiceName.setText(rides.get(position).serviceName);

        String status = rides.get(position).rideStatus;
        // Only the first character is upper-cased: "complete" shows as "Complete". status must be
        // non-null and non-empty, since substring(0, 1) throws on "".
        holder.tvStatus.setText(status.substring(0, 1).toUpperCase() + status.substring(1)); //convert first char to uppercase

        // The match is exact and case-sensitive. Only "complete" is green; every other value,
        // including "Complete", is red.
        int textColor = rides.get(position).rideStatus.equals("complete") ? Color.GREEN : Color.RED;
        holder.tvStatus.setTextColor(textColor);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate(link to) the item/row layout xml
        View view = this.inflater.inflate(R.layout.rv_m_row_ridelist, parent, false);

        //create and return a ViewHolder object which hold the row item
        //which consist of views in the item/row layout
        HistoryViewHolder historyViewHolder = new HistoryViewHolder(view);
        return historyViewHolder;
    }

    /*
    * 2 roles of ViewHolder
    * 1. Contains the row layout views (e.g. TextView, ImageView)
    * 2. Allowing RecyclerView to recycle itself to be reused to be bind with new data
    *   - Responsible for updating data of our row layout views/widgets on each recycling
    * */
    public class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tvOrigin, tvDestination, tvPrice, tvPickUp, tvServiceName, tvStatus;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            this.tvOrigin = (TextView) itemView.findViewById(R.id.rvMTvRideOrigin);
            this.tvDestination = (TextView) itemView.findViewById(R.id.rvMTvRideDest);
            this.tvPrice = itemView.findViewById(R.id.rvMTvRidePrice);
            this.tvPickUp = itemView.findViewById(R.id.rvMRideTvPickUp);
            this.tvServiceName = itemView.findViewById(R.id.rvMRideTvSvcName);
            this.tvStatus = itemView.findViewById(R.id.rvMRideTvStatus);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (RideHistoryAdapter.this.onHistoryClickListener != null) {
                int position = this.getAdapterPosition();
                // The listener must be a RideMRideHistory, because it is cast to that activity to
                // start the detail screen.
                RideMRideHistory history = (RideMRideHistory) onHistoryClickListener;
                Intent intent = new Intent(history, RideBRideDetail.class);
                // The ride comes from history.rides, the same list object this adapter was given.
                intent.putExtra("rideDetail", history.rides.get(position));
                history.startActivity(intent);
            }
        }
    }

    public interface OnHistoryClickListener {

    }
}

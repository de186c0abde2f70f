package app.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telbeno.drvpartner.R;
import com.telbeno.drvpartner.RideAMain;
import com.telbeno.drvpartner.RideBRideDetail;
import com.telbeno.drvpartner.models.RideInfo;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Adapter for the open ride rows. Each row shows one RideInfo from rides, and a tap opens the ride
 * detail screen with the accept button shown.
 */
public class RideListAdapter extends RecyclerView.Adapter {

    public LayoutInflater inflater;
    public List<RideInfo> rides;
    public OnRideClickListener onItemClickListener;

    /**
     * The list is stored as given, not copied, so changes the caller makes to it are seen on the
     * next bind.
     */
    public RideListAdapter(Context context, List<RideInfo> rides) {
        inflater = LayoutInflater.from(context); //inflater for the row layout
        this.rides = rides; // store given data in class
    }

    @Override
    public int getItemCount() {
        return this.rides.size(); // return total number of data in our list
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        RideViewHolder holder = (RideViewHolder) viewHolder;
        //use position to get data for position in list
        //combine with holder to set the list item data
        //display it in ViewHolder
        String rideTitle = this.rides.get(position).origin.address;
        holder.tvTitle.setText(rideTitle);

        String rideDesc = this.rides.get(position).destination.address;
        holder.tvDesc.setText(rideDesc);

        // The pattern groups thousands and always shows two decimals: 1234.5 becomes "1,234.50"
        // and 0 becomes "0.00", using the default locale's separators.
        String ridePrice = new DecimalFormat("###,##0.00").format(this.rides.get(position).ridePrice);
        holder.tvPrice.setText(ridePrice);

        holder.tvPickUp.setText("Pick Up: " + this.rides.get(position).pickTime);

        holder.tvServiceName.setText(this.rides.get(position).serviceName);

        holder.tvDistance.setText(this.rides.get(position).formatPickUpDistance());

        String note = this.rides.get(position).rideNote;
        holder.tvNote.setText(note);
        // GONE rather than INVISIBLE, so a row with a null or empty note takes no space for it.
        holder.tvNote.setVisibility(this.rides.get(position).rideNote != null && !this.rides.get(position).rideNote.equals("") ? View.VISIBLE : View.GONE);

        // colorTag must be a string Color.parseColor accepts, such as "#RRGGBB", or the bind
        // throws. When it is null no tint is set here, so a reused row keeps the tint it already
        // had.
        if(rides.get(position).colorTag != null) {
            //tint the row with the service colour in every state
            int colors[] = new int[]{
                    Color.parseColor(this.rides.get(position).colorTag),
                    Color.parseColor(this.rides.get(position).colorTag),
                    Color.parseColor(this.rides.get(position).colorTag),
                    Color.parseColor(this.rides.get(position).colorTag)
            };

            // ColorStateList uses the first state set that matches. Every entry has the same
            // colour, so the order of the sets makes no difference to the result.
            int states[][] = new int[][]{
                    new int[]{android.R.attr.state_enabled}, // enabled
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_pressed}  // pressed
            };

            ColorStateList myList = new ColorStateList(states, colors);
            holder.itemContainer.setBackgroundTintList(myList);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate(link to) the item/row layout xml
        View view = inflater.inflate(R.layout.rv_a_row_ridelist, parent, false);

        //create and return a ViewHolder object which hold the row item
        //which consist of views in the item/row layout
        RideViewHolder rideViewHolder = new RideViewHolder(view);
        return rideViewHolder;
    }

    /*
    * 2 roles of ViewHolder
    * 1. Contains the row layout views (e.g. TextView, ImageView)
    * 2. Allowing RecyclerView to recycle itself to be reused to be bind with new data
    *   - Responsible for updating data of our row layout views/widgets on each recycling
    * */
    public class RideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tvTitle, tvDesc, tvPrice, tvPickUp, tvServiceName, tvDistance, tvNote;
        public LinearLayout itemContainer;

        public RideViewHolder(View itemView) {
            super(itemView);
            this.tvTitle = (TextView) itemView.findViewById(R.id.tvRideTitle);
            this.tvDesc = itemView.findViewById(R.id.tvRideDesc);
            this.tvPrice = itemView.findViewById(R.id.tvRidePrice);
            this.tvPickUp = itemView.findViewById(R.id.rvRideTvPickUp);
            this.tvServiceName = itemView.findViewById(R.id.rvRideTvSvcName);
            this.tvDistance = itemView.findViewById(R.id.tvRideDistance);
            this.tvNote = itemView.findViewById(R.id.tvRideNote);
            this.itemContainer = itemView.findViewById(R.id.xtvt_a_rides_item);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener must be a RideAMain, because it is cast to that activity to start the
            // detail screen.
            if (RideListAdapter.this.onItemClickListener != null) {
                int position = getAdapterPosition();
                Activity activity = (RideAMain) onItemClickListener;
                Intent intent = new Intent(activity, RideBRideDetail.class);
                intent.putExtra("showAcceptButton", true);
                // The ride comes from RideAMain.rideList, not from rides, so both lists must be in
                // the same order.
                intent.putExtra("rideDetail", RideAMain.rideList.get(position));
                activity.startActivity(intent);
            }
        }
    }

    public interface OnRideClickListener {

    }
}

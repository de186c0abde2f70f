package app.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telbeno.drvpartner.R;
import com.telbeno.drvpartner.models.NotificationMessage;
import com.telbeno.drvpartner.xtvtSNotificationMessage;
import com.telbeno.drvpartner.xtvtTNotificationMessageDetail;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;

/**
 * Adapter for driver notification rows. A tap opens the message detail screen for that row.
 */
public class NotificationAdapter extends RecyclerView.Adapter {

    public LayoutInflater inflater;
    public List<NotificationMessage> notifications;
    public OnNotificationClickListener onNotificationClickListener;

    public NotificationAdapter(Context context, List<NotificationMessage> notifications) {
        inflater = LayoutInflater.from(context); //inflater for the row layout
        this.notifications = notifications; // store given data in class
    }

    @Override
    public int getItemCount() {
        return notifications.size(); // return total number of data in our list
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        NotificationViewHolder holder = (NotificationViewHolder) viewHolder;
        //use position to get data for position in list
        //combine with holder to set the list item data
        //display it in ViewHolder
        String title = this.notifications.get(position).title;
        holder.tvTitle.setText(title);

        String body = notifications.get(position).body;
        // body is HTML, show its plain text
        holder.tvBody.setText(Jsoup.parse(body).text());

        // date is read as epoch milliseconds. The UK locale is fixed, so the short date
        // always puts the day before the month, whatever the device locale is.
        holder.tvDateSent.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK).format(
                new Date(notifications.get(position).date)));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate(link to) the item/row layout xml
        View view = inflater.inflate(R.layout.xtvt_s_driver_notification_rv, parent, false);

        //create and return a ViewHolder object which hold the row item
        //which consist of views in the item/row layout
        return new NotificationViewHolder(view);
    }

    /*
    * 2 roles of ViewHolder
    * 1. Contains the row layout views (e.g. TextView, ImageView)
    * 2. Allowing RecyclerView to recycle itself to be reused to be bind with new data
    *   - Responsible for updating data of our row layout views/widgets on each recycling
    * */
    public class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tvTitle, tvBody, tvDateSent;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.xtvt_s_rv_title);
            tvBody = (TextView) itemView.findViewById(R.id.xtvt_s_rv_body);
            tvDateSent = (TextView) itemView.findViewById(R.id.xtvt_s_rv_dateSent);
            // This method reference does the same as passing this as the listener.
            itemView.setOnClickListener(this::onClick);
        }

        @Override
        public void onClick(View v) {
            // The listener must be an xtvtSNotificationMessage, because it is cast to that
            // activity.
            if (NotificationAdapter.this.onNotificationClickListener != null) {
                int position = getAdapterPosition();
                xtvtSNotificationMessage messageActivity = (xtvtSNotificationMessage) onNotificationClickListener;
                Log.d(messageActivity.logTag, "messageClicked");
                Intent intent = new Intent(messageActivity, xtvtTNotificationMessageDetail.class);
                // The message comes from messageActivity.messages, not from notifications, so both
                // lists must be in the same order.
                intent.putExtra("messageInfo", messageActivity.messages.get(position));
                messageActivity.startActivity(intent);
            }
        }
    }

    public interface OnNotificationClickListener {
    }
}

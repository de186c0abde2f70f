package app.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telbeno.drvpartner.R;
import com.telbeno.drvpartner.RideFWalletInfo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import app.route.TransactionInfo;

/**
 * Adapter for wallet transactions. The sign of an amount is shown by its text colour, not by a
 * minus sign.
 */
public class WalletAdapter extends RecyclerView.Adapter {

    public LayoutInflater inflater;
    public List<TransactionInfo> transactions;
    public OnWalletClickListener onWalletClickListener;

    public WalletAdapter(Context context, List<TransactionInfo> transactions) {
        inflater = LayoutInflater.from(context); //inflater for the row layout
        this.transactions = transactions; // store given data in class
    }

    @Override
    public int getItemCount() {
        return this.transactions.size(); // return total number of data in our list
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        WalletViewHolder holder = (WalletViewHolder) viewHolder;
        //use position to get data for position in list
        //combine with holder to set the list item data
        //display it in ViewHolder
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM");
        holder.tvDate.setText(formatter.format(this.transactions.get(position).date));

        holder.tvDescription.setText(this.transactions.get(position).description);

        DecimalFormat amountFormat = new DecimalFormat("###,##0.00");
        float amount = this.transactions.get(position).amount;
        // Positive amounts are green and negative ones red. An amount of exactly 0 gets no colour
        // here, so it keeps the layout's colour or a reused row's earlier colour.
        if (amount > 0) {
            //green
            holder.tvAmount.setTextColor(Color.GREEN);
        } else if (amount < 0) {
            //red, shown without the minus sign
            holder.tvAmount.setTextColor(Color.RED);
            // The sign is dropped for display only: -12.5 shows as "12.50" in red. The stored
            // transaction is not changed.
            amount = amount * -1;
        }
        holder.tvAmount.setText(amountFormat.format(amount));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate(link to) the item/row layout xml
        View view = inflater.inflate(R.layout.rv_f_row_wallet_list, parent, false);

        //create and return a ViewHolder object which hold the row item
        //which consist of views in the item/row layout
        WalletViewHolder walletViewHolder = new WalletViewHolder(view);
        return walletViewHolder;
    }

    /*
     * 2 roles of ViewHolder
     * 1. Contains the row layout views (e.g. TextView, ImageView)
     * 2. Allowing RecyclerView to recycle itself to be reused to be bind with new data
     *   - Responsible for updating data of our row layout views/widgets on each recycling
     * */
    public class WalletViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tvDate, tvDescription, tvAmount;

        public WalletViewHolder(View itemView) {
            super(itemView);
            this.tvDate = (TextView) itemView.findViewById(R.id.rvTransDate);
            this.tvDescription = itemView.findViewById(R.id.rvTransDesc);
            this.tvAmount = itemView.findViewById(R.id.rvTransAmount);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (WalletAdapter.this.onWalletClickListener != null) {
                int position = getAdapterPosition();
                RideFWalletInfo walletInfo = (RideFWalletInfo) onWalletClickListener;
            }
        }
    }

    public interface OnWalletClickListener {

    }
}

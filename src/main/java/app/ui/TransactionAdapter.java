/*
 * Lists purchase transactions, each showing order number, date, type, amounts and a status badge.
 * Each bind parses the amount and status strings as ints and formats money with grouping
 * separators after an "Rp. " prefix. Rows with status 0 or 2 open the transaction detail through a
 * custom-scheme deep link that carries the transaction id. The link is sent with ACTION_VIEW, so
 * Android routes it to whichever activity handles that scheme.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ApiClient;
import id.weldelin.kbk6143607.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class TransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public ArrayList<HashMap<String, String>> items;

    public TransactionAdapter(ArrayList<HashMap<String, String>> items, final Context context) {
        this.items = items;
        this.context = context;
        ApiClient.getInstance(context);
    }

    public class TransactionViewHolder extends RecyclerView.ViewHolder {
        public TextView poNumber;
        public TextView date;
        public TextView total;
        public TextView discount;
        public TextView fee;
        public TextView grandTotal;
        public TextView status;
        public TextView transactionType;
        public RelativeLayout container;

        public TransactionViewHolder(View view) {
            super(view);
            poNumber = view.findViewById(R.id.po);
            date = view.findViewById(R.id.date);
            total = view.findViewById(R.id.total);
            discount = view.findViewById(R.id.discount);
            fee = view.findViewById(R.id.fee);
            grandTotal = view.findViewById(R.id.grandTotal);
            status = view.findViewById(R.id.status);
            transactionType = view.findViewById(R.id.transactionType);
            container = view.findViewById(R.id.container);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.transaction_item, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        HashMap<String, String> item = items.get(position);
        final String transactionId = item.get("id");
        String poNumber = item.get("nomor_po");
        // Each numeric field must parse as an int. A missing, decimal or out-of-range string
        // throws NumberFormatException during bind.
        final int total = Integer.valueOf(item.get("total_harga"));
        final int discount = Integer.valueOf(item.get("diskon_rupiah"));
        final int grandTotal = Integer.valueOf(item.get("grand_total"));
        final int status = Integer.valueOf(item.get("sts"));
        int fee = Integer.valueOf(item.get("kode_unik"));
        String date = item.get("tgl_input");
        // Underscores become spaces for display, so "top_up" shows as "top up". A missing "jenis"
        // throws NullPointerException.
        String transactionType = item.get("jenis").replace("_", " ");

        TransactionViewHolder transactionHolder = (TransactionViewHolder) holder;
        transactionHolder.poNumber.setText(poNumber);
        // The pattern groups digits in threes with the default locale's separator. For example,
        // 1500000 becomes "1,500,000" in an English locale, and all four amounts are formatted the
        // same way.
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        transactionHolder.total.setText("Rp. " + formatter.format(total));
        transactionHolder.discount.setText("Rp. " + formatter.format(discount));
        transactionHolder.grandTotal.setText("Rp. " + formatter.format(grandTotal));
        transactionHolder.fee.setText("Rp. " + formatter.format(fee));
        transactionHolder.date.setText(date);
        transactionHolder.transactionType.setText(transactionType);

        // One listener instance is made per bind and shared by the two clickable status branches
        // below.
        View.OnClickListener transactionDetail = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is placed in the "id" query parameter as is, without URL encoding.
                String data = "weldelin://po_detail?id=" + transactionId;
                Uri deeplink = Uri.parse(data);
                Intent openDeeplink = new Intent(Intent.ACTION_VIEW, deeplink);
                // If no activity handles the scheme, startActivity throws
                // ActivityNotFoundException.
                context.startActivity(openDeeplink);
            }
        };
        // Only status 0 (unpaid) and 2 (paid) make the row open the detail. Every other value
        // shows as expired and clears the listener a recycled row may still hold.
        if (status == 0) {
            transactionHolder.status.setText(context.getString(R.string.unpaid));
            transactionHolder.status.setBackground(context.getDrawable(R.drawable.text_warning));

            transactionHolder.container.setOnClickListener(transactionDetail);
        } else if (status == 2) {
            transactionHolder.status.setText(context.getString(R.string.paid));
            transactionHolder.status.setBackground(context.getDrawable(R.drawable.text_highlighted));

            transactionHolder.container.setOnClickListener(transactionDetail);
        } else {
            transactionHolder.status.setBackground(context.getDrawable(R.drawable.text_warning));
            transactionHolder.status.setText(context.getString(R.string.transaction_expired));
            transactionHolder.container.setOnClickListener(null);
        }
    }
}

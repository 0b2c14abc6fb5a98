/*
 * Lists donation amounts and starts a payment for the one the user picks. The amounts come from
 * the "data" argument as rows with a "poin" value. A pick builds an order whose total equals the
 * amount, with no discount, and hands it to the payment screen. A local broadcast receiver is
 * registered for the whole fragment lifetime, from onCreate to onDestroy, and shows the message
 * the payment flow sends back.
 */
package app.shelf.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.SpaceItemDecoration;
import app.util.ApiClient;

import id.weldelin.kbk6143607.PaymentMethods;
import id.weldelin.kbk6143607.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The donation amounts of the "data" argument (a JSON array of {"poin": amount}). A pick opens
 * PaymentMethods for a point donation of that amount; when its payment flow ends, the message it
 * broadcasts is shown here.
 */
public class DonationPointFragment extends Fragment {
    public Context context;
    public ApiClient api;
    public RecyclerView recyclerView;
    /**
     * One map per amount, each with the "poin" key as text.
     */
    public ArrayList<HashMap<String, String>> points = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.donation_point, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        api = ApiClient.getInstance(context);

        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(donationReceiver, new IntentFilter("BROADCAST_NEW_POINT_DONATION"));
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, with the same context that registered it.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(donationReceiver);

        super.onDestroy();
    }

    /**
     * Built when the fragment is constructed, so it already exists when onCreate registers it.
     */
    public BroadcastReceiver donationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This uses the context passed to the receiver, not the fragment's field, and shows
            // whatever the message extra holds.
            Toast.makeText(context, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new SpaceItemDecoration(16, 0));

        try {
            // The argument is a plain array, so it is read without unwrapping a "data" key.
            api.fillList(points, new JSONArray(getArguments().getString("data")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recyclerView.setAdapter(new PointAdapter());
    }

    /**
     * Opens the payment of a point donation: PaymentMethods reads total, sub_total and diskon, and
     * type 1 makes it check out through the point-donation endpoint.
     */
    public final void donate(int amount) {
        try {
            // For example, an amount of 50000 gives {"total":50000,"sub_total":50000,"diskon":0}.
            JSONObject order = new JSONObject();
            order.put("total", amount);
            order.put("sub_total", amount);
            order.put("diskon", 0);

            Intent payment = new Intent(context, PaymentMethods.class);
            // The order is passed as JSON text, not as a parcelable.
            payment.putExtra("data", order.toString());
            payment.putExtra("type", 1);
            startActivity(payment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class PointAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.donation_point_item, parent, false);
            return new PointViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // poin must parse as an integer, e.g. "50000" shows as "Rp. 50,000".
            final int amount = Integer.valueOf(points.get(position).get("poin"));

            PointViewHolder pointHolder = (PointViewHolder) holder;
            pointHolder.amount.setText("Rp. " + new DecimalFormat("#,###,###").format(amount));
            pointHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The amount was parsed once at bind time, so the tap sends exactly what the
                    // row shows.
                    donate(amount);
                }
            });
        }

        @Override
        public int getItemCount() {
            return points.size();
        }
    }

    /**
     * Holds the tappable container and the amount label of one row.
     */
    public class PointViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public TextView amount;

        public PointViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            amount = view.findViewById(R.id.pointAmount);
        }
    }
}

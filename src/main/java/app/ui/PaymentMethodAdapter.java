/*
 * Lists payment methods in payment_method_item rows with name, logo and fee. The fee is shown
 * either as a percent or as a rupiah amount, depending on which is set. Both fees are parsed once
 * per bind and captured by the tap listener. PaymentMethods then receives numbers along with the
 * method's payment_name, id_payment and provider.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import id.weldelin.kbk6143607.PaymentMethods;
import id.weldelin.kbk6143607.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Payment methods with their fee. A tap hands the row's fees and names to PaymentMethods.applyFee,
 * so the context must be a PaymentMethods.
 */
public class PaymentMethodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public ArrayList<HashMap<String, String>> items;
	public Context context;

	public PaymentMethodAdapter(ArrayList<HashMap<String, String>> data, Context ctx) {
		this.items = data;
		this.context = ctx;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(this.context)
				.inflate(R.layout.payment_method_item, parent, false);

		return new PaymentMethodViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final HashMap<String, String> row = items.get(position);
		// fix_fee must parse as an integer and percent_fee as a number; a method has one of them
		// above zero, e.g. fix_fee "4000" and percent_fee "0".
		final int fixFee = Integer.valueOf(row.get("fix_fee"));
		// A value that does not parse as a number throws here and aborts that row's bind.
		final double percentFee = Double.valueOf(row.get("percent_fee"));

		PaymentMethodViewHolder vc = (PaymentMethodViewHolder) holder;
		vc.name.setText(row.get("name"));
		// The percent wins whenever it is above zero; otherwise the fixed fee is shown, even when
		// it is 0. For example, 2.50 shows as "2.5%" because #.## drops trailing zeros, and a
		// fix_fee of 4000 shows as "Rp. 4,000".
		if (percentFee > 0) {
			vc.fee.setText(new DecimalFormat("#.##").format(percentFee) + "%");
		} else {
			vc.fee.setText("Rp. " + new DecimalFormat("#,###,###").format(fixFee));
		}

		RequestCreator request = Picasso.get()
				.load(row.get("logo"));
		request.fit();
		// centerInside keeps the whole logo visible inside the view without cropping it.
		request.centerInside();
		request.into(vc.logo);

		// The listener uses the fees parsed during this bind, not the raw strings from the row.
		vc.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// payment_name is the payment service's name of the method, e.g. BANK_TRANSFER_BCA;
				// provider names the service, e.g. MIDTRANS.
				((PaymentMethods) context).applyFee(fixFee, percentFee, row.get("payment_name"),
						row.get("id_payment"), row.get("provider"));
			}
		});
	}

	@Override
	public int getItemCount() {
		return this.items.size();
	}

	public class PaymentMethodViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout container;
		public ImageView logo;
		public TextView name;
		public TextView fee;

		public PaymentMethodViewHolder(View view) {
			super(view);
			this.container = view.findViewById(R.id.container);
			this.logo = view.findViewById(R.id.paymentLogo);
			this.name = view.findViewById(R.id.paymentName);
			this.fee = view.findViewById(R.id.methodFee);
		}
	}
}

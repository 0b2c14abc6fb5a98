/*
 * Handles the server's answer to removing a cart entry. On code 200 it removes the entry at the
 * listener's stored position, refreshes the adapter and sends the local "BROADCAST_CART"
 * broadcast. It then asks the hosting DonationCart to show either the new total or the empty cart.
 * Any other code shows the response's msg as a toast.
 */
package app.ui;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.ApiClient;
import id.weldelin.kbk6143607.DonationCart;

import org.json.JSONException;
import org.json.JSONObject;

public class CartRemoveCallback implements ApiClient.ApiCallback {
	public final CartRemoveClickListener listener;

	public CartRemoveCallback(CartRemoveClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSuccess(JSONObject response) {
		try {
			Log.d("READER_APP", response.toString());
			if (response.getInt("code") == 200) {
				this.listener.adapter.items.remove(this.listener.position);
				this.listener.adapter.notifyDataSetChanged();

				Intent broadcastIntent = new Intent("BROADCAST_CART");
				LocalBroadcastManager.getInstance(this.listener.adapter.context)
						.sendBroadcast(broadcastIntent);

				// The adapter's context must be a DonationCart, or the cast throws. "total" is
				// read only while rows remain. Example: removing the only row leaves a size of 0,
				// so the empty cart is shown.
				if (this.listener.adapter.items.size() > 0) {
					((DonationCart) this.listener.adapter.context).showTotals(response.getInt("total"));
				} else {
					((DonationCart) this.listener.adapter.context).showEmptyCart();
				}
			} else {
				Toast.makeText(
						this.listener.adapter.context,
						response.getString("msg"),
						Toast.LENGTH_SHORT
				).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(JSONObject response) {
		// Shows the connection error; the list stays unchanged.
		this.listener.adapter.apiClient.showError();
	}
}

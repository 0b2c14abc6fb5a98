/*
 * Handles the server's answer to an add-to-cart request. On code 200 it shows a toast, writes the
 * added-to-cart text into the row's stock view and sends the local "BROADCAST_CART" broadcast; any
 * other code shows the response's msg as a toast. It reaches the context, holder and apiClient
 * through the request callback's click field, so those must be set before the reply arrives. A
 * failed call only shows apiClient's error.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.ApiClient;
import id.weldelin.kbk6143607.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CartAddCallback implements ApiClient.ApiCallback {
	public final BookAddRequestCallback request;

	public CartAddCallback(BookAddRequestCallback requestCallback) {
		this.request = requestCallback;
	}

	@Override
	public void onSuccess(JSONObject response) {
		try {
			// if success
			if (response.getInt("code") == 200) {
				Context context = this.request.click.adapter.context;
				Toast.makeText(context, context.getString(R.string.added_to_cart),
						Toast.LENGTH_SHORT).show();
				this.request.click.holder.stock.setText(
						this.request.click.adapter.context.getString(R.string.added_to_cart)
				);

				Intent broadcastIntent = new Intent("BROADCAST_CART");
				LocalBroadcastManager.getInstance(this.request.click.adapter.context)
						.sendBroadcast(broadcastIntent);
			} else {
				Toast.makeText(
						this.request.click.adapter.context,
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
		this.request.click.adapter.apiClient.showError();
	}
}

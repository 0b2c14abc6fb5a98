/*
 * Keeps a cart row's adapter, id_konten and position, and on a tap sends the removal at once, with
 * no confirmation step. The CartRemoveCallback is built over this listener, so it can read the
 * position and adapter it needs.
 */
package app.ui;

import android.view.View;

import okhttp3.FormBody;

/**
 * Remove button of a cart row: asks the server to take the book out of the cart. CartRemoveCallback
 * then drops the row at position.
 */
public class CartRemoveClickListener implements View.OnClickListener {
	public final CartAdapter adapter;
	public final String contentId;
	/**
	 * Fixed when the row was bound. It indexes the list as it was then, not as it is when the
	 * answer arrives.
	 */
	public final int position;

	public CartRemoveClickListener(CartAdapter adapter, String contentId, int position) {
		this.adapter = adapter;
		this.contentId = contentId;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		// The adapter's loading dialog stays up until the answer arrives; the client dismisses it.
		adapter.dialog.show();

		FormBody.Builder formBody = new FormBody.Builder();
		formBody.add("id_konten", contentId);

		adapter.apiClient.post("https://books.example/api/wl/hapusTroli", formBody.build(), new CartRemoveCallback(this), adapter.dialog);
	}
}

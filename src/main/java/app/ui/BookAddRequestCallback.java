/*
 * Sends the confirmed add-to-cart request. It closes the confirmation, shows the catalogue
 * adapter's loading dialog and posts the row's id_konten with qty 1 through the adapter's
 * ApiClient. It passes itself to CartAddCallback so the answer can reach the same listener chain.
 */
package app.ui;

import android.view.View;

import app.dialog.CustomAlertDialog;

import okhttp3.FormBody;

/**
 * OK button of the add-to-cart confirmation: closes the dialog and puts one copy of the row's book
 * in the cart. CartAddCallback handles the answer.
 */
public class BookAddRequestCallback implements View.OnClickListener {
	public final CartAddClickListener click;
	public final CustomAlertDialog dialog;

	public BookAddRequestCallback(CartAddClickListener click, CustomAlertDialog dialog) {
		this.click = click;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// The confirmation closes first so only the loading dialog is on screen during the
		// request.
		dialog.dialog.dismiss();
		// The adapter's loading dialog stays up until the answer arrives; the client dismisses it.
		click.adapter.dialog.show();

		FormBody.Builder formBody = new FormBody.Builder();
		// contentId is the row's id_konten, handed over by CatalogAdapter when it binds the row.
		formBody.add("id_konten", click.contentId);
		formBody.add("qty", "1");

		click.adapter.apiClient.post("https://books.example/api/wl/setTroli2", formBody.build(), new CartAddCallback(this), click.adapter.dialog);
	}
}

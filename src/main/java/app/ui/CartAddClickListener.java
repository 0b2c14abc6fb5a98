/*
 * Keeps a catalogue row's adapter, holder and id_konten, and on a tap builds a confirmation
 * dialog. The dialog's OK button gets a BookAddRequestCallback that wraps this listener, so
 * nothing is sent until OK is pressed.
 */
package app.ui;

import android.view.View;

import app.dialog.CustomAlertDialog;
import id.weldelin.kbk6143607.R;

/**
 * Cart button of a catalogue row: only asks for confirmation. The request runs from the OK
 * button's listener, which receives this listener and the dialog.
 */
public class CartAddClickListener implements View.OnClickListener {
	public final CatalogAdapter adapter;
	public final BookViewHolder holder;
	public final String contentId;

	public CartAddClickListener(CatalogAdapter adapter, BookViewHolder holder, String contentId) {
		this.adapter = adapter;
		this.holder = holder;
		this.contentId = contentId;
	}

	@Override
	public void onClick(View v) {
		// A new dialog is built on every tap, so each confirmation is tied to this row's
		// contentId.
		CustomAlertDialog dialog = new CustomAlertDialog(adapter.context);
		dialog.setTitle(adapter.context.getString(R.string.confirm));
		dialog.setMessage(adapter.context.getString(R.string.confirm_add_to_cart));
		// The OK listener later reads adapter and contentId through this object.
		dialog.okButton.setOnClickListener(new BookAddRequestCallback(this, dialog));
		dialog.create().show();
	}
}

/*
 * Asks the user to confirm returning a borrowed book. A click builds a CustomAlertDialog with the
 * confirm texts and gives this listener and the dialog to a ConfirmClickListener on the OK button.
 */
package app.ui;

import android.view.View;

import app.dialog.CustomAlertDialog;
import id.weldelin.kbk6143607.R;

public class ReturnClickListener implements View.OnClickListener {
    public final BookshelfAdapter adapter;
    public final String loanId;
    /**
     * The loan id and position are fixed when the row is bound and are exposed for the confirm
     * handler.
     */
    public final int position;

    public ReturnClickListener(BookshelfAdapter bookshelfAdapter, String loanId, int position) {
        this.adapter = bookshelfAdapter;
        this.loanId = loanId;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        CustomAlertDialog dialog = new CustomAlertDialog(adapter.context);
        dialog.setTitle(adapter.context.getString(R.string.confirm));
        dialog.setMessage(adapter.context.getString(R.string.confirm_book_return));
        dialog.okButton.setOnClickListener(new ConfirmClickListener(this, dialog));
        dialog.create().show();
    }
}

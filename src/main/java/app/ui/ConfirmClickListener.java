/*
 * Finishes a return after the user confirms. The OK button closes the dialog and passes the loan
 * id and position, stored in the ReturnClickListener that built the dialog, to the adapter's
 * returnListener.
 */
package app.ui;

import android.view.View;

import app.dialog.CustomAlertDialog;

/**
 * OK button of the return confirmation: closes the dialog and hands the row's loan id and position
 * to the adapter's return listener.
 */
public class ConfirmClickListener implements View.OnClickListener {
    public final ReturnClickListener listener;
    public final CustomAlertDialog dialog;

    public ConfirmClickListener(ReturnClickListener listener, CustomAlertDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dialog.dismiss();
        // No request is sent here; what a return does is left to whatever was set as
        // returnListener on the adapter.
        listener.adapter.returnListener.onReturn(listener.loanId, listener.position);
    }
}

/*
 * Non-cancelable loading dialog whose one inflated view is reused by every dialog this builder
 * creates. create() detaches that view from an earlier dialog's window, then builds a new dialog
 * with a transparent background. setProgressMessage updates the shared text view, so the change
 * shows in whichever dialog currently holds the view.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import id.weldelin.kbk6143607.R;

public class LoadingDialog extends AlertDialog.Builder {
    public View dialogView;
    public TextView progressText;
    public AlertDialog dialog;
    public LoadingDialog(Context context) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        dialogView = layoutInflater.inflate(
                R.layout.loading_alert_dialog, null);
        progressText = dialogView.findViewById(R.id.progressText);
        setView(dialogView);
        setCancelable(false);
    }

    @Override
    public AlertDialog create() {
        // An earlier dialog's window still holds the view; each dialog takes it in turn.
        if (dialogView.getParent() != null) {
            ((ViewGroup) dialogView.getParent()).removeView(dialogView);
        }
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Works before or after create(), because the text view belongs to the builder rather than to
     * one dialog.
     */
    public void setProgressMessage(String message) {
        progressText.setText(message);
    }
}

/*
 * Shows a text with a size label and lets the user copy or cancel. setContent fills both views and
 * stores the text. create() builds the dialog with a transparent background and wires the buttons,
 * and Copy dismisses the dialog, then hands the stored text to the listener. The text passed on is
 * the last one given to setContent, or null if setContent was never called.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import id.weldelin.kbk6143607.R;

public class TextCopyDialog extends AlertDialog.Builder {
    public View dialogView;
    public TextView totalAllowedText, textToCopyView;
    public Button copyButton, cancelButton;
    public OnTextCopiedListener listener;
    public AlertDialog dialog;
    /**
     * Kept apart from the view, so Copy returns exactly the String given to setContent rather than
     * reading the view's text.
     */
    public String copyText;

    public TextCopyDialog(Context context, OnTextCopiedListener listener) {
        super(context);
        dialogView = LayoutInflater.from(context).inflate(R.layout.text_copy_dialog, null);
        setView(dialogView);
        this.listener = listener;
        totalAllowedText = dialogView.findViewById(R.id.totalAllowed);
        textToCopyView = dialogView.findViewById(R.id.textToCopy);
        copyButton = dialogView.findViewById(R.id.btnCopy);
        cancelButton = dialogView.findViewById(R.id.btnCancel);
    }

    public void setContent(String size, String text) {
        this.totalAllowedText.setText(size);
        this.textToCopyView.setText(text);
        copyText = text;
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onCopy(copyText);
            }
        });
        return dialog;
    }

    public interface OnTextCopiedListener {
        void onCopy(String text);
    }
}

/*
 * Offers copy and speech actions for a piece of selected text in a dialog with a transparent
 * background. The constructor inflates the layout, finds the three buttons and keeps the text and
 * SelectListener. create() wires them so that copy and speech each dismiss first and then pass the
 * stored text to the matching listener method, while close only dismisses. Unlike
 * AnnotationDialog, it stays cancelable by back or outside tap.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import id.weldelin.kbk6143607.R;

public class AnnotationSelectDialog extends AlertDialog.Builder {

    public AlertDialog dialog;
    public View view;

    public TextView copyButton, speechButton;
    public ImageButton closeButton;

    public SelectListener listener;
    /**
     * The string given at construction; both actions receive exactly this value.
     */
    public String text;

    public AnnotationSelectDialog(Context context, String text, SelectListener listener) {
        super(context);

        view = LayoutInflater.from(context).inflate(R.layout.annotation_select_dialog, null);
        setView(view);

        speechButton = view.findViewById(R.id.btnSpeech);
        copyButton = view.findViewById(R.id.btnCopy);
        closeButton = view.findViewById(R.id.btnClose);
        this.text = text;

        this.listener = listener;
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before calling the listener, the reverse of the order AnnotationDialog
                // uses.
                dialog.dismiss();
                listener.onCopy(text);
            }
        });

        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onSpeech(text);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    public interface SelectListener {
        public void onCopy(String text);

        public void onSpeech(String text);
    }
}

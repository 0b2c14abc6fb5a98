/*
 * Offers delete and share actions for one PDF annotation (a BaseAnnot) in a dialog with a
 * transparent background. The constructor inflates the layout, finds the close, delete and share
 * buttons, and keeps the annotation and listener; create() wires the buttons. Delete and share
 * each hand the stored annotation to AnnotationListener before dismissing, while close only
 * dismisses and tells the listener nothing.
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

import com.epapyrus.plugpdf.core.annotation.BaseAnnot;

import id.weldelin.kbk6143607.R;

public class AnnotationDialog extends AlertDialog.Builder {

    public AlertDialog dialog;
    public View view;

    public TextView shareButton, deleteButton;
    public ImageButton closeButton;

    public AnnotationListener listener;
    public BaseAnnot annot;

    public AnnotationDialog(Context context, AnnotationListener listener, BaseAnnot annot) {
        super(context);

        view = LayoutInflater.from(context).inflate(R.layout.annotation_dialog, null);
        setView(view);
        // Back presses and outside taps do not close it, so one of the three buttons must be used.
        setCancelable(false);

        deleteButton = view.findViewById(R.id.annotationDelete);
        shareButton = view.findViewById(R.id.annotationShare);
        closeButton = view.findViewById(R.id.btnClose);

        this.listener = listener;
        this.annot = annot;

    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss and receives the same annot that was passed at
                // construction.
                listener.onDelete(annot);
                dialog.dismiss();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onShare(annot);
                dialog.dismiss();
            }
        });

        return dialog;
    }

    public interface AnnotationListener {
        public void onDelete(BaseAnnot annot);

        public void onShare(BaseAnnot annot);
    }

}

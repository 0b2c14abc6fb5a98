/*
 * Edits a note's title and body for the annotation at a given index, in a dialog with a
 * transparent background. The constructor inflates the layout and stores the index and listener;
 * setNoteText may prefill both inputs, and create() wires save and delete buttons that report to
 * CommentListener and then dismiss. Save passes the current input text but not the index, while
 * delete passes only the index.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import id.weldelin.kbk6143607.R;

public class AnnotationCommentDialog extends AlertDialog.Builder {

    public AlertDialog dialog;
    public View view;

    public ImageButton saveButton, deleteButton;
    public EditText titleInput, textInput;

    public CommentListener listener;
    /**
     * Handed back unchanged to onDelete; onSave never receives it.
     */
    public int index;

    public AnnotationCommentDialog(Context context, int index, CommentListener listener) {
        super(context);

        view = LayoutInflater.from(context).inflate(R.layout.annotation_comment_dialog, null);
        setView(view);

        saveButton = view.findViewById(R.id.btnSave);
        deleteButton = view.findViewById(R.id.btnDelete);
        titleInput = view.findViewById(R.id.noteTitle);
        textInput = view.findViewById(R.id.noteText);

        this.index = index;
        this.listener = listener;

    }


    /**
     * Writes straight into the inflated inputs, so it works whether it is called before or after
     * create().
     */
    public void setNoteText(String title, String text) {
        titleInput.setText(title);
        textInput.setText(text);
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDelete(index);
                dialog.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read at click time, so the listener gets whatever the user typed
                // after any prefill.
                listener.onSave(titleInput.getText().toString(), textInput.getText().toString());
                dialog.dismiss();
            }
        });

        return dialog;
    }

    public interface CommentListener {
        public void onSave(String title, String message);

        public void onDelete(int index);
    }

}

/*
 * Shows an inbox message's title, date and body in a custom layout. The constructor inflates the
 * layout and finds the three text views. setContent fills them and works before or after create(),
 * since the views belong to the builder. create() builds the dialog with a transparent window
 * background so the layout's own shape shows.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import id.weldelin.kbk6143607.R;

public class InboxMessageDialog extends AlertDialog.Builder {
    public View dialogView;
    public TextView titleView, dateView, messageView;
    public AlertDialog dialog;

    public InboxMessageDialog(Context context) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        dialogView = layoutInflater.inflate(
                R.layout.inbox_dialog, null);
        setView(dialogView);
        titleView = dialogView.findViewById(R.id.title);
        dateView = dialogView.findViewById(R.id.date);
        messageView = dialogView.findViewById(R.id.message);
    }

    public void setContent(String title, String date, String content) {
        titleView.setText(title);
        dateView.setText(date);
        messageView.setText(content);
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

}

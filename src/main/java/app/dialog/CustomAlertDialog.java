/*
 * Builds several kinds of dialog from one builder class: a fixed alert with title, message, OK and
 * Cancel; a view from any layout, optionally titled through a dialogText view; and single-choice
 * lists backed by ChoiceAdapter. create() detaches the inflated view from any earlier parent so
 * the builder can be created more than once, applies a transparent window background except for
 * lists, and makes Cancel dismiss when that button exists. Picking a list row dismisses the
 * dialog, writes the label into the target EditText and, in the map-based variant, reports the
 * row's id and label to ChoiceListener.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomAlertDialog extends AlertDialog.Builder {

    public AlertDialog dialog;
    // The inflated view of a layout constructor; list dialogs have none.
    public View dialogView;
    /**
     * Ids in the same order as the displayed labels of the map-based list, so one row position
     * indexes both.
     */
    public ArrayList<String> items = new ArrayList<>();

    /**
     * Found only by the first constructor; the layout and list constructors leave these and
     * messageView null, so setMessage, setTitle and setTitleColor depend on that constructor. OK
     * gets no click handler in this class.
     */
    public Button okButton, cancelButton;
    public TextView titleView;
    public TextView messageView;

    // List dialogs keep the default window background
    public boolean skipBackground = false;

    /**
     * Not cancelable, so back presses and outside taps do not close this alert.
     */
    public CustomAlertDialog(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.custom_alert_dialog, null);
        setCancelable(false);
        setView(dialogView);

        okButton = dialogView.findViewById(R.id.btnOK);
        cancelButton = dialogView.findViewById(R.id.btnCancel);
        titleView = dialogView.findViewById(R.id.titleLabel);
        messageView = dialogView.findViewById(R.id.message);

    }

    /**
     * The title appears only if the layout contains a view with id dialogText; otherwise it is
     * dropped.
     */
    public CustomAlertDialog(Context context, int layout, String title) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(layout, null);
        TextView text = dialogView.findViewById(R.id.dialogText);
        if (text != null) {
            text.setText(title);
        }

        setCancelable(true);
        setView(dialogView);
    }

    public CustomAlertDialog(Context context, int layout) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(layout, null);

        setCancelable(true);
        setView(dialogView);
    }

    /**
     * Each map must hold "nama" for the label and "id" for the key, and rows keep the list's
     * order. The builder's own item handler is empty because ChoiceAdapter handles row taps.
     */
    public CustomAlertDialog(Context context, ArrayList<HashMap<String, String>> data, EditText inputView, ChoiceListener listener) {
        super(context);

        items.clear();

        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> item = data.get(i);
            values.add(item.get("nama"));
            items.add(item.get("id"));
        }

        setAdapter(new ChoiceAdapter(context, values, inputView, listener), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        skipBackground = true;
    }

    /**
     * Plain label list: no ids are stored and no listener is called, so a pick only fills
     * inputView.
     */
    public CustomAlertDialog(Context context, ArrayList<String> data, EditText inputView) {
        super(context);

        skipBackground = true;

        setAdapter(new ChoiceAdapter(context, data, inputView), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

    }

    /**
     * A String argument selects this overload over the builder's CharSequence one, so the text
     * goes to the custom message view rather than the standard dialog message.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Same overload rule as setMessage: a String title goes to the layout's title label.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    @Override
    public AlertDialog create() {
        // An earlier dialog's window still holds the view; each dialog takes it in turn.
        if (dialogView != null && dialogView.getParent() != null) {
            ((ViewGroup) dialogView.getParent()).removeView(dialogView);
        }
        dialog = super.create();
        if (!skipBackground) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }

        return dialog;
    }

    /**
     * An inner, non-static class, so a row tap can dismiss the outer dialog and read the outer id
     * list.
     */
    public class ChoiceAdapter extends ArrayAdapter<String> {
        public Context context;
        /**
         * Shadows the outer items: here it holds the labels, while CustomAlertDialog.this.items
         * holds the ids.
         */
        public ArrayList<String> items = new ArrayList<>();
        public EditText target;

        public ChoiceListener listener;

        public ChoiceAdapter(Context context, ArrayList<String> items, EditText target) {
            super(context, 0, items);

            this.items = items;
            this.context = context;
            this.target = target;
        }

        public ChoiceAdapter(Context context, ArrayList<String> items, EditText target, ChoiceListener listener) {
            super(context, 0, items);

            this.items = items;
            this.context = context;
            this.target = target;

            this.listener = listener;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled, so the click listener is set again on every bind to capture the
            // current position.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                view = inflater.inflate(R.layout.choices_item, parent, false);
            }

            TextView choiceText = view.findViewById(R.id.choice);
            RelativeLayout itemView = view.findViewById(R.id.itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Example: with data [{id "7", nama "A"}, {id "9", nama "B"}], tapping the
                    // second row sets the input to "B" and calls onChoiceSelected("9", "B"). In
                    // the plain-list variant the listener is null and the call is skipped.
                    target.setText(items.get(position));
                    if(listener != null) {
                        listener.onChoiceSelected(CustomAlertDialog.this.items.get(position), items.get(position));
                    }
                }
            });
            choiceText.setText(items.get(position));

            return view;
        }

    }

    public interface ChoiceListener {
        public void onChoiceSelected(String id, String value);
    }

}

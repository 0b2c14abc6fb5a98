/*
 * Wraps a dialog around a two-column grid that shows the caller's adapter, with an OK button that
 * reports a value. The constructor inflates the layout and sets up the grid, and create() builds
 * the dialog and attaches the OK handler. That handler dismisses the dialog, then passes the
 * current selectedValue to the listener. The reported value starts as the constructor argument and
 * can be changed through the public field before the tap.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.DonorListAdapter;
import app.ui.GridSpacingDecoration;

import id.weldelin.kbk6143607.R;

public class GridSelectDialog extends AlertDialog.Builder {
    public RecyclerView recyclerView;
    public GridLayoutManager gridLayoutManager;
    public Button okButton;
    public String selectedValue;
    public OnSelectListener listener;
    public AlertDialog dialog;

    public GridSelectDialog(Context context, DonorListAdapter adapter, String selectedValue, OnSelectListener listener) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View dialogView = layoutInflater.inflate(
                R.layout.donation_user_dialog, null);
        setView(dialogView);
        recyclerView = dialogView.findViewById(R.id.recyclerView);
        gridLayoutManager = new GridLayoutManager(context,2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingDecoration(8,context));
        okButton = dialogView.findViewById(R.id.btnOK);
        this.listener = listener;
        this.selectedValue = selectedValue;

    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        // The handler needs the built dialog in order to dismiss it, so it is attached here rather
        // than in the constructor; calling create() again rebinds the button to the newer dialog.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onSelect(selectedValue);
            }
        });
        return dialog;
    }

    public interface OnSelectListener {
        void onSelect(String selectedValue);
    }
}

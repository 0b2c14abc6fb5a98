/*
 * Shows four annotation-style buttons (highlight, underline, strike and ink) in a dialog with a
 * transparent window background. The constructor inflates the layout and looks up the buttons.
 * create() builds the AlertDialog and attaches one shared click handler that passes the pressed
 * button's view id to the ColorListener and then dismisses, so callers tell the choice apart by
 * resource id.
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

public class AnnotationColorDialog extends AlertDialog.Builder {

    /**
     * Set only in create(); the shared click handler dismisses through it.
     */
    public AlertDialog dialog;
    public View view;

    public TextView highlightButton, strikeButton, underlineButton, inkButton;

    public Context context;
    public ColorListener listener;

    public AnnotationColorDialog(Context context, ColorListener listener) {
        super(context);

        this.context = context;

        view = LayoutInflater.from(context).inflate(R.layout.annotation_color_setting_dialog, null);
        setView(view);

        highlightButton = view.findViewById(R.id.settingsHighlight);
        underlineButton = view.findViewById(R.id.settingsUnderline);
        strikeButton = view.findViewById(R.id.settingsStrike);
        inkButton = view.findViewById(R.id.settingsInk);

        this.listener = listener;

    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // One handler serves all four buttons and the view id is the choice, e.g. a tap on the
        // underline button reports R.id.settingsUnderline.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onColorSelected(view.getId());
                dialog.dismiss();
            }
        };

        highlightButton.setOnClickListener(onClick);
        strikeButton.setOnClickListener(onClick);
        underlineButton.setOnClickListener(onClick);
        inkButton.setOnClickListener(onClick);

        return dialog;
    }

    public interface ColorListener {
        public void onColorSelected(int id);
    }
}

/*
 * Presents an invitation with a title, a name, a circular profile picture and a message, on a
 * transparent window. The constructor inflates the layout, finds the views and keeps the session
 * id and listener. The setters and loadProfileImage fill the views, and create() wires the two
 * buttons. Decline only dismisses and tells the listener nothing, which is why PermissionListener
 * has an accept callback alone.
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

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import com.squareup.picasso.RequestCreator;

import id.weldelin.kbk6143607.R;

/**
 * Asks to accept a discussion invitation. It is not cancelable, so only accept or decline closes it.
 */
public class ReaderPermissionDialog extends AlertDialog.Builder {

    public AlertDialog dialog;
    public View view;

    public Context context;

    public TextView titleView, fullnameView, messageView;
    public CircleImageView profileImage;

    public Button acceptButton, declineButton;

    public PermissionListener listener;
    /**
     * Not read or changed here; it is stored at construction and passed through unchanged.
     */
    public String sessionId;

    public ReaderPermissionDialog(Context context, String sessionId, PermissionListener listener) {
        super(context);

        this.context = context;

        view = LayoutInflater.from(context).inflate(R.layout.reader_permission_dialog, null);
        setView(view);
        setCancelable(false);

        titleView = view.findViewById(R.id.title);
        fullnameView = view.findViewById(R.id.fullname);
        messageView = view.findViewById(R.id.message);
        profileImage = view.findViewById(R.id.imageProfile);

        acceptButton = view.findViewById(R.id.btnAccept);
        declineButton = view.findViewById(R.id.btnDecline);

        this.listener = listener;
        this.sessionId = sessionId;
    }


    /**
     * These setters take String, so they win over the builder's CharSequence overloads and write
     * into the inflated views; they work before or after create().
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setFullname(String fullname) {
        fullnameView.setText(fullname);
    }

    /**
     * Loads the image asynchronously into the circular view, fitted and center-cropped, and shows
     * the launcher icon while loading and if loading fails.
     */
    public void loadProfileImage(String url) {
        RequestCreator request = Picasso.get().load(url);
        request.fit();
        request.centerCrop();
        request.placeholder(R.mipmap.ic_launcher);
        request.error(R.mipmap.ic_launcher);
        request.into(profileImage);
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Declining reports nothing to the listener.
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The listener receives the sessionId given at construction, after dismiss.
                listener.onAccept(sessionId);
            }
        });

        return dialog;
    }

    public interface PermissionListener {
        public void onAccept(String sessionId);
    }
}

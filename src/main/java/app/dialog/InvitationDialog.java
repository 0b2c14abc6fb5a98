/*
 * Non-cancelable dialog where the user writes an invitation message and then sends or cancels it.
 * The constructor inflates the layout and keeps the context for the validation message. create()
 * builds the dialog with a transparent background and wires both buttons. Cancel only dismisses.
 * Send checks the message field and, only when the check passes, hands the text to the listener
 * and dismisses.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import id.weldelin.kbk6143607.R;

public class InvitationDialog extends AlertDialog.Builder {
    public View dialogView;
    public EditText messageInput;
    public Context context;
    public Button cancelButton, sendButton;
    public AlertDialog dialog;
    public OnMessageSendListener listener;

    public InvitationDialog(Context context, OnMessageSendListener listener) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        dialogView = layoutInflater.inflate(
                R.layout.reader_invitation_dialog, null);
        setView(dialogView);
        setCancelable(false);
        messageInput = dialogView.findViewById(R.id.message);
        cancelButton = dialogView.findViewById(R.id.btnCancel);
        sendButton = dialogView.findViewById(R.id.btnSend);
        this.context = context;
        this.listener = listener;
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

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new validator is built on each tap, so the single rule is never registered
                // twice on one validator.
                AwesomeValidation mValidator;
                mValidator = new AwesomeValidation(ValidationStyle.BASIC);
                // The pattern passes when the text holds at least one non-whitespace character:
                // "\n  hi" passes, while "   \n " fails and the validator reports the string
                // resource's message instead.
                mValidator.addValidation(messageInput, "(?m)^\\s*\\S+[\\s\\S]*$", context.getString(R.string.validate_invitation_message));
                // On failure the dialog stays open so the user can edit the message.
                if(mValidator.validate()) {
                    listener.onSend(messageInput.getText().toString());
                    dialog.dismiss();
                }
            }
        });
        return dialog;
    }

    public interface OnMessageSendListener {
        void onSend(String message);
    }
}

/*
 * Lets the user set a new password. The input is validated on the client against a shared pattern
 * and a matching retype, then sent as a single form field. While the request runs, the save button
 * is swapped for a progress bar. A success clears both inputs and shows a dialog. A server refusal
 * shows its message in a snackbar, and a transport failure falls back to the client's shared error
 * display.
 */
package app.address.edit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.google.android.material.snackbar.Snackbar;

import app.dialog.CustomAlertDialog;
import app.util.ApiClient;

import id.weldelin.kbk6143607.R;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password tab of AccountEdit: a new password, checked as at sign-up (the shared pattern and a
 * retype that must match), posted to updatePassword.
 */
public class PasswordFragment extends Fragment {

    public ApiClient apiClient;
    public Context context;
    public View rootView;

    public EditText passwordInput, retypeInput;
    public Button saveButton;
    public ProgressBar saveProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        apiClient = ApiClient.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.password_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept as the anchor for the snackbar shown when the server refuses the change.
        rootView = view;
        passwordInput = view.findViewById(R.id.password);
        retypeInput = view.findViewById(R.id.retypePassword);
        saveButton = view.findViewById(R.id.btnSave);
        saveProgress = view.findViewById(R.id.saveProgress);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AwesomeValidation awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
                // The pattern is the one ApiClient shares, so this screen accepts exactly what its
                // other users of the pattern accept.
                awesomeValidation.addValidation(passwordInput, ApiClient.PASSWORD_PATTERN, getString(R.string.validate_password));
                // This overload compares the retype field's text with the password field's text
                // instead of testing a pattern.
                awesomeValidation.addValidation(retypeInput, passwordInput, getString(R.string.validate_retype_password));
                if (awesomeValidation.validate()) {
                    // The password is read only after both checks pass.
                    updatePassword(passwordInput.getText().toString());
                }
            }
        });
    }

    /**
     * Posts the new password as "password". The button is hidden until the answer arrives; on
     * success both fields are cleared.
     */
    public final void updatePassword(String password) {
        // Swapping the button for the progress bar means the form cannot be sent again while this
        // request is open.
        saveButton.setVisibility(View.GONE);
        saveProgress.setVisibility(View.VISIBLE);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("password", password);
        apiClient.post("https://books.example/api/wl/updatePassword", formBuilder.build(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                saveButton.setVisibility(View.VISIBLE);
                saveProgress.setVisibility(View.GONE);
                try {
                    // Clearing both fields after a 200 leaves nothing to resend, and the next
                    // change must be typed again in both.
                    if (response.getInt("code") == 200) {
                        passwordInput.setText("");
                        retypeInput.setText("");
                        new CustomAlertDialog(context, R.layout.success_dialog).create().show();
                    } else {
                        // Any other code shows the server's msg; a missing "msg" or "code" throws,
                        // and the exception is only logged.
                        Snackbar.make(rootView, response.getString("msg"), Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                // The button is restored before the error so the user can retry.
                saveButton.setVisibility(View.VISIBLE);
                saveProgress.setVisibility(View.GONE);
                apiClient.showError();
            }
        }, null);
    }
}

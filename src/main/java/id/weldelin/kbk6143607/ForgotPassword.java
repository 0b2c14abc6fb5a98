/*
 * Asks the server to start a password reset for a typed username. The submit click checks that the
 * field is not blank, swaps the form for the loading view, and posts the username. When a reply
 * parses, the server's msg is shown in a one-button dialog whose OK closes the screen. A failure
 * brings the form back and shows the error.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import app.dialog.CustomAlertDialog;
import app.util.ApiClient;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends AppCompatActivity {

    public Context context = this;

    public Button submitButton;

    public EditText usernameInput;

    public ApiClient apiClient;

    public ConstraintLayout loginLayout;

    public View loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);

        apiClient = ApiClient.getInstance(context);

        submitButton = findViewById(R.id.btnSubmit);
        usernameInput = findViewById(R.id.username);

        loginLayout = findViewById(R.id.loginLayout);
        loadingView = findViewById(R.id.loadingLayout);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AwesomeValidation validation = new AwesomeValidation(ValidationStyle.BASIC);

                // This is the same non-blank rule used for voucher codes: "  " fails, and any text
                // with a non-whitespace character passes.
                validation.addValidation(usernameInput,"(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_email));

                if (validation.validate()) {

                    String username = usernameInput.getText().toString();

                    FormBody.Builder formBodyBuilder = new FormBody.Builder();
                    formBodyBuilder.add("username", username);

                    FormBody formBody = formBodyBuilder.build();

                    // Hiding the form while the request runs stops it from being submitted a
                    // second time.
                    loginLayout.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);

                    apiClient.post("https://books.example/api/wl/forgotPassword", formBody, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {

                            loadingView.setVisibility(View.GONE);
                            loginLayout.setVisibility(View.VISIBLE);

                            try {
                                // Only msg is read and any status code is ignored. If msg is
                                // missing, the exception is just logged and no dialog appears.
                                final String msg = response.getString("msg");

                                final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                                alertDialog.setMessage(msg);
                                alertDialog.setTitle(getString(R.string.attention));
                                alertDialog.cancelButton.setVisibility(View.GONE);
                                alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dialog.dismiss();

                                        // OK closes the dialog and the activity, whatever the
                                        // message said.
                                        finish();
                                    }
                                });

                                alertDialog.create().show();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject response) {
                            loadingView.setVisibility(View.GONE);
                            // The form comes back so the user can try again.
                            loginLayout.setVisibility(View.VISIBLE);
                            apiClient.showError();
                        }
                    }, null);
                }
            }
        });
    }
}

/*
 * Runs the sign-in screen. It checks the email and password fields, posts them as a form through
 * the shared ApiClient, and saves the user fields from the reply as a session. It then fetches
 * partner settings to choose between IntroPage and Main. While a request is in flight the loading
 * layout replaces the login container, and each callback swaps them back before doing anything
 * else. onCreate must call bindViews before setListeners, because the listeners read the views
 * that bindViews assigns.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import app.util.ApiClient;
import app.dialog.CustomAlertDialog;

import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn extends AppCompatActivity {

    public EditText usernameInput, passwordInput;
    public Button registerButton, loginButton;
    public ApiClient api;
    /**
     * Kept as a field so the anonymous listeners can reach the activity; inside them, this would
     * refer to the listener object.
     */
    public Context context = this;
    public ConstraintLayout loginContainer;
    public View loadingLayout;
    /**
     * False means the next click on the eye button unmasks the password; each click flips it.
     */
    public boolean passwordVisible = false;
    public ImageButton passVisibleButton;
    public TextView forgotPasswordText;

    /**
     * Must run after setContentView in onCreate, since findViewById only finds views once the
     * layout is inflated.
     */
    public final void bindViews() {
        registerButton = findViewById(R.id.btnRegister);
        loginButton = findViewById(R.id.btnLogin);
        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        loginContainer = findViewById(R.id.loginLayout);
        loadingLayout = findViewById(R.id.loadingLayout);
        forgotPasswordText = findViewById(R.id.forgotPassword);
        passVisibleButton = findViewById(R.id.btnPassVisible);

        passVisibleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null transformation method shows the raw text, and a new
                // PasswordTransformationMethod masks it again; the icon is swapped along with the
                // flag so they stay in step.
                if (!passwordVisible) {
                    passwordInput.setTransformationMethod(null);
                    passVisibleButton.setImageResource(R.drawable.ic_password_invisible);
                    passwordVisible = true;
                } else {
                    passwordInput.setTransformationMethod(new PasswordTransformationMethod());
                    passVisibleButton.setImageResource(R.drawable.ic_password_visible);
                    passwordVisible = false;
                }
            }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SignIn is not finished here, so pressing back on ForgotPassword returns to this
                // form.
                Intent intent = new Intent(context, ForgotPassword.class);
                startActivity(intent);
            }
        });
    }

    public final void setListeners() {
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SignUp.class);
                startActivity(intent);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new validator is built on each click. validate() is true only when every
                // registered rule passes, and the BASIC style marks each failing field with its
                // message.
                AwesomeValidation mAwesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
                mAwesomeValidation.addValidation(usernameInput, Patterns.EMAIL_ADDRESS, getString(R.string.validate_email));
                mAwesomeValidation.addValidation(passwordInput, ApiClient.PASSWORD_PATTERN, getString(R.string.validate_password));

                if (mAwesomeValidation.validate()) {
                    String username = usernameInput.getText().toString();
                    String password = passwordInput.getText().toString();

                    // Both fields are cleared before the request is sent, so a rejected login
                    // means typing the credentials again.
                    usernameInput.setText("");
                    passwordInput.setText("");

                    performLogin(username, password);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);

        api = ApiClient.getInstance(context);
        bindViews();
        setListeners();
    }

    /**
     * Hides the form behind the loading layout; both callbacks below restore it before handling
     * the reply.
     */
    public final void performLogin(String username, String password) {
        loadingLayout.setVisibility(View.VISIBLE);
        loginContainer.setVisibility(View.GONE);

        FormBody.Builder formBuilder = new FormBody.Builder();
        // The server expects the credentials under the form keys user and pass.
        formBuilder.add("user", username);
        formBuilder.add("pass", password);
        FormBody requestBody = formBuilder.build();

        api.post("https://app.example/api/wl/executeLogin", requestBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonResults) {
                loadingLayout.setVisibility(View.GONE);
                loginContainer.setVisibility(View.VISIBLE);

                try {
                    // Success is judged by the code field in the JSON body, not the transport
                    // status. Any value other than 200 shows the server's msg in a warning dialog.
                    int code = jsonResults.getInt("code");
                    if (code == 200) {
                        JSONObject object = jsonResults.getJSONObject("data");

                        // Every getString here throws JSONException if its key is missing. The
                        // catch below then only prints it, so no session is saved and the user
                        // stays on the now visible form.
                        String id_user = object.getString("id_user");
                        String username = object.getString("username");
                        String nama = object.getString("nama");
                        String level = object.getString("level");
                        object.getString("tgl_berakhir");
                        String url_foto = object.getString("url_foto");
                        String token = object.getString("token");

                        // Only these six values go into the session map passed to saveUserSession.
                        HashMap<String, String> map = new HashMap<>();
                        map.put("nama", nama);
                        map.put("token", token);
                        map.put("id_user", id_user);
                        map.put("username", username);
                        map.put("level", level);
                        map.put("url_foto", url_foto);

                        api.saveUserSession(map);

                        // The session is saved before the follow-up request starts, and navigation
                        // away from this screen happens only through that request.
                        proceedAfterLogin();
                    } else {
                        final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                        alertDialog.setTitleColor(ContextCompat.getColor(context, R.color.colorWarning));
                        alertDialog.setTitle(getString(R.string.attention));
                        alertDialog.setMessage(jsonResults.getString("msg"));

                        alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dialog.dismiss();
                            }
                        });

                        alertDialog.create().show();
                    }
                } catch (JSONException e) {
                    // The form was already made visible above, so a malformed reply leaves the
                    // screen usable with no dialog.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject jsonResults) {
                loadingLayout.setVisibility(View.GONE);
                loginContainer.setVisibility(View.VISIBLE);

                final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                alertDialog.setTitleColor(ContextCompat.getColor(context, R.color.colorWarning));
                alertDialog.setTitle(getString(R.string.attention));
                alertDialog.setMessage(getString(R.string.warning_cannot_connect));

                alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dialog.dismiss();
                    }
                });

                alertDialog.create().show();
            }
        }, null);
    }

    // Loads the partner settings to decide whether the intro page is shown first
    public final void proceedAfterLogin() {
        // Same loading swap as performLogin, because this is a second network round trip after
        // login succeeded.
        loadingLayout.setVisibility(View.VISIBLE);
        loginContainer.setVisibility(View.GONE);

        api.get("https://app.example/api/wl/mitra", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonResults) {
                loadingLayout.setVisibility(View.GONE);
                loginContainer.setVisibility(View.VISIBLE);

                try {
                    int code = jsonResults.getInt("code");
                    // With a code other than 200, nothing navigates and the user stays on the
                    // restored sign-in form.
                    if (code == 200) {
                        JSONObject object = jsonResults.getJSONObject("data");
                        String introUrl = object.getString("foto_intro");

                        // A foto_intro of exactly "#" goes straight to Main, and any other value
                        // opens IntroPage first. In both branches finish() removes SignIn so back
                        // does not return to the login form.
                        if (!introUrl.equals("#")) {
                            Intent intent = new Intent(context, IntroPage.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(context, Main.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject jsonResults) {
                loadingLayout.setVisibility(View.GONE);
                loginContainer.setVisibility(View.VISIBLE);
                // Error display for this request is delegated to ApiClient.showError rather than a
                // local dialog.
                api.showError();
            }
        }, null);
    }
}

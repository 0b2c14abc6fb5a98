/*
 * Runs the registration screen. It validates name, email, phone, password and retype, then either
 * posts a simple registration form or hands the values to SignUpEx. Which path runs depends on
 * additionalDataRequired, which updateButtonLabel sets once from the registration type reported by
 * ApiClient. bindViews calls it, so onCreate must assign api before bindViews. All listeners are
 * attached inside bindViews, and gender is kept in a field that the two radio listeners update.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import app.util.ApiClient;
import app.dialog.CustomAlertDialog;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends AppCompatActivity {

    public EditText fullNameInput, emailInput, phoneInput, passwordInput, retypeInput;
    public Button registerButton;
    public ApiClient api;
    public Context context = this;
    /**
     * The two visibility flags track the password eye toggles. additionalDataRequired is written
     * only by updateButtonLabel.
     */
    public boolean passwordVisible = false, retypeVisible = false, additionalDataRequired = false;
    public ImageButton passVisibleButton, retypeVisibleButton;
    public RadioButton maleRadio, femaleRadio;
    public View loadingLayout;
    public ConstraintLayout container;

    /**
     * Stays "L" unless the female radio is checked, so a user who never touches the radios is sent
     * as "L".
     */
    public String gender = "L";
    /**
     * Filled only after validation passes, and then used for either the form post or the intent
     * extras.
     */
    public String fullName, password, email, phone;

    public final void bindViews() {
        fullNameInput = findViewById(R.id.fullname);
        emailInput = findViewById(R.id.email);
        phoneInput = findViewById(R.id.phone);
        passwordInput = findViewById(R.id.password);
        retypeInput = findViewById(R.id.retypePassword);
        passVisibleButton = findViewById(R.id.btnPassVisible);
        retypeVisibleButton = findViewById(R.id.btnRetypeVisible);
        registerButton = findViewById(R.id.btnRegister);
        // Needs registerButton already bound, since it sets the button text, and api non-null,
        // since it reads the registration type.
        updateButtonLabel();

        maleRadio = findViewById(R.id.genderMale);
        femaleRadio = findViewById(R.id.genderFemale);

        loadingLayout = findViewById(R.id.loadingLayout);
        container = findViewById(R.id.container);

        passVisibleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the retype field: a null transformation shows plain text, a new
                // PasswordTransformationMethod masks it, and the flag flips on each click.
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

        retypeVisibleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!retypeVisible) {
                    retypeInput.setTransformationMethod(null);
                    retypeVisibleButton.setImageResource(R.drawable.ic_password_invisible);
                    retypeVisible = true;
                } else {
                    retypeInput.setTransformationMethod(new PasswordTransformationMethod());
                    retypeVisibleButton.setImageResource(R.drawable.ic_password_visible);
                    retypeVisible = false;
                }
            }
        });

        // Only the checked event is acted on; the unchecked event from the other radio is ignored,
        // so the button just selected decides gender.
        maleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    gender = "L";
                }
            }
        });

        femaleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    gender = "P";
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Validate inputs
                AwesomeValidation mAwesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
                // Requires at least one non-whitespace character after optional leading
                // whitespace. For example, "   " fails and " Ana" passes.
                mAwesomeValidation.addValidation(fullNameInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_fullname));
                mAwesomeValidation.addValidation(emailInput, android.util.Patterns.EMAIL_ADDRESS, getString(R.string.validate_email));
                // Allows an optional leading plus with digits, followed by digits, spaces,
                // parentheses and hyphens. For example, "+62 (21) 555-0100" passes, while "12a4"
                // fails on the letter.
                mAwesomeValidation.addValidation(phoneInput, "(^\\+\\d+)?[0-9\\s()-]*", getString(R.string.validate_phone));
                mAwesomeValidation.addValidation(passwordInput, ApiClient.PASSWORD_PATTERN, getString(R.string.validate_password));
                // The retype must hold exactly the same text as the password field.
                mAwesomeValidation.addValidation(retypeInput, passwordInput, getString(R.string.validate_retype_password));

                // Values are copied into the fields only when every rule above passes; otherwise
                // the BASIC style marks the failing inputs.
                if (mAwesomeValidation.validate()) {
                    email = emailInput.getText().toString();
                    phone = phoneInput.getText().toString();
                    fullName = fullNameInput.getText().toString();
                    password = passwordInput.getText().toString();

                    if (!additionalDataRequired) {
                        // Form keys for the simple registration: email, password, fullname, gender
                        // and phone.
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        formBuilder.add("email", email);
                        formBuilder.add("password", password);
                        formBuilder.add("fullname", fullName);
                        formBuilder.add("gender", gender);
                        formBuilder.add("phone", phone);
                        FormBody requestBody = formBuilder.build();

                        loadingLayout.setVisibility(View.VISIBLE);
                        container.setVisibility(View.GONE);

                        api.post("https://app.example/api/wl/simpleRegistration", requestBody, new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject jsonResults) {
                                // The reply's msg is shown without checking any code field, and
                                // all five inputs are cleared before the dialog is built.
                                fullNameInput.setText("");
                                emailInput.setText("");
                                phoneInput.setText("");
                                passwordInput.setText("");
                                retypeInput.setText("");

                                container.setVisibility(View.VISIBLE);
                                loadingLayout.setVisibility(View.GONE);

                                try {
                                    final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                                    alertDialog.setTitle(getString(R.string.attention));
                                    alertDialog.setMessage(jsonResults.getString("msg"));
                                    // Hides cancel so the dialog offers only OK, which dismisses
                                    // it.
                                    alertDialog.cancelButton.setVisibility(View.GONE);

                                    alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertDialog.dialog.dismiss();
                                        }
                                    });

                                    alertDialog.create().show();
                                } catch (JSONException e) {
                                    // If msg is missing, no dialog appears, but the inputs are
                                    // already cleared and the form is visible again.
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(JSONObject jsonResults) {
                                container.setVisibility(View.VISIBLE);
                                loadingLayout.setVisibility(View.GONE);
                                // Error display for a failed request is left to
                                // ApiClient.showError, with the form restored first.
                                api.showError();
                            }
                        }, null);
                    } else {
                        // SignUpEx receives the validated values under the extras email, phone,
                        // fullname, password and gender.
                        Intent intent = new Intent(context, SignUpEx.class);
                        intent.putExtra("email", email);
                        intent.putExtra("phone", phone);
                        intent.putExtra("fullname", fullName);
                        intent.putExtra("password", password);
                        intent.putExtra("gender", gender);
                        startActivity(intent);

                        // Finishing removes SignUp from the back stack, so back from SignUpEx does
                        // not return to this form.
                        finish();
                    }
                }
            }
        });

    }

    // These registration types collect extra data on the next screen
    public final void updateButtonLabel() {
        // The type from ApiClient is converted to an int for the switch. For example, 7 sets the
        // flag and 4 falls to the default and clears it.
        int registrationType = Integer.valueOf(api.getRegistrationType());

        // Listed types (2, 3, 6–11, 13, 15–18, 21) set the flag; every other value, including any
        // unlisted higher number, clears it.
        switch (registrationType) {
            case 2:
                additionalDataRequired = true;
                break;
            case 3:
                additionalDataRequired = true;
                break;
            case 6:
                additionalDataRequired = true;
                break;
            case 7:
                additionalDataRequired = true;
                break;
            case 8:
                additionalDataRequired = true;
                break;
            case 9:
                additionalDataRequired = true;
                break;
            case 10:
                additionalDataRequired = true;
                break;
            case 11:
                additionalDataRequired = true;
                break;
            case 13:
                additionalDataRequired = true;
                break;
            case 15:
                additionalDataRequired = true;
                break;
            case 16:
                additionalDataRequired = true;
                break;
            case 17:
                additionalDataRequired = true;
                break;
            case 18:
                additionalDataRequired = true;
                break;
            case 21:
                additionalDataRequired = true;
                break;
            default:
                additionalDataRequired = false;
                break;
        }

        // The label tells the user whether the button submits now or moves on to the extra-data
        // step.
        if (additionalDataRequired) {
            registerButton.setText(getString(R.string.button_additional_data));
        } else {
            registerButton.setText(getString(R.string.button_register));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up);

        // Assigned before bindViews, because bindViews calls updateButtonLabel, which reads api.
        api = ApiClient.getInstance(context);
        bindViews();
    }
}

/*
 * Shows a user's profile in an editable form and posts the edited values back. onViewCreated runs
 * three steps in order: it binds the views, fills them from the "data" argument, then wires the
 * save button. Education and occupation are chosen from list dialogs, and birthday from a date
 * picker. The birthday field holds the date in the posted yyyy-MM-dd form, while the input shows
 * dd/MM/yyyy. The picker, setBirthday and updateBiodata all share that field. Saving validates
 * every input first, then posts, and the button stays hidden until an answer comes.
 */
package app.address.edit;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.google.android.material.snackbar.Snackbar;

import app.dialog.CustomAlertDialog;
import app.util.ApiClient;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Biodata tab of AccountEdit: shows the profile fields from the "data" argument (the profile as a
 * JSON string) and saves them with updateBiodata, under the field names the profile completion
 * sheet posts.
 */
public class BiodataFragment extends Fragment {

    /**
     * Set in onCreate from the context. It supplies the occupation list and sends the update.
     */
    public ApiClient apiClient;
    public Context context;
    public View rootView;

    public EditText fullNameInput, phoneInput, educationInput, occupationInput, birthdayInput;
    public RadioButton maleRadio, femaleRadio;
    public Button saveButton;
    public ProgressBar saveProgress;

    /**
     * As posted, yyyy-MM-dd; the field shows it as dd/MM/yyyy.
     */
    public String birthday = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept from onCreate because the dialogs and the date picker built later in click
        // listeners need it.
        context = getContext();
        apiClient = ApiClient.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.biodata_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindViews must come first, because showProfile and setBirthday write into the fields it
        // looks up.
        bindViews(view);
        showProfile();
        bindSaveButton();
    }

    public final void bindViews(View view) {
        rootView = view;
        fullNameInput = view.findViewById(R.id.fullname);
        maleRadio = view.findViewById(R.id.genderMale);
        femaleRadio = view.findViewById(R.id.genderFemale);
        phoneInput = view.findViewById(R.id.phone);
        educationInput = view.findViewById(R.id.education);
        occupationInput = view.findViewById(R.id.occupation);
        birthdayInput = view.findViewById(R.id.birthday);
        saveButton = view.findViewById(R.id.btnSave);
        saveProgress = view.findViewById(R.id.saveProgress);

        // Education, occupation and birthday are set through pickers, not the keyboard.
        educationInput.setInputType(InputType.TYPE_NULL);
        occupationInput.setInputType(InputType.TYPE_NULL);
        birthdayInput.setInputType(InputType.TYPE_NULL);

        educationInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh list is built from the educations string array on every tap.
                ArrayList<String> items = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.educations)));
                new CustomAlertDialog(context, items, educationInput).create().show();
            }
        });
        occupationInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CustomAlertDialog(context, apiClient.getOccupations(), occupationInput).create().show();
            }
        });
        birthdayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the stored date, or on 1 January 1984 when there is none.
                String[] parts = birthday.split("-");
                // Only the part count is checked, so each of the three parts must be numeric or
                // parseInt throws. For example, "1990-05-17" opens on year 1990, month index 4 and
                // day 17.
                boolean known = parts.length == 3;
                // DatePickerDialog counts months from 0, so the stored month has 1 taken off here
                // and has 1 added back in onDateSet.
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // For example, a pick of 2000, month index 0 and day 9 becomes
                        // "2000-01-09", which the field shows as "09/01/2000".
                        setBirthday(String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
                    }
                }, known ? Integer.parseInt(parts[0]) : 1984, known ? Integer.parseInt(parts[1]) - 1 : 0, known ? Integer.parseInt(parts[2]) : 1);
                datePickerDialog.setTitle(getString(R.string.hint_birthday));
                datePickerDialog.show();
            }
        });
        // A first tap on an unfocused field only gives it focus, so focus opens the picker.
        View.OnFocusChangeListener clickOnFocus = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // performClick runs the same click listener as a tap, so focus and tap open
                    // the same dialog.
                    v.performClick();
                }
            }
        };
        educationInput.setOnFocusChangeListener(clickOnFocus);
        occupationInput.setOnFocusChangeListener(clickOnFocus);
        birthdayInput.setOnFocusChangeListener(clickOnFocus);
    }

    /**
     * Fills the form from the profile fields nama, gender ("L" or "P"), no_telepon, pendidikan,
     * pekerjaan and tgl_lahir.
     */
    public final void showProfile() {
        try {
            // The argument must hold "data". optString returns "" for a missing key, so absent
            // fields show blank.
            JSONObject profile = new JSONObject(getArguments().getString("data"));
            fullNameInput.setText(profile.optString("nama"));
            // Only "P" checks female; any other value, a missing one included, checks male.
            femaleRadio.setChecked(profile.optString("gender").equals("P"));
            maleRadio.setChecked(!femaleRadio.isChecked());
            phoneInput.setText(profile.optString("no_telepon"));
            educationInput.setText(profile.optString("pendidikan"));
            occupationInput.setText(profile.optString("pekerjaan"));
            // A tgl_lahir that does not split into three parts leaves birthday empty and the field
            // blank.
            setBirthday(profile.optString("tgl_lahir"));
        } catch (JSONException e) {
            // On unparsable JSON the fields stay as the layout left them.
            e.printStackTrace();
        }
    }

    /**
     * Keeps the yyyy-MM-dd value and shows it as dd/MM/yyyy; anything else shows as blank.
     */
    public final void setBirthday(String date) {
        // For example, "1990-05-17" is stored as is and shown as "17/05/1990". An empty string
        // splits into one part and clears both.
        String[] parts = date.split("-");
        if (parts.length == 3) {
            birthday = date;
            birthdayInput.setText(parts[2] + "/" + parts[1] + "/" + parts[0]);
        } else {
            birthday = "";
            birthdayInput.setText("");
        }
    }

    public final void bindSaveButton() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same rules as sign-up and the profile completion sheet.
                String notBlank = "(?m)^\\s*\\S+[\\s\\S]*$";
                AwesomeValidation awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
                awesomeValidation.addValidation(fullNameInput, notBlank, getString(R.string.validate_fullname));
                // An optional leading + with digits, then digits, spaces, parentheses and hyphens.
                // Every part is optional, so an empty phone passes.
                awesomeValidation.addValidation(phoneInput, "(^\\+\\d+)?[0-9\\s()-]*", getString(R.string.validate_phone));
                awesomeValidation.addValidation(educationInput, notBlank, getString(R.string.validate_education));
                awesomeValidation.addValidation(occupationInput, notBlank, getString(R.string.validate_occupation));
                // The shown text is blank exactly when birthday is "", so this rule also checks
                // the value that gets posted.
                awesomeValidation.addValidation(birthdayInput, notBlank, getString(R.string.validate_birthdate));
                // validate() returns true only when every rule above passes; otherwise nothing is
                // sent.
                if (awesomeValidation.validate()) {
                    updateBiodata();
                }
            }
        });
    }

    /**
     * Posts fullname, gender, mobile_phone, education, occupation and birthday. The button is
     * hidden until the answer arrives, so the form is not sent twice at once.
     */
    public final void updateBiodata() {
        saveButton.setVisibility(View.GONE);
        saveProgress.setVisibility(View.VISIBLE);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("fullname", fullNameInput.getText().toString());
        // This mirrors showProfile: female posts "P" and anything else posts "L".
        formBuilder.add("gender", femaleRadio.isChecked() ? "P" : "L");
        formBuilder.add("mobile_phone", phoneInput.getText().toString());
        formBuilder.add("education", educationInput.getText().toString());
        formBuilder.add("occupation", occupationInput.getText().toString());
        // The stored yyyy-MM-dd value is posted, not the dd/MM/yyyy text shown in the field.
        formBuilder.add("birthday", birthday);
        apiClient.post("https://books.example/api/wl/updateBiodata", formBuilder.build(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                saveButton.setVisibility(View.VISIBLE);
                saveProgress.setVisibility(View.GONE);
                try {
                    // A missing "code" or "msg" throws here; it is logged and nothing is shown,
                    // but the button has already been restored above.
                    if (response.getInt("code") == 200) {
                        new CustomAlertDialog(context, R.layout.success_dialog).create().show();
                    } else {
                        Snackbar.make(rootView, response.getString("msg"), Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                // The button comes back before the error so the user can try again.
                saveButton.setVisibility(View.VISIBLE);
                saveProgress.setVisibility(View.GONE);
                apiClient.showError();
            }
        }, null);
    }
}

/*
 * Shows a bottom sheet that asks for one missing profile value and posts it to the server.
 * onCreate parses the "data" argument into the current region ids and address, and onViewCreated
 * looks up the views, reads the "field" argument, sets the title, hint and submitUrl, then calls
 * the one load or setup method matching that field. Each of those methods wires the shared
 * inputField and confirmButton: the region fields first fetch a choice list, and the others read
 * typed text, a list choice or a picked date. Confirm validates where needed and posts one form
 * value to submitUrl. On success it dismisses the sheet, and on failure it calls
 * apiClient.showError.
 */
package app;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.util.ApiClient;
import app.dialog.CustomAlertDialog;

import androidx.appcompat.app.AlertDialog;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment expects two arguments: a "field" string equal to one of the *_KEY values, and a
 * "data" string holding a JSON object with the region ids and address.
 */
public class ProfileCompletionDialog extends BottomSheetDialogFragment {
    /**
     * These are the values the "field" argument can take; onViewCreated compares the argument
     * against them to choose which input to show.
     */
    public static String PHONE_KEY = "no_telepon";
    public static String EDUCATION_KEY = "pendidikan";
    public static String OCCUPATION_KEY = "pekerjaan";
    public static String PROVINCE_KEY = "id_provinsi";
    public static String CITY_KEY = "id_kota";
    public static String DISTRICT_KEY = "id_kecamatan";
    public static String VILLAGE_KEY = "id_kelurahan";
    public static String BIRTHDAY_KEY = "tgl_lahir";
    /**
     * The anonymous listeners below use this field to call dismiss on the fragment, because inside
     * a listener "this" refers to the listener itself.
     */
    public ProfileCompletionDialog self = this;
    /**
     * onCreate sets context and apiClient, and every load and setup method needs both.
     */
    public Context context;
    public ApiClient apiClient;
    /**
     * inputField and confirmButton are shared by all load and setup methods. Each
     * setOnClickListener call replaces the previous click listener, so the latest wiring decides
     * what a click does.
     */
    public EditText inputField;
    public String phone = "";
    /**
     * education, occupation and birthday start null. Only the watcher or date picker of the
     * matching setup method sets them.
     */
    public String education;
    public String occupation;
    /**
     * The four region ids start from the "data" argument and are overwritten when the user picks
     * from a choice list. The confirm handlers send whatever value the id holds at click time.
     */
    public String provinceId;
    public String cityId;
    public String districtId;
    public String villageId;
    /**
     * Starts as the "alamat" value from the arguments. setupAddressField replaces it with the
     * field text on each edit.
     */
    public String address;

    public static String ADDRESS_KEY = "alamat";
    public String birthday;
    public TextView messageView;
    public Button confirmButton;
    public Button cancelButton;
    /**
     * Set in onViewCreated before the load or setup method runs, and read only when confirm is
     * clicked.
     */
    public String submitUrl;
    /**
     * Holds the choice AlertDialog shown most recently. Each click on inputField creates a new one
     * and stores it here.
     */
    public AlertDialog dialog;
    /**
     * The parsed "data" argument, kept after onCreate has copied the region ids and address out of
     * it.
     */
    public JSONObject dataJson;

    /**
     * Fetches the cities of provinceId. Once they arrive, a tap on inputField opens a choice list
     * and confirm posts the chosen city id. Until a response with code 200 comes back, this method
     * has set no click listeners, so taps on the field or on confirm do nothing here.
     */
    public final void loadCities(final String provinceId) {
        // TYPE_NULL keeps the keyboard from editing the field, so the user picks a value instead
        // of typing it.
        inputField.setInputType(InputType.TYPE_NULL);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id",provinceId);
        FormBody formBody = builder.build();

        apiClient.post("https://library.example/api/wl/kota", formBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // Only code 200 wires the picker and confirm. Any other code stops here and
                    // shows no error.
                    if(data.getInt("code")==200){
                        ArrayList<HashMap<String,String>> items = new ArrayList<>();
                        JSONArray array = data.getJSONArray("data");
                        apiClient.fillList(items,array);
                        // The choice dialog gets the filled rows and inputField. Its listener
                        // records only the chosen id.
                        final CustomAlertDialog choiceDialog = new CustomAlertDialog(context,items,inputField,new CustomAlertDialog.ChoiceListener() {
                            @Override
                            public void onChoiceSelected(String id,String choice) {
                                // Overwrites the id that came from the arguments, so confirm sends
                                // the user's pick.
                                cityId = id;
                            }
                        });
                        inputField.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = choiceDialog.create();
                                dialog.show();

                            }
                        });
                        // Confirm is wired only after the list loads. It reads cityId at click
                        // time, so with no pick it resends the id from the arguments.
                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FormBody.Builder builder = new FormBody.Builder();
                                // The key has the same value as CITY_KEY, which is also the key
                                // read from the "data" JSON.
                                builder.add("id_kota",cityId);
                                FormBody formBody = builder.build();
                                apiClient.post(submitUrl, formBody, new ApiClient.ApiCallback() {
                                    @Override
                                    public void onSuccess(JSONObject data) {
                                        // The sheet closes only on success. On failure it stays
                                        // open and confirm can be pressed again.
                                        self.dismiss();
                                    }

                                    @Override
                                    public void onFailure(JSONObject data) {
                                        apiClient.showError();
                                    }
                                },null);
                            }
                        });
                    }


                } catch (JSONException e) {
                    // A missing "code" or "data" key lands here. The stack trace is printed and
                    // the field stays unwired.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject data) {
                // If the list request fails, inputField and confirm get no listeners from this
                // method for this sheet.
                apiClient.showError();
            }
        },null);
    }

    /**
     * Follows the same flow as loadCities one level down. It posts the given city id as "id" to
     * fetch districts, stores the picked district in the districtId field, and on confirm posts
     * that field under "id_kecamatan".
     */
    public final void loadDistricts(final String cityId) {
        inputField.setInputType(InputType.TYPE_NULL);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id",cityId);
        FormBody formBody = builder.build();

        apiClient.post("https://library.example/api/wl/kecamatan", formBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    if(data.getInt("code")==200){
                        ArrayList<HashMap<String,String>> items = new ArrayList<>();
                        JSONArray array = data.getJSONArray("data");
                        apiClient.fillList(items,array);
                        final CustomAlertDialog choiceDialog = new CustomAlertDialog(context,items,inputField,new CustomAlertDialog.ChoiceListener() {
                            @Override
                            public void onChoiceSelected(String id,String choice) {
                                // This assigns the districtId field, which the confirm handler
                                // reads; the method parameter is named cityId.
                                districtId = id;
                            }
                        });
                        inputField.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = choiceDialog.create();
                                dialog.show();

                            }
                        });
                        // Reads districtId at click time. With no pick, this is the value from the
                        // arguments.
                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FormBody.Builder builder = new FormBody.Builder();
                                builder.add("id_kecamatan",districtId);
                                FormBody formBody = builder.build();
                                apiClient.post(submitUrl, formBody, new ApiClient.ApiCallback() {
                                    @Override
                                    public void onSuccess(JSONObject data) {
                                        self.dismiss();
                                    }

                                    @Override
                                    public void onFailure(JSONObject data) {
                                        apiClient.showError();
                                    }
                                },null);
                            }
                        });
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject data) {
                apiClient.showError();
            }
        },null);
    }

    /**
     * Loads the province list. Unlike the other region loaders it has no parent id and posts page
     * "1" instead. Picking and confirm are wired the same way, and confirm posts provinceId as
     * "id_provinsi".
     */
    public final void loadProvinces() {
        inputField.setInputType(InputType.TYPE_NULL);
        FormBody.Builder builder = new FormBody.Builder();
        // Only the first page is requested, so the list shows whatever that page returns.
        builder.add("page","1");
        FormBody formBody = builder.build();

        apiClient.post("https://library.example/api/wl/provinsi", formBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // As in the other loaders, only code 200 leads to any wiring.
                    if(data.getInt("code")==200){
                        ArrayList<HashMap<String,String>> items = new ArrayList<>();
                        JSONArray array = data.getJSONArray("data");
                        apiClient.fillList(items,array);
                        final CustomAlertDialog choiceDialog = new CustomAlertDialog(context,items,inputField,new CustomAlertDialog.ChoiceListener() {
                            @Override
                            public void onChoiceSelected(String id,String choice) {
                                provinceId = id;
                            }
                        });
                        inputField.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = choiceDialog.create();
                                dialog.show();

                            }
                        });
                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FormBody.Builder builder = new FormBody.Builder();
                                builder.add("id_provinsi",provinceId);
                                FormBody formBody = builder.build();
                                apiClient.post(submitUrl, formBody, new ApiClient.ApiCallback() {
                                    @Override
                                    public void onSuccess(JSONObject data) {
                                        self.dismiss();
                                    }

                                    @Override
                                    public void onFailure(JSONObject data) {
                                        apiClient.showError();
                                    }
                                },null);
                            }
                        });
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject data) {
                apiClient.showError();
            }
        },null);
    }

    /**
     * The last level of the region chain. It posts the given district id as "id" to fetch
     * villages, stores the pick in villageId, and on confirm posts it under "id_kelurahan".
     */
    public final void loadVillages(final String districtId) {
        inputField.setInputType(InputType.TYPE_NULL);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id",districtId);
        FormBody formBody = builder.build();

        apiClient.post("https://library.example/api/wl/kelurahan", formBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // A non-200 code leaves the field and confirm without listeners and shows
                    // nothing.
                    if(data.getInt("code")==200){
                        ArrayList<HashMap<String,String>> items = new ArrayList<>();
                        JSONArray array = data.getJSONArray("data");
                        apiClient.fillList(items,array);
                        final CustomAlertDialog choiceDialog = new CustomAlertDialog(context,items,inputField,new CustomAlertDialog.ChoiceListener() {
                            @Override
                            public void onChoiceSelected(String id,String choice) {
                                villageId = id;
                            }
                        });
                        inputField.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = choiceDialog.create();
                                dialog.show();

                            }
                        });
                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FormBody.Builder builder = new FormBody.Builder();
                                builder.add("id_kelurahan",villageId);
                                FormBody formBody = builder.build();
                                apiClient.post(submitUrl, formBody, new ApiClient.ApiCallback() {
                                    @Override
                                    public void onSuccess(JSONObject data) {
                                        self.dismiss();
                                    }

                                    @Override
                                    public void onFailure(JSONObject data) {
                                        apiClient.showError();
                                    }
                                },null);
                            }
                        });
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject data) {
                apiClient.showError();
            }
        },null);
    }

    /**
     * Lets the user type a free-form address. The watcher mirrors the field text into address, and
     * confirm posts it under "alamat" once the field is not blank. Unlike the list and date
     * fields, the keyboard is left enabled here.
     */
    public final void setupAddressField() {
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // address keeps the value from the arguments until the first edit, then follows
                // the field text.
                address = s.toString();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new validator is built on each click, so each one holds the rule only once.
                AwesomeValidation awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
                // The pattern needs at least one non-whitespace character. An empty or
                // whitespace-only field fails with the validate_address message, and nothing is
                // posted.
                awesomeValidation.addValidation(inputField,"(?m)^\\s*\\S+[\\s\\S]*$",getString(R.string.validate_address));
                if(awesomeValidation.validate()) {
                    FormBody.Builder builder = new FormBody.Builder();
                    // The watcher copies every change, so a field that passed validation has its
                    // text in address.
                    builder.add("alamat", address);
                    FormBody formBody = builder.build();
                    apiClient.post(submitUrl, formBody, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            self.dismiss();
                        }

                        @Override
                        public void onFailure(JSONObject data) {
                            apiClient.showError();
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * Lets the user pick a date instead of typing it. Clicking the field opens a date picker. The
     * picked date is shown as day/month/year and stored in birthday as year-month-day, and confirm
     * posts birthday once the field holds text.
     */
    public final void setupBirthdayField() {
        inputField.setInputType(InputType.TYPE_NULL);
        inputField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog =  new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth)
                    {
                        // DatePicker months are zero-based, with 0 meaning January, so adding 1
                        // gives the calendar month.
                        monthOfYear += 1;
                        String day = String.valueOf(dayOfMonth);
                        String month = String.valueOf(monthOfYear);
                        String year1 = String.valueOf(year);
                        // Pads month and day to two digits. For example, picking 5 March 1990
                        // gives monthOfYear 2, which becomes 3. That yields month "03", day "05",
                        // field text "05/03/1990" and birthday "1990-03-05".
                        if (monthOfYear < 10) {
                            month = "0" + monthOfYear;
                        }
                        if (dayOfMonth < 10) {
                            day = "0" + dayOfMonth;
                        }
                        inputField.setText(day + "/" + month + "/" + year1);
                        birthday = year1 + "-" + month + "-" + day;
                    }
                },1984,0,1);
                datePickerDialog.setTitle(getString(R.string.hint_birthday));
                datePickerDialog.show();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AwesomeValidation awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
                // In this setup the field text is written only in onDateSet, together with
                // birthday, so passing this check means birthday has been set.
                awesomeValidation.addValidation(inputField,"(?m)^\\s*\\S+[\\s\\S]*$",getString(R.string.validate_birthdate));
                if(awesomeValidation.validate()) {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("birthday", birthday);
                    FormBody formBody = builder.build();
                    apiClient.post(submitUrl, formBody, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            self.dismiss();
                        }

                        @Override
                        public void onFailure(JSONObject data) {
                            apiClient.showError();
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * Offers education levels from the educations string array in a choice list. The watcher
     * copies the field text into education, so the value confirm posts under "education" is
     * whatever text the field holds.
     */
    public final void setupEducationField() {
        inputField.setInputType(InputType.TYPE_NULL);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                education = s.toString();
            }
        });
        // The resource array is copied into a resizable ArrayList for the choice dialog.
        ArrayList<String> items = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.educations)));
        // This constructor takes no ChoiceListener. Unlike the region lists, no id is recorded;
        // the value is read back from the field text by the watcher above.
        final CustomAlertDialog choiceDialog = new CustomAlertDialog(context,items,inputField);
        inputField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog = choiceDialog.create();
                dialog.show();

            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AwesomeValidation awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
                // Uses the same non-blank rule as the address field, with the validate_education
                // message.
                awesomeValidation.addValidation(inputField,"(?m)^\\s*\\S+[\\s\\S]*$",getString(R.string.validate_education));
                if(awesomeValidation.validate()) {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("education", education);
                    FormBody formBody = builder.build();
                    apiClient.post(submitUrl, formBody, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            self.dismiss();
                        }

                        @Override
                        public void onFailure(JSONObject data) {
                            apiClient.showError();
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * Follows the same pattern as setupEducationField. The list comes from
     * apiClient.getOccupations() and the value is posted under "occupation".
     */
    public final void setupOccupationField() {
        inputField.setInputType(InputType.TYPE_NULL);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                occupation = s.toString();
            }
        });
        // The occupation list is fetched once, during setup, and every later click reuses it.
        final CustomAlertDialog choiceDialog = new CustomAlertDialog(context,apiClient.getOccupations(),inputField);
        inputField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog = choiceDialog.create();
                dialog.show();

            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AwesomeValidation awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
                // A blank field fails with the validate_occupation message and nothing is posted.
                awesomeValidation.addValidation(inputField,"(?m)^\\s*\\S+[\\s\\S]*$",getString(R.string.validate_occupation));
                if(awesomeValidation.validate()) {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("occupation", occupation);
                    FormBody formBody = builder.build();
                    apiClient.post(submitUrl, formBody, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            self.dismiss();
                        }

                        @Override
                        public void onFailure(JSONObject data) {
                            apiClient.showError();
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * Lets the user type a phone number, using the phone input type set in onViewCreated. phone
     * mirrors the field, and confirm posts it under "mobile_phone" after the pattern check.
     */
    public final void setupPhoneField() {
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // phone follows the field text; it is empty until the first edit.
                phone = s.toString();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AwesomeValidation awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
                // Accepts an optional leading "+" with digits, then digits, spaces, parentheses
                // and hyphens, so "+12 (345) 678-90" passes. At least one digit is needed, so an
                // empty or blank field fails and nothing is posted.
                awesomeValidation.addValidation(inputField,"(?=.*\\d)(^\\+\\d+)?[0-9\\s()-]*",getString(R.string.validate_phone));
                if(awesomeValidation.validate()) {
                    FormBody.Builder builder = new FormBody.Builder();
                    // phone equals the validated field text because the watcher updates it on
                    // every change.
                    builder.add("mobile_phone", phone);
                    FormBody formBody = builder.build();
                    apiClient.post(submitUrl, formBody, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            self.dismiss();
                        }

                        @Override
                        public void onFailure(JSONObject data) {
                            apiClient.showError();
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * Runs before the view exists and prepares what every load and setup method relies on:
     * context, apiClient, and the values from the "data" argument.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        apiClient = ApiClient.getInstance(context);

        // get data from bundle
        try {
            // The keys are read in order, so a missing key stops the rest. For example, a missing
            // "id_kecamatan" leaves provinceId and cityId set but districtId, villageId and
            // address null.
            dataJson = new JSONObject(getArguments().getString("data"));
            provinceId = dataJson.getString("id_provinsi");
            cityId = dataJson.getString("id_kota");
            districtId = dataJson.getString("id_kecamatan");
            villageId = dataJson.getString("id_kelurahan");
            address = dataJson.getString("alamat");
        } catch (JSONException e) {
            // Parse errors are only printed, and the sheet still opens with whatever values were
            // read before the error.
            e.printStackTrace();
        }

    }

    /**
     * Inflates the sheet layout without attaching it to container; the fragment adds the returned
     * view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.profile_completion_dialog, container, false);
    }

    /**
     * Finds the shared views first, because every load and setup method below uses inputField and
     * confirmButton. It then configures the sheet for the single field named in the arguments.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inputField = view.findViewById(R.id.inputData);
        confirmButton = view.findViewById(R.id.btnOK);
        cancelButton = view.findViewById(R.id.btnCancel);
        // Cancel closes the sheet without posting anything.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });
        messageView = view.findViewById(R.id.alertMessage);
        // If the value matches none of the keys, no branch runs and confirm gets no click
        // listener.
        String field = getArguments().getString("field");
        if(field.equals(PROVINCE_KEY)) {
            messageView.setText(getString(R.string.province));
            inputField.setHint(getString(R.string.hint_province));
            // The region fields and the address post to updateAddress, and the other fields post
            // to updateBiodata.
            submitUrl = "https://library.example/api/wl/updateAddress";
            loadProvinces();

        } else if(field.equals(CITY_KEY)){
            messageView.setText(getString(R.string.city));
            inputField.setHint(getString(R.string.hint_city));
            submitUrl = "https://library.example/api/wl/updateAddress";
            // Each region level loads its list from the parent id read in onCreate. For example,
            // the city list depends on provinceId from the "data" argument.
            loadCities(provinceId);
        } else if(field.equals(DISTRICT_KEY)){
            messageView.setText(getString(R.string.district));
            inputField.setHint(getString(R.string.hint_district));
            submitUrl = "https://library.example/api/wl/updateAddress";
            loadDistricts(cityId);
        } else if(field.equals(VILLAGE_KEY)){
            messageView.setText(getString(R.string.village));
            inputField.setHint(getString(R.string.hint_village));
            submitUrl = "https://library.example/api/wl/updateAddress";
            loadVillages(districtId);
        } else if(field.equals(ADDRESS_KEY)){
            messageView.setText(getString(R.string.address));
            inputField.setHint(getString(R.string.hint_address));
            submitUrl = "https://library.example/api/wl/updateAddress";
            setupAddressField();
        } else if(field.equals(EDUCATION_KEY)){
            messageView.setText(getString(R.string.education));
            inputField.setHint(getString(R.string.hint_education));
            submitUrl = "https://library.example/api/wl/updateBiodata";
            setupEducationField();
        } else if(field.equals(OCCUPATION_KEY)){
            messageView.setText(getString(R.string.occupation));
            inputField.setHint(getString(R.string.hint_occupation));
            submitUrl = "https://library.example/api/wl/updateBiodata";
            setupOccupationField();
        } else if(field.equals(BIRTHDAY_KEY)){
            messageView.setText(getString(R.string.birthday));
            inputField.setHint(getString(R.string.hint_birthday));
            submitUrl = "https://library.example/api/wl/updateBiodata";
            setupBirthdayField();
        } else if(field.equals(PHONE_KEY)){
            messageView.setText(getString(R.string.phone));
            // The phone field stays editable and switches to the phone input type.
            inputField.setInputType(InputType.TYPE_CLASS_PHONE);
            submitUrl = "https://library.example/api/wl/updateBiodata";
            setupPhoneField();
        }
    }
}

/*
 * Loads the user's stored address and region selection from the server, shows them in an address
 * field and four region fields, and lets the user pick a province, city, district and village from
 * server lists before posting the result back. After the view is bound, requestUserDetail fills
 * the saved names and ids, enables the save button and starts requestProvinces. On success, each
 * region lookup fills its list, wires its field to a picker dialog and, if the stored id for that
 * level is not "0", asks for the next level, so a stored selection is restored level by level down
 * to the village. Picking a region clears every level below it and resets their ids to "0" before
 * the next list is fetched. Server codes are handled the same way everywhere: 200 proceeds, 401
 * shows the shared error overlay with a retry, and any other code shows the server's message in a
 * snackbar with a retry.
 */
package app.address.edit;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.google.android.material.snackbar.Snackbar;

import app.dialog.CustomAlertDialog;

import app.util.ApiClient;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * All form state lives in fields shared by the nested callbacks, and those callbacks write to
 * views directly, so bindViews has to run before any request method is called.
 */
public class AddressEditFragment extends Fragment {

    /**
     * Obtained in onCreate and used for every post, for filling the picker lists and for the
     * client-wide error display on transport failures.
     */
    public ApiClient apiClient;
    /**
     * Kept for the callbacks, which need it after onCreate returns to inflate overlays, build
     * dialogs and read strings.
     */
    public Context context;
    /**
     * Set by bindViews; every snackbar on this screen is anchored to it.
     */
    public View rootView;

    /**
     * Shown in place of the save button while updateAddress waits for a reply.
     */
    public GifImageView saveLoader;
    /**
     * One indicator per region level, each visible only while that level's list is being
     * requested.
     */
    public ProgressBar provinceProgress,
            cityProgress,
            districtProgress,
            villageProgress;
    /**
     * The four region fields cannot be typed into (see bindViews), so their text changes only when
     * a stored value is restored, a picker is used, or a higher level is changed and they are
     * cleared.
     */
    public EditText addressInput,
            provinceInput,
            cityInput,
            districtInput,
            villageInput;
    public Button saveButton;
    /**
     * Host for the full-size loading and error overlays, which are added to and removed from it as
     * requests start and finish.
     */
    public FrameLayout container;
    public View loadingView, errorView;

    /**
     * Names as last loaded or chosen. The user detail response may hold "N/A" for an unset region
     * or "-" for an unset address. Those values are kept here but are not written into the fields.
     * savedCity is also what updateAddress posts as the city name.
     */
    public String savedAddress,
            savedProvince,
            savedCity,
            savedDistrict,
            savedVillage;
    /**
     * Region ids, kept as the strings the server sends. "0" marks a level with no choice: it stops
     * the restore cascade at that level and is what gets posted for it on save.
     */
    public String provinceId,
            cityId,
            districtId,
            villageId;
    /**
     * Picker contents filled through apiClient.fillList. Each list object is cleared and refilled
     * in place, so the field always refers to the same list across reloads.
     */
    public ArrayList<HashMap<String, String>> provinces = new ArrayList<>();
    public ArrayList<HashMap<String, String>> cities = new ArrayList<>();
    public ArrayList<HashMap<String, String>> districts = new ArrayList<>();
    public ArrayList<HashMap<String, String>> villages = new ArrayList<>();

    /**
     * Set to true by a 401 from any of the four region lookups; nothing in this class sets it back
     * to false.
     */
    public boolean unauthorized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        // Every request on this screen goes through this client, so it has to exist before
        // onViewCreated starts the first one.
        apiClient = ApiClient.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the parent; the fragment framework adds the returned view
        // itself.
        return inflater.inflate(R.layout.edit_address, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound first, because requestUserDetail immediately adds the loading
        // overlay to container and its callback writes to the inputs.
        bindViews(view);

        requestUserDetail();
    }

    /**
     * Entry point of the load chain. The 401 retry, the snackbar retry and the failure retry all
     * call it again from the start.
     */
    public final void requestUserDetail() {
        // The loading overlay covers the form until a callback arrives, and every callback path
        // removes it before anything else.
        container.addView(loadingView);
        FormBody.Builder formBuilder = new FormBody.Builder();
        // The only form field sent is page=1.
        formBuilder.add("page", "1");
        FormBody formBody = formBuilder.build();
        apiClient.post(
                "https://bookstore.example/api/wl/userDetail",
                formBody,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The overlay is removed before parsing. A malformed response therefore
                        // still uncovers the form, but leaves it without data and with no further
                        // message.
                        container.removeView(loadingView);
                        try {
                            int code = response.getInt("code");
                            if (code == 200) {
                                // Every key is read with getString, so a missing key throws
                                // JSONException, lands in the catch below, and skips both
                                // bindSaveButton and requestProvinces. In that case the save
                                // button never gets a listener.
                                JSONObject data = response.getJSONObject("data");
                                savedAddress = data.getString("alamat");
                                savedProvince = data.getString("provinsi");
                                savedCity = data.getString("kota");
                                savedDistrict = data.getString("kecamatan");
                                savedVillage = data.getString("kelurahan");
                                provinceId = data.getString("id_provinsi");
                                cityId = data.getString("id_kota");
                                districtId = data.getString("id_kecamatan");
                                villageId = data.getString("id_kelurahan");
                                // The server's placeholders ("-" for the address, "N/A" for region
                                // names) are kept out of the fields. The fields stay empty, and
                                // validation on save then stops the user until they are filled.
                                if (!savedAddress.equals("-"))
                                    addressInput.setText(savedAddress);
                                if (!savedProvince.equals("N/A"))
                                    provinceInput.setText(savedProvince);
                                if (!savedCity.equals("N/A"))
                                    cityInput.setText(savedCity);
                                if (!savedDistrict.equals("N/A"))
                                    districtInput.setText(savedDistrict);
                                if (!savedVillage.equals("N/A"))
                                    villageInput.setText(savedVillage);
                                // The save listener is attached only after the ids have been read,
                                // so updateAddress never runs before provinceId and the other ids
                                // hold server values.
                                bindSaveButton();
                                // Starts the region cascade. The ids just read decide how many
                                // levels it restores.
                                requestProvinces();
                            } else if (code == 401) {
                                // A 401 swaps in the error overlay. Its retry removes the overlay
                                // and repeats this whole request, including showing the loading
                                // overlay again.
                                container.addView(errorView);
                                Button retry = errorView.findViewById(R.id.btnRetry);
                                retry.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        container.removeView(errorView);
                                        requestUserDetail();
                                    }
                                });
                            } else {
                                // Any other code shows the server's msg text. The snackbar action
                                // repeats the request, while the form underneath stays usable
                                // because the overlay is already gone.
                                Snackbar.make(rootView, response.getString("msg"), Snackbar.LENGTH_LONG)
                                        .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                requestUserDetail();
                                            }
                                        }).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        // Transport failures go to the client's shared handler; the error view's
                        // retry asks again, as on a 401.
                        apiClient.showError();
                        // The loading overlay comes off before the error overlay goes on, so the
                        // container never shows both at once.
                        container.removeView(loadingView);
                        container.addView(errorView);
                        Button retry = errorView.findViewById(R.id.btnRetry);
                        retry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                container.removeView(errorView);
                                requestUserDetail();
                            }
                        });
                    }
                },
                null
        );
    }

    /**
     * Looks up each view once and prepares the two overlay views. Every request method and
     * callback relies on these fields being set.
     */
    public final void bindViews(View view) {
        rootView = view;
        addressInput = view.findViewById(R.id.address);
        provinceInput = view.findViewById(R.id.province);
        cityInput = view.findViewById(R.id.city);
        districtInput = view.findViewById(R.id.district);
        villageInput = view.findViewById(R.id.village);
        saveButton = view.findViewById(R.id.btnSave);
        saveLoader = view.findViewById(R.id.loadMore);
        provinceProgress = view.findViewById(R.id.progress_01);
        cityProgress = view.findViewById(R.id.progress_02);
        districtProgress = view.findViewById(R.id.progress_03);
        villageProgress = view.findViewById(R.id.progress_04);
        container = view.findViewById(R.id.container);
        // The overlays are inflated with no parent and so carry no layout params. The params set
        // below make them fill the container whenever they are added.
        loadingView = View.inflate(context, R.layout.loading_layout, null);
        errorView = View.inflate(context, R.layout.connection_error_layout, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        loadingView.setLayoutParams(params);
        errorView.setLayoutParams(params);
        // Region fields are filled through the picker dialogs, not the keyboard
        provinceInput.setInputType(InputType.TYPE_NULL);
        cityInput.setInputType(InputType.TYPE_NULL);
        districtInput.setInputType(InputType.TYPE_NULL);
        villageInput.setInputType(InputType.TYPE_NULL);
    }

    /**
     * Installs the save click handler; requestUserDetail calls it only after a successful load.
     */
    public final void bindSaveButton() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh validator is built on each click, so it checks the fields' current text
                // against exactly the five rules added here.
                AwesomeValidation awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
                // The pattern needs at least one non-whitespace character. An empty field or "   "
                // fails. " Block 5" passes: \s* takes the leading space, \S+ takes "Block", and
                // [\s\S]* takes the rest, including any line breaks.
                awesomeValidation.addValidation(addressInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_address));
                awesomeValidation.addValidation(provinceInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_province));
                awesomeValidation.addValidation(cityInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_city));
                awesomeValidation.addValidation(districtInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_district));
                awesomeValidation.addValidation(villageInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_village));
                // The address is posted only when all five fields pass; otherwise nothing is sent.
                if (awesomeValidation.validate()) {
                    updateAddress();
                }
            }
        });
    }

    /**
     * Top of the region cascade: loads the province list and takes no parent id.
     */
    public final void requestProvinces() {
        // Each callback hides this again first, before any parsing, so a JSONException cannot
        // leave it spinning.
        provinceProgress.setVisibility(View.VISIBLE);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("page", "1");
        FormBody formBody = formBuilder.build();
        apiClient.post(
                "https://bookstore.example/api/wl/provinsi",
                formBody,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        provinceProgress.setVisibility(View.GONE);
                        try {
                            int code = response.getInt("code");
                            if (code == 200) {
                                // Cleared before filling, so a reload replaces the list instead of
                                // appending to it.
                                provinces.clear();
                                JSONArray data = response.getJSONArray("data");
                                apiClient.fillList(provinces, data);
                                // The picker is wired only after the list arrives, so tapping the
                                // field before then does nothing. A later successful reload
                                // replaces this listener.
                                provinceInput.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new CustomAlertDialog(context, provinces, provinceInput, new CustomAlertDialog.ChoiceListener() {
                                            @Override
                                            public void onChoiceSelected(String id, String name) {
                                                // A new province invalidates the lower levels. Their
                                                // text is cleared and their ids reset to "0", so
                                                // requestCities loads the new city list but, seeing
                                                // cityId at "0", goes no further.
                                                provinceId = id;
                                                savedProvince = name;
                                                cityInput.setText("");
                                                districtInput.setText("");
                                                villageInput.setText("");
                                                cityId = "0";
                                                districtId = "0";
                                                villageId = "0";
                                                requestCities(provinceId);
                                            }
                                        }).create().show();
                                    }
                                });
                                // Because the field takes no typing, this opens the picker as soon
                                // as the field gains focus, not only on a click.
                                provinceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus)
                                            provinceInput.performClick();
                                    }
                                });
                                // An id of "0" means nothing has been chosen yet
                                if (!provinceId.equals("0")) {
                                    // Restores the saved name and continues the cascade. Example:
                                    // with a stored province "12" and city "0", the province text
                                    // is restored and the cities of "12" are loaded, and the
                                    // cascade stops there. District and village stay without
                                    // pickers until a city is chosen.
                                    provinceInput.setText(savedProvince);
                                    requestCities(provinceId);
                                }
                            } else if (code == 401) {
                                unauthorized = true;
                                // Unlike the user detail load, the retry here repeats only this
                                // lookup.
                                container.addView(errorView);
                                Button retry = errorView.findViewById(R.id.btnRetry);
                                retry.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        container.removeView(errorView);
                                        requestProvinces();
                                    }
                                });
                            } else {
                                Snackbar.make(rootView, response.getString("msg"), Snackbar.LENGTH_LONG)
                                        .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                requestProvinces();
                                            }
                                        }).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        // A transport failure only hides the indicator and reports through the
                        // client. The field keeps whatever listener it had before, or none on the
                        // first load, and no retry is offered here.
                        provinceProgress.setVisibility(View.GONE);
                        apiClient.showError();
                    }
                },
                null
        );
    }

    /**
     * Loads the cities under parentId, posted as the form field id. It is called for a restored
     * province or a newly chosen one.
     */
    public final void requestCities(String parentId) {
        cityProgress.setVisibility(View.VISIBLE);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("id", parentId);
        FormBody formBody = formBuilder.build();
        apiClient.post(
                "https://bookstore.example/api/wl/kota",
                formBody,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        cityProgress.setVisibility(View.GONE);
                        try {
                            int code = response.getInt("code");
                            if (code == 200) {
                                JSONArray data = response.getJSONArray("data");
                                // Cleared right before refilling, so the picker never mixes cities
                                // from two provinces.
                                cities.clear();
                                apiClient.fillList(cities, data);
                                cityInput.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new CustomAlertDialog(context, cities, cityInput, new CustomAlertDialog.ChoiceListener() {
                                            @Override
                                            public void onChoiceSelected(String id, String name) {
                                                // Picking a city clears district and village, resets
                                                // their ids, then loads districts for the new city.
                                                cityId = id;
                                                savedCity = name;
                                                districtInput.setText("");
                                                villageInput.setText("");
                                                districtId = "0";
                                                villageId = "0";
                                                requestDistricts(cityId);
                                            }
                                        }).create().show();
                                    }
                                });
                                cityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus)
                                            cityInput.performClick();
                                    }
                                });
                                // During a restore this continues to districts. After a fresh
                                // province choice, cityId is "0" and the cascade stops here.
                                if (!cityId.equals("0")) {
                                    cityInput.setText(savedCity);
                                    requestDistricts(cityId);
                                }
                            } else if (code == 401) {
                                unauthorized = true;
                                container.addView(errorView);
                                Button retry = errorView.findViewById(R.id.btnRetry);
                                retry.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        container.removeView(errorView);
                                        // The retry reuses the parentId captured by this call,
                                        // even if provinceId has changed since.
                                        requestCities(parentId);
                                    }
                                });
                            } else {
                                Snackbar.make(rootView, response.getString("msg"), Snackbar.LENGTH_LONG)
                                        .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                requestCities(parentId);
                                            }
                                        }).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        cityProgress.setVisibility(View.GONE);
                        apiClient.showError();
                    }
                },
                null
        );
    }

    /**
     * Loads the districts under a city, with the same steps as requestCities applied one level
     * lower.
     */
    public final void requestDistricts(String parentId) {
        districtProgress.setVisibility(View.VISIBLE);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("id", parentId);
        FormBody formBody = formBuilder.build();
        apiClient.post(
                "https://bookstore.example/api/wl/kecamatan",
                formBody,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        districtProgress.setVisibility(View.GONE);
                        try {
                            int code = response.getInt("code");
                            if (code == 200) {
                                districts.clear();
                                JSONArray data = response.getJSONArray("data");
                                apiClient.fillList(districts, data);
                                districtInput.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new CustomAlertDialog(context, districts, districtInput, new CustomAlertDialog.ChoiceListener() {
                                            @Override
                                            public void onChoiceSelected(String id, String name) {
                                                // A district choice only needs to reset the village
                                                // below it before loading the villages.
                                                districtId = id;
                                                savedDistrict = name;
                                                villageInput.setText("");
                                                villageId = "0";
                                                requestVillages(districtId);
                                            }
                                        }).create().show();
                                    }
                                });
                                districtInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus)
                                            districtInput.performClick();
                                    }
                                });
                                // Continues to villages only when a district id is stored. After a
                                // new city is picked, districtId is "0" and nothing more is
                                // requested.
                                if (!districtId.equals("0")) {
                                    districtInput.setText(savedDistrict);
                                    requestVillages(districtId);
                                }
                            } else if (code == 401) {
                                unauthorized = true;
                                container.addView(errorView);
                                Button retry = errorView.findViewById(R.id.btnRetry);
                                retry.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        container.removeView(errorView);
                                        // As with the other levels, the retry repeats only this
                                        // lookup with the same parent id.
                                        requestDistricts(parentId);
                                    }
                                });
                            } else {
                                Snackbar.make(rootView, response.getString("msg"), Snackbar.LENGTH_LONG)
                                        .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                requestDistricts(parentId);
                                            }
                                        }).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        districtProgress.setVisibility(View.GONE);
                        apiClient.showError();
                    }
                },
                null
        );
    }

    /**
     * Last level of the cascade: on success it wires the village picker but requests nothing
     * further.
     */
    public final void requestVillages(String parentId) {
        villageProgress.setVisibility(View.VISIBLE);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("id", parentId);
        FormBody formBody = formBuilder.build();
        apiClient.post(
                "https://bookstore.example/api/wl/kelurahan",
                formBody,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        villageProgress.setVisibility(View.GONE);
                        try {
                            int code = response.getInt("code");
                            if (code == 200) {
                                villages.clear();
                                JSONArray data = response.getJSONArray("data");
                                apiClient.fillList(villages, data);
                                villageInput.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new CustomAlertDialog(context, villages, villageInput, new CustomAlertDialog.ChoiceListener() {
                                            @Override
                                            public void onChoiceSelected(String id, String name) {
                                                // The village has no level below it, so a choice
                                                // just records its id and name.
                                                villageId = id;
                                                savedVillage = name;
                                            }
                                        }).create().show();
                                    }
                                });
                                villageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus)
                                            villageInput.performClick();
                                    }
                                });
                                // Restores the saved village name only when a village id is
                                // stored.
                                if (!villageId.equals("0")) {
                                    villageInput.setText(savedVillage);
                                }
                            } else if (code == 401) {
                                unauthorized = true;
                                container.addView(errorView);
                                Button retry = errorView.findViewById(R.id.btnRetry);
                                retry.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        container.removeView(errorView);
                                        requestVillages(parentId);
                                    }
                                });
                            } else {
                                Snackbar.make(rootView, response.getString("msg"), Snackbar.LENGTH_LONG)
                                        .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                requestVillages(parentId);
                                            }
                                        }).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        // A transport failure only hides the indicator and reports through the
                        // client, without a retry.
                        villageProgress.setVisibility(View.GONE);
                        apiClient.showError();
                    }
                },
                null
        );
    }

    /**
     * Posts the four region ids, the city name and the address text. The province, district and
     * village names are not sent.
     */
    public final void updateAddress() {
        // The button stays hidden while the request runs, so the address cannot be submitted twice
        // at once. Any response, or a failure, brings it back.
        saveButton.setVisibility(View.GONE);
        saveLoader.setVisibility(View.VISIBLE);
        FormBody.Builder formBuilder = new FormBody.Builder();
        // Ids are sent exactly as held. A level never chosen goes out as "0", but validation has
        // already required text in every region field.
        formBuilder.add("id_provinsi", provinceId);
        formBuilder.add("id_kota", cityId);
        formBuilder.add("id_kecamatan", districtId);
        formBuilder.add("id_kelurahan", villageId);
        // The city is also sent by name. savedCity holds the loaded name or the last city picked.
        formBuilder.add("kota", savedCity);
        formBuilder.add("alamat", addressInput.getText().toString());
        FormBody formBody = formBuilder.build();
        apiClient.post(
                "https://bookstore.example/api/wl/updateAddress",
                formBody,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Button and loader are restored before parsing, so even an unreadable
                        // response gives the button back.
                        saveButton.setVisibility(View.VISIBLE);
                        saveLoader.setVisibility(View.GONE);
                        try {
                            int code = response.getInt("code");
                            if (code == 200) {
                                // Success only shows a dialog built from the success layout. The
                                // fields and stored ids keep their values.
                                new CustomAlertDialog(context, R.layout.success_dialog).create().show();
                            } else if (code == 401) {
                                // On 401 the retry calls updateAddress directly, so the current
                                // fields are posted again without running validation.
                                container.addView(errorView);
                                Button retry = errorView.findViewById(R.id.btnRetry);
                                retry.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        container.removeView(errorView);
                                        updateAddress();
                                    }
                                });
                            } else {
                                // Other codes show the server's msg. The snackbar action also
                                // posts again without validation.
                                Snackbar.make(rootView, response.getString("msg"), Snackbar.LENGTH_LONG)
                                        .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                updateAddress();
                                            }
                                        }).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        // A transport failure gives the button back so the user can submit again.
                        saveButton.setVisibility(View.VISIBLE);
                        saveLoader.setVisibility(View.GONE);
                        apiClient.showError();
                    }
                },
                null
        );
    }
}

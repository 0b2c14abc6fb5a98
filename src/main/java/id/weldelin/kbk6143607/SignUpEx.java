/*
 * Second sign-up step that collects education, occupation, ID card type and number plus an ID card
 * photo, then sends them with the details from the earlier screen as one multipart form. onCreate
 * reads email, name, phone, password and gender from the launching intent, deletes any leftover
 * image file, then wires the views and the submit handler. A photo is picked in three steps: a
 * storage permission request (2001), the gallery picker (1002), then onActivityResult, which
 * resizes and saves the bitmap and records its path in idCardImagePath. Submit validates the four
 * fields, requires that path to be non-empty, reads the saved file back and hands the form to
 * postRegistration, which swaps the form for a loading view until the server answers.
 */
package id.weldelin.kbk6143607;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import app.dialog.CustomAlertDialog;

import app.util.ApiClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpEx extends AppCompatActivity {

    Context context = this;
    /**
     * Stays empty until a picked image has been saved; the submit handler treats an empty value as
     * "no photo yet" and refuses to send.
     */
    String idCardImagePath = "";
    /**
     * Shared ApiClient obtained in onCreate; it supplies the choice lists, the bitmap helpers and
     * the HTTP post used here.
     */
    ApiClient session;

    ConstraintLayout mainLayout;
    View loadingLayout;

    EditText educationInput, occupationInput, idCardTypeInput, idCardNumberInput;
    Button registerButton;
    ImageView idCardImage;

    /**
     * Copied from the launching intent in onCreate; getStringExtra gives null for any extra the
     * caller did not put.
     */
    String email, fullName, phone, password, gender;
    /**
     * Filled from the inputs only when submit passes every check, just before the form is built.
     */
    String education, occupation, cardType, cardNumber;

    private void bindViews() {
        mainLayout = findViewById(R.id.mainLayout);
        loadingLayout = findViewById(R.id.loadingLayout);
        educationInput = findViewById(R.id.education);
        occupationInput = findViewById(R.id.occupation);
        idCardTypeInput = findViewById(R.id.idCardType);
        idCardImage = findViewById(R.id.idcard);
        idCardNumberInput = findViewById(R.id.idcardNumber);
        registerButton = findViewById(R.id.btnRegister);

        // TYPE_NULL keeps the soft keyboard from opening, so these three fields are filled only
        // through the choice dialogs their click listeners open.
        educationInput.setInputType(InputType.TYPE_NULL);
        occupationInput.setInputType(InputType.TYPE_NULL);
        idCardTypeInput.setInputType(InputType.TYPE_NULL);

        educationInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Education choices come from a string array resource and are copied into an
                // ArrayList for the dialog constructor, which also receives the target field.
                String[] list = getResources().getStringArray(R.array.educations);
                ArrayList<String> listOfEducation = new ArrayList<>(Arrays.asList(list));
                new CustomAlertDialog(context, listOfEducation, educationInput).create().show();
            }
        });
        // Reaching the field by focus, not only by tap, opens the same dialog, because
        // performClick runs the click listener set above.
        educationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    educationInput.performClick();
                }
            }
        });

        occupationInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike educations, occupation choices come from the session rather than from
                // resources.
                new CustomAlertDialog(context, session.getOccupations(), occupationInput).create().show();
            }
        });
        occupationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    occupationInput.performClick();
                }
            }
        });

        idCardTypeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CustomAlertDialog(context, session.getIdCardTypes(), idCardTypeInput).create().show();
            }
        });
        idCardTypeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    idCardTypeInput.performClick();
                }
            }
        });

        idCardImage.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
			@Override
            public void onClick(View v) {
                // Runtime permission checks apply from API 23 onward; below that the permission is
                // granted at install, so the picker opens straight away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
                        // Request code 2001 is matched in onRequestPermissionsResult, which opens
                        // the picker on grant so the user need not tap again.
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2001);
                    } else {
                        launchImagePicker();
                    }
                } else {
                    launchImagePicker();
                }
            }
        });
    }

    private void postRegistration(RequestBody requestBody) {
        // set view
        mainLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        // HTTP request
        session.post("https://books.example/api/wl/simpleRegistration", requestBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                String msg;
                try {
                    int code = result.getInt("code");

                    // On code 200 the server's message is shown in a dialog whose only button
                    // dismisses it and finishes the activity; the cancel button is hidden so that
                    // is the single way out.
                    if (code == 200) {
                        final CustomAlertDialog alert = new CustomAlertDialog(context);
                        alert.setTitle(getString(R.string.attention));
                        msg = result.getString("msg");
                        alert.setMessage(msg);
                        alert.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dialog.dismiss();
                                finish();
                            }
                        });
                        alert.cancelButton.setVisibility(View.GONE);
                        alert.create().show();
                    }
                    else {
                        // request is not processed succesfully
                        mainLayout.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        // Any other code brings the form back with the server's message, so the
                        // user can correct the input and submit again.
                        msg = result.getString("msg");
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(JSONObject error) {
                // set view
                mainLayout.setVisibility(View.VISIBLE);
                // The form is restored before reading "msg", so a failure object without that key
                // still returns the user to the form.
                loadingLayout.setVisibility(View.GONE);

                try {
                    String msg = error.getString("msg");
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a completed pick from the gallery request (1002) is handled; a cancelled pick keeps
        // the previous image and path.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri fileUri = data.getData();
                try {
                    // getBitmap decodes the full image from the content URI; on IOException
                    // idCardImagePath keeps its earlier value, so submit stays blocked if no image
                    // was saved before.
                    Bitmap takenImage = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);

                    // The bitmap is shrunk with a 640 limit and written under the fixed
                    // IMAGE_FILE_NAME; the upload later reopens getFilesDir()/IMAGE_FILE_NAME
                    // rather than this returned path.
                    Bitmap resized = session.resizeBitmap(takenImage, 640);
                    idCardImagePath = session.saveBitmap(resized, ApiClient.IMAGE_FILE_NAME);

                    idCardImage.setImageBitmap(resized);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_ex);

        session = ApiClient.getInstance(context);

        Intent dataFromPrevious = getIntent();
        email = dataFromPrevious.getStringExtra("email");
        fullName = dataFromPrevious.getStringExtra("fullname");
        phone = dataFromPrevious.getStringExtra("phone");
        password = dataFromPrevious.getStringExtra("password");
        gender = dataFromPrevious.getStringExtra("gender");

        // clean up previously stored image (if any)
        File image = new File(context.getFilesDir(), ApiClient.IMAGE_FILE_NAME);
        // Deleting here pairs with idCardImagePath starting empty: a file left from an earlier run
        // can neither count as picked nor be uploaded.
        if (image.exists()) {
            image.delete();
        }

        // bindViews must run before setupSubmitListener, since the latter uses registerButton,
        // which is assigned in bindViews.
        bindViews();
        setupSubmitListener();
    }

    @Override
    protected void onDestroy() {
        // clean up stored image upon activity destruction
        File image = new File(context.getFilesDir(), ApiClient.IMAGE_FILE_NAME);
        // The photo is removed when the screen is destroyed so it does not stay in internal
        // storage.
        if (image.exists()) {
            image.delete();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only one permission is requested, so only the first result is checked; a denial does
        // nothing and another tap asks again.
        if (requestCode == 2001 && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            launchImagePicker();
        }
    }

    private void launchImagePicker() {
        // ACTION_PICK over the external image store; the chosen URI returns through
        // onActivityResult under request code 1002.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1002);
    }

    private void setupSubmitListener() {
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validate fields
                String regexp = "(?m)^\\s*\\S+[\\s\\S]*$";
                AwesomeValidation validation = new AwesomeValidation(ValidationStyle.BASIC);
                validation.addValidation(educationInput, regexp, getString(R.string.warning_education));
                validation.addValidation(occupationInput, regexp, getString(R.string.warning_occupation));
                validation.addValidation(idCardTypeInput, regexp, getString(R.string.warning_id_cardtype));
                validation.addValidation(idCardNumberInput, regexp, getString(R.string.warning_card_number));
                // With BASIC style each failing field shows its own warning; the upload is built
                // only when all four fields pass.
                if (validation.validate()) {

                    // validate OK, now check that the ID card image has been picked
                    if (! idCardImagePath.equals("")) {
                        education = educationInput.getText().toString();
                        occupation = occupationInput.getText().toString();
                        cardType = idCardTypeInput.getText().toString();
                        cardNumber = idCardNumberInput.getText().toString();
                        File file = new File(context.getFilesDir(), ApiClient.IMAGE_FILE_NAME);
                        // The file part is declared as image/jpeg.
                        RequestBody imagePart = RequestBody.create(file, MediaType.parse("image/jpeg"));

                        MultipartBody.Builder builder = new MultipartBody.Builder();
                        builder.setType(MultipartBody.FORM);
                        // Part names are the server's form keys; the first five values come from
                        // the intent, the rest from the inputs.
                        builder.addFormDataPart("email", email);
                        builder.addFormDataPart("phone", phone);
                        builder.addFormDataPart("password", password);
                        builder.addFormDataPart("fullname", fullName);
                        builder.addFormDataPart("gender", gender);
                        builder.addFormDataPart("education", education);
                        builder.addFormDataPart("occupation", occupation);
                        builder.addFormDataPart("card_type", cardType);
                        builder.addFormDataPart("card_number", cardNumber);
                        // The photo is sent as the "id_card" file part, with the file's own name
                        // as the filename.
                        builder.addFormDataPart("id_card", file.getName(), imagePart);
                        RequestBody requestBody = builder.build();

                        postRegistration(requestBody);

                    }
                    else {
                        Toast.makeText(context, getString(R.string.warning_id_card), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
    }

}

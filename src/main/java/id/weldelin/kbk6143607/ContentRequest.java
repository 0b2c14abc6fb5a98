/*
 * Collects a book request form and posts it to the server. One TextWatcher mirrors the five inputs
 * into string fields, and those fields, not the inputs, supply the posted form values. Pressing
 * send checks that the title is not blank, shows a loading dialog and posts the fields. A 200
 * reply clears the inputs; other codes leave them filled, and both show the server's msg.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import app.util.ApiClient;
import app.dialog.LoadingDialog;

import okhttp3.FormBody;

import org.json.JSONObject;

public class ContentRequest extends AppCompatActivity {

    public Toolbar toolbar;
    public Context context = this;
    public ApiClient apiClient;
    public LoadingDialog loadingDialog;
    public EditText titleInput, authorInput, publisherInput, yearInput, isbnInput;
    public Button sendButton;
    /**
     * Start as empty strings, so an untouched optional input is sent as "" rather than null.
     */
    public String bookTitle = "", bookAuthor = "", bookPublisher = "", bookYear = "", bookIsbn = "";

    public final void initViews() {
        titleInput = findViewById(R.id.bookTitle);
        authorInput = findViewById(R.id.bookAuthor);
        publisherInput = findViewById(R.id.bookPublisher);
        yearInput = findViewById(R.id.bookYear);
        isbnInput = findViewById(R.id.bookISBN);
        sendButton = findViewById(R.id.btnSend);

        // Shared watcher that copies each input's text into its matching field
        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editText) {
                // Compares by reference: afterTextChanged receives the Editable that the changed
                // EditText returns from getText, which tells the five inputs apart.
                if (editText == titleInput.getText()) {
                    bookTitle = editText.toString();
                } else if (editText == authorInput.getText()) {
                    bookAuthor = editText.toString();
                } else if (editText == publisherInput.getText()) {
                    bookPublisher = editText.toString();
                } else if (editText == yearInput.getText()) {
                    bookYear = editText.toString();
                } else if (editText == isbnInput.getText()) {
                    bookIsbn = editText.toString();
                }
            }
        };
        // The order of registration does not matter, since each callback identifies its own input.
        titleInput.addTextChangedListener(textWatcher);
        authorInput.addTextChangedListener(textWatcher);
        publisherInput.addTextChangedListener(textWatcher);
        isbnInput.addTextChangedListener(textWatcher);
        yearInput.addTextChangedListener(textWatcher);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new validator is built on every press, so validations do not pile up across
                // clicks.
                AwesomeValidation awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
                // Only the title is required: the pattern needs at least one non-whitespace
                // character, so "" or "   " fail while " Dune" passes; the other fields may stay
                // empty.
                awesomeValidation.addValidation(titleInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_book_title));
                if (awesomeValidation.validate()) {
                    // The shown dialog is handed to apiClient.post as its last argument below.
                    AlertDialog dialog = loadingDialog.create();
                    dialog.show();
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("judul", bookTitle);
                    formBuilder.add("penulis", bookAuthor);
                    formBuilder.add("penerbit", bookPublisher);
                    formBuilder.add("tahun", bookYear);
                    formBuilder.add("isbn", bookIsbn);

                    final FormBody formBody = formBuilder.build();

                    apiClient.post("https://library.example/api/wl/submitBookRequest", formBody, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            try {
                                int code = result.getInt("code");
                                if (code == 200) {
                                    Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                                    // Clearing each input fires the watcher, which resets the
                                    // matching field to "" for the next request.
                                    titleInput.setText("");
                                    authorInput.setText("");
                                    publisherInput.setText("");
                                    yearInput.setText("");
                                    isbnInput.setText("");
                                } else {
                                    Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject result) {
                            apiClient.showError();
                        }
                    }, dialog);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_request);
        // Must be set before initViews, because the send button's listener posts through it.
        apiClient = ApiClient.getInstance(context);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        loadingDialog = new LoadingDialog(context);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}

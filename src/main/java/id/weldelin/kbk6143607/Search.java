/*
 * Runs a keyword search as two chained requests, one to the searching endpoint and one to the
 * sentence search endpoint, and shows both answers as tabs. The keyboard's search action with more
 * than three characters stores the keyword and calls requestKeywordResults. Its 200 answer is
 * saved in resultJson and starts requestSentenceResults, whose 200 answer is saved in sentenceJson
 * and calls setupPager. setupPager therefore runs only after both answers arrive and builds fresh
 * fragments from them. Each step has its own retry path for a 401 and for other error codes.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.util.ApiClient;
import app.shelf.ui.SearchResultFragment;
import app.ui.TabPagerAdapter;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Search extends AppCompatActivity {

    /**
     * The activity itself, used where a Context is needed, including inside anonymous listeners
     * where this would mean the listener.
     */
    public Context context = this;
    public ConstraintLayout rootLayout, placeholderLayout, resultContainer;
    public ApiClient apiClient;
    public ImageButton backButton;
    public EditText searchInput;
    public View loadingView, errorView;
    public String keyword;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;
    /**
     * Whole JSON answers of the two requests; setupPager reads both, so resultJson is set before
     * the sentence request is sent.
     */
    public JSONObject resultJson, sentenceJson;
    public SearchResultFragment resultFragment, sentenceFragment;
    /**
     * Sent as page and limit on both requests; nothing in this class changes them, so each search
     * asks for the first 100 results.
     */
    public int page = 1, pageSize = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        findViews();
        bindListeners();
    }

    public final void findViews() {
        rootLayout = findViewById(R.id.constraintLayout);
        apiClient = ApiClient.getInstance(context);
        backButton = findViewById(R.id.btnBack);
        searchInput = findViewById(R.id.searchKeyword);
        loadingView = findViewById(R.id.loadingLayout);
        errorView = findViewById(R.id.connectionErrorLayout);
        resultContainer = findViewById(R.id.searchResultContainer);
        placeholderLayout = findViewById(R.id.searchPlaceholder);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        // Links the tab strip to the pager so its titles come from the adapter that setupPager
        // installs later.
        tabLayout.setupWithViewPager(viewPager);

        searchInput.requestFocus();
    }

    public final void bindListeners() {
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the IME search action is handled; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String input = searchInput.getText().toString();
                    // The test is length above 3, so a keyword needs at least four characters;
                    // shorter input only shows a warning and sends nothing.
                    if (input.length() > 3) {
                        apiClient.hideKeyboard(searchInput);
                        keyword = input;
                        requestKeywordResults();

                        // pagerAdapter is null until the first search succeeds; on later searches
                        // refresh is called on the previous adapter right after the new request
                        // starts, before setupPager replaces it.
                        if (pagerAdapter != null) {
                            pagerAdapter.refresh();
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.warning_keyword_length), Toast.LENGTH_SHORT).show();
                    }
                    // The search action counts as consumed even when the input is rejected.
                    return true;
                }
                return false;
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public final void setupPager() {
        // Each fragment receives the full answer as a JSON string, its type constant and the
        // keyword through its arguments.
        Bundle resultBundle = new Bundle();
        Bundle sentenceBundle = new Bundle();
        resultBundle.putString("data", resultJson.toString());
        resultBundle.putInt("type", SearchResultFragment.TYPE_RESULT);
        resultBundle.putString("keyword", keyword);
        sentenceBundle.putString("data", sentenceJson.toString());
        sentenceBundle.putInt("type", SearchResultFragment.TYPE_SENTENCE);
        sentenceBundle.putString("keyword", keyword);
        resultFragment = new SearchResultFragment();
        sentenceFragment = new SearchResultFragment();
        resultFragment.setArguments(resultBundle);
        sentenceFragment.setArguments(sentenceBundle);
        // A new adapter is built on each successful search; with
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the fragment on the visible tab is resumed.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        pagerAdapter.addFragment(resultFragment, getString(R.string.search_result));
        pagerAdapter.addFragment(sentenceFragment, getString(R.string.search_sentence_result));
        viewPager.setAdapter(pagerAdapter);

        // Results become visible only here, after both requests have returned 200.
        resultContainer.setVisibility(View.VISIBLE);
    }

    public final void requestKeywordResults() {
        // Each call starts from the same state, with only the loading view visible.
        placeholderLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        resultContainer.setVisibility(View.GONE);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("page", String.valueOf(page));
        builder.add("limit", String.valueOf(pageSize));
        builder.add("keyword", keyword);
        FormBody formBody = builder.build();
        apiClient.post("https://library.example/api/wl/searching", formBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    int code = result.getInt("code");
                    // A 200 leaves the loading view showing while the sentence request runs.
                    if (code == 200) {
                        resultJson = result;
                        requestSentenceResults();
                    } else if (code == 401) {
                        loadingView.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);

                        Button retry = errorView.findViewById(R.id.btnRetry);
                        retry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestKeywordResults();
                            }
                        });
                    } else {
                        // Other codes show the server's msg in a Snackbar whose action retries the
                        // keyword step.
                        loadingView.setVisibility(View.GONE);
                        String errorMessage = result.getString("msg");
                        Snackbar.make(rootLayout, errorMessage, Snackbar.LENGTH_LONG)
                                .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        requestKeywordResults();
                                    }
                                })
                                .show();
                    }
                } catch (JSONException error) {
                    error.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                // Only the loading view is hidden, so neither the placeholder nor the results
                // return to view.
                loadingView.setVisibility(View.GONE);
                apiClient.showError();
            }
        }, null);
    }

    public final void requestSentenceResults() {
        // Repeats the view reset of the keyword step, so a retry from the error view or the
        // Snackbar starts from the same state.
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        placeholderLayout.setVisibility(View.GONE);
        resultContainer.setVisibility(View.GONE);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("page", String.valueOf(page));
        builder.add("limit", String.valueOf(pageSize));
        builder.add("keyword", keyword);
        final FormBody formBody = builder.build();
        apiClient.post("https://library.example/api/wl/searchingKalimat", formBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // The loading view is hidden for every answer code, before the code is read.
                if (loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                }

                try {
                    int code = result.getInt("code");
                    if (code == 200) {
                        sentenceJson = result;
                        setupPager();
                    } else if (code == 401) {
                        // Retry from here reruns only the sentence request; resultJson from the
                        // keyword step is kept and reused.
                        loadingView.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);

                        Button retry = errorView.findViewById(R.id.btnRetry);
                        retry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestSentenceResults();
                            }
                        });
                    } else {
                        // Other codes show the server's msg with a Snackbar action that repeats
                        // only the sentence request.
                        String errorMessage = result.getString("msg");
                        Snackbar.make(rootLayout, errorMessage, Snackbar.LENGTH_LONG)
                                .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        requestSentenceResults();
                                    }
                                })
                                .show();
                    }
                } catch (JSONException error) {
                    error.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                loadingView.setVisibility(View.GONE);
                apiClient.showError();
            }
        }, null);
    }

}

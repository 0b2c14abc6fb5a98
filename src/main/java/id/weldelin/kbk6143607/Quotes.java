/*
 * Shows one book's cover, title, author and publisher from intent extras above a list of its
 * quotes, which arrive as a JSON array string in the data extra. bindBookData must run first
 * because it binds the recycler view and the count text that onCreate fills afterwards. A
 * non-empty array is copied into quoteItems and shown through an adapter that also gets the book
 * details. The count text shows the array length, or 0 when the array is empty.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.util.ApiClient;
import app.util.RoundedCornersTransform;
import app.ui.QuotesAdapter;
import app.ui.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class Quotes extends AppCompatActivity {
    public Context context = this;

    public ApiClient apiService;

    public View bookLayout;
    public TextView bookTitleText, bookAuthorText, bookPublisherText, bookStockText;
    public ImageView bookCoverView;

    public ArrayList<HashMap<String, String>> quoteItems = new ArrayList<>();
    public QuotesAdapter adapter;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quotes);

        apiService = ApiClient.getInstance(context);

        bindBookData();
        initToolbar();

        try {
            // Malformed JSON in the data extra lands in the catch below, leaving the list unset
            // and the count text untouched.
            JSONArray data = new JSONArray(getIntent().getStringExtra("data"));
            if (data.length() > 0) {
                apiService.fillList(quoteItems, data);

                layoutManager = new LinearLayoutManager(context);
                // getStringExtra returns null for an absent extra, so the map may hold null values
                // that the adapter receives as they are.
                HashMap<String, String> bookInfo = new HashMap<>();
                bookInfo.put("title", getIntent().getStringExtra("title"));
                bookInfo.put("publisher", getIntent().getStringExtra("publisher"));
                bookInfo.put("isbn", getIntent().getStringExtra("isbn"));
                bookInfo.put("author", getIntent().getStringExtra("author"));
                bookInfo.put("year", getIntent().getStringExtra("year"));

                adapter = new QuotesAdapter(quoteItems, context, bookInfo);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
                recyclerView.addItemDecoration(new SpaceItemDecoration(8, 0));

                // The count comes from the array length, e.g. three quotes give "3 " followed by
                // the quotes string.
                bookStockText.setText(data.length() + " " + getString(R.string.quotes));
            } else {
                bookStockText.setText("0 " + getString(R.string.quotes));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish(); //**back to previous activity
                break;
        }

        // Returning true marks every menu selection as handled.
        return true;
    }

    public final void initToolbar() {
        // A custom TextView replaces the plain title so its text can take the colorCloud color.
        TextView title = new TextView(this);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(lp);
        title.setText(getString(R.string.my_quotes_detail));

        int color = ContextCompat.getColor(context, R.color.colorCloud);
        title.setTextColor(color);

        ActionBar actionBar = getSupportActionBar();
        // setDisplayOptions replaces the whole option set, clearing the up flag, so the home-as-up
        // call must follow it, not precede it.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public final void bindBookData() {
        bookLayout = findViewById(R.id.bookLayout);
        bookCoverView = bookLayout.findViewById(R.id.bookCover);
        bookTitleText = bookLayout.findViewById(R.id.bookTitle);
        bookAuthorText = bookLayout.findViewById(R.id.bookAuthor);
        bookPublisherText = bookLayout.findViewById(R.id.bookPublisher);
        bookStockText = bookLayout.findViewById(R.id.bookStock);
        recyclerView = findViewById(R.id.recyclerView);

        bookTitleText.setText(getIntent().getStringExtra("title"));
        bookAuthorText.setText(getIntent().getStringExtra("author"));
        bookPublisherText.setText(getIntent().getStringExtra("publisher"));

        // The cover loads asynchronously into bookCoverView. fit waits for the view's measured
        // size, and centerCrop, which Picasso accepts only with a target size, then fills it
        // before the rounding transform is applied.
        String url = getIntent().getStringExtra("img_file");
        RequestCreator requestCreator = Picasso
                .get()
                .load(url);
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.transform(new RoundedCornersTransform(22, 0));
        requestCreator.into(bookCoverView);
    }
}

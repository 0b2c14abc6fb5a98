/*
 * Shows one news item whose fields all arrive as Intent extras: a header image URL, a title, a
 * date, an owner name and an HTML body. onCreate inflates the layout, initViews wires the toolbar
 * and finds the views, and bindNews fills them. initViews must therefore run first, or bindNews
 * writes to null views.
 */
package id.weldelin.kbk6143607;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import app.util.RoundedCornersTransform;

import com.squareup.picasso.RequestCreator;

public class NewsDetail extends AppCompatActivity {

    public ImageView imageView;
    public TextView titleView;
    public TextView dateView;
    public TextView contentView;
    public TextView ownerView;
    public Toolbar toolbar;

    public final void initViews() {

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        imageView = findViewById(R.id.newsImage);
        titleView = findViewById(R.id.newsTitle);
        dateView = findViewById(R.id.newsDate);
        contentView = findViewById(R.id.newsContent);
        ownerView = findViewById(R.id.newsOwner);
    }

    public final void bindNews() {

        // Picasso loads the image asynchronously. fit() defers the request until imageView has
        // been measured, then centerCrop fills the view and the rounded-corner transform runs on
        // the cropped bitmap.
        Picasso picasso = Picasso.get();
        String image = getIntent().getStringExtra("pic_header");
        RequestCreator request = picasso.load(image);
        request.fit();
        request.centerCrop();
        request.transform(new RoundedCornersTransform(22,0));
        request.into(imageView);
        titleView.setText(getIntent().getStringExtra("title"));
        dateView.setText(getIntent().getStringExtra("tgl"));
        ownerView.setText(getIntent().getStringExtra("nama"));
        // The news extra is parsed as HTML so its markup renders as styled text instead of showing
        // tags.
        contentView.setText(Html.fromHtml(getIntent().getStringExtra("news")));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_detail);
        initViews();
        bindNews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the toolbar's up arrow closes the screen. Every item still returns true, so it is
        // reported as handled.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }
}

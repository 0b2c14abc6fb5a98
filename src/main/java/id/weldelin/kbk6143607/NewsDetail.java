package id.weldelin.kbk6143607;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import app.lib.common.util.RoundedCornersTransform;

import e.k.a.s;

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
        b0().y("");
        b0().t(true);
        imageView = (ImageView) findViewById(R.id.newsImage);
        titleView = (TextView) findViewById(R.id.newsTitle);
        dateView = (TextView) findViewById(R.id.newsDate);
        contentView = (TextView) findViewById(R.id.newsContent);
        ownerView = (TextView) findViewById(R.id.newsOwner);
    }

    public final void bindNews() {

        Picasso picasso = Picasso.g();
        String image = getIntent().getStringExtra("pic_header");
        s request = picasso.j(image);
        request.f();
        request.a();
        request.m(new RoundedCornersTransform(22,0));
        request.h(imageView);
        titleView.setText(getIntent().getStringExtra("title"));
        dateView.setText(getIntent().getStringExtra("tgl"));
        ownerView.setText(getIntent().getStringExtra("nama"));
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
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }
}

/*
 * Supplies a ViewPager with one page per banner map, each inflated from the banner_item layout.
 * instantiateItem builds and attaches a page, loads its image with Picasso when the map has a
 * banner URL, and makes a tap open WebActivity with the map's link. destroyItem detaches that same
 * view when the pager drops it.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import id.weldelin.kbk6143607.R;
import id.weldelin.kbk6143607.WebActivity;

import java.util.ArrayList;
import java.util.HashMap;

import pl.droidsonroids.gif.GifImageView;

/**
 * One page per banner map. The object returned by instantiateItem is the page view itself, which is
 * what isViewFromObject's identity check and destroyItem's cast back to View rely on.
 */
public class BannerPagerAdapter extends PagerAdapter {

    public Context context;
    /**
     * Maps are read by key, "url_banner" for the image and "url_link" for the tap target. getCount
     * follows this list, so any change to it needs notifyDataSetChanged on the adapter.
     */
    public ArrayList<HashMap<String, String>> banners;

    public BannerPagerAdapter(ArrayList<HashMap<String, String>> banners, Context context) {
        this.banners = banners;
        this.context = context;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        HashMap<String, String> banner = banners.get(position);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.banner_item, null);

        final String link = banner.get("url_link");
        GifImageView bannerImage = layout.findViewById(R.id.bannerImage);
        if (banner.containsKey("url_banner")) {
            String filePath = banner.get("url_banner");
            filePath.substring(filePath.lastIndexOf("."));
            RequestCreator bannerRequest = Picasso.get().load(banner.get("url_banner"));
            // fit() waits for the view to be measured and resizes the image to it; centerInside
            // keeps the whole image in view without cropping.
            bannerRequest.fit();
            bannerRequest.centerInside();
            bannerRequest.into(bannerImage);
        }
        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A link without "http" in it leaves the tap doing nothing.
                if (link.contains("http") || link.contains("https")) {
                    Intent webPage = new Intent(context, WebActivity.class);
                    webPage.putExtra("url", link);

                    context.startActivity(webPage);
                }
            }
        });
        // The page is attached here because the pager leaves that to the adapter; destroyItem
        // later removes this same object.
        container.addView(layout);
        return layout;
    }
}

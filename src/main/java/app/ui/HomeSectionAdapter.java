/*
 * Builds the home screen as a vertical list of mixed rows, choosing each row's type from its
 * "type" value: a banner pager, a titled horizontal book section, a top-readers strip or a
 * two-column category grid. Each row carries its contents as a JSON array string under "data" or
 * "rows", which apiClient.fillList turns into string maps for a nested adapter. The banner row
 * also drives a repeating CountDownTimer, held in one adapter field, that moves the pager forward.
 * The other three kinds share SectionViewHolder but use different layouts and give the more button
 * different actions.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.util.ApiClient;
import id.weldelin.kbk6143607.Category;
import id.weldelin.kbk6143607.R;
import id.weldelin.kbk6143607.SectionDetail;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public ArrayList<HashMap<String, String>> items;
	public Context context;
	/**
	 * Row type codes, matched against the integer parsed from each row's "type". Any other value
	 * inflates the section layout but binds nothing.
	 */
	public static int TYPE_BANNER = 1;
	public static int TYPE_SECTION = 2;
	/**
	 * One timer serves the whole adapter, so binding a second banner row cancels the timer started
	 * by the first.
	 */
	public CountDownTimer sliderTimer;
	public static int TYPE_CATEGORIES = 5;
	public static int TYPE_TOP_READERS = 3;
	public ApiClient apiClient;

	public HomeSectionAdapter(ArrayList<HashMap<String, String>> data, Context ctx) {
		this.items = data;
		this.context = ctx;

		apiClient = ApiClient.getInstance(this.context);
	}

	@Override
	public int getItemCount() {
		return this.items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// "type" must parse as an integer, because a missing or non-numeric value throws here.
		// Example: "3" selects TYPE_TOP_READERS.
		return Integer.valueOf(this.items.get(position).get("type"));
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		final HashMap<String, String> row = items.get(position);
		final int viewType = holder.getItemViewType();

		if (viewType == TYPE_BANNER) {
			try {
				BannerViewHolder vc = (BannerViewHolder) holder;

				ArrayList<HashMap<String, String>> banners = new ArrayList<HashMap<String, String>>();
				// If "data" is not a JSON array string, the exception is caught below and both the
				// pager setup and the timer are skipped.
				JSONArray ary = new JSONArray(row.get("data"));
				this.apiClient.fillList(banners, ary);

				BannerPagerAdapter adapter = new BannerPagerAdapter(banners, this.context);
				int totalPage = banners.size();
				// With no banners, neither the pager adapter nor the dots are set. The timer below
				// still starts, but its ticks and its finish do nothing.
				if (totalPage > 0) {
					vc.setupDots(totalPage, 0);
					vc.viewPager.setAdapter(adapter);

					// Keeps the dots in step with manual swipes as well as timed moves; a rebind
					// replaces the earlier listener.
					vc.viewPager.clearOnPageChangeListeners();
					vc.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageSelected(int page) {
							vc.setupDots(totalPage, page);
						}
						@Override
						public void onPageScrolled(int page, float pageOffset, int pageOffsetPixels) {}
						@Override
						public void onPageScrollStateChanged(int state) {}
					});
				}

				// advances the banner every 5 seconds and restarts itself when done; a rebind replaces
				// the earlier timer
				if (sliderTimer != null) sliderTimer.cancel();
				// Runs for 20 seconds, ticking every 5 seconds. Example: with 3 pages, the ticks
				// move the pager 0→1→2 and then wrap from the last page back to 0.
				sliderTimer = new CountDownTimer(20000L, 5000L) {
					@Override
					public void onTick(long millisUntilFinished) {
						if (totalPage > 0) {
							int current = vc.viewPager.getCurrentItem();
							if (current != (totalPage - 1)) {
								vc.viewPager.setCurrentItem(current + 1);
							} else {
								vc.viewPager.setCurrentItem(0);
							}
						}
					}
					@Override
					public void onFinish() {
						// Restarts only when there are pages, so the timer of an empty banner row
						// runs once and then stops.
						if (totalPage > 0)
							sliderTimer.start();
					}
				}.start();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (viewType == TYPE_SECTION) {
			try {
				final SectionViewHolder vc = (SectionViewHolder) holder;
				final String sectionId = row.get("id");
				vc.title.setText(row.get("judul_section"));

				LinearLayoutManager manager = new LinearLayoutManager(context,
						LinearLayoutManager.HORIZONTAL, false);
				vc.recyclerView.setLayoutManager(manager);
				ArrayList<HashMap<String, String>> books = new ArrayList<HashMap<String, String>>();
				JSONArray ary = new JSONArray(row.get("rows"));
				apiClient.fillList(books, ary);

				// Adds the spacing of 16 only once per nested RecyclerView, since a recycled
				// holder keeps the decorations from earlier binds.
				if (vc.recyclerView.getItemDecorationCount() == 0) {
					vc.recyclerView.addItemDecoration(new SpacingDecoration(16));
				}
				// A new ContentAdapter is set on every bind, replacing the one left from the row
				// this holder showed before.
				ContentAdapter adapter = new ContentAdapter(books, context);
				vc.recyclerView.setAdapter(adapter);

				vc.moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent open = new Intent(context, SectionDetail.class);
						// Passes the title as currently shown, together with the row's id, to
						// SectionDetail.
						open.putExtra("title", vc.title.getText().toString());
						open.putExtra("id", sectionId);
						context.startActivity(open);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (viewType == TYPE_TOP_READERS) {
			try {
				SectionViewHolder vc = (SectionViewHolder) holder;
				// The title comes from a string resource, not from the row.
				vc.title.setText(this.context.getString(R.string.top_readers));

				JSONArray ary = new JSONArray(row.get("data"));

				LinearLayoutManager manager = new LinearLayoutManager(context,
						LinearLayoutManager.HORIZONTAL, false);
				vc.recyclerView.setLayoutManager(manager);
				ArrayList<HashMap<String, String>> books = new ArrayList<HashMap<String, String>>();
				apiClient.fillList(books, ary);

				if (vc.recyclerView.getItemDecorationCount() == 0) {
					vc.recyclerView.addItemDecoration(new SpacingDecoration(16));
				}
				TopReaderAdapter adapter = new TopReaderAdapter(books, context);
				vc.recyclerView.setAdapter(adapter);

				// In this row the more button removes the row itself from the home list instead of
				// opening a screen. It uses the position captured at bind time.
				vc.moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						items.remove(position);
						notifyDataSetChanged();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (viewType == TYPE_CATEGORIES) {
			try {
				SectionViewHolder vc = (SectionViewHolder) holder;
				JSONArray ary = new JSONArray(row.get("data"));
				vc.title.setText(this.context.getString(R.string.random_categories));

				// Two columns, and no spacing decoration is added for this grid.
				GridLayoutManager manager = new GridLayoutManager(this.context, 2);
				vc.recyclerView.setLayoutManager(manager);
				ArrayList<HashMap<String, String>> categories = new ArrayList<HashMap<String, String>>();
				this.apiClient.fillList(categories, ary);
				CategoryGridAdapter adapter = new CategoryGridAdapter(categories, this.context);
				vc.recyclerView.setAdapter(adapter);

				vc.moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent open = new Intent(context, Category.class);
						context.startActivity(open);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Banner and top-readers rows get their own layouts. Section rows, category rows and any
		// other type share home_section_container.
		if (viewType == TYPE_BANNER) {
			View view = LayoutInflater.from(this.context)
					.inflate(R.layout.banner_layout, parent, false);

			return new BannerViewHolder(view);
		} else if (viewType == TYPE_TOP_READERS) {
			View view = LayoutInflater.from(this.context)
					.inflate(R.layout.top_reader_section_container, parent, false);

			return new SectionViewHolder(view);
		}

		View view = LayoutInflater.from(this.context)
				.inflate(R.layout.home_section_container, parent, false);

		return new SectionViewHolder(view);
	}

	public class BannerViewHolder extends RecyclerView.ViewHolder {
		public ViewPager viewPager;
		public LinearLayout dotsLayout;

		public BannerViewHolder(View view) {
			super(view);
			this.viewPager = view.findViewById(R.id.viewPager);
			this.dotsLayout = view.findViewById(R.id.dotsLayout);
		}

		/**
		 * Rebuilds every dot on each call: one silver bullet TextView per page, then the bullet at
		 * pos turns the primary colour. When totalPage is positive, pos must lie in
		 * 0..totalPage-1. Example: setupDots(3, 1) gives three bullets with the middle one
		 * highlighted.
		 */
		public void setupDots(int totalPage, int pos) {
			TextView[] dots = new TextView[totalPage];
			this.dotsLayout.removeAllViews();

			for (int i = 0; i < dots.length; i++) {
				dots[i] = new TextView(context);
				dots[i].setText(Html.fromHtml("&#8226;"));
				dots[i].setTextSize(22);
				dots[i].setGravity(Gravity.RIGHT);
				dotsLayout.addView(dots[i]);
				dots[i].setTextColor(ContextCompat.getColor(context, R.color.colorSilver));
			}
			if (dots.length > 0) {
				dots[pos].setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
			}
		}
	}

	public class SectionViewHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public ImageButton moreButton;
		public RecyclerView recyclerView;

		public SectionViewHolder(View view) {
			super(view);

			this.title = view.findViewById(R.id.sectionName);
			this.moreButton = view.findViewById(R.id.btnMore);
			this.recyclerView = view.findViewById(R.id.recyclerView);
		}
	}
}

/*
 * Hosts a two-tab pager, donation catalogue and donation points, and fetches the data for both
 * tabs before building them. Loading runs as a chain. On a 200, loadCatalog stores the raw
 * first-page response and calls loadPoints. On its own 200, loadPoints turns five point strings
 * into a JSON array and only then calls setupTabs. Each tab fragment gets its JSON string under
 * the "data" argument. The loading screen stays up from loadCatalog through loadPoints, and a 401
 * at either step shows the error screen with a retry that reruns only that step.
 */
package app.shelf.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.ApiClient;
import app.ui.TabPagerAdapter;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import id.weldelin.kbk6143607.R;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationFragment extends Fragment {
    public Context context;
    public ApiClient api;
    public View rootView, loadingLayout, errorLayout;
    public LinearLayout container;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;
    /**
     * Raw JSON strings written by loadCatalog and loadPoints. Both must be set before setupTabs
     * passes them on.
     */
    public String catalogJson, pointJson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.donation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        loadCatalog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        api = ApiClient.getInstance(context);
    }

    public final void bindViews(View view) {
        // Kept for the Snackbars, which are anchored to the fragment's root view.
        rootView = view;

        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);
        loadingLayout = view.findViewById(R.id.loadingLayout);
        errorLayout = view.findViewById(R.id.connectionErrorLayout);

        // Links the tabs to the pager before it has an adapter; the tab titles appear once
        // setupTabs sets one.
        tabLayout.setupWithViewPager(viewPager);

        container = view.findViewById(R.id.container);
    }

    public final void setupTabs() {
        Bundle catalogBundle = new Bundle();
        Bundle pointBundle = new Bundle();
        catalogBundle.putString("data", catalogJson);
        pointBundle.putString("data", pointJson);

        Fragment donationCatalog = new DonationCatalogFragment();
        donationCatalog.setArguments(catalogBundle);

        Fragment donationPoint = new DonationPointFragment();
        donationPoint.setArguments(pointBundle);

        // The child fragment manager ties both tabs to this fragment's lifecycle, and this
        // behaviour flag keeps only the visible tab resumed. The tabs are added in order:
        // catalogue first, then points.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        pagerAdapter.addFragment(donationCatalog, context.getString(R.string.donation_catalog));
        pagerAdapter.addFragment(donationPoint, context.getString(R.string.donation_point));

        viewPager.setAdapter(pagerAdapter);
    }

    public final void loadCatalog() {
        // Show loading screen
        loadingLayout.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);

        FormBody.Builder formBody = new FormBody.Builder();
        // Page 1 and limit 100 match DonationCatalogFragment's starting page and pageLimit, so its
        // scroll paging carries on from this response with page 2.
        formBody.add("page", "1");
        formBody.add("limit", "100");

        api.post("https://books.example/api/wl/kontenNonKoleksi", formBody.build(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject responseObj) {
                // JSON parse
                try {
                    int code = responseObj.getInt("code");

                    switch (code) {
                        case 200:
                            // The whole response object is passed on, not just its data array,
                            // because the catalogue tab also reads total and show from it.
                            catalogJson = responseObj.toString();

                            // The loader stays visible here. loadPoints shows it again and hides
                            // it when its own response arrives.
                            loadPoints();

                            break;
                        case 401:
                            // This branch hides the loader itself because the 200 branch of
                            // loadCatalog leaves it showing.
                            loadingLayout.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                            container.setVisibility(View.GONE);

                            Button btnRetry = errorLayout.findViewById(R.id.btnRetry);
                            btnRetry.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    errorLayout.setVisibility(View.GONE);

                                    loadCatalog();
                                }
                            });
                            break;
                        // Other codes hide the loader and show the server's "msg" with a retry
                        // that reruns loadCatalog. The container stays hidden.
                        default:
                            loadingLayout.setVisibility(View.GONE);
                            Snackbar.make(rootView, responseObj.getString("msg"), Snackbar.LENGTH_LONG)
                                    .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            loadCatalog();
                                        }
                                    }).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject errorObj) {
                // Only the loader is hidden. The container stays hidden, and showError gives the
                // only feedback.
                loadingLayout.setVisibility(View.GONE);
                api.showError();
            }
        }, null);
    }

    public final void loadPoints() {
        // Show loading screen
        loadingLayout.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);

        api.get("https://books.example/api/wl/mitra", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject responseObj) {
                // The container is shown for every response code before parsing, so the 401 branch
                // hides it again.
                loadingLayout.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);

                // JSON parse
                try {
                    int code = responseObj.getInt("code");

                    switch (code) {
                        case 200:
                            JSONObject data = responseObj.getJSONObject("data");

                            // Exactly five fields are read, poin1 to poin5. If any one is missing,
                            // a JSONException skips setupTabs.
                            String point1 = data.getString("poin1");
                            String point2 = data.getString("poin2");
                            String point3 = data.getString("poin3");
                            String point4 = data.getString("poin4");
                            String point5 = data.getString("poin5");

                            // Reshapes the five strings into an array of objects each keyed
                            // "poin", such as [{"poin":p1},{"poin":p2},...], in poin1 to poin5
                            // order.
                            JSONArray json = new JSONArray();
                            json.put(new JSONObject().put("poin", point1));
                            json.put(new JSONObject().put("poin", point2));
                            json.put(new JSONObject().put("poin", point3));
                            json.put(new JSONObject().put("poin", point4));
                            json.put(new JSONObject().put("poin", point5));

                            pointJson = json.toString();

                            setupTabs();

                            break;
                        case 401:
                            errorLayout.setVisibility(View.VISIBLE);
                            container.setVisibility(View.GONE);

                            Button btnRetry = errorLayout.findViewById(R.id.btnRetry);
                            btnRetry.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    errorLayout.setVisibility(View.GONE);

                                    loadPoints();
                                }
                            });
                            break;
                        // Other codes leave the container visible and offer a retry of loadPoints
                        // alone, since catalogJson is already stored.
                        default:
                            Snackbar.make(rootView, responseObj.getString("msg"), Snackbar.LENGTH_LONG)
                                    .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            loadPoints();
                                        }
                                    }).show();

                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject errorObj) {
                // As with the catalogue request, the container stays hidden after a failure and
                // showError gives the feedback.
                loadingLayout.setVisibility(View.GONE);
                api.showError();
            }
        }, null);
    }
}

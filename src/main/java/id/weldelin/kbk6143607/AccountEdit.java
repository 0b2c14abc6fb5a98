/*
 * Hosts the account editing screen as three swipeable tabs (biodata, address and password) under a
 * toolbar with an up arrow. onCreate sets the layout, gets the ApiClient instance, wires the
 * toolbar and tab views, sets the title and then builds the pager. The pager has to come after
 * setupViews because it needs viewPager. Only the biodata tab receives the intent's "data" extra
 * as an argument.
 */
package id.weldelin.kbk6143607;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.address.edit.AddressEditFragment;
import app.address.edit.BiodataFragment;
import app.address.edit.PasswordFragment;
import app.util.ApiClient;
import app.dialog.CustomAlertDialog;
import app.ui.TabPagerAdapter;

public class AccountEdit extends AppCompatActivity {

    /**
     * Points at the activity itself, so helpers that need a Context can be handed this field.
     */
    public Context context = this;
    public Toolbar toolbar;
    public TextView toolbarTitle;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;
    public View loadingView;
    public View errorView;

    public final void setupViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbarTitle);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        // Linking the tabs to the pager here lets the tabs take their titles from the adapter that
        // setupPager sets later.
        tabLayout.setupWithViewPager(viewPager);

        new CustomAlertDialog(context);
        loadingView = View.inflate(context, R.layout.loading_layout, null);
        errorView = View.inflate(context, R.layout.connection_error_layout, null);

        // Both inflated views get a match-parent size, so they fill the layout they are added to.
        ConstraintLayout.LayoutParams params =
                new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

        loadingView.setLayoutParams(params);
        errorView.setLayoutParams(params);
    }

    public final void setupPager() {
        Bundle bundle = new Bundle();
        bundle.putString("data", getIntent().getStringExtra("data"));

        BiodataFragment biodataFragment = new BiodataFragment();
        biodataFragment.setArguments(bundle);

        AddressEditFragment editAddressFragment = new AddressEditFragment();
        PasswordFragment passwordFragment = new PasswordFragment();

        // With this behavior only the visible tab's fragment reaches the resumed state and the
        // others stay started, so resume-time work runs for one page at a time.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        pagerAdapter.addFragment(biodataFragment, getString(R.string.biodata));
        pagerAdapter.addFragment(editAddressFragment, getString(R.string.address));
        pagerAdapter.addFragment(passwordFragment, getString(R.string.edit_password));

        // Tabs appear in the order they were added: biodata, address, password.
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category);

        ApiClient.getInstance(context);

        setupViews();
        toolbarTitle.setText(getString(R.string.account_edit));
        setupPager();
    }

    /**
     * Every item is reported as handled; only the up arrow does anything, and it closes the
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }
}

/*
 * Keeps two parallel lists, a fragment and its tab title at the same index, and hands them to a
 * state-saving pager. Every add or clear notifies the pager, so it asks again for the count and
 * for each page's position.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pages of a tab bar: each fragment with the title its tab shows.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Index i here pairs with index i of titles; only addFragment and refresh change either list,
     * and they always change both.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fragmentManager, int behavior) {
        super(fragmentManager, behavior);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
        notifyDataSetChanged();
    }

    /**
     * Drops the pages, so the pager lets their fragments go.
     */
    public void refresh() {
        fragments.clear();
        titles.clear();
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        int position = fragments.indexOf(object);
        // After refresh no old fragment is in the list, so each gets POSITION_NONE and the pager
        // removes its page; a fragment still held keeps its index.
        return position < 0 ? POSITION_NONE : position;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}

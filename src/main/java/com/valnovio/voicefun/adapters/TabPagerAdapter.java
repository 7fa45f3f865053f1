package com.valnovio.voicefun.adapters;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for tabs.
 */
public class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    /**
     * Parallel lists: index i in both refers to the same tab.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> fragmentTitles = new ArrayList<>();

    public TabPagerAdapter(android.support.v4.app.FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // position must be below getCount().
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Adds fragment and title to this adapter.
     * @param fragment Fragment to be added.
     * @param title Title of a fragment.
     */
    public void addFragment(Fragment fragment, String title) {
        // The only place either list grows, so the two stay the same length. The call order sets
        // the tab order.
        fragments.add(fragment);
        fragmentTitles.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentTitles.get(position);
    }
}

/*
 * A thin wrapper over the caller's list of PagerItem entries. Each position just reads that
 * entry's fragment, title or icon.
 */
package com.britefen.app.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per PagerItem, in list order. SlidingTabLayout reads each page's title and icon name
 * from here.
 */
public class YMFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * The caller's list itself, not a copy. A change to it shows only after notifyDataSetChanged.
     */
    private final List<PagerItem> mTabs;

    public YMFragmentPagerAdapter(FragmentManager fm, List<PagerItem> tabs) {
        super(fm);
        mTabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment for the position is in the
        // FragmentManager yet. Later visits reuse the stored one.
        return mTabs.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabs.get(position).getTitle();
    }

    /**
     * The name of the page's icon drawable, e.g. "ic_home".
     */
    public CharSequence getPageIcon(int position) {
        return mTabs.get(position).getIcon();
    }
}

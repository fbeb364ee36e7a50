/*
 * Holds a fragment with its title and icon text in final fields; the fragment and title getters
 * are package-private, so only this package reads them.
 */
package com.britefen.app.utils;

import android.support.v4.app.Fragment;

public class PagerItem {

    private final CharSequence mTitle;
    private final CharSequence mIcon;
    private final Fragment fragment;

    public PagerItem(CharSequence title, CharSequence icon, Fragment fragment) {
        mTitle = title;
        mIcon = icon;
        this.fragment = fragment;
    }

    Fragment getFragment() {
        return fragment;
    }

    CharSequence getTitle() {
        return mTitle;
    }

    public CharSequence getIcon() {
        return mIcon;
    }

}

/*
 * One static helper that sizes a ListView from its rows.
 */
package com.britefen.app.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Helps lists that sit inside a scroll view, where a ListView would otherwise show only one row.
 */
public class ListUtil {

    /**
     * Sets the list's height to the sum of all its rows and dividers, measured at the list's
     * current width, so every row shows without the list scrolling itself. The list must have its
     * adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        // getWidth is 0 until the list has been laid out; AT_MOST lets each row be narrower than
        // that width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            // UNSPECIFIED height lets each row report its full natural height.
            row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += row.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Three 40 px rows with a 2 px divider and no padding give 120 + 2 × 2 = 124. With no
        // rows, max(−1, 0) leaves only the padding.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }
}

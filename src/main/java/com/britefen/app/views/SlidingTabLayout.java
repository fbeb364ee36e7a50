/*
 * setViewPager builds the tabs and registers a page listener. From then on, the listener passes
 * each scroll position and offset to TabStrip, which redraws the indicator. The listener also
 * marks the selected tab. TabStrip keeps the position, offset and colorizer that onDraw reads, and
 * the colorizer is set from outside through setCustomTabColorizer.
 */
package com.britefen.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britefen.app.utils.YMFragmentPagerAdapter;

/**
 * Tab strip over a ViewPager whose adapter is a YMFragmentPagerAdapter. Each page gets one tab of
 * equal width with its icon (the drawable named by the page's icon text), its title and an unread
 * badge. The badge is a TextView tagged "notification_" + position, hidden until its owner fills
 * it. The indicator under the current tab follows the pager while it scrolls, and a tap on a tab
 * opens its page. Colours come from the TabColorizer, which must be set before the strip draws.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Picks the colours for the tab at a position.
     */
    public interface TabColorizer {

        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private static final int INDICATOR_THICKNESS_DIPS = 3;
    private static final int DIVIDER_THICKNESS_DIPS = 1;
    private static final int TAB_PADDING_DIPS = 8;
    private static final int ICON_SIZE_DIPS = 24;
    private static final int TITLE_TEXT_SIZE_SP = 12;
    private static final int BADGE_TEXT_SIZE_SP = 10;
    private static final int BADGE_SIZE_DIPS = 16;

    /**
     * The only child of this scroll view. All tabs are its children, in page order.
     */
    private final TabStrip mTabStrip;
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // The strip is stretched to the full width so the tabs share it evenly.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // onDraw reads the colorizer on every draw, so invalidate makes the new colours show at
        // once.
        mTabStrip.tabColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    /**
     * Builds one tab per page of the pager's adapter, which must already be set.
     */
    public void setViewPager(ViewPager viewPager) {
        // Clearing the strip first lets setViewPager be called again without leaving the old tabs
        // behind.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());

        // The cast throws ClassCastException for any other adapter type, and getAdapter returns
        // null when no adapter has been set.
        YMFragmentPagerAdapter adapter = (YMFragmentPagerAdapter) viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy, so each click listener keeps its own tab's position.
            final int position = i;
            View tabView = createTabView(adapter.getPageTitle(i), adapter.getPageIcon(i), i);
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share; three tabs on 360 px get 120
            // px each.
            mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Places the indicator on the current page before any scroll callback has come.
        mTabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
        selectTab(viewPager.getCurrentItem());
    }

    /**
     * Icon above title, with the badge at the tab's top right corner.
     */
    private View createTabView(CharSequence title, CharSequence icon, int position) {
        Context context = getContext();
        int padding = dips(TAB_PADDING_DIPS);

        ImageView iconView = new ImageView(context);
        // getIdentifier returns 0 when no drawable has that name.
        iconView.setImageResource(getResources().getIdentifier(icon.toString(), "drawable",
                context.getPackageName()));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE_SP);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(0, padding, 0, padding);
        content.addView(iconView, new LinearLayout.LayoutParams(dips(ICON_SIZE_DIPS), dips(ICON_SIZE_DIPS)));
        content.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setShape(GradientDrawable.OVAL);
        badgeBackground.setColor(Color.RED);

        TextView badge = new TextView(context);
        // The owner finds a badge by this tag, for example findViewWithTag("notification_2") for
        // the third tab.
        badge.setTag("notification_" + position);
        badge.setBackgroundDrawable(badgeBackground);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, BADGE_TEXT_SIZE_SP);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dips(BADGE_SIZE_DIPS));
        badge.setMinHeight(dips(BADGE_SIZE_DIPS));
        // GONE rather than INVISIBLE, so the hidden badge takes no space.
        badge.setVisibility(View.GONE);

        FrameLayout tab = new FrameLayout(context);
        tab.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        // At density 2.0, padding is 16 px, so the badge sits 8 px below the top and 16 px in from
        // the right.
        badgeParams.setMargins(0, padding / 2, padding, 0);
        tab.addView(badge, badgeParams);
        return tab;
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            // A ViewGroup passes its selected state on to its children, so the icon and title
            // views are marked as well.
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    private int dips(int value) {
        // The product is truncated: 3 dips at density 1.5 give 4.5, which becomes 4 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, which is SCROLL_STATE_IDLE.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page on the left while scrolling, and positionOffset is the fraction
            // of the way to the next page, from 0 up to 1.
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }

        /**
         * Without a drag or settle (e.g. setCurrentItem with no animation) no scroll callback comes,
         * so the indicator is moved here.
         */
        @Override
        public void onPageSelected(int position) {
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                // During a drag or settle, onPageScrolled already moves the indicator, so it is
                // not reset here.
                mTabStrip.onViewPagerPageChanged(position, 0f);
            }
            selectTab(position);
        }
    }

    /**
     * The row of tabs. Draws the dividers between tabs and the indicator under the current one,
     * sliding towards the next tab by the pager's scroll offset.
     */
    private class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private int mSelectedPosition;
        private float mSelectionOffset;
        TabColorizer tabColorizer;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default. Without this call, neither the indicator nor
            // the dividers would be drawn.
            setWillNotDraw(false);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int childCount = getChildCount();
            if (childCount == 0) {
                return;
            }
            int height = getHeight();

            // mSelectedPosition must be a child index; getChildAt returns null outside 0 to
            // childCount − 1.
            View selected = getChildAt(mSelectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            // With offset 0.25, tab 0 at 0–120 and tab 1 at 120–240, the indicator runs from 30 to
            // 150.
            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                left = mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left;
                right = mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right;
            }
            mPaint.setColor(tabColorizer.getIndicatorColor(mSelectedPosition));
            // A bar INDICATOR_THICKNESS_DIPS thick, drawn along the bottom edge.
            canvas.drawRect(left, height - dips(INDICATOR_THICKNESS_DIPS), right, height, mPaint);

            // childCount − 1 dividers, one at each tab's right edge except the last. They cover
            // the middle half of the height, so at 48 px they run from 12 to 36.
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                mPaint.setColor(tabColorizer.getDividerColor(i));
                canvas.drawRect(child.getRight(), height / 4, child.getRight() + dips(DIVIDER_THICKNESS_DIPS),
                        height - height / 4, mPaint);
            }
        }
    }
}

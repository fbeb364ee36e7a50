/*
 * Pages through a list of image URLs in a ViewPager; each page is an ImageView that
 * DrawableManager fills in the background. The adapter reads the urls field, so the field is set
 * before the adapter is attached.
 */
package com.britefen.app;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.britefen.app.utils.DrawableManager;

import java.util.ArrayList;

/**
 * Shows the images of the "urls" extra one page each, starting at "position" (0 when absent).
 */
public class ImageActivity extends YMAppCompactActivity {
    ArrayList<String> urls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        // The extra must be present, since getCount reads its size.
        urls = getIntent().getStringArrayListExtra("urls");
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new ImagePagerAdapter());
        // ViewPager clamps an out-of-range position into the list's bounds.
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key is the ImageView itself, so the page and its key are matched by
            // identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new view is made for every page, so each fetch fills only the view it was started
            // for.
            ImageView imageView = new ImageView(ImageActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            DrawableManager.getInstance(getApplicationContext()).fetchDrawableOnThread(urls.get(position), imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

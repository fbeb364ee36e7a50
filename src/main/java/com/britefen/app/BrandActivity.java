/*
 * Shows the brand passed in the intent: its name, its icon fetched by DrawableManager, and its
 * feed posts from a Parse cloud function. The feeds list is shared with FeedAdapter; loadFeed
 * appends to it and then notifies the adapter on the UI thread. openChat hands the brand to
 * ChatActivity with the extras that mark a brand conversation.
 */
package com.britefen.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.britefen.app.model.Brand;
import com.britefen.app.model.Feed;
import com.britefen.app.service.ParseService;
import com.britefen.app.utils.DrawableManager;
import com.britefen.app.utils.FeedAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A brand's page, opened with a Brand under "brand": its name, icon and feed, and a button that
 * opens the brand's chat.
 */
public class BrandActivity extends YMAppCompactActivity {
    Brand brand;
    FeedAdapter feedAdapter;
    ProgressBar loader;
    /**
     * Owned here and drawn by FeedAdapter; it is only ever appended to, so the adapter must be
     * notified after each change.
     */
    List<Feed> feeds = new ArrayList<Feed>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);

        // The extra must be present; the title uses the upper-cased name while the name view keeps
        // its case.
        brand = (Brand) getIntent().getSerializableExtra("brand");
        setTitle(brand.getName().toUpperCase());
        ((TextView) findViewById(R.id.name)).setText(brand.getName());
        // Callers other than the feed pass no icon.
        if (brand.getIcon() != null) {
            DrawableManager.getInstance(getApplicationContext())
                    .fetchDrawableOnThread(brand.getIcon(), (ImageView) findViewById(R.id.profileImage));
        }

        loader = (ProgressBar) findViewById(R.id.progressBar1);
        ListView listView = (ListView) findViewById(R.id.feed_list);
        feedAdapter = new FeedAdapter(this, feeds);
        listView.setAdapter(feedAdapter);
        // Called last, after the adapter and loader exist, because its callback touches both.
        loadFeed();
    }

    /**
     * Loads the newest 20 posts of the brand's Parse user, "b_" + the brand id as the follow lists
     * name it.
     */
    private void loadFeed() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("username", "b_" + brand.getId());
        // At most 20 posts are asked for, and no later page is ever requested here.
        params.put("limit", 20);
        loader.setVisibility(View.VISIBLE);
        ParseCloud.callFunctionInBackground("feed", params, new FunctionCallback<HashMap>() {
            public void done(HashMap doc, ParseException exception) {
                if (exception == null) {
                    feeds.addAll(ParseService.getInstance(getApplicationContext()).parseFeed(doc));
                } else {
                    exception.printStackTrace();
                }
                // Runs on failure too, so the spinner is always hidden and the list simply stays
                // as it was.
                runOnUiThread(new Runnable() {
                    public void run() {
                        feedAdapter.notifyDataSetChanged();
                        loader.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Opens the brand's chat with the extras a brand conversation carries elsewhere (feed rows,
     * recent contacts): the brand id as placeId, brand true, and registered, since the brand has
     * its own username.
     */
    public void openChat(View v) {
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a ChatActivity already above this screen, which then
        // reads the new extras in onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("user", brand.getUsername());
        bundle.putString("name", brand.getName());
        bundle.putBoolean("brand", true);
        bundle.putString("placeId", String.valueOf(brand.getId()));
        bundle.putBoolean("registered", true);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }
}

/*
 * Shows a paged feed from the Parse cloud function "feed", with pull-to-refresh and loading of
 * older pages while scrolling. When the view is created, the cached feed is read from preferences,
 * then a fresh page is requested. loadFeed puts newer pages (id_gt) at the top and older pages
 * (id_lt) at the bottom. recentId and oldestId are recomputed from the list ends after each merge
 * and drive those queries. A login event reloads. onDestroy saves the newest 30 items and a
 * timestamp back to preferences.
 */
package com.britefen.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.britefen.app.R;
import com.britefen.app.events.ParseLoggedInEvent;
import com.britefen.app.model.CommonResponse;
import com.britefen.app.model.Feed;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.service.ParseService;
import com.britefen.app.utils.FeedAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    ListView listView;
    /**
     * Newest first: index 0 is the newest item and the last index is the oldest; the adapter
     * shares this list.
     */
    List<Feed> feeds = new ArrayList<Feed>();
    FeedAdapter feedAdapter;

    /**
     * Ids of the first and last items in feeds; null until something is loaded or after a clear.
     */
    String recentId;
    String oldestId;

    ProgressBar loader;
    ProgressBar oldLoader;
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Set when a short page shows there is nothing older; the scroll listener stops requesting
     * older pages once it is true.
     */
    boolean endList = false;

    /**
     * True while a request for an older page is out; the scroll listener waits for it to end.
     */
    boolean olderPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life rather than the view's, so onEvent checks
        // getActivity before using it.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Must run before loadCachedFeed, because getFreshFeed shows the loader that is found
        // here.
        initializeFeed(view);
        loadCachedFeed();
    }

    @Subscribe
    public void onEvent(ParseLoggedInEvent parseLoggedInEvent) {
        if (getActivity() != null) {
            loadCachedFeed();
        }
    }

    public void loadCachedFeed() {

        UserSessionManager userSessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());

        String feedsTimestamp = userSessionManager.getPreference("FEEDS_TIMESTAMP");
        boolean initialRefresh = false;

        // Nothing loaded yet means the coming fetch is a full refresh that replaces the list,
        // including any cached items.
        if (recentId == null && feeds.size() == 0) {
            initialRefresh = true;
        }

        if (feedsTimestamp != null) {
            if (recentId == null && feeds.size() == 0) {
                try {
                    Gson gson = new Gson();
                    CommonResponse temp = gson.fromJson(userSessionManager.getPreference("FEEDS"), CommonResponse.class);
                    // Cached items are shown right away; with initialRefresh set, the fresh page
                    // will clear them. For example, 30 cached items show at once, then
                    // getFreshFeed(true) with no id_gt replaces them with the server's first page.
                    feeds.addAll(0, temp.getFeeds());

                    if (feeds != null && feeds.size() > 0 && !initialRefresh) {
                        recentId = feeds.get(0).getId();
                        oldestId = feeds.get(feeds.size() - 1).getId();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        getFreshFeed(initialRefresh);
    }

    private void getFreshFeed(boolean clearAll) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // 30 is the page size, and loadFeed also uses it to detect a short page.
        params.put("limit", 30);
        if (recentId != null) {
            // Asks only for items newer than the newest one shown; without recentId the server's
            // first page is requested.
            params.put("id_gt", recentId);
        }

        // The full-screen loader appears only for a first load or a clear; pull-to-refresh shows
        // the swipe spinner instead.
        if (recentId == null || clearAll) {
            loader.setVisibility(View.VISIBLE);
        }
        loadFeed(params, false, clearAll);
    }

    private void getOlderFeed() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("limit", 30);
        if (oldestId != null) {
            // Older items are fetched only below a known oldestId; without one no request goes out
            // and olderPending stays false.
            params.put("id_lt", oldestId);
            oldLoader.setVisibility(View.VISIBLE);
            olderPending = true;
            loadFeed(params, true, false);
        }
    }

    /**
     * old appends an older page at the end. Otherwise the items are prepended as newer.
     * clearAll clears everything first.
     */
    private void loadFeed(HashMap params, final boolean old, final boolean clearAll) {
        ParseCloud.callFunctionInBackground("feed", params, new FunctionCallback<HashMap>() {
            @Override
            public void done(HashMap result, ParseException e) {

                if (old) {
                    // Cleared before the activity check, so a finished older request always frees
                    // the scroll listener, even on error.
                    olderPending = false;
                }
                if (getActivity() != null) {
                    if (e == null) {

                        List<Feed> tempList = ParseService.getInstance(getActivity().getApplicationContext()).parseFeed(result);
                        // A clear empties the list and both ids, so the returned page becomes the
                        // whole list.
                        if (clearAll) {
                            feeds.clear();
                            recentId = null;
                            oldestId = null;

                        }

                        // A short page ends the list only for older pages or the first load; a few
                        // new items on refresh are normal. For example, an older page of 12 items
                        // sets endList.
                        if ((old || recentId == null) && tempList.size() < 30) {
                            endList = true;
                        }

                        if (old) {
                            feeds.addAll(tempList);
                        } else {
                            // Newer items go to the top in the order returned.
                            feeds.addAll(0, tempList);
                        }


                        if (feeds != null && feeds.size() > 0) {
                            // Both ids are recomputed from the list ends after every merge, so the
                            // next id_gt and id_lt queries follow the current contents.
                            recentId = feeds.get(0).getId();
                            oldestId = feeds.get(feeds.size() - 1).getId();
                        }

                        if (getActivity() != null) {
                            // All view changes are posted to the main thread; the adapter is told
                            // the shared list changed.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    feedAdapter.notifyDataSetChanged();
                                    loader.setVisibility(View.GONE);
                                    oldLoader.setVisibility(View.GONE);
                                    mSwipeLayout.setRefreshing(false);
                                }
                            });
                        }
                    } else {
                        e.printStackTrace();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On failure the list stays as it was, and only the loaders
                                    // and spinner are cleared.
                                    loader.setVisibility(View.GONE);
                                    oldLoader.setVisibility(View.GONE);
                                    mSwipeLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    private void initializeFeed(View view) {
        listView = (ListView) view.findViewById(R.id.feed_list);

        View headerView = View.inflate(getActivity(), R.layout.feed_header, null);
        // The header row counts in the list's totalItemCount, which the scroll listener compares.
        listView.addHeaderView(headerView);

        loader = (ProgressBar) view.findViewById(R.id.progressBar1);
        oldLoader = (ProgressBar) view.findViewById(R.id.progressBar2);

        feedAdapter = new FeedAdapter(view.getContext(), feeds);

        listView.setAdapter(feedAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int visibleThreshold = 3; // The minimum amount of items to have below your current scroll position before loading more.
            private int currentPage = 0;
            private int previousTotal = 0; // The total number of items in the dataset after the last load
            private boolean loading = true; // True if we are still waiting for the last set of data to load.

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // loading clears once totalItemCount grows or no older page is being fetched, as
                // when none was asked for (no oldestId yet) or its request failed.
                // totalItemCount includes the header row, so 30 items count as 31.
                if (loading) {
                    // For example, after an older page of 30 arrives the total grows from 31 to 61
                    // and loading clears; if the request failed, olderPending is false and loading
                    // clears too.
                    if (totalItemCount > previousTotal || !olderPending) {
                        loading = false;
                        previousTotal = totalItemCount;
                        currentPage++;
                    }
                }
                // Loads more when at most visibleThreshold rows are left below the visible ones.
                // For example total 31, visible 10, first 19 gives 21 <= 22, so an older page is
                // requested.
                if (!endList && !loading && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
                    getOlderFeed();
                    loading = true;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh fetches only items newer than recentId and keeps the rest of the list.
        getFreshFeed(false);
    }


    static class ViewHolder {
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (getActivity() != null && feeds.size() > 0) {
            Gson gson = new Gson();

            UserSessionManager userSessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
            userSessionManager.updatePreference("FEEDS_TIMESTAMP", String.valueOf(new Date().getTime()));

            CommonResponse temp = new CommonResponse();
            // Only the newest 30 items are cached, matching one page; fewer are saved as they are.
            temp.setFeeds(feeds.size() > 30 ? feeds.subList(0, 30) : feeds);

            userSessionManager.updatePreference("FEEDS", gson.toJson(temp));
        }

        super.onDestroy();
    }
}

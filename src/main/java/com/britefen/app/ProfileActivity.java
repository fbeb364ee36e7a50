/*
 * Shows one user's profile: name, picture, follow state and a paged feed of that user's posts. The
 * user comes from a "username" extra, or, when that is absent, is resolved from "type" and
 * "accountId" over HTTP before loadAll runs. loadAll fetches the newest feed page and asks the
 * "isFollowing" cloud function for the follow state, and the scroll listener then pulls older
 * pages through getOlderFeed. recentId and oldestId are cursors at the two ends of feeds, and each
 * server call names the user as "u_" plus username.
 */
package com.britefen.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.britefen.app.analytics.Analytics;
import com.britefen.app.http.XHttpClient;
import com.britefen.app.model.CommonResponse;
import com.britefen.app.model.Feed;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.service.ParseService;
import com.britefen.app.utils.DrawableManager;
import com.britefen.app.utils.FeedAdapter;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.BasicResponseHandler;

public class ProfileActivity extends YMAppCompactActivity {
	private DrawableManager drawableManager;
	FeedAdapter feedAdapter;
	TextView followButton;
	ListView listView;
	ProgressBar loader;
	SmoothProgressBar mainLoader;
	String name;
	/**
	 * Id of the last feed item; older pages ask for ids below it.
	 */
	String oldestId;
	String profileImage;
	/**
	 * Id of the first feed item; refreshes ask for ids above it.
	 */
	String recentId;
	String username;
	/**
	 * following mirrors the button, followingLoaded gates follow until isFollowing answers, and
	 * endList, once set, stops scroll paging.
	 */
	boolean following = false;
	boolean followingLoaded = false;
	boolean endList = false;
	/**
	 * True while a page is awaited; a failed page clears it, so the next scroll asks again.
	 */
	boolean loading = true;
	List<Feed> feeds = new ArrayList<Feed>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		drawableManager = DrawableManager
				.getInstance(getApplicationContext());

		setContentView(R.layout.activity_profile);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

		setSupportActionBar(toolbar);

		username = getIntent().getStringExtra("username");
		name = getIntent().getStringExtra("name");
		if (name == null)
			name = "User";
		ProfileActivity.this.setTitle(name.toUpperCase());

		profileImage = getIntent().getStringExtra("profileImage");

		// initialize must run first, because loadUser and loadAll use the loader views and feed
		// adapter it sets.
		initialize();
		// On the active user's own profile the follow bar is hidden.
		if (username != null
				&& username.equals(UserSessionManager
						.getInstance(getApplicationContext()).getActiveUser()
						.getUsername())) {
			findViewById(R.id.follow_bar).setVisibility(View.GONE);
		}

		TextView textView = (TextView) findViewById(R.id.name);
		textView.setText(name);

		if (username == null) {
			String type = getIntent().getStringExtra("type");
			String accountId = getIntent().getStringExtra("accountId");

			loadUser(type, accountId);
		} else {
			loadAll();
		}

	}

	private void loadAll() {
		loadCachedFeed();

		ImageView profileImg = (ImageView) findViewById(R.id.profileImage);

		if (profileImage != null) {
			DrawableManager.getInstance(getApplicationContext())
					.fetchDrawableOnThread(profileImage,
							profileImg);
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", "u_" + username);
		ParseCloud.callFunctionInBackground("isFollowing", params,
				new FunctionCallback<List>() {
					public void done(List doc, ParseException exception) {
						// Set even on error, so after a failed check the button still works and
						// starts from "not following".
						followingLoaded = true;

						if (exception == null) {
							// Any non-empty result counts as following.
							if (doc != null && (!doc.isEmpty())) {
								following = true;
								((ImageView) findViewById(R.id.add_icon))
										.setImageResource(R.drawable.ic_fav_enabled);
								((TextView) findViewById(R.id.follow_text))
										.setText(getString(R.string.string_following_caps));
							}
						} else {
							exception.printStackTrace();
						}

						findViewById(R.id.add_icon)
								.setVisibility(View.VISIBLE);
						findViewById(R.id.follow_text).setVisibility(
								View.VISIBLE);
					}
				});
	}

	private void loadUser(final String type, final String accountId) {
		mainLoader.setVisibility(View.VISIBLE);

		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {

				// Only a 200 answer with a username continues; a null response, another status or
				// no username leaves mainLoader showing and loads nothing, and an IOException
				// while reading is only printed.
				HttpResponse user = XHttpClient.getInstance(ProfileActivity.this.getApplicationContext()).executeHttpGetRequest("/api/socialAccount?type=" + type + "&accountId=" + accountId, UserSessionManager.getInstance(ProfileActivity.this.getApplicationContext()).getActiveUser().getToken());

				try {
					Gson gson = new Gson();
					if (user != null) {
						int statusCode = user.getStatusLine().getStatusCode();
						if (statusCode == 200) {
							ResponseHandler<String> handler = new BasicResponseHandler();
							String response = handler.handleResponse(user);

							CommonResponse responseObj = gson.fromJson(response, CommonResponse.class);

							if (responseObj.getUsername() != null) {
								// username is written on this background thread and read by
								// loadAll once posted to the UI thread.
								username = responseObj.getUsername();

								runOnUiThread(new Runnable() {
									public void run() {
										mainLoader.setVisibility(View.GONE);

										loadAll();
									}
								});
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	public void loadCachedFeed() {
		getFeed();
	}

	private void getFeed() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("username", "u_" + username);
		params.put("limit", 20);

		// On first load recentId is null, so the newest 20 are requested; later calls ask only for
		// items newer than the first shown.
		if (recentId != null) {
			params.put("id_gt", recentId);
		}

		loader.setVisibility(View.VISIBLE);

		loadFeed(params, false);
	}

	private void getOlderFeed() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("username", "u_" + username);
		params.put("limit", 20);

		// With no oldestId nothing has loaded yet, and no request is sent.
		if (oldestId != null) {
			params.put("id_lt", oldestId);
			loadFeed(params, true);
		}
	}

	@SuppressWarnings("rawtypes")
	private void loadFeed(HashMap params, final boolean old) {

		ParseCloud.callFunctionInBackground("feed", params,
				new FunctionCallback<HashMap>() {
					public void done(HashMap doc, ParseException exception) {

						if (exception == null) {
							final List<Feed> tempList = ParseService
									.getInstance(getApplicationContext())
									.parseFeed(doc);

							// A short page ends paging only for older pages or the first load;
							// example: a first load of 12 items sets endList, while a refresh
							// returning 5 new items does not.
							if ((old || recentId == null)
									&& tempList.size() < 20) {
								endList = true;
							}

							// Older pages go at the end and newer ones at the front, keeping the
							// list newest first.
							if (old) {
								feeds.addAll(tempList);
							} else {
								feeds.addAll(0, tempList);
							}

							// Cursors are recomputed from the list ends after each merge, so an
							// empty page leaves them as they were.
							if (feeds.size() > 0) {
								recentId = feeds.get(0).getId();
								oldestId = feeds.get(feeds.size() - 1).getId();
							}

							runOnUiThread(new Runnable() {
								public void run() {
									feedAdapter.notifyDataSetChanged();

									loader.setVisibility(View.GONE);
								}
							});
						} else {
							exception.printStackTrace();
							runOnUiThread(new Runnable() {
								public void run() {
									loader.setVisibility(View.GONE);
									loading = false;
								}
							});
						}
					}
				});
	}

	private void initialize() {
		mainLoader = (SmoothProgressBar) findViewById(R.id.loader);

		listView = (ListView) findViewById(R.id.feed_list);

		View userProfileHeaderView = View.inflate(this,
				R.layout.user_profile_header, null);

		// The header counts as a list item, so totalItemCount is one more than feeds.size().
		listView.addHeaderView(userProfileHeaderView);

		View followers = findViewById(R.id.followers);
		// Both counters open FollowActivity for this user; the "followers" extra picks followers
		// (true) or followed accounts (false).
		followers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(),
						FollowActivity.class);
				intent.putExtra("followers", true);
				intent.putExtra("username", "u_" + username);
				startActivityForResult(intent, 0);
			}
		});

		View following = findViewById(R.id.following);
		following.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(),
						FollowActivity.class);
				intent.putExtra("followers", false);
				intent.putExtra("username", "u_" + username);
				startActivityForResult(intent, 0);
			}
		});

		loader = (ProgressBar) findViewById(R.id.progressBar1);

		feedAdapter = new FeedAdapter(ProfileActivity.this, feeds);
		listView.setAdapter(feedAdapter);

		// Endless scroll. loading stays true until totalItemCount grows past previousTotal or the
		// page fails; afterwards, within 3 items of the end, an older page is requested. Example:
		// total 21, visible 8, first 11: 13 <= 14, so it loads.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// visibleThreshold is how many rows from the end start the next page; previousTotal is
			// the item count when the last load was seen to land.
			private int visibleThreshold = 3;
			private int currentPage = 0;
			private int previousTotal = 0;

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (loading) {
					if (totalItemCount > previousTotal) {
						loading = false;
						previousTotal = totalItemCount;
						currentPage++;
					}
				}
				if (!endList
						&& !loading
						&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
					getOlderFeed();

					loading = true;
				}

			}
		});

	}

	/**
	 * The UI is updated before the server answers. A failed follow reverts it; other failures are
	 * only printed.
	 */
	public void follow(View v) {
		// Taps before isFollowing answers are ignored, so the toggle never starts from an unknown
		// state.
		if (followingLoaded) {
			ImageView iconView = (ImageView) findViewById(R.id.add_icon);

			if (following) {
				iconView.setImageResource(R.drawable.ic_fav);

				// Unfollow goes through ParseService, and the button switches at once.
				ParseService.getInstance(getApplicationContext()).unfollow(
						"u_" + username);

				((TextView) findViewById(R.id.follow_text))
						.setText(getString(R.string.string_follow_caps));

				following = false;
			} else {
				((TextView) findViewById(R.id.follow_text))
						.setText(getString(R.string.string_following_caps));

				iconView.setImageResource(R.drawable.ic_fav_enabled);

				following = true;

				// The follow call sends the name and picture along with the prefixed username.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("username", "u_" + username);
				params.put("name", name);
				params.put("profileImage", profileImage);
				ParseCloud.callFunctionInBackground("follow", params,
						new FunctionCallback<String>() {
							public void done(String doc, ParseException exception) {
								if (exception == null) {
									System.out.print(doc.isEmpty());
								} else {
									exception.printStackTrace();
									// The follow did not happen, so the button goes back to "follow".
									((TextView) findViewById(R.id.follow_text))
											.setText(getString(R.string.string_follow_caps));
									iconView.setImageResource(R.drawable.ic_fav);
									following = false;
								}
							}
						});
			}
			// Both directions are tracked with the bare username.
			Analytics.getInstance(getApplicationContext()).track("follow_user",
					"username", username);
		}
	}
}

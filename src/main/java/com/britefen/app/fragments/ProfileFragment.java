/*
 * Shows the signed-in user's profile: a header with name, picture and follower links above a paged
 * list of the user's own feed items, plus a cashback balance line. When the view is created, the
 * list is first filled from a copy cached in preferences. A Parse cloud function "feed" is then
 * asked for the newest 20 items, and scrolling near the bottom asks for 20 items older than the
 * last one shown. The feeds list, its recentId and oldestId bounds, and the endList and
 * olderPending flags are shared between these loaders and the scroll listener. Cashback is fetched
 * over Volley on every resume, and the newest 20 items are written back to the cache on destroy.
 */
package com.britefen.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.britefen.app.FollowActivity;
import com.britefen.app.R;
import com.britefen.app.db.DBHelper;
import com.britefen.app.model.CommonResponse;
import com.britefen.app.model.Feed;
import com.britefen.app.model.User;
import com.britefen.app.model.UserProfile;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.service.ParseService;
import com.britefen.app.utils.DrawableManager;
import com.britefen.app.utils.FeedAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProfileFragment extends Fragment {

	/**
	 * Attached only to a Facebook session that initializeFeed opens itself; it forwards each state
	 * change to onSessionStateChanged.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChanged(session, state, exception);
		}
	};

	Session session;
	RequestQueue queue;
	FeedAdapter feedAdapter;
	ImageView imageView;
	/**
	 * Backing list of feedAdapter, newest first; loaders change it in place and then call
	 * notifyDataSetChanged.
	 */
	List<Feed> feeds = new ArrayList<Feed>();
	ListView listView;
	/**
	 * Set once a first or older page returns fewer than 20 items, which stops the scroll listener
	 * from asking for more.
	 */
	boolean endList = false;
	/**
	 * Id of the first (newest) item in feeds, sent as id_gt so only newer items come back; reset
	 * to null when a reply replaces the whole list.
	 */
	String recentId;
	/**
	 * Id of the last (oldest) item in feeds, sent as id_lt for the next older page; while it is
	 * null, getOlderFeed sends nothing.
	 */
	String oldestId;
	/**
	 * True while a request for an older page is out; the scroll listener waits for it to end.
	 */
	boolean olderPending = false;
	ProgressBar loader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_profile, container, false);

		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initializeFeed(view);

		// Created after initializeFeed because the feed goes through Parse, not Volley; the first
		// Volley use is fetchCashback in onResume, which runs after this.
		queue = Volley.newRequestQueue(getActivity().getApplicationContext());
	}

	private void fetchCashback() {
		String url = "https://api.backend.example/cashback";

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET,
				url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Fragment may be detached by the time the response arrives
					if (getActivity() == null)
						return;
					// getDouble throws when balance is missing or not numeric, and the catch below
					// then leaves the text unchanged.
					Double balance = response.getDouble("balance");
					// Null Check : Cashback could be removed since
					// this is an async request
					if (getView() == null)
						return;
					TextView cashbackTextView = (TextView) getView().findViewById(R.id.cashback);
					// A zero or negative balance shows as 0.0 with no currency; for example, a
					// balance of -2 displays "0.0".
					if (balance > 0) {
						cashbackTextView.setText(Html.fromHtml(getString(R.string.cashback) + " : "
								+ "<strong>" + balance + " "
								+ response.getString("currency") + "</strong>"));
					} else {
						cashbackTextView.setText(Html.fromHtml(getString(R.string.cashback) + " : "
								+ "<strong>" + 0.0 + "</strong>"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> params = new HashMap<String, String>();

				// Read each time the request is sent, so the token is that of whichever user is
				// active at that moment.
				params.put("X-Auth-Token",
						UserSessionManager
								.getInstance(
										getActivity()
												.getApplicationContext())
								.getActiveUser().getToken());

				return params;
			}
		};

		queue.add(jsonObjectRequest);
	}

	public void loadCachedFeed() {
		boolean clearAll = false;
		UserSessionManager userSessionManager = UserSessionManager
				.getInstance(getActivity().getApplicationContext());

		String timestampFromCache = userSessionManager
				.getPreference("OWN_FEEDS_TIMESTAMP");

		// An empty list with no newest id means no server page is shown yet, so the next reply
		// must replace the list rather than merge into it.
		if (recentId == null && feeds.size() == 0)
			clearAll = true;

		// The cache is read only in that same state, so clearAll is always true here: the ids stay
		// null, getFeed asks for the newest page without id_gt, and its reply clears the cached
		// items and takes their place.
		if (timestampFromCache != null && recentId == null
				&& feeds.size() == 0) {

			try {

				Gson gson = new Gson();
				CommonResponse response = gson.fromJson(userSessionManager
						.getPreference("OWN_FEEDS"), CommonResponse.class);

				feeds.addAll(0, response.getFeeds());
				if (feeds.size() > 0 && !clearAll) {
					recentId = feeds.get(0).getId();
					oldestId = feeds.get(feeds.size() - 1).getId();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		getFeed(clearAll);

	}

	private void getFeed(boolean clearAll) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The username sent to Parse is the session username with a u_ prefix; FollowActivity gets
		// the same form.
		params.put("username", "u_" + UserSessionManager
				.getInstance(getActivity().getApplicationContext())
				.getActiveUser().getUsername());
		params.put("limit", 20);
		// With an id, only items newer than the newest one shown are requested, and loadFeed
		// prepends them.
		if (recentId != null)
			params.put("id_gt", recentId);
		// The spinner shows only for a full load, not for a refresh that fetches newer items.
		if (recentId == null || clearAll)
			loader.setVisibility(View.VISIBLE);
		loadFeed(params, false, clearAll);
	}

	private void getOlderFeed() {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("username", "u_" + UserSessionManager
				.getInstance(getActivity().getApplicationContext())
				.getActiveUser().getUsername());
		params.put("limit", 20);
		if (oldestId != null) {
			params.put("id_lt", oldestId);
			olderPending = true;
			loadFeed(params, true, false);
		}
	}

	private void loadFeed(HashMap params, final boolean old,
			final boolean clearAll) {
		ParseCloud.callFunctionInBackground("feed", params,
				new FunctionCallback<HashMap>() {
					@Override
					public void done(HashMap feed, ParseException e) {

						// Cleared before the detach check, so the scroll listener can request
						// again even when this reply is dropped.
						if (old)
							olderPending = false;
						if (getActivity() == null)
							return;
						if (e == null) {
							List<Feed> tempList = ParseService.getInstance(getActivity().getApplicationContext())
									.parseFeed(feed);
							// A full load drops the cached items and both ids, so the reply
							// becomes the whole list.
							if (clearAll) {
								feeds.clear();
								recentId = null;
								oldestId = null;
							}
							// Only older pages and full loads can end the list: a reply of 12
							// items, which is under the limit of 20, sets endList, while refreshes
							// of newer items never do.
							if (old || recentId == null) {
								if (tempList.size() < 20)
									endList = true;
							}

							// Older pages go after the oldest item and newer ones go in front; for
							// example, [9,8,7] plus newer [11,10] gives [11,10,9,8,7].
							if (old)
								feeds.addAll(tempList);
							else {
								feeds.addAll(0, tempList);
							}
							// Both bounds are read again from the merged list, so after either
							// kind of merge they match its first and last item.
							if (feeds.size() > 0) {
								recentId = feeds.get(0).getId();
								oldestId = feeds.get(feeds.size() - 1)
										.getId();
							}

							if(getActivity() != null) {
								// The adapter and spinner are changed on the main thread, because
								// views may only be touched there.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										feedAdapter
												.notifyDataSetChanged();
										loader.setVisibility(View.GONE);
									}
								});
							}
						} else {
							e.printStackTrace();
							if(getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loader.setVisibility(View.GONE);
									}
								});
							}
						}

					}
				});
	}




	private void initializeFeed(final View view) {
		listView = (ListView) view.findViewById(R.id.feed_list);
		View header = View.inflate(view.getContext(), R.layout.profile_header,
				null);
		// The header goes in before setAdapter, and it counts in the totalItemCount that the
		// scroll listener sees.
		listView.addHeaderView(header);
		feedAdapter = new FeedAdapter(view.getContext(), feeds);
		listView.setAdapter(feedAdapter);

		view.findViewById(R.id.followers).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(view.getContext(),
								FollowActivity.class);
						i.putExtra("followers", true);
						i.putExtra("username", "u_" + UserSessionManager
								.getInstance(view.getContext()).getActiveUser()
								.getUsername());
						startActivityForResult(i, 0);
					}
				});

		view.findViewById(R.id.following).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(view.getContext(),
								FollowActivity.class);
						i.putExtra("followers", false);
						i.putExtra("username", "u_" + UserSessionManager
								.getInstance(view.getContext()).getActiveUser()
								.getUsername());
						startActivityForResult(i, 0);
					}
				});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			// The minimum amount of items to have below your current scroll
			// position
			// before loading more.
			private int visibleThreshold = 3;
			// The current offset index of data you have loaded
			private int currentPage = 0;
			// The total number of items in the dataset after the last load
			private int previousTotal = 0;
			// True if we are still waiting for the last set of data to load.
			private boolean loading = true;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// loading clears once the item count grows or no older page is being fetched, as
				// when none was asked for (no oldest id yet) or its request failed.
				if (loading) {
					if (totalItemCount > previousTotal || !olderPending) {
						loading = false;
						previousTotal = totalItemCount;
						currentPage++;
					}
				}
				// A page loads when the bottom is within visibleThreshold rows; for example, with
				// 21 items (header plus 20), 8 visible and the first visible at 10, 21 - 8 = 13 <=
				// 10 + 3, so an older page is requested.
				if (!endList
						&& !loading
						&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
					// Load the next page of older feed items
					getOlderFeed();
					// No further request starts until onScroll sees the item count grow or
					// olderPending clear.
					loading = true;

				}
			}
		});

		// Assigned before loadCachedFeed, because getFeed may show the spinner straight away.
		loader = (ProgressBar) view.findViewById(R.id.progressBar1);
		loadCachedFeed();

		UserSessionManager manager = UserSessionManager.getInstance(view
				.getContext().getApplicationContext());

		User user = manager.getActiveUser();

		TextView name = (TextView) header.findViewById(R.id.name);
		name.setText(user.getName());

		imageView = (ImageView) header.findViewById(R.id.profileImage);
		UserProfile userProfile = manager.getActiveUserProfile();

		// If Image is not present in Local, get from Facebook Graph
		// API
		if (userProfile.getProfileImage() == null) {
			if (userProfile.getLoginType().equals("facebook")) {
				Session session = Session.getActiveSession();

				// Reuse an active or cached session before opening a new one
				if (session == null) {

					session = Session.openActiveSessionFromCache(view
							.getContext().getApplicationContext());
					// With no active or cached session, a new one is opened with login UI allowed,
					// and its changes reach onSessionStateChanged through callback.
					if (session == null) {
						session = Session.openActiveSession(view.getContext()
								.getApplicationContext(), this, true, callback);
					}

				}

				// A session that is already open or closed is handled here directly, because
				// callback is attached only to a session this code opens.
				if (session != null && (session.isOpened() || session.isClosed())) {
					onSessionStateChanged(session, session.getState(), null);
				}


			}
		} else
			DrawableManager.getInstance(view.getContext())
					.fetchDrawableOnThread(userProfile.getProfileImage(), imageView);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Fetched again on each resume, so the balance is current whenever the screen returns.
		fetchCashback();
	}

	private void onSessionStateChanged(Session changedSession, SessionState state,
			Exception exception) {
		// Only an opened, non-null session starts the picture lookup; every other state drops the
		// stored session.
		if (state.isOpened()) {
			if (changedSession != null) {
				session = changedSession;
				loadImage();
			}
		} else if (state.isClosed()) {
			session = null;
		} else {
			session = null;
		}
	}

	public void loadImage() {

		// request user data and show the results
		Request meRequest = Request.newMeRequest(session,
				new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user,
							com.facebook.Response response) {

						// The picture is handled only on success and while the view still exists,
						// because getView supplies the context.
						if (response.getError() == null && getView() != null) {
							// The 120x120 address is stored locally and on the Parse user, while
							// the header shows the large variant.
							DBHelper.getInstance(getView().getContext())
									.updateProfileImage(
											"http://graph.facebook.com/"
													+ user.getId()
													+ "/picture?width=120&height=120");
							DrawableManager
									.getInstance(getView().getContext())
									.fetchDrawableOnThread(
											"http://graph.facebook.com/"
													+ user.getId()
													+ "/picture?type=large",
											imageView);

							if (ParseUser.getCurrentUser() != null) {
								ParseUser.getCurrentUser().put(
										"image",
										"http://graph.facebook.com/"
												+ user.getId()
												+ "/picture?width=120&height=120");
								ParseUser.getCurrentUser().saveInBackground();
							}
						}

					}
				});
		meRequest.executeAsync();
	}

	@Override
	public void onDestroyView() {
		// The queue made in onViewCreated goes with the view.
		queue.stop();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {

		/* Save to feeds in Cache */
		if (getActivity() != null && feeds.size() > 0) {

			Gson gson = new Gson();

			UserSessionManager userSessionManager = UserSessionManager
					.getInstance(getActivity().getApplicationContext());

			userSessionManager.updatePreference("OWN_FEEDS_TIMESTAMP",
					String.valueOf(new Date().getTime()));

			CommonResponse response = new CommonResponse();
			response.setFeeds(feeds.size() > 20 ? feeds.subList(0, 20) : feeds);

			userSessionManager.updatePreference("OWN_FEEDS",
					gson.toJson(response));
		}

		super.onDestroy();
	}
}

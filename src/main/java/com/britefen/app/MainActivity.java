/*
 * Hosts the signed-in home screen: a four-tab pager of home, messages, notifications and account
 * pages, plus buttons that open other screens. onCreate finishes the activity when the session's
 * checkLogin says so. For a logged-in user it first runs locationSettings, which may store a
 * country, starts background services and routes a deep link, and then it builds the tabs.
 * onResume switches tabs from a "tab" intent extra and refreshes the unread badge. The tab methods
 * and the back key need mViewPager, which only initialiseTabHost sets.
 */
package com.britefen.app;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.britefen.app.analytics.Analytics;
import com.britefen.app.async.PreferenceAsyncTask;
import com.britefen.app.db.DBHelper;
import com.britefen.app.fragments.AccountFragment;
import com.britefen.app.fragments.DiscoverFragment;
import com.britefen.app.fragments.LocationDialogFragment;
import com.britefen.app.fragments.MessagesFragment;
import com.britefen.app.fragments.NotificationFragment;
import com.britefen.app.fragments.ShareDialogFragment;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.service.ParseService;
import com.britefen.app.service.XMPPService;
import com.britefen.app.utils.CrockfordBase32;
import com.britefen.app.utils.PagerItem;
import com.britefen.app.utils.YMFragmentPagerAdapter;
import com.britefen.app.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {
	/**
	 * Serves pages straight from the list it was given; the list is kept by reference, so getCount
	 * follows later changes to it.
	 */
	public class PagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;

		public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		// 必须要重写
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	/**
	 * Runs on the thread pool executor, so it neither waits behind nor blocks serially queued
	 * AsyncTasks; the service start and the push subscription are both issued from that background
	 * thread, and the subscription result is only logged.
	 */
	public void startXMPPService() {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... voids) {
				// Create Intent to start XMPPService
				Intent startServiceIntent = new Intent(getApplicationContext(),
						XMPPService.class);
				// Start Service
				getApplicationContext().startService(startServiceIntent);
				ParsePush.subscribeInBackground("", new SaveCallback() {
					public void done(ParseException e) {
						if (e == null) {
							Log.d("com.parse.push",
									"successfully subscribed to the broadcast channel.");
						} else {
							Log.e("com.parse.push", "failed to subscribe for push", e);
						}
					}
				});
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * When no location is stored yet, it derives a key from the device locale's country name,
	 * stores it as both the selected location and a preference, forces a settings update, sends it
	 * to the server in the background and follows the matching channel; services start and the
	 * deep link is routed either way.
	 */
	public void locationSettings() {
		if (!UserSessionManager.getInstance(getApplicationContext())
				.isLocationSet()) {
			String countryKey = getResources().getConfiguration().locale
					.getDisplayCountry();
			// Example: a display country of "United States" becomes "united_states", so the
			// channel followed below is "f_ym_united_states"; the name is localized to the device
			// language, so one country can give different keys.
			countryKey = countryKey.replaceAll(" ", "_").toLowerCase();
			UserSessionManager.getInstance(getApplicationContext())
					.putSelectedLocation("COUNTRY", countryKey);
			UserSessionManager.getInstance(getApplicationContext())
					.updatePreference("COUNTRY", countryKey);
			UserSessionManager.getInstance(getApplicationContext())
					.forceUpdateSettings();
			new PreferenceAsyncTask(getApplicationContext(), "COUNTRY",
					countryKey)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			ParseService.getInstance(getApplicationContext()).follow(
					"f_ym_" + countryKey);
		}
		startServices();

		// startServices has already routed the deep link once just before this call.
		session.routeDeepLink();
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppEventsLogger.activateApp(this);

		// A "tab" extra of "chat" or "notify" selects that page, and the extra is then removed so
		// a later resume does not switch again.
		if (getIntent() != null && getIntent().getExtras() != null) {
			final String tab = (String) getIntent().getExtras().get("tab");
			if (tab != null && tab.equals("chat")) {
				openMessages();
				getIntent().removeExtra("tab");
			}
			if (tab != null && tab.equals("notify")) {
				openNotifications();
				getIntent().removeExtra("tab");
			}
		}

		// The badge is the view tagged "notification_1" under the main layout; it is shown only
		// for a count above zero, and nothing happens if that view is absent.
		int totalUnread = DBHelper.getInstance(getApplicationContext())
				.recentUnreadCount();

		TextView notificationView = (TextView) findViewById(R.id.main_layout)
				.findViewWithTag("notification_" + 1);
		if (notificationView != null) {
			if (totalUnread > 0) {
				notificationView.setText("" + totalUnread);
				notificationView.setVisibility(View.VISIBLE);
			} else {
				notificationView.setText("" + totalUnread);
				notificationView.setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		AppEventsLogger.deactivateApp(this);
	}

	public void openSettings(View v) {
		openActivity(v, SettingsActivity.class);
	}

	/**
	 * Any exception from tracking or building the share, including a null active user while making
	 * the link, is printed, and the dialog is then not shown.
	 */
	public void openInvite(View v) {
		try {
			Analytics.getInstance(getApplicationContext()).track("invite_button");

			shareThisApp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void shareThisApp() {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		Bundle bun = new Bundle();
		String playStoreLink = "https://app.example/invite?code="
				+ new CrockfordBase32().encodeToString(UserSessionManager
						.getInstance(getApplicationContext()).getActiveUser()
						.getUsername());
        String yourShareText = "Check out this amazing App to shop anything on chat. You can get Rs.100 cashback and more for your recharges & bill payments by referring your friends on the App.";
		bun.putString("shareSubject", "Acme Chat");
		bun.putString("shareBody", yourShareText);
		bun.putString("link", playStoreLink);
		bun.putString("title", "INVITE FRIENDS");

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ShareDialogFragment spdf = new ShareDialogFragment();
		spdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		spdf.setArguments(bun);
		// show with a FragmentManager runs its own transaction, so the dialog does not depend on
		// ft.
		spdf.show(getFragmentManager(), ShareDialogFragment.class.getName());
		ft.commit();
	}

	/**
	 * Session singleton set in onCreate and read by locationSettings and startServices; it is null
	 * before onCreate runs.
	 */
	UserSessionManager session;

	private List<PagerItem> mTabs = new ArrayList<PagerItem>();

	private SlidingTabLayout mSlidingTabLayout;

	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// The app open is recorded before the login check, so it is counted even when the activity
		// then finishes.
		ParseAnalytics.trackAppOpenedInBackground(getIntent());

		((App) getApplication())
				.getTracker(App.TrackerName.APP_TRACKER);

		setTitle(getTitle().toString().toUpperCase());

		session = UserSessionManager.getInstance(getApplicationContext());

		// finish only schedules the close; the layout is still set, and the tab and location setup
		// are guarded separately by isUserLoggedIn.
		if (session.checkLogin())
			finish();

		setContentView(R.layout.activity_main);

		if (session.isUserLoggedIn()) {
			locationSettings();
			initialiseTabHost();
		}
	}

	/**
	 * With no cached Parse user it signs up and logs in the active user, with an unauthenticated
	 * one it calls currentUser, and an authenticated one is left as is; with no active user only
	 * the chat service starts.
	 */
	private void startServices() {
		startXMPPService();
		if (session.getActiveUser() != null) {
			ParseUser user = ParseUser.getCurrentUser();
			if (user == null) {
				ParseService.getInstance(getApplicationContext())
						.signUpAndLogin(session.getActiveUser());
			} else if (!user.isAuthenticated()) {
				ParseService.getInstance(getApplicationContext()).currentUser(
						session.getActiveUser());
			}
		}
		session.routeDeepLink();
	}

	public void initialiseTabHost() {
		// Order fixes the tab positions that the open methods hard-code: Home 0, Messages 1,
		// Notifications 2, You 3.
		mTabs.add(new PagerItem("Home", "ic_home", new DiscoverFragment()));
		mTabs.add(new PagerItem("Messages", "ic_home_chat",
				new MessagesFragment()));
		mTabs.add(new PagerItem("Notifications", "ic_bell",
				new NotificationFragment()));
		mTabs.add(new PagerItem("You", "ic_user", new AccountFragment()));

		// Get the ViewPager and set it's PagerAdapter so that it can display
		// items
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// A limit of 4 exceeds the three other pages, so every tab's fragment stays alive while
		// switching.
		mViewPager.setOffscreenPageLimit(4);
		mViewPager.setAdapter(new YMFragmentPagerAdapter(
				getSupportFragmentManager(), mTabs));

		// Give the SlidingTabLayout the ViewPager, this must be done AFTER the
		// ViewPager has had it's PagerAdapter set.
		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setViewPager(mViewPager);
		mSlidingTabLayout
				.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
					@Override
					public int getIndicatorColor(int position) {
						return Color.parseColor("#ffffff");
					}

					@Override
					public int getDividerColor(int position) {
						return Color.parseColor("#4587F3");
					}

				});
	}

	@Override
	protected void onDestroy() {
		Analytics.getInstance(getApplicationContext()).flush();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Without replacing the stored intent, getIntent in onResume would keep returning the
		// first launch intent and miss a new "tab" extra.
		setIntent(intent);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	public void openSearch(View v) {
		openActivity(v, SearchUIActivity.class);
	}

	public void openActivity(View v, Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivityForResult(intent, 0);

	}

	public void openAboutActivity(View v) {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivityForResult(intent, 0);
	}

	public void openFindFriendsActivity(View v) {
		Intent intent = new Intent(this, FriendsActivity.class);
		startActivityForResult(intent, 0);
	}

	public void openFeedbackActivity(View v) {
		// Opens a chat with a fixed account; CLEAR_TOP with SINGLE_TOP reuses a ChatActivity
		// already on the back stack instead of stacking a second one.
		Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Bundle bundle = new Bundle();
		bundle.putString("user", "acmechat");
		bundle.putString("name", "Acme Chat");
		bundle.putString("placeId", null);
		bundle.putBoolean("registered", true);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}

	private void showLocationDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		LocationDialogFragment locationDialogFragment = new LocationDialogFragment();
		locationDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		locationDialogFragment.show(ft,
				LocationDialogFragment.class.getName());
	}

	public void openMessages() {
		mViewPager.setCurrentItem(1);
	}

	public void openNotifications() {
		mViewPager.setCurrentItem(2);
	}

	public void openHome() {
		mViewPager.setCurrentItem(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on any tab but Home returns to Home and consumes the key; on Home it falls through
		// to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (mViewPager.getCurrentItem() != 0) {
				mViewPager.setCurrentItem(0);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}

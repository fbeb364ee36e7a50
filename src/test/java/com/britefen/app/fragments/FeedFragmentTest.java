/*
 * Shows FeedFragment in a bare FragmentActivity and checks two things. First, once its host is
 * destroyed, the fragment is no longer registered on the EventBus. Second, a new instance that
 * starts from the cached first page can still load an older page after the fresh page replaces the
 * cache. The account is seeded with 31 posts, one more than the 30-post first page, so an older
 * page exists.
 */
package com.britefen.app.fragments;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.britefen.app.AppTest;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** FeedFragment has no host screen in the app; a plain FragmentActivity shows it here. */
public class FeedFragmentTest extends AppTest {
	private static ActivityController<FragmentActivity> show(FeedFragment fragment) {
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		// commitNow attaches the fragment synchronously, so its view and fields exist when show
		// returns.
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return host;
	}

	@Test
	public void aDestroyedFeedLeavesTheBusAndOlderPagesLoadAfterTheCacheIsReplaced() throws Exception {
		ProfileFragmentTest.newAccountWithPosts(31);
		FeedFragment first = new FeedFragment();
		ActivityController<FragmentActivity> host = show(first);
		// recentId stays null until a page has arrived, so it is used as the sign that loading is
		// done.
		waitFor("the first page", () -> first.recentId != null);
		assertEquals(30, first.feeds.size());
		host.pause().stop().destroy();
		assertFalse(EventBus.getDefault().isRegistered(first));

		// Shown again: the cached page, scrolled to its end before the fresh page replaces it.
		FeedFragment fragment = new FeedFragment();
		show(fragment);
		ListView list = fragment.listView;
		// Checked before any wait: the cached page is there as soon as the view is made.
		assertEquals(30, fragment.feeds.size());
		list.setSelection(30); // the last row, after the header
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("the fresh page", () -> fragment.recentId != null);
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Scrolling back to the top and then to the last row again is what should request the
		// next, older page.
		list.setSelection(list.getCount() - 1);
		waitFor("the older page", () -> fragment.feeds.size() > 30);
	}
}

/*
 * Shows ProfileFragment in a bare FragmentActivity and checks that a new instance, starting from
 * the cached first page, can load an older page after the fresh page replaces the cache.
 * newAccountWithPosts, which the feed test also uses, creates a fresh account on the backend,
 * signs in with Parse and saves that many posts for it. Here 21 posts is one past the 20-post
 * page.
 */
package com.britefen.app.fragments;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.britefen.app.AppTest;
import com.britefen.app.http.XHttpClient;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** ProfileFragment has no host screen in the app; a plain FragmentActivity shows it here. */
public class ProfileFragmentTest extends AppTest {
	/** A new account signed in with Parse, with the given number of its own posts. */
	static String newAccountWithPosts(int count) throws Exception {
		// A base-36 nanoTime suffix gives each run a new username, keeping its account and posts
		// apart from earlier runs.
		String me = "feed" + Long.toString(System.nanoTime(), 36);
		String json = "{\"username\":\"" + me + "\",\"firstName\":\"Feed Tester\",\"email\":\"" + me
				+ "@example.com\",\"password\":\"pw-" + me + "\"}";
		// The account is created on the backend first, because the Parse sign-in below uses the
		// same username and password.
		XHttpClient.getInstance(RuntimeEnvironment.getApplication()).executeHttpPostRequest("/acc/", json, null);
		signInWithParse(me, "pw-" + me);
		List<ParseObject> posts = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			ParseObject post = new ParseObject("Post");
			// Posts are tied to the account through the u_-prefixed username.
			post.put("username", "u_" + me);
			post.put("name", "Feed Tester");
			post.put("message", "Note " + i);
			posts.add(post);
		}
		// All posts are saved in one batch call, so the account starts with exactly count posts.
		ParseObject.saveAll(posts);
		return me;
	}

	private static ActivityController<FragmentActivity> show(ProfileFragment fragment) {
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return host;
	}

	@Test
	public void olderPagesLoadAfterTheCachedFeedIsReplaced() throws Exception {
		newAccountWithPosts(21);
		ProfileFragment first = new ProfileFragment();
		ActivityController<FragmentActivity> host = show(first);
		waitFor("the first page", () -> first.recentId != null);
		assertEquals(20, first.feeds.size());
		host.pause().stop().destroy();

		// Shown again: the cached page, scrolled to its end before the fresh page replaces it.
		ProfileFragment fragment = new ProfileFragment();
		show(fragment);
		ListView list = fragment.listView;
		assertEquals(20, fragment.feeds.size());
		// The header is row 0, so the 20 cached posts occupy rows 1 to 20.
		list.setSelection(20); // the last row, after the header
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("the fresh page", () -> fragment.recentId != null);
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		list.setSelection(list.getCount() - 1);
		waitFor("the older page", () -> fragment.feeds.size() > 20);
	}
}

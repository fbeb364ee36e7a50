/*
 * Covers the profile, follow and brand screens, each reached from the one before. A social
 * account's profile resolves to its app username and shows its follow state and feed. Its
 * followers list then opens the signed-in user's own profile. A following list sends places to
 * DetailsActivity and brands to BrandActivity, whose chat button opens a brand chat. An older page
 * of the feed that fails to load is asked for again on the next scroll; parseDown fakes the outage
 * by swapping Parse's static server URL and retry delay through reflection.
 */
package com.britefen.app;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.britefen.app.model.Brand;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActivityTest extends AppTest {

	@Test
	public void aSocialAccountsProfileShowsItsFeedFollowStateAndFollowers() throws Exception {
		signInWithParse("asha", "asha-pass-1");
		// Type "f" and accountId address the profile by social account; the app username is
		// resolved from them and checked below.
		Intent intent = new Intent().putExtra("type", "f").putExtra("accountId", "100002").putExtra("name", "Meera Iyer");
		ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		TextView followText = activity.findViewById(R.id.follow_text);
		// followingLoaded and feedAdapter are fields of the activity filled by background loads,
		// so both are polled together.
		waitFor("the profile", () -> activity.followingLoaded && activity.feedAdapter.getCount() > 0);
		assertEquals("res_f_100002", activity.username);
		assertEquals("FOLLOWING", followText.getText().toString());
		assertTrue(activity.feeds.stream().anyMatch(f -> "like".equals(f.getVerb()) && "Flat 10% off on all vitamins.".equals(f.getMessage())));

		activity.findViewById(R.id.followers).performClick();
		// The intent the followers button started is fed into a new FollowActivity to carry the
		// flow on.
		FollowActivity followers = Robolectric.buildActivity(FollowActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView list = followers.findViewById(R.id.listView);
		waitFor("the followers", () -> list.getCount() > 0);
		// The row is found by username so the test does not rest on list order.
		int asha = position(list, "u_asha");
		assertEquals("Asha Rao", ((TextView) list.getAdapter().getView(asha, null, list).findViewById(R.id.text1)).getText().toString());
		list.performItemClick(null, asha, asha);
		Intent own = shadowOf(followers).getNextStartedActivity();
		// The Parse username "u_asha" becomes the app username "asha" in the extra.
		assertEquals("asha", own.getStringExtra("username"));
		ProfileActivity ownProfile = Robolectric.buildActivity(ProfileActivity.class, own).setup().get();
		// On one's own profile the follow bar is hidden.
		assertEquals(View.GONE, ownProfile.findViewById(R.id.follow_bar).getVisibility());
	}

	@Test
	public void theFollowingListOpensAPlaceOrABrandPage() throws Exception {
		signInWithParse("asha", "asha-pass-1");
		// followers false lists the accounts this user follows rather than its followers.
		Intent intent = new Intent().putExtra("username", "u_asha").putExtra("followers", false);
		FollowActivity activity = Robolectric.buildActivity(FollowActivity.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.listView);
		waitFor("the followed accounts", () -> list.getCount() > 0);
		// Parse usernames carry a prefix for their kind, "p_" for a place and "b_" for a brand;
		// the place's username is lower case while the extra keeps the place id's own case.
		list.performItemClick(null, position(list, "p_chijgreencross_blr01"), 0);
		Intent place = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), place.getComponent().getClassName());
		assertEquals("ChIJgreenCross-BLR01", place.getStringExtra("placeId"));
		list.performItemClick(null, position(list, "b_101"), 0);
		Intent brand = shadowOf(activity).getNextStartedActivity();
		// The brand's id, 101, matches the "b_101" username it was chosen by.
		assertEquals(101, ((Brand) brand.getSerializableExtra("brand")).getId());

		BrandActivity page = Robolectric.buildActivity(BrandActivity.class, brand).setup().get();
		assertEquals("Urban Threads", ((TextView) page.findViewById(R.id.name)).getText().toString());
		// The feed loads after setup, so the single post is waited for.
		waitFor("the brand's feed", () -> page.feedAdapter.getCount() == 1);
		page.findViewById(R.id.brand_chat).performClick();
		Intent chat = shadowOf(page).getNextStartedActivity();
		assertEquals("urbanthreads", chat.getStringExtra("user"));
		// The brand flag tells the chat screen that "user" names a brand.
		assertTrue(chat.getBooleanExtra("brand", false));
	}

	@Test
	public void anOlderPageThatFailsIsAskedForAgainOnTheNextScroll() throws Exception {
		signInWithParse("asha", "asha-pass-1");
		List<ParseObject> posts = new ArrayList<>();
		// 21 posts is one more than the first page of 20, so exactly one older page remains.
		for (int i = 0; i < 21; i++) {
			ParseObject post = new ParseObject("Post");
			post.put("username", "u_helpdesk");
			post.put("message", "Tip " + i);
			posts.add(post);
		}
		ParseObject.saveAll(posts);
		ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("username", "helpdesk")).setup().get();
		waitFor("the first page", () -> activity.feedAdapter.getCount() == 20);
		// Parse is taken down before the scroll, so the request for the older page fails.
		parseDown(true);
		try {
			// Selecting the last row is the scroll that asks for the older page.
			activity.listView.setSelection(activity.listView.getCount() - 1);
			awaitParseCalls();
		} finally {
			// Restoring in finally keeps a failed wait from leaving Parse unreachable for the
			// tests that follow.
			parseDown(false);
		}
		// Going to the top and then back to the end gives a new scroll to the end, which must
		// request the page again despite the earlier failure.
		activity.listView.setSelection(0);
		activity.listView.setSelection(activity.listView.getCount() - 1);
		waitFor("the older page", () -> activity.feedAdapter.getCount() > 20);
	}

	/**
	 * The server URL saved by parseDown(true); parseDown(false) puts back whatever is here, so it
	 * must follow a parseDown(true).
	 */
	private static URL parseServer;

	/** Points Parse at a port where nothing answers, retrying at once, or back at its server. */
	static void parseDown(boolean down) throws Exception {
		// Both are private static fields of Parse SDK classes, reached by name through reflection.
		Field server = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server");
		Field retryDelay = Class.forName("com.parse.ParseRequest").getDeclaredField("defaultInitialRetryDelay");
		server.setAccessible(true);
		retryDelay.setAccessible(true);
		if (down) {
			parseServer = (URL) server.get(null);
		}
		server.set(null, down ? new URL("https://api.parse.com:1/1/") : parseServer);
		// A 1 ms retry delay while down lets the failing retries run out quickly; 1000 is set back
		// afterwards.
		retryDelay.setLong(null, down ? 1 : 1000);
	}

	/**
	 * Returns the first row whose ParseUser has the given username; if none does, the
	 * AssertionError names the missing account.
	 */
	private static int position(ListView list, String username) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((ParseUser) list.getItemAtPosition(i)).getUsername().equals(username)) {
				return i;
			}
		}
		throw new AssertionError(username + " not listed");
	}
}

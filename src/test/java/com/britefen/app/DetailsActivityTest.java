/*
 * Tests DetailsActivity against the seeded places. It checks the page's fields and its call, map,
 * photo and chat actions, a business page, a place without a phone, following, liking and feed
 * paging. Each test first signs in with Parse, opens a place by its placeId extra and waits for
 * detailsLoaded. Effects on the server are then checked straight through Parse cloud functions and
 * queries, polled with waitFor.
 */
package com.britefen.app;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailsActivityTest extends AppTest {

	@Test
	public void showsThePlaceAndOpensCallMapPhotoAndChat() throws Exception {
		signInWithParse("asha", "asha-pass-1");
		DetailsActivity activity = open("ChIJgreenCross-BLR01");
		assertEquals("Green Cross Pharmacy", text(activity, R.id.name));
		assertEquals("12 MG Road, Bengaluru 560001", text(activity, R.id.address));
		assertEquals("https://greencross.example", text(activity, R.id.website));
		// The star is checked by the resource its drawable was created from, since drawables
		// cannot be compared directly.
		assertEquals(R.drawable.star_enabled, shadowOf(((ImageView) activity.findViewById(R.id.ratingImage5)).getDrawable()).getCreatedFromResId());

		activity.findViewById(R.id.call_icon).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		// ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
		// involved.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+91 80 4000 1001", call.getDataString());
		activity.findViewById(R.id.map_icon).performClick();
		// Both coordinates have six decimals, and the place name is the label of the map query.
		assertEquals("geo:12.972200,77.595000?q=12.972200,77.595000(Green Cross Pharmacy)",
				shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.imageView1).performClick();
		Intent photo = shadowOf(activity).getNextStartedActivity();
		// The tapped photo's position and all three photo URLs are passed, so the pager opens on
		// that same photo.
		assertEquals(1, photo.getIntExtra("position", -1));
		assertEquals(3, photo.getStringArrayListExtra("urls").size());
		ImageActivity image = Robolectric.buildActivity(ImageActivity.class, photo).setup().get();
		assertEquals(1, ((ViewPager) image.findViewById(R.id.pager)).getCurrentItem());
		activity.findViewById(R.id.chat_icon).performClick();
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("ChIJgreenCross-BLR01", chat.getStringExtra("user"));
	}

	@Test
	public void aBusinessPageComesFromItsBackendAndChatsWithThatPlaceAndAPlaceWithoutPhoneSaysSo() throws Exception {
		signInWithParse("asha", "asha-pass-1");
		DetailsActivity business = open("placeid_chaipoint01");
		assertEquals("Chai Corner", text(business, R.id.name));
		assertEquals("9 Lavelle Road, Bengaluru", text(business, R.id.address));
		business.findViewById(R.id.chat_icon).performClick();
		Intent chat = shadowOf(business).getNextStartedActivity();
		// For a business page both extras are the place id, so the chat is with the place itself.
		assertEquals("placeid_chaipoint01|placeid_chaipoint01", chat.getStringExtra("user") + "|" + chat.getStringExtra("placeId"));
		ChatActivity chatActivity = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
		ChatActivityTest.type(chatActivity, "A table for two?");
		// The message goes out as an enquiry, and a toast reports the result once the request
		// ends.
		waitFor("the enquiry", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(chatActivity.getString(R.string.chat_enquiry_sent), ShadowToast.getTextOfLatestToast());
		DetailsActivity bakery = open("ChIJsunrise-BLR04");
		bakery.findViewById(R.id.call_icon).performClick();
		// Checked without waiting: the toast is shown during the click itself.
		assertEquals("Phone number not provided", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void followThenUnfollowThePlace() throws Exception {
		signInWithParse("asha", "asha-pass-1");
		DetailsActivity activity = open("ChIJcityMed-BLR02");
		// The follow label stays hidden until the follow state has loaded.
		waitFor("the follow state", () -> activity.findViewById(R.id.follow_text).getVisibility() == View.VISIBLE);
		assertEquals("FOLLOW", text(activity, R.id.follow_text));
		activity.findViewById(R.id.add_icon).performClick();
		// The label flips during the click, before the server answers; the server side is polled
		// separately.
		assertEquals("FOLLOWING", text(activity, R.id.follow_text));
		// The followed username is the place id lowercased, with '-' changed to '_' and a p_
		// prefix: ChIJcityMed-BLR02 becomes p_chijcitymed_blr02.
		waitFor("the follow on the server", () -> isFollowing("p_chijcitymed_blr02"));
		activity.findViewById(R.id.add_icon).performClick();
		assertEquals("FOLLOW", text(activity, R.id.follow_text));
		waitFor("the unfollow on the server", () -> !isFollowing("p_chijcitymed_blr02"));
	}

	@Test
	public void likeThenUnlikeAPostOfThePlaceFeed() throws Exception {
		signInWithParse("asha", "asha-pass-1");
		DetailsActivity activity = open("ChIJbrewStreet-BLR03");
		// The feed loads separately from the details, so it is awaited on its own.
		waitFor("the feed", () -> activity.feedAdapter.getCount() == 1);
		View row = activity.feedAdapter.getView(0, null, activity.listView);
		String postId = activity.feedAdapter.getItem(0).getPostId();
		row.findViewById(R.id.like_layout).performClick();
		// The row text changes during the click and switches between "1 like" and "0 likes",
		// singular and plural.
		assertTrue(((TextView) row.findViewById(R.id.info)).getText().toString().endsWith("1 like"));
		// Likes are counted on the server by the post id stored in activityId.
		waitFor("the like on the server", () -> likes(postId) == 1);
		row.findViewById(R.id.like_layout).performClick();
		assertTrue(((TextView) row.findViewById(R.id.info)).getText().toString().endsWith("0 likes"));
		waitFor("the unlike on the server", () -> likes(postId) == 0);
	}

	@Test
	public void scrollingToTheEndOfTheFeedLoadsAnOlderPage() throws Exception {
		signInWithParse("asha", "asha-pass-1");
		List<ParseObject> posts = new ArrayList<>();
		// 21 posts, one more than the 20 that the first page holds, so an older page must exist.
		for (int i = 0; i < 21; i++) {
			ParseObject post = new ParseObject("Post");
			post.put("username", "p_chijcubbonfit_blr05");
			post.put("name", "Cubbon Fitness Studio");
			post.put("placeId", "ChIJcubbonFit-BLR05");
			post.put("businessUsername", "ChIJcubbonFit-BLR05");
			post.put("message", "Class " + i);
			posts.add(post);
		}
		ParseObject.saveAll(posts);
		DetailsActivity activity = open("ChIJcubbonFit-BLR05");
		waitFor("the first page", () -> activity.feedAdapter.getCount() > 0);
		assertEquals(20, activity.feedAdapter.getCount());
		// A first try that fails leaves the next scroll free to ask again.
		ProfileActivityTest.parseDown(true);
		// parseDown(true), set just above, makes Parse calls fail until the finally restores it,
		// even when the wait throws.
		try {
			// Selecting the last row is the scroll to the end; awaitParseCalls lets that failing
			// request finish before Parse works again.
			activity.listView.setSelection(activity.listView.getCount() - 1);
			awaitParseCalls();
		} finally {
			ProfileActivityTest.parseDown(false);
		}
		// Back to the top and down again, so the list sees a new scroll to the end and asks again.
		activity.listView.setSelection(0);
		activity.listView.setSelection(activity.listView.getCount() - 1);
		// Any count above 20 shows that the second page arrived after the failed attempt.
		waitFor("the older page", () -> activity.feedAdapter.getCount() > 20);
	}

	private DetailsActivity open(String placeId) throws Exception {
		Intent intent = new Intent().putExtra("placeId", placeId);
		DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		// Polled while the main looper runs, so the flag is set by the time details are shown.
		waitFor("the details", () -> activity.detailsLoaded);
		return activity;
	}

	private static String text(DetailsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean isFollowing(String username) throws Exception {
		// The cloud function returns a list, and an empty list means the user does not follow that
		// username.
		List<?> result = ParseCloud.callFunction("isFollowing", Collections.singletonMap("username", username));
		return !result.isEmpty();
	}

	private static int likes(String activityId) throws Exception {
		return ParseQuery.getQuery("Like").whereEqualTo("activityId", activityId).count();
	}
}

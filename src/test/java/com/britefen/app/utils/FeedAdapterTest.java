/*
 * Runs a feed row from end to end. A JSON result of the "feed" cloud function is decoded by
 * Parse's own decoder, turned into Feed items by ParseService.parseFeed and drawn by
 * FeedAdapter.getView. Timestamps are built relative to now, so the relative labels are fixed. Row
 * 0 is a follow of a place, row 1 is a post by that place, and row 2 is a post with no placeId,
 * drawn into row 1's recycled view.
 */
package com.britefen.app.utils;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.britefen.app.AppTest;
import com.britefen.app.R;
import com.britefen.app.model.Feed;
import com.britefen.app.service.ParseService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FeedAdapterTest extends AppTest {
	@Test
	public void followAndPostRowsShowNamesAndTimes() throws Exception {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = new Date().getTime();
		// Five hours is 5 * 3600000 = 18,000,000 ms before now, formatted in UTC with milliseconds
		// and a literal Z, so the row should read "5 hr. ago".
		String fiveHoursAgo = iso.format(new Date(now - 5 * 3600000L));
		String threeHoursAgo = iso.format(new Date(now - 3 * 3600000L));
		// The result of the "feed" cloud function as it comes from the server, decoded the way
		// ParseCloud decodes it.
		String json = "{activities: ["
				+ "{id: '2', verb: 'follow', actor: 'u_ann', object: 'p_cafe1', name: 'Cafe Bloom', place_id: 'cafe1',"
				+ " ym_username: 'cafe1', time: '" + fiveHoursAgo + "',"
				+ " actor_parse: {__type: 'Object', className: '_User', objectId: 'a1', username: 'u_ann', name: 'Ann'}},"
				+ "{id: '1', verb: 'post', actor: 'p_cafe1', object: 'ref:Post:po1', liked: false,"
				+ " object_parse: {__type: 'Object', className: 'Post', objectId: 'po1', createdAt: '" + fiveHoursAgo + "',"
				+ " updatedAt: '" + threeHoursAgo + "', name: 'Cafe Bloom', placeId: 'cafe1', businessUsername: 'cafe1',"
				+ " username: 'p_cafe1', message: 'Fresh bread', likes: 2, brand: false}},"
				+ "{id: '0', verb: 'post', actor: 'f_ym', object: 'ref:Post:po0', liked: false,"
				+ " object_parse: {__type: 'Object', className: 'Post', objectId: 'po0', createdAt: '" + fiveHoursAgo + "',"
				+ " updatedAt: '" + fiveHoursAgo + "', name: 'Acme Chat', username: 'f_ym', message: 'Welcome', likes: 0}}]}";
		// The decoder is reached by reflection through its static get() and its decode(Object).
		// The entries marked __type 'Object' therefore become Parse objects, as they would from a
		// live cloud call.
		Method get = Class.forName("com.parse.ParseDecoder").getMethod("get");
		get.setAccessible(true);
		Object decoder = get.invoke(null);
		Method decode = decoder.getClass().getMethod("decode", Object.class);
		decode.setAccessible(true);
		// The decoded top level is cast to HashMap because parseFeed takes the raw result map.
		HashMap result = (HashMap) decode.invoke(decoder, new JSONObject(json));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Feed> feeds = ParseService.getInstance(activity).parseFeed(result);
		FeedAdapter adapter = new FeedAdapter(activity, feeds);
		FrameLayout parent = new FrameLayout(activity);

		View follow = adapter.getView(0, null, parent);
		assertEquals("Cafe Bloom", text(follow, R.id.name));
		assertEquals("Followed by Ann", text(follow, R.id.second_name));
		// A follow row takes its label from the activity's own time field, which is five hours
		// ago.
		assertEquals("5 hr. ago", text(follow, R.id.info));

		View post = adapter.getView(1, null, parent);
		assertEquals("Cafe Bloom", text(post, R.id.name));
		// Only follow rows name a second person, so a post row hides second_name.
		assertEquals(View.GONE, post.findViewById(R.id.second_name).getVisibility());
		assertEquals("Fresh bread", text(post, R.id.message));
		// The post was created five hours ago and updated three hours ago, and the label shows 3.
		// So the time comes from updatedAt, and the like count follows after " · ".
		assertEquals("3 hr. ago · 2 likes", text(post, R.id.info));

		// No Parse user is logged in: the like cannot be saved, so the row stays unliked.
		post.findViewById(R.id.like_layout).performClick();
		assertEquals("3 hr. ago · 2 likes", text(post, R.id.info));
		// The row reused for a post with no place: its name opens nothing.
		adapter.getView(2, post, parent).findViewById(R.id.name).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}

/*
 * Checks the notification list end to end. Three pushes are sent through the push helper, and a
 * system notification's intent opens MainActivity, whose Notifications page must list them newest
 * first with a relative time. Tapping each row then routes by the kind of push. A follow opens a
 * profile, a push naming a class opens details, and a plain alert switches the pager to its first
 * page.
 */
package com.britefen.app.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.britefen.app.AppTest;
import com.britefen.app.DetailsActivity;
import com.britefen.app.MainActivity;
import com.britefen.app.ProfileActivity;
import com.britefen.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.britefen.app.async.ParsePushBroadcastReceiverTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationFragmentTest extends AppTest {
	@Test
	public void pushesListedNewestFirstAndTapsRoute() throws Exception {
		signIn("asha", "asha-pass-1");
		push("{\"alert\":\"Meera Iyer started following you\",\"action\":\"com.britefen.app.FOLLOWING\","
				+ "\"username\":\"u_res_f_100002\",\"name\":\"Meera Iyer\"}");
		push("{\"alert\":\"Flat 10% off at Green Cross\",\"description\":\"On all vitamins\","
				+ "\"notificationClass\":\"com.britefen.app.DetailsActivity\",\"placeId\":\"ChIJgreenCross-BLR01\"}");
		push("{\"alert\":\"Welcome to Acme Chat\"}");

		// The system notification opens the main screen on the Notifications tab.
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The saved intent of the first listed notification is used to build MainActivity as a tap
		// on it would.
		Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// Page 2 of the pager is the Notifications tab the intent asks for.
		assertEquals(2, pager.getCurrentItem());

		View page = null;
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			// Keeps the last NotificationFragment found; its view holds the list read below.
			if (fragment instanceof NotificationFragment) page = fragment.getView();
		}
		final ListView list = (ListView) page.findViewById(R.id.listView);
		waitFor("notifications", () -> list.getAdapter().getCount() == 3);
		// The reverse of the push order, since the newest rows come first.
		String[] alerts = {"Welcome to Acme Chat", "Flat 10% off at Green Cross", "Meera Iyer started following you"};
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(alerts[i], ((TextView) row.findViewById(R.id.text1)).getText().toString());
			// Each row's time must read like "3 minutes ago" or "1 minute ago".
			assertTrue(((TextView) row.findViewById(R.id.text2)).getText().toString().matches("\\d+ minutes? ago"));
		}
		assertEquals("On all vitamins", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.message)).getText().toString());

		list.performItemClick(null, 2, 2);
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The push sent u_res_f_100002, but the profile receives the username without the u_
		// prefix.
		assertEquals("res_f_100002", profile.getStringExtra("username"));
		list.performItemClick(null, 1, 1);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("ChIJgreenCross-BLR01", details.getStringExtra("placeId"));
		assertEquals("Flat 10% off at Green Cross", details.getStringExtra("alert"));
		list.performItemClick(null, 0, 0);
		// A plain alert starts no activity; instead the pager moves to page 0.
		assertEquals(0, pager.getCurrentItem());
	}
}

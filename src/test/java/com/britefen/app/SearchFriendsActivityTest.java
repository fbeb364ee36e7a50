/*
 * Checks that the people search trims the query and ignores its case, lists matching people whose
 * tap opens a profile by username, and shows the empty message when a query finds no people. open
 * builds SearchFriendsActivity with a "query" extra, the same extra the friends screen sends.
 */
package com.britefen.app;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchFriendsActivityTest extends AppTest {

	@Test
	public void findsPeopleByNameButNoPlaces() throws Exception {
		signInWithParse("asha", "asha-pass-1");
		// Spaces on both sides check that the query is trimmed.
		SearchFriendsActivity activity = open(" meera ");
		ListView list = activity.findViewById(R.id.listView);
		waitFor("the people found", () -> list.getCount() == 1);
		assertEquals("Meera Iyer", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text1)).getText().toString());
		list.performItemClick(null, 0, 0);
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("res_f_100002", profile.getStringExtra("username"));
		// The same single match in capitals shows the search ignores case.
		ListView capitals = open("MEERA").findViewById(R.id.listView);
		waitFor("the same person in capitals", () -> capitals.getCount() == 1);

		// A query that matches places but no people must end with the empty message.
		SearchFriendsActivity places = open("pharmacy");
		TextView empty = places.findViewById(R.id.empty_view).findViewById(android.R.id.empty);
		waitFor("no one found", () -> "No users found!".equals(empty.getText().toString()));
	}

	private static SearchFriendsActivity open(String query) {
		return Robolectric.buildActivity(SearchFriendsActivity.class, new Intent().putExtra("query", query)).setup().get();
	}
}

/*
 * Checks the Home page's featured grid in MainActivity. openHome signs in and sets the SIM country
 * before the activity is built, then waits until the grid's adapter has entries. With a French SIM
 * only the invite entry appears. With a US SIM, each of five entries is clicked in turn and the
 * screen and extras it starts are checked.
 */
package com.britefen.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.britefen.app.AppTest;
import com.britefen.app.ChatActivity;
import com.britefen.app.FeaturedActivity;
import com.britefen.app.MainActivity;
import com.britefen.app.R;
import com.britefen.app.SearchListActivity;
import com.britefen.app.SearchUIActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class DiscoverFragmentTest extends AppTest {
	/** Signs in, puts a SIM of the country in the device and opens the main screen on Home. */
	private MainActivity openHome(String simCountry) throws Exception {
		signIn("asha", "asha-pass-1");
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(simCountry);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final GridView grid = (GridView) activity.findViewById(R.id.featured_grid);
		// Waits for both a set adapter and at least one entry, since either may be missing while
		// loading.
		waitFor("featured entries", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		return activity;
	}

	private static List<String> titles(GridView grid) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ViewGroup cell = (ViewGroup) grid.getAdapter().getView(i, null, grid);
			// Each cell is built fresh with getView, and its second child holds the title text.
			titles.add(((TextView) cell.getChildAt(1)).getText().toString());
		}
		return titles;
	}

	@Test
	public void countryWithoutFeaturedEntriesFallsBackToAll() throws Exception {
		MainActivity activity = openHome("fr");
		GridView grid = (GridView) activity.findViewById(R.id.featured_grid);
		assertEquals(Arrays.asList("Invite friends"), titles(grid));
		ViewGroup invite = (ViewGroup) grid.getAdapter().getView(0, null, grid);
		// The invite cell's title is also expected to be drawn in white.
		assertEquals(Color.WHITE, ((TextView) invite.getChildAt(1)).getCurrentTextColor());
	}

	@Test
	public void eachKindOfEntryRoutes() throws Exception {
		MainActivity activity = openHome("us");
		ShadowActivity shadow = shadowOf(activity);
		GridView grid = (GridView) activity.findViewById(R.id.featured_grid);
		assertEquals(Arrays.asList("Pharmacies", "Help Desk", "Medicines", "Snacks", "Invite friends"),
				titles(grid));

		// performItemClick takes a view, a position and an id. Position and id are equal here,
		// running 0 to 4 across the five titles above.
		grid.performItemClick(null, 0, 0);
		Intent search = shadow.getNextStartedActivity();
		assertEquals(SearchListActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("pharmacy", search.getStringExtra("query"));
		assertEquals("Pharmacies", search.getStringExtra("name"));

		grid.performItemClick(null, 1, 1);
		Intent chat = shadow.getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("helpdesk", chat.getStringExtra("user"));

		// An entry that starts a chat can also carry a place id and an action, here order.
		grid.performItemClick(null, 2, 2);
		chat = shadow.getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("citymed", chat.getStringExtra("user"));
		assertEquals("ChIJcityMed-BLR02", chat.getStringExtra("placeId"));
		assertEquals("order", chat.getStringExtra("action"));

		grid.performItemClick(null, 3, 3);
		Intent featured = shadow.getNextStartedActivity();
		assertEquals(FeaturedActivity.class.getName(), featured.getComponent().getClassName());
		// The started intent is replayed into FeaturedActivity to check the list it opens: titled
		// Snacks, with two rows, the second starting a chat whose user extra is a place id.
		FeaturedActivity list = Robolectric.buildActivity(FeaturedActivity.class, featured).setup().get();
		assertEquals("Snacks", list.getTitle().toString());
		ListView rows = (ListView) list.findViewById(R.id.listView);
		assertEquals(2, rows.getAdapter().getCount());
		rows.performItemClick(null, 1, 1);
		chat = shadowOf(list).getNextStartedActivity();
		assertEquals("ChIJsunrise-BLR04", chat.getStringExtra("user"));
		assertEquals("Sunrise Bakery", chat.getStringExtra("name"));

		grid.performItemClick(null, 4, 4);
		// The invite entry shows a dialog rather than an activity; idling runs that transaction
		// before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.getFragmentManager().findFragmentByTag(ShareDialogFragment.class.getName()));

		// The search bar view starts the search screen.
		activity.findViewById(R.id.linearLayout2).performClick();
		assertEquals(SearchUIActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}

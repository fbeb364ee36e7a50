/*
 * Checks the category list screen. Given a category query, a name, an icon and a radius, it fills
 * three lists around the user's location: suggested accounts, featured offers and nearby places. A
 * suggestion opens a chat, and a typed search is passed on with the category as "types"; a radius
 * of 0 ranks places by distance instead. The second test checks that fine location is asked for,
 * and that the location listener is removed when the screen is destroyed before a fix. controller
 * builds the intent, and open also runs setup.
 */
package com.britefen.app;

import android.Manifest;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britefen.app.security.UserSessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchListActivityTest extends AppTest {

	@Test
	public void aCategoryListsNearbyFeaturedAndPlacesAndSearchesWithinIt() throws Exception {
		signInWithParse("asha", "asha-pass-1");
		UserSessionManager.getInstance(RuntimeEnvironment.getApplication()).updatePreference("COUNTRY", "india");
		// A last known fix is left in place so the lists can load without waiting for a location
		// update.
		SearchableActivityTest.locateNearMgRoad();
		SearchListActivity activity = open(2000);
		ListView suggested = activity.findViewById(R.id.suggestedList);
		ListView featured = activity.findViewById(R.id.featuredList);
		ListView places = activity.findViewById(R.id.list);
		// All three lists load in the background, so one wait covers the three counts.
		waitFor("the three lists", () -> suggested.getCount() == 2 && featured.getCount() == 1 && places.getCount() == 2);
		assertEquals("CityMed Pharmacy", row(suggested, 0, R.id.text1));
		assertEquals("Green Cross Pharmacy", row(suggested, 1, R.id.text1));
		assertEquals("Medicines in 30 minutes", row(featured, 0, R.id.text2));
		assertEquals("Green Cross Pharmacy", row(places, 0, R.id.text1));
		assertEquals("12 MG Road, Bengaluru", row(places, 0, R.id.text2));
		suggested.performItemClick(null, 0, 0);
		// A suggestion opens a chat with that account's username as the "user" extra.
		assertEquals("citymed", shadowOf(activity).getNextStartedActivity().getStringExtra("user"));

		EditText text = activity.findViewById(R.id.searchText);
		text.setText("road");
		text.onEditorAction(EditorInfo.IME_ACTION_SEND);
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchableActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("road", search.getStringExtra("query"));
		// The category query goes on as "types" so the text search keeps only places of that kind.
		assertEquals("pharmacy", search.getStringExtra("types"));
		ListView found = Robolectric.buildActivity(SearchableActivity.class, search).setup().get().findViewById(R.id.list);
		// The adapter is only set once results arrive, so its count is read after this.
		waitFor("the pharmacies found", () -> found.getAdapter() != null);
		// Of the places on a road nearby, only the pharmacies.
		assertEquals(2, found.getAdapter().getCount());
		assertEquals("CityMed Pharmacy", row(found, 1, R.id.text1));

		// A radius of 0 ranks places by distance, with no radius limit.
		ListView byDistance = open(0).findViewById(R.id.list);
		// Three places with no radius limit, against two within 2000.
		waitFor("the places by distance", () -> byDistance.getCount() == 3);
	}

	@Test
	public void theLocationPermissionIsAskedForAndLeavingBeforeAFixStopsTheUpdates() throws Exception {
		// No permission has been granted before setup, so the screen has to ask for it.
		ActivityController<SearchListActivity> controller = controller(2000).setup();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
		ShadowLocationManager locations = SearchableActivityTest.grantLocation();
		// After the grant, a pause and resume lets the screen register for location updates.
		controller.pause().resume();
		assertTrue(locations.getLocationUpdateListeners().contains(controller.get()));
		// No fix ever arrived, so destroying the screen must leave no listener behind.
		controller.pause().stop().destroy();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	private static SearchListActivity open(int radius) {
		return controller(radius).setup().get();
	}

	private static ActivityController<SearchListActivity> controller(int radius) {
		// Every test uses the same pharmacy category; only the radius changes.
		Intent intent = new Intent().putExtra("query", "pharmacy").putExtra("name", "Pharmacies").putExtra("radius", radius)
				.putExtra("icon", "http://maps.gstatic.com/mapfiles/place_api/icons/doctor-71.png");
		return Robolectric.buildActivity(SearchListActivity.class, intent);
	}

	/**
	 * Builds the row's view from the adapter and reads the text of one of its TextViews.
	 */
	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}

/*
 * Covers the text search flow from SearchUIActivity to SearchableActivity. SearchUIActivity lists
 * recent searches, ignores a blank query and starts SearchableActivity for a typed one.
 * SearchableActivity searches near the current location, opens a chat for a tapped result and
 * stores the query at the head of the recent searches. Without a location it shows a dialog and
 * neither searches nor stores the query until a provider is on and a fix arrives. The static
 * helpers grant the permissions and set up location for this test and SearchListActivityTest.
 */
package com.britefen.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britefen.app.security.UserSessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchableActivityTest extends AppTest {

	@Test
	public void typedQueryIsSearchedNearTheUserAndARowOpensItsChat() throws Exception {
		signInWithParse("asha", "asha-pass-1");
		SearchUIActivity ui = Robolectric.buildActivity(SearchUIActivity.class).setup().get();
		ListView recent = ui.findViewById(R.id.listView);
		// Before any search is stored the list shows four sample searches.
		waitFor("the sample searches", () -> recent.getCount() == 4);
		EditText text = ui.findViewById(R.id.searchText);
		// A query of a single space counts as blank, so no activity is started.
		text.setText(" ");
		text.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertNull(shadowOf(ui).getNextStartedActivity());
		text.setText("pharmacy");
		text.onEditorAction(EditorInfo.IME_ACTION_SEND);
		Intent search = shadowOf(ui).getNextStartedActivity();

		// The fix is set before SearchableActivity is built so that it can search at once from the
		// last known location.
		locateNearMgRoad();
		SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
		ListView list = activity.findViewById(R.id.list);
		waitFor("the results", () -> list.getAdapter() != null);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Green Cross Pharmacy", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		assertEquals("12 MG Road, Bengaluru 560001", ((TextView) row.findViewById(R.id.text2)).getText().toString());
		// Only two results; the check on row 0 shows they are ordered as the server returns them
		// near the fix.
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(row, 0, 0);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// A place's chat is addressed by its place id, with its name passed alongside.
		assertEquals("ChIJgreenCross-BLR01", chat.getStringExtra("user"));
		assertEquals("Green Cross Pharmacy", chat.getStringExtra("name"));

		ui = Robolectric.buildActivity(SearchUIActivity.class).setup().get();
		ListView recentAgain = ui.findViewById(R.id.listView);
		// Five rows: the new search plus the four samples.
		waitFor("the stored searches", () -> recentAgain.getCount() == 5);
		// The newest search comes first.
		assertEquals("pharmacy", recentAgain.getItemAtPosition(0));
		// Row 2 is one of the sample searches; tapping it starts a search with its text as the
		// query.
		recentAgain.performItemClick(null, 2, 2);
		assertEquals("Restaurants in New york city", shadowOf(ui).getNextStartedActivity().getStringExtra("query"));
	}

	@Test
	public void withoutALocationNothingIsSearchedUntilOneArrives() throws Exception {
		signInWithParse("asha", "asha-pass-1");
		ShadowLocationManager locations = grantLocation();
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both providers off there is no way to get a location.
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// A query meant to match nothing, so the empty message marks that the search ran.
		Intent intent = new Intent().putExtra("query", "zzyzx");
		ActivityController<SearchableActivity> controller = Robolectric.buildActivity(SearchableActivity.class, intent).setup();
		// The dialog stays up while no provider is enabled.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// No search ran, so nothing was stored as a recent search.
		assertNull(UserSessionManager.getInstance(controller.get()).getPreference("RECENT_SEARCHES"));

		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The provider check runs again on resume and closes the dialog now that one is on.
		controller.pause().resume();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The simulated fix reaches the screen's listener and starts the search.
		locations.simulateLocation(nearMgRoad());
		TextView empty = controller.get().findViewById(R.id.empty_view).findViewById(android.R.id.empty);
		waitFor("the search", () -> "No results found".equals(empty.getText().toString()));
		// Recent searches are stored as a JSON array string, here holding only this query.
		assertEquals("[\"zzyzx\"]", UserSessionManager.getInstance(controller.get()).getPreference("RECENT_SEARCHES"));
	}

	@Test
	public void theLocationPermissionIsAskedForAndLeavingBeforeAFixStopsTheUpdates() throws Exception {
		ActivityController<SearchableActivity> controller = Robolectric.buildActivity(SearchableActivity.class, new Intent().putExtra("query", "pharmacy")).setup();
		// Nothing has been granted, so the screen asks for fine location first.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
		ShadowLocationManager locations = grantLocation();
		controller.pause().resume();
		assertTrue(locations.getLocationUpdateListeners().contains(controller.get()));
		// No fix arrived, so destroying the screen must remove its listener.
		controller.pause().stop().destroy();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	/** Grants the location permissions, with the network provider on. */
	static ShadowLocationManager grantLocation() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The network provider is turned on so a provider is available; callers can still switch
		// it off, as the test without a location does.
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return locations;
	}

	/** Grants the location permissions and leaves a last known fix near the seeded places of MG Road. */
	static void locateNearMgRoad() {
		grantLocation().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, nearMgRoad());
	}

	/**
	 * A fix from the network provider at the coordinates used for MG Road.
	 */
	private static Location nearMgRoad() {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(12.9720);
		location.setLongitude(77.5948);
		return location;
	}
}

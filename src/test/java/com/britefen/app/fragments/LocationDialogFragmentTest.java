/*
 * Checks that the location dialog saves a typed country and city both into the session preferences
 * and to Parse. cityOnParse reads back a city preference saved on Parse after a given time, so
 * only a save made during the test counts.
 */
package com.britefen.app.fragments;

import android.os.Looper;
import android.widget.EditText;

import com.britefen.app.AppTest;
import com.britefen.app.MainActivity;
import com.britefen.app.R;
import com.britefen.app.security.UserSessionManager;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LocationDialogFragmentTest extends AppTest {
	/** The city the user saved on Parse since the given time; null until it is there. */
	private static String cityOnParse(Date since) {
		try {
			List<ParseObject> saved = ParseQuery.getQuery("UserPreference").whereEqualTo("actor", ParseUser.getCurrentUser())
					.whereEqualTo("preference", "city").whereGreaterThan("createdAt", since).find();
			// Takes the first match; with no match yet it returns null, so the caller keeps
			// waiting.
			return saved.isEmpty() ? null : saved.get(0).getString("value");
		} catch (ParseException e) {
			return null; // the class has no actor column before its first save
		}
	}

	@Test
	public void savesPickedCountryAndCity() throws Exception {
		signIn("asha", "asha-pass-1");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The start time is taken only after Parse has an authenticated user, so the query has an
		// actor to match and the dialog's save comes after since.
		waitFor("the Parse login", () -> ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated());
		final Date since = new Date();

		LocationDialogFragment dialog = new LocationDialogFragment();
		dialog.show(activity.getFragmentManager(), LocationDialogFragment.class.getName());
		// Runs the show transaction so getView returns the dialog's layout.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialog.getView().findViewById(R.id.country)).setText("United Kingdom");
		((EditText) dialog.getView().findViewById(R.id.city)).setText("London");
		dialog.getView().findViewById(R.id.save).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A null lookup shows that save also dismissed the dialog.
		assertNull(activity.getFragmentManager().findFragmentByTag(LocationDialogFragment.class.getName()));
		UserSessionManager session = UserSessionManager.getInstance(RuntimeEnvironment.getApplication());
		// The typed country is stored lowercased with spaces as underscores, so United Kingdom
		// becomes united_kingdom, while the city stays as typed.
		assertEquals("united_kingdom", session.getSelectedLocation());
		assertEquals("united_kingdom", session.getPreference("COUNTRY"));
		assertEquals("London", session.getPreference("CITY"));
		waitFor("the city on Parse", () -> "London".equals(cityOnParse(since)));
	}
}

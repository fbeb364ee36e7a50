/*
 * Robolectric tests that drive UserSessionManager through its singleton, built on the test
 * application. A deep link stored with putDeepLink becomes exactly one started activity that
 * carries its parameters as string extras. createUserLoginSession marks the user as logged in
 * without writing the plain password into the preferences file. Two updatePreference calls under
 * the same key, for a user whose name has capitals, leave one entry holding the later value.
 */
package com.britefen.app.security;

import android.content.Context;
import android.content.Intent;

import com.britefen.app.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserSessionManagerTest extends AppTest {
	@Test
	public void storedDeepLinkIsRoutedOnce() {
		UserSessionManager session = UserSessionManager.getInstance(RuntimeEnvironment.getApplication());
		Map<String, String> params = new HashMap<>();
		params.put("friend", "Ann");
		params.put("code", "C4NA");
		session.putDeepLink("com.britefen.app.ReferrerActivity", params);

		session.routeDeepLink();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.britefen.app.ReferrerActivity", intent.getComponent().getClassName());
		assertEquals("Ann", intent.getStringExtra("friend"));
		assertEquals("C4NA", intent.getStringExtra("code"));

		// The second route must start nothing, so routeDeepLink consumes the stored link on its
		// first use; a null next intent proves no further activity was started.
		session.routeDeepLink();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void loginSessionKeepsNoPassword() {
		UserSessionManager session = UserSessionManager.getInstance(RuntimeEnvironment.getApplication());
		session.createUserLoginSession("Ann", "ann", "ann-pass-1", "token-1");
		assertTrue(session.isUserLoggedIn());
		// Every value in the named preferences file is searched for the password string itself, so
		// storing it under any key would fail the test.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("yellow_messenger_preferences",
				Context.MODE_PRIVATE).getAll().containsValue("ann-pass-1"));
	}

	@Test
	public void preferenceOfAUsernameWithCapitalsIsUpdatedInPlace() {
		UserSessionManager session = UserSessionManager.getInstance(RuntimeEnvironment.getApplication());
		session.saveUser("Ann", "ann-pass-1", "Ann", "ann@example.com", "");
		session.updatePreference("CITY", "Pune");
		session.updatePreference("CITY", "Mysuru");
		assertEquals("Mysuru", session.getPreference("CITY"));
		// A size of 1 shows the second update replaced the "Pune" entry rather than adding a
		// second one.
		assertEquals(1, session.getPreferences().size());
	}
}

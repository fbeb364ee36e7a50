/*
 * Tests the automatic sign-in screen shown when a user is stored but not logged in. A stored
 * password the server accepts signs in, returns to MainActivity, and lets the first run update the
 * account's settings on the server. A stored password the server rejects shows a toast and leaves
 * the welcome screen one tap away. Each step builds the activity named by the intent that the
 * shadow application last recorded.
 */
package com.britefen.app;

import android.content.Intent;

import com.britefen.app.security.UserSessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AutoLoginActivityTest extends AppTest {

	/**
	 * A user signed up but never signed in (as when the sign-in after the sign-up failed): the
	 * next start signs in again, and the first run follows the sign-in.
	 */
	@Test
	@Config(qualifiers = "en-rUS")
	public void storedUserIsSignedInAgain() throws Exception {
		String username = WelcomeActivityTest.newAccount();
		final UserSessionManager session = UserSessionManager.getInstance(RuntimeEnvironment.getApplication());
		// Saving the user alone creates no login session, which is why MainActivity hands over to
		// AutoLoginActivity.
		session.saveUser(username, "secret-1", "New User", username + "@example.com", "");

		Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AutoLoginActivity.class.getName(), next.getComponent().getClassName());
		final AutoLoginActivity autoLogin = Robolectric.buildActivity(AutoLoginActivity.class, next).setup().get();
		// Finishing signals that the sign-in ended; the intent it started is read only after that.
		waitFor("the sign-in", () -> autoLogin.isFinishing());
		next = shadowOf(autoLogin).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(session.isUserLoggedIn());

		Robolectric.buildActivity(MainActivity.class, next).setup();
		final String token = session.getActiveUser().getToken();
		// Polls the server settings with the new token; the expected value depends on the en-rUS
		// qualifier set on this test.
		waitFor("the country (united_states) on the server", () -> WelcomeActivityTest.get(
				"https://api.chatservice.example/api/listSettings", token).optString("NOTIFICATION_VIBRATE").equals("false"));
	}

	@Test
	public void failedSignInOffersTheWelcomeScreen() throws Exception {
		// The stored password is not the account's, so the automatic sign-in is rejected.
		UserSessionManager.getInstance(RuntimeEnvironment.getApplication())
				.saveUser("asha", "changed-elsewhere", "Asha Rao", "asha@example.com", "");
		AutoLoginActivity autoLogin = Robolectric.buildActivity(AutoLoginActivity.class).setup().get();
		waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Username/Password is incorrect", ShadowToast.getTextOfLatestToast());

		autoLogin.findViewById(R.id.welcome).performClick();
		assertEquals(WelcomeActivity.class.getName(),
				shadowOf(autoLogin).getNextStartedActivity().getComponent().getClassName());
	}
}

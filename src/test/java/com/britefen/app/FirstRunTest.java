/*
 * Checks what the main screen does on its first start after a brand-new account signs in under an
 * Indian locale. The COUNTRY preference comes from the locale, and that country reaches the
 * server's settings and comes back into the session. A Parse user and installation are set up on
 * the country channel, following the country's feed account, and the chat service is started. Each
 * wait depends on work that MainActivity's setup started, so the activity must be built before any
 * of them.
 */
package com.britefen.app;

import com.britefen.app.security.UserSessionManager;
import com.britefen.app.service.XMPPService;
import com.parse.ParseCloud;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The first start of the main screen after a new user signs in, on a phone set to India. */
@Config(qualifiers = "en-rIN")
public class FirstRunTest extends AppTest {

	@Test
	public void countrySettingsParseUserAndServices() throws Exception {
		// A fresh account each run, so nothing from an earlier first run is found on the server.
		final String username = WelcomeActivityTest.newAccount();
		signIn(username, "secret-1");
		final UserSessionManager session = UserSessionManager.getInstance(RuntimeEnvironment.getApplication());
		// The token is read before the screen starts so that the server's settings can be queried
		// directly as this user.
		final String token = session.getActiveUser().getToken();

		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("india", session.getPreference("COUNTRY"));
		waitFor("the country on the server", () -> "fashion,grocery,recharge".equals(WelcomeActivityTest.get(
				"https://api.chatservice.example/api/listSettings", token).optString("BRANDS_CAT")));
		// SETTINGS_TIMESTAMP appearing marks that the settings have been pulled into the session,
		// so NOTIFICATION_SOUND is only checked after it.
		waitFor("the settings pulled", () -> session.getPreference("SETTINGS_TIMESTAMP") != null);
		assertEquals("true", session.getPreference("NOTIFICATION_SOUND"));

		waitFor("the Parse user", () -> ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated());
		// The Parse username is the app username with a "u_" prefix.
		assertEquals("u_" + username, ParseUser.getCurrentUser().getUsername());
		final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// isDirty being false means the channel and user have been saved to Parse, not only set
		// locally.
		waitFor("the installation", () -> installation.getList("channels") != null
				&& installation.getList("channels").contains("india") && !installation.isDirty());
		assertEquals(ParseUser.getCurrentUser().getObjectId(), installation.getParseUser("user").getObjectId());
		// Polls the "following" cloud function until the country's feed account is among those
		// this user follows.
		waitFor("the country channel followed", () -> ParseCloud.<List<ParseUser>>callFunction("following",
				Collections.singletonMap("username", "u_" + username)).stream().anyMatch(u -> "f_ym_india".equals(u.getUsername())));

		// getNextStartedService takes the oldest started service still queued, so XMPPService must
		// be the first one the app started.
		assertEquals(XMPPService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}

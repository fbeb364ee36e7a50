/*
 * Covers WelcomeActivity's sign-up and its four sign-in routes: password, Facebook, a Google
 * account and a phone code. Each route first makes an attempt that is refused, which shows a toast
 * and keeps the screen, and then one that is accepted, which finishes the screen for MainActivity
 * with a logged-in session. The static helpers are shared with other tests: newAccount and get
 * talk to the server directly, facebookLogin and googleAccount put device-side credentials in
 * place, and tapAndAwaitToast and tapAndAwaitMain tap a button and wait for one of the two
 * outcomes.
 */
package com.britefen.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.britefen.app.http.XHttpClient;
import com.britefen.app.security.UserSessionManager;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTest {

	@After
	public void closeFacebookSession() {
		// The active Facebook session is static, so it is closed and cleared here to keep it out
		// of the next test.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
	}

	/** Start with no user, sign up (a taken username first), then start again: signed in. */
	@Test
	public void newUserSignsUpAndIsSignedInOnRestart() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// The hand-over to the welcome screen is read from the application's queue of started
		// activities.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();

		// A random eight-character name keeps each run's sign-up from hitting a name already
		// taken.
		String username = "u" + UUID.randomUUID().toString().substring(0, 8);
		// Fields are given as id and text pairs; "asha" already exists, so this first sign-up is
		// refused.
		type(welcome, R.id.username, "asha", R.id.password, "secret-1", R.id.name, "New User",
				R.id.email, username + "@example.com", R.id.mobile, "+919800000099");
		assertEquals("Username is already taken", tapAndAwaitToast(welcome, R.id.sign_up));

		// Only the username changes; the other fields keep what was typed above.
		type(welcome, R.id.username, username);
		tapAndAwaitMain(welcome, R.id.sign_up);
		assertEquals("New User", UserSessionManager.getInstance(welcome).getActiveUser().getName());

		// With the singletons reset, the fresh MainActivity has to find the signed-in user again
		// from what was stored.
		resetSingletons();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(main.isFinishing());
		assertTrue(UserSessionManager.getInstance(main).isUserLoggedIn());
	}

	@Test
	public void passwordSignIn() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		type(welcome, R.id.username, "asha", R.id.password, "wrong");
		assertEquals("Username/Password is incorrect", tapAndAwaitToast(welcome, R.id.sign_in));

		type(welcome, R.id.password, "asha-pass-1");
		tapAndAwaitMain(welcome, R.id.sign_in);
		// The details of an account new to this device come from the server.
		assertEquals("Asha Rao", UserSessionManager.getInstance(welcome).getActiveUser().getName());
	}

	@Test
	public void facebookSignIn() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The server does not know this token, so the first Facebook sign-in is refused.
		facebookLogin(welcome, "EAAstub-unknown");
		assertEquals("Facebook token is invalid", tapAndAwaitToast(welcome, R.id.facebook_sign_in));

		facebookLogin(welcome, "EAAstub-meera-100002");
		tapAndAwaitMain(welcome, R.id.facebook_sign_in);
		assertEquals("res_f_100002", UserSessionManager.getInstance(welcome).getActiveUser().getUsername());
	}

	@Test
	public void googleSignIn() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// No Google account is on the device yet, so the app's own message is shown without asking
		// the server.
		assertEquals(welcome.getString(R.string.signin_no_google_account), tapAndAwaitToast(welcome, R.id.google_sign_in));

		googleAccount("kiran@example.com", "ya29.stub-unknown");
		assertEquals("Google token is invalid", tapAndAwaitToast(welcome, R.id.google_sign_in));

		googleAccount("kiran@example.com", "ya29.stub-kiran-at-example.com");
		tapAndAwaitMain(welcome, R.id.google_sign_in);
		assertEquals("Kiran Shah", UserSessionManager.getInstance(welcome).getActiveUser().getName());
	}

	@Test
	public void phoneSignIn() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The code "000000" fails verification.
		type(welcome, R.id.name, "Dev Patel", R.id.phone, "+919800000011", R.id.code, "000000");
		assertEquals("Phone number could not be verified", tapAndAwaitToast(welcome, R.id.phone_sign_in));

		type(welcome, R.id.code, "dgt-7001-secret");
		tapAndAwaitMain(welcome, R.id.phone_sign_in);
		assertEquals("res_d_7001", UserSessionManager.getInstance(welcome).getActiveUser().getUsername());
	}

	/** The device's Facebook login, as the login screen leaves it. */
	static void facebookLogin(Activity activity, String token) {
		// Opens a session with the token, an hour's expiry and basic permissions, with no status
		// callback.
		Session.openActiveSessionWithAccessToken(activity, AccessToken.createFromExistingAccessToken(token,
				new Date(System.currentTimeMillis() + 3600000), new Date(), AccessTokenSource.WEB_VIEW,
				Arrays.asList("public_profile", "email")), null);
		// The active session is unset again, so WelcomeActivity starts with no session set.
		Session.setActiveSession(null);
	}

	/** Makes a new account on the server, as the sign-up does, and returns its username; password "secret-1". */
	static String newAccount() throws Exception {
		// The body has the same shape the sign-up sends; the hex UUID part needs no escaping
		// inside the JSON string.
		String username = "u" + UUID.randomUUID().toString().substring(0, 8);
		HttpResponse response = XHttpClient.getInstance(RuntimeEnvironment.getApplication()).executeHttpPostRequest("/acc/",
				"{\"username\":\"" + username + "\",\"password\":\"secret-1\",\"firstName\":\"New User\",\"email\":\""
						+ username + "@example.com\"}", null);
		// Anything but 200 fails the calling test here rather than later at sign-in.
		assertEquals(200, response.getStatusLine().getStatusCode());
		// Consuming the entity releases the connection for the client's next request.
		EntityUtils.consume(response.getEntity());
		return username;
	}

	/** The server's answer to an authorised GET of an https URL. */
	static JSONObject get(String url, String token) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The session token goes in the X-Auth-Token header; an error status makes getInputStream
		// throw an IOException.
		connection.setRequestProperty("X-Auth-Token", token);
		try (InputStream in = connection.getInputStream()) {
			// The whole body is read, decoded as UTF-8 and must be a single JSON object.
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	static void googleAccount(String email, String token) {
		AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account(email, "com.google");
		shadowOf(accountManager).addAccount(account);
		// The token is stored for the "oauth2:email" token type on this account.
		accountManager.setAuthToken(account, "oauth2:email", token);
	}

	static void type(Activity activity, Object... idsAndTexts) {
		// Even indexes hold view ids and odd ones their texts; an odd number of arguments throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	/** Taps the button and returns the toast, once the progress dialog is gone; the screen stays. */
	static String tapAndAwaitToast(final Activity activity, int button) throws Exception {
		// The toast count is taken before the tap so that only a new toast ends the wait.
		final int toasts = ShadowToast.shownToastCount();
		activity.findViewById(button).performClick();
		// It also waits for the progress dialog to close, so the request is over before the screen
		// is checked.
		waitFor("a toast", () -> ShadowToast.shownToastCount() > toasts
				&& (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
		assertFalse(activity.isFinishing());
		// A refused attempt must start no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the button and waits until the screen hands over to MainActivity with a session. */
	static void tapAndAwaitMain(final Activity activity, int button) throws Exception {
		activity.findViewById(button).performClick();
		// Finishing marks that the screen has handed over, so the started intent can be checked
		// next.
		waitFor("the main screen", () -> activity.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(UserSessionManager.getInstance(activity).isUserLoggedIn());
	}
}

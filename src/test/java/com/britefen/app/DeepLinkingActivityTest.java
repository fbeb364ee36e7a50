/*
 * Follows an install referral through the app. The install receiver's referrer extra leads to
 * DeepLinkingActivity, then to MainActivity and the welcome screen. After a Google sign-in there,
 * the next MainActivity start opens ReferrerActivity. The test then signs in as the referring
 * friend to check the credit on the server. Each step builds the activity named by the last
 * started intent.
 */
package com.britefen.app;

import android.content.Intent;
import android.widget.TextView;

import com.britefen.app.async.InstallReceiver;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.utils.CrockfordBase32;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DeepLinkingActivityTest extends AppTest {

	/**
	 * A friend's invite link installs the app: after a Google sign-in the referral screen shows,
	 * and the friend is credited on the server with the invite code the sign-in sent.
	 */
	@Test
	public void installReferrerShowsReferralAfterSignInAndSendsInviteCode() throws Exception {
		String friend = WelcomeActivityTest.newAccount();
		// The invite code is the friend's username encoded with CrockfordBase32.
		String code = new CrockfordBase32().encodeToString(friend);
		// The referrer is URL-encoded, as the install broadcast delivers it, with the target
		// activity and its query in one value.
		new InstallReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("referrer",
				URLEncoder.encode("ReferrerActivity?friend=" + friend + "&bonus=Rs.100&code=" + code, "UTF-8")));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Robolectric.buildActivity(DeepLinkingActivity.class, next).setup();
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		Robolectric.buildActivity(MainActivity.class, next).setup();
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
		// WelcomeActivityTest's helpers prepare the Google account that the sign-in button uses,
		// then tap it and wait for MainActivity.
		WelcomeActivityTest.googleAccount("lena@example.com", "ya29.stub-lena-at-example.com");
		WelcomeActivityTest.tapAndAwaitMain(welcome, R.id.google_sign_in);

		Robolectric.buildActivity(MainActivity.class).setup();
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ReferrerActivity.class.getName(), next.getComponent().getClassName());
		ReferrerActivity referrer = Robolectric.buildActivity(ReferrerActivity.class, next).setup().get();
		// Only the first letter of the friend's name is capitalised, and the bonus text appears as
		// given in the link.
		assertEquals("You have been referred by " + Character.toUpperCase(friend.charAt(0)) + friend.substring(1)
				+ ". You have received Rs.100 in your acme chat account.",
				((TextView) referrer.findViewById(R.id.message)).getText().toString());

		// newAccount's accounts use the password secret-1, so the friend can be signed in to read
		// the balance.
		signIn(friend, "secret-1");
		String token = UserSessionManager.getInstance(RuntimeEnvironment.getApplication()).getActiveUser().getToken();
		// The balance must be exactly 100, so an account credited twice would fail here too.
		assertEquals(100, WelcomeActivityTest.get("https://api.backend.example/cashback", token).getInt("balance"));
	}
}

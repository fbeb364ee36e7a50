/*
 * Checks the account page inside MainActivity: the signed-in user's name, a cashback line matching
 * what the server reports, and where each page button and two settings rows lead. youPage finds
 * the page among the support fragments. serverCashback asks the server directly with the active
 * user's token, so the expected text is derived rather than fixed and a sign-in must come first.
 */
package com.britefen.app.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britefen.app.AboutActivity;
import com.britefen.app.AppTest;
import com.britefen.app.ChatActivity;
import com.britefen.app.FriendsActivity;
import com.britefen.app.MainActivity;
import com.britefen.app.R;
import com.britefen.app.SettingsActivity;
import com.britefen.app.security.UserSessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountFragmentTest extends AppTest {
	private static View youPage(MainActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			// Returns the first AccountFragment's view; if MainActivity added none the result is
			// null and the caller fails at findViewById.
			if (fragment instanceof AccountFragment) return fragment.getView();
		}
		return null;
	}

	/** The active user's cashback as the server reports it when asked again with the user's token. */
	private static JSONObject serverCashback() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("https://api.botplatform.example/cashback").openConnection();
		connection.setRequestProperty("X-Auth-Token", UserSessionManager.getInstance(RuntimeEnvironment.getApplication())
				.getActiveUser().getToken());
		try (InputStream in = connection.getInputStream()) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// response body as one token for JSONObject.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	@Test
	public void showsNameAndPositiveCashback() throws Exception {
		signIn("asha", "asha-pass-1");
		JSONObject server = serverCashback();
		assertTrue(server.getDouble("balance") > 0);
		View page = youPage(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals("Asha Rao", ((TextView) page.findViewById(R.id.name)).getText().toString());
		final TextView cashback = (TextView) page.findViewById(R.id.cashback);
		// The expected text is built from the server's values using Java's double text: balance
		// 12.5 with currency INR gives "Cashback : 12.5 INR".
		String expected = "Cashback : " + server.getDouble("balance") + " " + server.getString("currency");
		waitFor("cashback", () -> cashback.getText().toString().equals(expected));
	}

	@Test
	public void zeroCashbackShowsZero() throws Exception {
		signIn("britefen", "britefen-pass-1");
		View page = youPage(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals("Britefen Team", ((TextView) page.findViewById(R.id.name)).getText().toString());
		final TextView cashback = (TextView) page.findViewById(R.id.cashback);
		// With a zero balance the expected line carries no currency part.
		waitFor("cashback", () -> cashback.getText().toString().equals("Cashback : 0.0"));
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		signIn("asha", "asha-pass-1");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup buttons = (ViewGroup) ((ViewGroup) youPage(activity)).getChildAt(0);
		// Entry i is checked by clicking child 3 + i; null marks the button that shows the invite
		// dialog instead of starting an activity.
		Class<?>[] opened = {FriendsActivity.class, null, ChatActivity.class, SettingsActivity.class, AboutActivity.class};
		for (int i = 0; i < opened.length; i++) {
			buttons.getChildAt(3 + i).performClick();
			if (opened[i] != null) {
				// getNextStartedActivity removes the intent it returns, so each click is matched
				// against its own start.
				assertEquals(opened[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			}
		}
		// Showing the dialog is a fragment transaction posted to the main looper, so the looper is
		// idled before the tag lookup.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(activity.getFragmentManager().findFragmentByTag(ShareDialogFragment.class.getName()));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The settings rows are siblings of the toolbar in its parent, so children 1 and 2 are the
		// rows after it.
		ViewGroup items = (ViewGroup) settings.findViewById(R.id.tool_bar).getParent();
		items.getChildAt(1).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals("Acme Chat", ((TextView) about.findViewById(R.id.name)).getText().toString());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		items.getChildAt(2).performClick();
		// The second row starts a screen whose user extra is helpdesk.
		assertEquals("helpdesk", shadowOf(settings).getNextStartedActivity().getStringExtra("user"));
	}
}

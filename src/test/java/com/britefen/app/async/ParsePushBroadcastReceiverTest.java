/*
 * Drives push handling end to end under Robolectric. push imitates the Parse router's RECEIVE
 * broadcast and idles the main looper, so the receiver has run before the test goes on. The first
 * test checks that one push is both stored as a notification row and shown as a system
 * notification that opens the main screen on its notify tab. It also checks that a repeat of the
 * same JSON is neither stored nor shown again. The second test checks that a settings push
 * refreshes session preferences and that the next notification obeys them.
 */
package com.britefen.app.async;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.britefen.app.AppTest;
import com.britefen.app.MainActivity;
import com.britefen.app.db.DBHelper;
import com.britefen.app.security.UserSessionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ParsePushBroadcastReceiverTest extends AppTest {
	/** Delivers a push as Parse's push router does: a RECEIVE broadcast with the com.parse.Data JSON. */
	public static void push(String json) {
		// setPackage limits delivery to this app's receivers, so only the app's own push receiver
		// gets the intent.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
				.setPackage("com.britefen.app").putExtra("com.parse.Data", json));
		// Broadcasts are delivered on the main looper; idling it runs onReceive now, so callers
		// can assert or wait right after push returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushIsStoredAndNotifiedAndARepeatIgnored() throws Exception {
		signIn("asha", "asha-pass-1");
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final ShadowNotificationManager notifications = shadowOf(manager);
		String json = "{\"alert\":\"Flat 10% off at Green Cross\",\"notificationClass\":\"com.britefen.app.DetailsActivity\","
				+ "\"largeImage\":\"https://api.botplatform.example/images/vitamins-offer.png\"}";
		push(json);
		waitFor("notification", () -> notifications.size() == 1);

		com.britefen.app.model.Notification stored = DBHelper.getInstance(app).getRecentNotification();
		assertEquals(json, stored.getContent());
		assertEquals("com.britefen.app.NOTIFICATION", stored.getType());
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals("Flat 10% off at Green Cross", shown.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("notify", open.getStringExtra("tab"));

		// Clearing the shown notifications first lets the size check below prove that the repeat
		// made no new one, instead of counting the earlier notification.
		manager.cancelAll();
		push(json);
		// One row out of a page of up to 20 shows the duplicate was not saved a second time.
		assertEquals(1, DBHelper.getInstance(app).getNotifications(0, 20).size());
		assertEquals(0, notifications.size());
	}

	@Test
	public void settingsPushesRefreshPreferencesThatTheNextNotificationFollows() throws Exception {
		signIn("britefen", "britefen-pass-1");
		Application app = RuntimeEnvironment.getApplication();
		final UserSessionManager session = UserSessionManager.getInstance(app);
		session.updatePreference("COUNTRY", "united_states");
		// get() blocks until the task ends, so the country is sent before the settings push below
		// triggers a fetch.
		new PreferenceAsyncTask(app, "COUNTRY", "united_states").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();

		push("{\"alert\":\"Settings updated\",\"updateSettings\":\"true\",\"updateHomeCategories\":\"true\"}");
		// Each wait targets a value that only the requested refresh sets: vibration turned off,
		// then the pharmacy home category with its place map.
		waitFor("settings", () -> "false".equals(session.getPreference("NOTIFICATION_VIBRATE")));
		waitFor("home categories", () -> "pharmacy".equals(session.getPreference("HOME_CATEGORIES")));
		assertEquals("{\"pharmacy\":\"ChIJhudsonRx-NYC01\"}", session.getPreference("HOME_CATEGORIES_PLACE_MAP"));

		push("{\"alert\":\"Your order has shipped\"}");
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// The mask keeps only the sound and vibrate bits. Sound alone equals DEFAULT_SOUND, while
		// sound plus vibrate would not, so this proves the fetched vibrate=false was applied.
		assertEquals(Notification.DEFAULT_SOUND, shown.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
	}
}

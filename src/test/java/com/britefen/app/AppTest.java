/*
 * Shared setup for the app's Robolectric tests. A static block routes https URLs through the
 * platform's OkHttp handler. resetSingletons empties each cached static instance by reflection
 * before every test and rebuilds Parse, and awaitParseCalls holds each test open until Parse's
 * executors and the main looper stay idle. The helpers sign a user in the way the app does and
 * poll conditions while running the main looper, so subclasses can drive activities and then
 * waitFor the asynchronous results.
 */
package com.britefen.app;

import android.content.Context;
import android.os.Looper;

import com.android.okhttp.HttpsHandler;
import com.android.okhttp.internal.tls.OkHostnameVerifier;
import com.britefen.app.async.AutoCompleteListener;
import com.britefen.app.db.DBHelper;
import com.britefen.app.http.ServiceClient;
import com.britefen.app.http.XHttpClient;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.service.ParseService;
import com.britefen.app.service.SearchService;
import com.britefen.app.utils.DrawableManager;
import com.facebook.Session;
import com.parse.Parse;
import com.parse.ParseUser;

import org.apache.http.util.EntityUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import bolts.Task;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: each test starts with fresh singletons, Facebook session and Parse, as
 * they keep the context of the test that made them; background work is awaited on the main
 * looper.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
	static {
		// As on Android, https URL connections are the platform's OkHttp ones: the JDK's would turn
		// the Facebook SDK's chunked GET requests into a write and fail.
		URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsHandler() : null);
		// Every HttpsURLConnection then checks host names with OkHostnameVerifier, as on the
		// platform.
		HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
	}

	@Before
	public void resetSingletons() throws Exception {
		// The field names must match each class's private static exactly; if one is renamed,
		// getDeclaredField throws NoSuchFieldException and every test fails in setup.
		clear(UserSessionManager.class, "userSessionManager");
		clear(DBHelper.class, "dbHelper");
		clear(XHttpClient.class, "xHttpClient");
		clear(ServiceClient.class, "instance");
		clear(SearchService.class, "searchService");
		clear(DrawableManager.class, "drawableManager");
		clear(AutoCompleteListener.class, "autoCompleteListener");
		clear(EventBus.class, "defaultInstance");
		// Both Session statics are cleared: the active session and the context it was stored with.
		clear(Session.class, "activeSession");
		clear(Session.class, "staticContext");
		// Parse offers no public reset, so its private static destroy is invoked, and only then is
		// the ParseService field cleared and rebuilt.
		Method destroy = Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
		clear(ParseService.class, "parseService");
		// Built again after destroy, so each test starts with a ParseService made from this test's
		// application.
		ParseService.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Lets the Parse calls the test started end within it: an answer coming later would run its
	 * callback in the next test's Parse, where a login ends that test's own session (a login ends
	 * the earlier sessions of the same installation).
	 */
	@After
	public void awaitParseCalls() throws Exception {
		// Reads Parse's private network executor by reflection; the casts here and below hold only
		// while both executors are ThreadPoolExecutors.
		Field field = Class.forName("com.parse.ParseRequest").getDeclaredField("NETWORK_EXECUTOR");
		field.setAccessible(true);
		ThreadPoolExecutor network = (ThreadPoolExecutor) field.get(null);
		ThreadPoolExecutor background = (ThreadPoolExecutor) Task.BACKGROUND_EXECUTOR;
		// A one-element array, so the lambda can keep a mutable count of consecutive idle checks.
		int[] quiet = {0};
		waitFor("the test's Parse calls", () -> {
			boolean idle = network.getActiveCount() == 0 && network.getQueue().isEmpty()
					&& background.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
			// Example: checks that find the executors idle, busy, idle, idle give counts 1, 0, 1,
			// 2, and only the fourth check ends the wait.
			quiet[0] = idle ? quiet[0] + 1 : 0;
			return quiet[0] > 1; // idle at two checks in a row, not between two steps of a call
		});
	}

	/**
	 * Nulls a private static field; cls must declare it itself, since getDeclaredField does not
	 * see inherited fields.
	 */
	private static void clear(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Does what a sign-in does: the token from /api/login and the details from /api/userDetails,
	 * stored as the session.
	 */
	public static void signIn(String username, String password) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The same credentials body is posted to both endpoints; only the second call carries the
		// token.
		String json = new JSONObject().put("username", username).put("password", password).toString();
		// getString throws JSONException if access_token is absent, which fails the calling test
		// at once.
		String token = new JSONObject(EntityUtils.toString(XHttpClient.getInstance(context)
				.executeHttpPostRequest("/api/login", json, null).getEntity())).getString("access_token");
		JSONObject details = new JSONObject(EntityUtils.toString(XHttpClient.getInstance(context)
				.executeHttpPostRequest("/api/userDetails", json, token).getEntity()));
		UserSessionManager session = UserSessionManager.getInstance(context);
		// name, email and mobile must all be present in the details reply, or getString throws.
		session.saveUser(username, password, details.getString("name"), details.getString("email"),
				details.getString("mobile"));
		// The token is stored twice, against the saved user and in the login session.
		session.updateToken(username, token);
		session.createUserLoginSession(username, username, password, token);
	}

	/** signIn, then the Parse login that MainActivity's first run makes. */
	public static void signInWithParse(String username, String password) throws Exception {
		signIn(username, password);
		// Parse gets the active user that signIn has just stored, so signIn must have succeeded
		// first.
		ParseService.getInstance(RuntimeEnvironment.getApplication())
				.signUpAndLogin(UserSessionManager.getInstance(RuntimeEnvironment.getApplication()).getActiveUser());
		// The Parse login ends on other threads, so the main looper is pumped until a current
		// ParseUser exists.
		waitFor("the Parse login", () -> ParseUser.getCurrentUser() != null);
	}

	/** Runs the main looper until the condition holds; fails after 30 seconds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Wall-clock deadline of 30000 ms with a 50 ms sleep per round: roughly 600 checks at most
		// before fail.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Idling first runs callbacks posted to the main thread, so the condition sees results
			// delivered there.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}
}

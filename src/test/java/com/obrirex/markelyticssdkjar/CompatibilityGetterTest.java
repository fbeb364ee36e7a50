/*
 * Calls ObrirexSDK.getCompatibility against the survey host seeded for "dev42"/"app7" and records
 * what the registered SurveyListener receives. Online, the answer arrives later, so the test waits
 * for it. Once the shadowed ConnectivityManager reports a disconnected Wi-Fi network, the same
 * call reports "no_internet" before it returns. The listener is registered on ObrirexSDK.instance,
 * which the test uses only after init.
 */
package com.obrirex.markelyticssdkjar;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.britefen.app.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CompatibilityGetterTest extends AppTest {
	@Test
	public void answerPassedOnAndNoConnectionReported() throws Exception {
		// Only the two callbacks under test append here, each with a prefix, so a wrong callback
		// shows up in the compared list.
		final List<String> received = new ArrayList<>();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ObrirexSDK.init("dev42", "app7", activity);
		ObrirexSDK.instance.registerListener(new ObrirexSDK.SurveyListener() {
			public void surveyTriedToLoad(String result) {}
			public void onSurveyClosed(String result) {}
			public void onQuestionReceived(String result) {}
			public void onNoInternetConnection(String result) { received.add("offline: " + result); }
			public void onCompatibilityReceived(String result) { received.add("answer: " + result); }
		});

		// the seeded survey of dev42/app7 targets the countries IN and US
		ObrirexSDK.getCompatibility(new JSONObject().put("country", "US"));
		// The answer comes back asynchronously, so the test waits until the listener has recorded
		// something before it compares.
		waitFor("the answer", () -> !received.isEmpty());
		assertEquals(Arrays.asList("answer: compatible"), received);

		received.clear();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// ShadowNetworkInfo.newInstance takes the detailed state, the type, the subtype,
		// availability and the state. Both states are DISCONNECTED, so the device is offline
		// although a Wi-Fi network exists.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		ObrirexSDK.getCompatibility(new JSONObject().put("country", "US"));
		// No wait comes before this check, so the offline answer must be delivered synchronously
		// during the call.
		assertEquals(Arrays.asList("offline: no_internet"), received);
	}
}

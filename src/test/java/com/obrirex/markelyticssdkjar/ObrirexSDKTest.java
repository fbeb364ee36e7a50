/*
 * Tests ObrirexSDK against the stub survey host, whose recorded requests are read back from
 * stubs/.run/state.json. init must add a hit whose query device is the manufacturer and model
 * joined by a space. An openlink: URL in the survey WebView whose target no installed app handles
 * must start no activity.
 */
package com.obrirex.markelyticssdkjar;

import android.app.Activity;
import android.webkit.WebViewClient;

import com.britefen.app.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ObrirexSDKTest extends AppTest {
	@Test
	public void initRecordsTheHitWithTheDeviceName() throws Exception {
		ShadowBuild.setManufacturer("Google");
		ShadowBuild.setModel("Pixel 7");
		// Counting before init lets the test pass even when earlier runs left hits for the same
		// device name.
		int before = hits("Google Pixel 7");
		ObrirexSDK.init("dev42", "app7", Robolectric.buildActivity(Activity.class).setup().get());
		waitFor("the hit on the survey host", () -> hits("Google Pixel 7") > before);
	}

	@Test
	public void surveyLinkThatNoAppOpensIsPassedOver() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With activity checking on, Robolectric throws ActivityNotFoundException for an intent
		// that nothing resolves, as a device would. The SDK has to absorb it for the assertion to
		// be reached.
		shadowOf(activity.getApplication()).checkActivities(true);
		ObrirexSDK.init("dev42", "app7", activity);
		ObrirexSDK.tryLoadSurvey(new JSONObject());
		WebViewClient client = shadowOf(ObrirexSDK.webView).getWebViewClient();

		// The target follows "openlink:" URL-encoded, here as nosuchapp%3A%2F%2Fpage.
		client.shouldOverrideUrlLoading(ObrirexSDK.webView, "openlink:" + URLEncoder.encode("nosuchapp://page", "utf-8"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static int hits(String device) throws Exception {
		JSONArray hits = new JSONObject(Files.readString(Paths.get("stubs/.run/state.json")))
				.getJSONArray("surveyHits");
		int count = 0;
		for (int i = 0; i < hits.length(); i++) {
			// optString gives an empty string for a hit with no device, so such hits are never
			// counted.
			count += device.equals(hits.getJSONObject(i).getJSONObject("query").optString("device")) ? 1 : 0;
		}
		return count;
	}
}

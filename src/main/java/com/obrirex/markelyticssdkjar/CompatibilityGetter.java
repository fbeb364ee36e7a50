/*
 * Asks the backend, off the calling thread, whether this app and SDK version are compatible, and
 * hands the reply text to the shared listener on the UI thread. run builds a GET URL from the
 * SDK's static settings plus the extra JSON parameters, then starts a worker thread that fetches
 * it and posts any non-null reply through the context's runOnUiThread. When offline, it reports
 * "no_internet" at once on the calling thread. A listener that is still null is tolerated by
 * catching the NullPointerException in both paths.
 */
package com.obrirex.markelyticssdkjar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class CompatibilityGetter implements Runnable {
	/**
	 * Extra query parameters, turned into text by jsonToString and appended after respondent_id.
	 */
	private final JSONObject jsonObject;

	CompatibilityGetter(JSONObject object) {
		jsonObject = object;
	}

	public void run() {
		if (ObrirexSDK.isOnline(ObrirexSDK.myContext)) {
			final String url = ObrirexSDK.domain + "/compatibility/" + ObrirexSDK.devId + "/mobile/" + ObrirexSDK.appId + "?mobile_sdk=" + ObrirexSDK.sdkVer + "&respondent_id=" + ObrirexSDK.userId + ObrirexSDK.jsonToString(jsonObject);
			Thread t = new Thread(new Runnable() {
				public void run() {
					// Blocks only this worker thread: run has already returned after start, so the
					// caller never waits on the network.
					final String result = getCompatibility(url);
					// nothing is reported when the host could not be read
					if (result != null) {
						ObrirexSDK.myContext.runOnUiThread(new Runnable() {
							public void run() {
								try {
									ObrirexSDK.mListener.onCompatibilityReceived(result);
								}
								catch (NullPointerException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			});
			t.start();
		}
		else {
			try {
				ObrirexSDK.mListener.onNoInternetConnection("no_internet");
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	// the host answers with the plain text body "compatible" or "not_compatible"
	private static String getCompatibility(String _stringUrl) {
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			URL url = new URL(_stringUrl);
			con = (HttpURLConnection) url.openConnection();
			// Each timeout is 60000 ms, so an unresponsive host can hold the worker for up to two
			// minutes before the null result.
			con.setConnectTimeout(60000);
			con.setReadTimeout(60000);
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.connect();
			is = con.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			// readLine drops line breaks, so a body spread over several lines comes back joined
			// without separators.
			while ((line = reader.readLine()) != null) {
				body.append(line);
			}
			return body.toString();
		} catch (Throwable t){
			t.printStackTrace();
			return null;
		} finally {
            // Each close has its own try, so a null stream after a failed connect, or a failing
            // close, never skips the disconnect or replaces the returned value.
            try { is.close(); } catch (Throwable ignore) {}
            try { con.disconnect(); } catch (Throwable ignore) {}
		}
	}
}

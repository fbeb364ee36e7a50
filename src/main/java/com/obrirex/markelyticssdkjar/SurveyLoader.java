/*
 * Builds the survey web view while the device is online and otherwise reports "no_internet" to the
 * listener. The view is sized from ObrirexSDK.width and height and loads the distribution URL with
 * the respondent id and the caller's extra parameters. Page events go to a SurveyWebViewClient,
 * and the view stays invisible until showSurveyForm is called.
 */
package com.obrirex.markelyticssdkjar;

import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

class SurveyLoader implements Runnable {
	private final JSONObject jsonObject;

	SurveyLoader(JSONObject object) {
		jsonObject = object;
	}

	public void run() {
		if (ObrirexSDK.isOnline(ObrirexSDK.myContext)) {
			ObrirexSDK.webView = new WebView(ObrirexSDK.myContext);
			CookieManager.getInstance().setAcceptCookie(true);
			try{
			    String cookie = ObrirexSDK.getCookie(ObrirexSDK.domain);
			    Log.e("cookie", cookie == null ? "none" : "set");
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			

			WebSettings webSettings = ObrirexSDK.webView.getSettings();
			webSettings.setDomStorageEnabled(true);
			// Remote debugging of web content is switched on only for debuggable builds of the
			// host app.
			if ((ObrirexSDK.myContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
			ObrirexSDK.webView.setVisibility(View.INVISIBLE);

			ViewGroup.LayoutParams webViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The margin is 10% of the shorter side; it is used as the left and top offset and
			// taken off the size, so the view reaches the right and bottom edges. For 1080 x 1920
			// the margin is 108, giving a 972 x 1812 view at (108, 108).
			int webViewSize = Math.min(ObrirexSDK.width, ObrirexSDK.height);
			webViewParams.width = (int) (ObrirexSDK.width - 0.1f * webViewSize);
			webViewParams.height = (int) (ObrirexSDK.height - 0.1f * webViewSize);

			ObrirexSDK.webView.setX(0.1f * webViewSize);
			ObrirexSDK.webView.setY(0.1f * webViewSize);
			ObrirexSDK.webView.setLayoutParams(webViewParams);
			ObrirexSDK.webView.getSettings().setJavaScriptEnabled(true);
		
			
			// Each extra parameter from jsonToString already starts with "&", so they follow
			// respondent_id directly.
			ObrirexSDK.webView.loadUrl(ObrirexSDK.domain + "/distribution/" + ObrirexSDK.devId + "/mobile/" + ObrirexSDK.appId + "?mobile_sdk=" + ObrirexSDK.sdkVer + "&respondent_id=" + ObrirexSDK.userId + ObrirexSDK.jsonToString(jsonObject));

			ObrirexSDK.webView.setBackgroundColor(Color.TRANSPARENT);
			ObrirexSDK.viewGroup.addView(ObrirexSDK.webView);
			
			ObrirexSDK.webView.setWebViewClient(new SurveyWebViewClient(this));
		}
		else {
			try {
				// With no listener set, the NullPointerException is caught and only printed.
				ObrirexSDK.mListener.onNoInternetConnection("no_internet");
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
}

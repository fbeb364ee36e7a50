/*
 * Starts the survey library with two identifiers and registers a listener that prints each
 * callback. It then asks for a compatibility check, passing the device's country. When the answer
 * is "compatible", the listener asks the library to load a survey with the same parameters and
 * prints the URL of the first WebView in the window's view tree. The params field is shared
 * between onCreate and the listener, so it is filled before getCompatibility is called.
 */
package com.obrirex.markelyticssdkjar.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obrirex.markelyticssdkjar.ObrirexSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A host app's part: starts the survey library, listens to it, asks whether a survey can be shown
 * to this respondent and, if so, tries to load one. Every callback is printed, and so is the
 * address of the survey web view that tryLoadSurvey puts on the screen.
 */
public class SurveyExampleActivity extends Activity {
	/**
	 * Written in onCreate before the compatibility request and read later by the listener; if
	 * building it throws, it stays null.
	 */
	private JSONObject params;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ObrirexSDK.init("dev42", "app7", this);
		ObrirexSDK.instance.registerListener(new ObrirexSDK.SurveyListener() {
			public void surveyTriedToLoad(String result) {
				System.out.println("surveyTriedToLoad: " + result);
			}

			public void onSurveyClosed(String result) {
				System.out.println("onSurveyClosed: " + result);
			}

			public void onQuestionReceived(String result) {
				System.out.println("onQuestionReceived: " + result);
			}

			public void onNoInternetConnection(String result) {
				System.out.println("onNoInternetConnection: " + result);
			}

			public void onCompatibilityReceived(String result) {
				System.out.println("onCompatibilityReceived: " + result);
				// Only the exact answer "compatible" leads to a load; any other answer is only
				// printed.
				if (result.equals("compatible")) {
					ObrirexSDK.tryLoadSurvey(params);
					System.out.println("survey web view: " + findWebView(getWindow().getDecorView()).getUrl());
				}
			}
		});

		try {
			params = new JSONObject().put("country", getResources().getConfiguration().locale.getCountry());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ObrirexSDK.getCompatibility(params);
	}

	/**
	 * Depth-first search that returns the view itself if it is a WebView, else the first match
	 * among its children in child order, else null.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

/*
 * Turns the survey page's navigation into SDK actions. The page signals results by loading URLs
 * with custom schemes, which shouldOverrideUrlLoading splits on ":". These store the respondent
 * id, log, close the view with a result code, confirm a cancel, forward question text or open
 * links. Plain http and https pages load in the same view and set isSint, which stops the loaded
 * callback until WebViewRemover resets it. Load completion and load errors both go to
 * surveyTriedToLoad.
 */
package com.obrirex.markelyticssdkjar;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

class SurveyWebViewClient extends WebViewClient {
	private final SurveyLoader loader;

	SurveyWebViewClient(SurveyLoader loader) {
		this.loader = loader;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		try {
			// Pages loaded after leaving the survey do not report "loaded" again.
			if (!ObrirexSDK.isSint) { 
				ObrirexSDK.mListener.surveyTriedToLoad("loaded");
			}
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)  {
		try {
			// The failure is reported as "Error <code> : <description>".
			ObrirexSDK.mListener.surveyTriedToLoad("Error " + errorCode + " : " + description);
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

    	// params[0] is the scheme, and params[1] and params[2] are the parts after the first and
    	// second colon; for example "setrespondentid:42" stores 42.
    	String params[] = url.split(":");
		// Once the view has left the survey host, custom schemes are ignored and only http and
		// https loads go ahead; returning true always stops WebView from handling the URL itself.
		if (!isSurveyPage(view)) {
			if (params[0].equals("http") || params[0].equals("https")) {
				ObrirexSDK.isSint = true;
				ObrirexSDK.webView.loadUrl(url);
			}
			return true;
		}
		// Storing the id under surveyUserId lets init read it on the next start, and userId
		// updates the current session.
		if (params[0].equals("setrespondentid")) {
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(ObrirexSDK.myContext);
	        SharedPreferences.Editor editor = sPrefs.edit();
	        editor.putString("surveyUserId", params[1]);
	        editor.commit();
	        
	        ObrirexSDK.userId = params[1];
		}
		else if (params[0].equals("log")) {
			Log.e("webview log", params[1]);
		}
		else if (url.equals("hidewebview:terminated")) {
			ObrirexSDK.removeWebView(params[1]);
		}
		else if (url.equals("hidewebview:audience")) {
			try {
				ObrirexSDK.mListener.surveyTriedToLoad(params[1]);
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		else if (url.equals("hidewebview:success:researcher")) {
			ObrirexSDK.removeWebView(params[1] + ":" + params[2]);
		}
		else if (url.equals("hidewebview:success:developer")) {
			ObrirexSDK.removeWebView(params[1] + ":" + params[2]);
		}
		else if (url.equals("hidewebview:canceled")) {
			ObrirexSDK.removeWebView(params[1]);
		}
		else if (url.equals("hidewebview:canceled_pressed")) {
			// With the alert on, the page's canceledOk() runs only after Yes, and No leaves the
			// survey open; with it off, canceledOk() runs at once.
			if (ObrirexSDK.doShowAlert) {
				new AlertDialog.Builder(ObrirexSDK.myContext)
			        .setMessage(ObrirexSDK.alertText)
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	ObrirexSDK.webView.loadUrl("javascript:canceledOk()");
			            }
			        })
			        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	
			            }
			        })
			        .setIcon(android.R.drawable.ic_dialog_alert)
			         .show();
			}
			else {
				ObrirexSDK.webView.loadUrl("javascript:canceledOk()");
			}
		}
		else if (url.equals("hidewebview:wrong_id")) {
			try {
				ObrirexSDK.mListener.surveyTriedToLoad(params[1]);
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		else if (url.contains("surveyQuestionsText")) {
			try {
				String questionText[] = url.split(":");
				ObrirexSDK.mListener.onQuestionReceived(questionText[1]);
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		else if (params[0].equals("openlink")) {
			try {
				// Passes the decoded target to the system so it opens outside the survey; if no
				// app can handle it, the error is only printed.
				ObrirexSDK.myContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(params[1], "utf-8"))));
			} 
			catch (UnsupportedEncodingException | ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		else if (params[0].equals("cintlink")) {
			try {
				// Loads the decoded URL in the survey view itself and marks the view as showing
				// non-survey content.
				ObrirexSDK.isSint = true;
				ObrirexSDK.webView.loadUrl(URLDecoder.decode(params[1], "utf-8"));
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else if (params[0].equals("http") || params[0].equals("https")) {
			ObrirexSDK.isSint = true;
			ObrirexSDK.webView.loadUrl(url);
		}
		return true;
    }

    /**
     * True when the current URL equals the domain or continues it with "/" or "?", so a host that
     * only begins with the same text does not match; no loaded page gives false.
     */
    private static boolean isSurveyPage(WebView view) {
    	String current = view.getUrl();
    	String base = ObrirexSDK.domain;
    	return current != null && (current.equals(base) || current.startsWith(base + "/") || current.startsWith(base + "?"));
    }


}

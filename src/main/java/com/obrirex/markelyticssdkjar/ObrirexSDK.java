/*
 * Holds the survey SDK's shared static state and its entry points. init stores the developer, app
 * and saved respondent ids, and adds a full-screen RelativeLayout over the host activity. It also
 * tracks that layout's size and sends a one-off hit request in the background with the SDK
 * version, country and device name. tryLoadSurvey then builds a hidden WebView through
 * SurveyLoader, and showSurveyForm slides it in. Custom URLs from the page, handled in
 * SurveyWebViewClient, call removeWebView, which ends in WebViewRemover. init must run before any
 * other call, every view change is posted to the activity's UI thread, and results reach the host
 * only through the one registered SurveyListener.
 */
package com.obrirex.markelyticssdkjar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObrirexSDK {

	/**
	 * Callbacks the host receives, each with a string: "loaded" or an error text on load, the
	 * page's close code, the question text, or "no_internet".
	 */
	public interface SurveyListener {
		void surveyTriedToLoad(String result);
		void onSurveyClosed(String result);
		void onQuestionReceived(String result);
		void onNoInternetConnection(String result);
		void onCompatibilityReceived(String result);
	}
	
	/**
	 * Only one listener is kept, and registering replaces any earlier one; each call site catches
	 * the NullPointerException raised when none is set.
	 */
	static SurveyListener mListener = null;
	/**
	 * This is an instance method, so it is reached through ObrirexSDK.instance after init has
	 * created it, but it sets the shared static field.
	 */
	public void registerListener(SurveyListener listener) {
		mListener = listener;
	}
	
	/**
	 * Full-screen overlay created in init; SurveyLoader adds the web view to it and WebViewRemover
	 * takes it out again.
	 */
	static RelativeLayout viewGroup;
	/**
	 * The current survey view; each tryLoadSurvey replaces it with a new one, and WebViewRemover
	 * destroys it.
	 */
	static WebView webView;
	static Activity myContext;
	static ImageButton surveyButton;
	/**
	 * Guards every use of surveyButton in showSurveyForm, removeSurvey and WebViewRemover.
	 */
	static boolean isButtonShown;
	static boolean isSint; // true while a page other than the survey itself is loaded in the web view
	public static ObrirexSDK instance = null;
	
	/**
	 * Size in pixels: first the display size, then the overlay's laid-out size from the layout
	 * listener; SurveyLoader derives the web view's margin and size from these values.
	 */
	static int width;
	static int height;
	
	/**
	 * Sent as mobile_sdk with both the hit request and the survey URL.
	 */
	static String sdkVer = "1.1.9_android";
	
	/**
	 * Read by the canceled_pressed handler in SurveyWebViewClient; when doShowAlert is false the
	 * cancel is confirmed with no dialog.
	 */
	static String alertText = "Are you sure?";
	static boolean doShowAlert = true;

	/** DO NOT CHANGE **/
	static String domain = "http://survey-host.example";
	
	static String devId;
	static String appId;
	/**
	 * Sent as respondent_id; it is replaced whenever the page sends setrespondentid.
	 */
	static String userId;

	/** This method initializes the SDK <br>
	 *  _devId - your developer id <br>
	 *  _appId - your application platform id <br>
	 *  _context - the activity the survey views are added to <br> **/
	public static void init(String _devId, String _appId, Activity _context) {
		// The instance is created once, but a later call re-reads the ids and adds a further
		// overlay.
		if (instance == null) {
			instance = new ObrirexSDK();
		}
		
		// Stays empty until the survey page has stored an id through setrespondentid.
		userId = PreferenceManager.getDefaultSharedPreferences(_context).getString("surveyUserId", "");
		devId = _devId;
		appId = _appId;
		myContext = _context;
		
		// register as layout listener on mainView and wait to be displayed
		
		
		myContext.runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				// The display size seeds width and height before the overlay has had a layout
				// pass.
				Display display = myContext.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				width = size.x;
				height = size.y;
				viewGroup = new RelativeLayout(myContext);
				// addContentView stacks the overlay above the activity's own content, filling the
				// window both ways.
				myContext.addContentView(viewGroup, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}
		});

		
		// Each layout pass overwrites width and height with the overlay's real size, so a survey
		// view made later fits the area actually given to the overlay.
		ViewTreeObserver viewTreeObserver = viewGroup.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
		    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    	@Override 
		        public void onGlobalLayout() {
		    		width = viewGroup.getWidth();
					height = viewGroup.getHeight();
		        }
		    });
		}
		
		// Device and country are read on the calling thread; the request runs on a new thread
		// because Android does not allow network access on the main thread.
		final String device = getDeviceName();
		final String countryCode = myContext.getResources().getConfiguration().locale.getCountry();
		Thread t = new Thread(new Runnable() {
		    public void run() {
				// Only the device name is URL-encoded; the ids and the country code are added as
				// they are.
				String url = domain + "/misc/hit/" + devId + "/mobile/" + appId + "?mobile_sdk=" + sdkVer + "&country=" + countryCode + "&device=" + URLEncoder.encode(device);
				sendInitInfo(url);
		    }
		});
		t.start();
	}

	
	/**  Use this method if you want to change the default alert text
	 * It appears when the survey page asks to cancel the survey
	 * By default the text is "Are you sure?" 
	 */
	public static void setAlertText(String _text) {
		// An empty string is ignored, so the previous text stays.
		if (!_text.equals("")) {
			alertText = _text;
		}
	}
	
	/** Use this method if you want to disable the alert window
	 * By default showAlert is set to true 
	 */  
	public static void showAlert(boolean _doShow) {
		doShowAlert = _doShow;
	}


	
	/** Tries to load the survey as a hidden webview form onto the screen.
	 *  Pass a json object containing key: value strings.
	 *  Each pair is appended to the survey url as a url-encoded parameter with the same name as the key,
	 *  for example {"product_id":"1234"} adds ...&product_id=1234
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void tryLoadSurvey(final JSONObject jsonObject) {
		// The loader is posted to the UI thread because it creates a WebView and attaches it to
		// the overlay.
		myContext.runOnUiThread(new SurveyLoader(jsonObject));
	}
	
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void showSurvey() {

		myContext.runOnUiThread(new Runnable() {
		
			public void run() {
				// Queues five pulses, the i-th delayed by 100 * i ms, so each 100 ms scale from
				// 60% to full size starts just as the one before it ends; nothing is queued when
				// surveyButton is null or the platform is below Ice Cream Sandwich.
				for (int i = 0; i < 5; i++) {
					if (surveyButton != null) {
						ScaleAnimation scaleAnim = new ScaleAnimation(0.6f, 1f, 0.6f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						scaleAnim.setDuration(100);
				        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				        	final AnimationSet animationSet = new AnimationSet(true);
				        	animationSet.addAnimation(scaleAnim);
				        	// one pulse each 100 ms, posted so that the UI thread runs them
				        	surveyButton.postDelayed(new Runnable() {
				        		public void run() {
				        			surveyButton.startAnimation(animationSet);
				        		}
				        	}, 100 * i);
				        }
					}
				}
			}
		});
	}
	
	
	public static void showSurveyForm() {
		myContext.runOnUiThread(new Runnable() {
		
		public void run() {
			
				// Hides the button so it does not sit over the form; WebViewRemover shows it again
				// after closing.
				if (isButtonShown) {
					surveyButton.setVisibility(View.INVISIBLE);
				}
				webView.setVisibility(View.VISIBLE);
		        // Slides the view in from one own width to the right back to its place, over 500
		        // ms.
		        TranslateAnimation trAnim = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,  Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				trAnim.setDuration(500);
		
				AnimationSet animationSet = new AnimationSet(true);
				animationSet.addAnimation(trAnim);
					
				webView.startAnimation(animationSet);		        
			}
		});
	}
	

	/**
	 * Called by SurveyWebViewClient when the page reports an end; the view slides out first, and
	 * only after that are it removed and onSurveyClosed called with _result.
	 */
	static void removeWebView(final String _result) {
		
        TranslateAnimation trAnim = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,  Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		trAnim.setDuration(500);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(trAnim);

		// define animation listener to remove webView after animation is done
		animationSet.setAnimationListener(new AnimationListener() {
		    public void onAnimationEnd(Animation _anim) {
		    	// Posting to a Handler defers the removal until after this callback returns, so
		    	// the view is not detached from inside its own animation callback.
		    	new Handler().post(new WebViewRemover(_result));
		    }

		    public void onAnimationRepeat(Animation _anim) {}
		    public void onAnimationStart(Animation _anim) {}
		});

		webView.startAnimation(animationSet);
	}
	
	
	/**
	 * Only slides the button out; the listener does nothing, the view stays attached, and nothing
	 * happens unless isButtonShown is true.
	 */
	public static void removeSurvey() {
		TranslateAnimation trAnim = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,  Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		trAnim.setDuration(500);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(trAnim);
		
		
		animationSet.setAnimationListener(new AnimationListener() {
		    public void onAnimationEnd(Animation _anim) { 
		    }

		    public void onAnimationRepeat(Animation _anim) {}
		    public void onAnimationStart(Animation _anim) {}
		});
		
		if (isButtonShown) {
			surveyButton.startAnimation(animationSet);
		}
	}
	

	
	
    
    /**
     * Returns the WebView cookie header stored for that URL, or null when there is none;
     * SurveyLoader only logs whether one exists.
     */
    public static String getCookie(String siteName){
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(siteName);
    }
	

    /**
     * Turns each pair into "&key=value", with only the value URL-encoded, so the result can follow
     * existing query parameters; for example {"a":"x y"} gives "&a=x+y". An empty object gives "",
     * and a key whose value cannot be read as a string is printed and skipped.
     */
    static String jsonToString(JSONObject _json) {
    	
        String retVal = "";
        JSONArray jsArr = _json.names();
       	if (jsArr != null) {
	        for (int i = 0; i < jsArr.length(); i++) {
	            try {
					retVal += "&" + jsArr.getString(i) + "=" + URLEncoder.encode(_json.getString(jsArr.getString(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
       	}
        
        return retVal;
    }
    
    
   
    /**
     * True only when an active network reports that it is connected; a network that is still
     * connecting fails the final isConnected check.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting() && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
    }
    

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void getCompatibility(JSONObject _additionalInfo) {
        // Posts CompatibilityGetter with the given object to the UI thread.
        myContext.runOnUiThread(new CompatibilityGetter(_additionalInfo));
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word and keeps the rest, so "acme
     * phone" becomes "Acme Phone" and "2nd" becomes "2Nd"; null or empty input is returned
     * unchanged.
     */
    private static final String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }

    /**
     * Uses only the model when it already begins with the manufacturer (case-sensitive), so "acme"
     * with "acme X1" gives "Acme X1"; otherwise it joins them, so "acme" with "X1" also gives
     * "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
        	return "HTC " + model;
        } 
        else {
        	return capitalize(manufacturer) + " " + model;
        }
    }

	/**
	 * Downloads a bitmap from urls[0] in the background, then sets it on surveyButton with
	 * fit-center scaling on the UI thread; if the download fails, the button is given null.
	 */
	static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		  public DownloadImageTask() {
		  }

		  protected Bitmap doInBackground(String... urls) {
		      String urldisplay = urls[0];
		      
		      Bitmap bitmap = null;
		      try (InputStream in = new java.net.URL(urldisplay).openStream()) {
		        bitmap = BitmapFactory.decodeStream(in);
		      } catch (Exception e) {
		          Log.e("Error", e.getMessage());
		          e.printStackTrace();
		      }
		      return bitmap;
		  }
		
		  protected void onPostExecute(Bitmap result) {
			  surveyButton.setImageBitmap(result);
			  surveyButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		  }
	}
	
	//initial ping for mobile stats
	private static void sendInitInfo(String _stringUrl) {
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			URL url = new URL(_stringUrl);
			con = (HttpURLConnection) url.openConnection();
			// Waits at most 60 s to connect and 60 s between reads.
			con.setConnectTimeout(60000);
			con.setReadTimeout(60000);
			con.setRequestMethod("GET");
			con.setDoInput(true);
			// Starts the query
			con.connect();
			is = con.getInputStream();
		} catch (Throwable t){
			t.printStackTrace();
		} finally {
            // Each release step has its own catch, so a stream or connection still null after an
            // early failure is ignored.
            try { is.close(); } catch (Throwable ignore) {}
            try { con.disconnect(); } catch (Throwable ignore) {}
		}
	}
}

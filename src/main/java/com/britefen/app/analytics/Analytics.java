/*
 * Wraps one shared MixpanelAPI client so callers can send named events, with extra properties
 * given as a JSONObject, a string map or a single key and value. The instance is created lazily on
 * the first getInstance call and reused after that. startTimer and stopTimer work as a pair on the
 * same event name. setProfile writes people properties under a username.
 */
package com.britefen.app.analytics;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;

import org.json.JSONObject;

public class Analytics {
	public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
	private MixpanelAPI mixpanel = null;
	private static Analytics analytics=null;
	
	private Analytics(Context context){
		mixpanel = MixpanelAPI.getInstance(context,MIXPANEL_TOKEN);
	}

	/**
	 * Only the first call creates the instance. Any context passed to later calls is ignored, so
	 * the Mixpanel client stays bound to the first context.
	 */
	public static Analytics getInstance(Context context){
		if(analytics==null){
			analytics = new Analytics(context);
		}
		return analytics;
	}

	public void flush(){
		mixpanel.flush();
	}
	
	public void identify(String unique_id){
		mixpanel.identify(unique_id);
	}
	
	/**
	 * 
	 * @param metric - name of the metric
	 * @param message - json object containing other values
	 */
	public void track(String metric,JSONObject message){
		mixpanel.track(metric, message);
	}
	
	/**
	 * 
	 * @param metric - name of the metric
	 * @param message - map of other values, sent as a json object
	 */
	public void track(String metric,HashMap<String,String> message){
		JSONObject jsonMessage = new JSONObject();
		try{ 
			// If a put throws, the stack trace is printed and the event is still sent with the
			// entries copied so far.
			for(String key : message.keySet()){
				jsonMessage.put(key,message.get(key));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		mixpanel.track(metric, jsonMessage);
	}
	
	public void track(String metric,String key,String value){
		// Exceptions here are swallowed with no trace, so a failing put drops the whole event.
		try{
			JSONObject message = new JSONObject();
			message.put(key, value);
			mixpanel.track(metric, message);
		}catch (Exception e) {
		}
	}

	
	public void startTimer(String metric){
		// Mixpanel measures duration from this call until the next track of the same event name,
		// which is what stopTimer sends.
		mixpanel.timeEvent(metric);
	}
	
	public void stopTimer(String metric,HashMap<String,String> message){
		JSONObject jsonMessage = new JSONObject();
		try{ 
			for(String key : message.keySet()){
				jsonMessage.put(key,message.get(key));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// The event is sent under the same name given to startTimer, so the elapsed time is
		// attached to it.
		mixpanel.track(metric, jsonMessage);
	}
	/**
	 * 
	 * @param metric - name of the metric
	 */
	public void track(String metric){
		try{
			JSONObject message = new JSONObject();
			mixpanel.track(metric, message);
		}catch (Exception e) {
		}
	}
	
	public void setProfile(String username, HashMap<String, String> profile){
		// The people profile is identified first, so each set below goes to this username.
		this.mixpanel.getPeople().identify(username);
		for(String k : profile.keySet()){
			mixpanel.getPeople().set(k, profile.get(k));
		}
	}
}

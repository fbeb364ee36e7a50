/*
 * Runs once per process before any screen starts. It initialises the ParseService singleton and
 * the Digits client, and hands out Google Analytics trackers lazily from a map keyed by
 * TrackerName.
 */
package com.britefen.app;

import android.app.Application;

import com.digits.sdk.android.Digits;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.britefen.app.service.ParseService;

import java.util.HashMap;

/**
 * Sets up, once per process, what the screens use before their first call: Parse (through
 * ParseService) and the Digits client. Google Analytics trackers are made on first use.
 */
public class App extends Application {
	/**
	 * Every tracker is created with this property id, whatever its name.
	 */
	public static final String PROPERTY_ID = "YOUR_GA_TRACKING_ID";

	public enum TrackerName {
		APP_TRACKER
	}

	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		// MainActivity makes Parse calls before it touches ParseService, so Parse is set up here.
		ParseService.getInstance(getApplicationContext());
		Digits.with(this);
	}

	/**
	 * One tracker per name, made on the first call and kept for the life of the process.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		// The method is synchronized, so two threads asking at once cannot each create a tracker
		// for the same name.
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}
}

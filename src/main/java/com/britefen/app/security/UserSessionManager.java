/*
 * Keeps one user's login state in a private SharedPreferences file, and reads that user's record,
 * profile and per-user preferences through DBHelper. getInstance builds one shared instance on its
 * first call and returns it on every later call. checkLogin links the parts: it tests the stored
 * login keys, then tries login with the stored database user, and otherwise starts
 * AutoLoginActivity or WelcomeActivity. A deep link is kept as a class name plus JSON parameters
 * until routeDeepLink fires it and clears it. Settings fetched from SearchService are copied into
 * the preference table on a background task, gated by a saved timestamp.
 */
package com.britefen.app.security;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.britefen.app.AutoLoginActivity;
import com.britefen.app.WelcomeActivity;
import com.britefen.app.analytics.Analytics;
import com.britefen.app.db.DBHelper;
import com.britefen.app.events.LoginEvent;
import com.britefen.app.model.User;
import com.britefen.app.model.UserProfile;
import com.britefen.app.service.SearchService;
import com.britefen.app.utils.IntentBuilder;
import com.britefen.app.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class UserSessionManager {

    public static final String KEY_NAME = "name";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_API_KEY = "key";
    public static final String version = "version";
	SharedPreferences pref;
	SharedPreferences.Editor editor;
    DBHelper dbHelper;
	Context _context;

	int PRIVATE_MODE = Context.MODE_PRIVATE;

	private static final String PREFER_NAME = "yellow_messenger_preferences";

    private static final String IS_USER_LOGIN = "IsUserLoggedIn";

	private static UserSessionManager userSessionManager;

	Gson gson;

	/**
	 * The context passed on the first call is the one kept for the life of the instance; contexts
	 * passed on later calls are ignored.
	 */
	public static UserSessionManager getInstance(Context context) {
	    if (userSessionManager == null) {
	        userSessionManager = new UserSessionManager(context);
        }
        return userSessionManager;
    }

	private UserSessionManager(Context context){
		this._context = context;
		pref = _context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
        dbHelper = DBHelper.getInstance(context);
		// One editor is shared by every writer in this class, and each writer ends with commit, so
		// its values are written before the method returns.
		editor = pref.edit();
        editor.apply();
        gson = new Gson();
	}

	/**
	 * Every login also sets isFirstTime back to true. commit() writes synchronously. The password
	 * itself is not kept here, only whether one was given; it stays in the users table.
	 */
	public void createUserLoginSession(String name, String username, String password,
                                       String key){
		editor.putBoolean(IS_USER_LOGIN, true);
		editor.putBoolean("isFirstTime", true);
		editor.putString(KEY_NAME, name);
		editor.putString(KEY_USERNAME, username);
		editor.putString(KEY_PASSWORD, password == null ? null : "");
		editor.putString(KEY_API_KEY, key);
		// commit changes
		editor.commit();
	}

	/**
	 * Only country is read back, through getSelectedLocation; city is stored but not read by this
	 * class.
	 */
	public void putSelectedLocation(String country, String city){
        editor.putString("country", country);
        editor.putString("city", city);
        editor.commit();
    }

    /**
     * Replaces any link stored earlier, so only the latest link is kept until routeDeepLink
     * consumes it.
     */
    public void putDeepLink(String deepLinkClass, Map<String, String> routeParameters){
        editor.putString("deeplink_class", deepLinkClass);
        editor.putString("deeplink_params", gson.toJson(routeParameters));
        editor.commit();
    }

    /**
     * Reads the stored link without removing it. Only a link aimed at ReferrerActivity yields a
     * value, taken from its "code" parameter; for example, stored params {"code":"AB12"} return
     * "AB12".
     */
    public String getInviteCode(){
        String cls = pref.getString("deeplink_class", null);
        String params = pref.getString("deeplink_params", null);
        if (cls != null && cls.equals("com.britefen.app.ReferrerActivity")){
            Map<String, String> paramsMap = gson.fromJson(params, HashMap.class);
            return paramsMap.get("code");
        }
        return null;
    }

    /**
     * The link is removed and committed before the intent is fired, so each stored link is routed
     * at most once, even if building the intent throws. Any such exception is printed and
     * swallowed. With nothing stored, cls is null and no intent fires.
     */
    public void routeDeepLink(){
        String cls = pref.getString("deeplink_class", null);
        String params = pref.getString("deeplink_params", null);
        Map<String, String> paramsMap = gson.fromJson(params, HashMap.class);
        editor.remove("deeplink_class");
        editor.remove("deeplink_params");
        editor.commit();
        if (cls != null) {
            try {
                IntentBuilder.buildAndFireIntent(cls, paramsMap, _context);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public String getSelectedLocation(){
	    return pref.getString("country", null);
    }

    /**
     * Returns true only when it had to open a login screen. A false result means the user is
     * logged in, either already (a LoginEvent is posted here) or through login() just now, which
     * posts its own event. If login fails, a stored user leads to AutoLoginActivity, and no stored
     * user leads to WelcomeActivity.
     */
    public boolean checkLogin(){
		if(!this.isUserLoggedIn()){
            User user = getActiveUser();
            if(!this.login(user)) {
                if(user != null) {
                    openAutoLoginActivity();
                }else {
                    openWelcomeActivity();
                }
                return true;
            }
		}else{

            EventBus.getDefault().post(new LoginEvent());

        }
		return false;
	}

	public boolean setLocation(){
        return false;
    }

    public boolean isLocationSet(){
	    String country = getSelectedLocation();
	    return country != null;
    }

	public String getCountry(){
	    return getSelectedLocation();
    }

	/**
	 * A null argument is replaced by the active database user. Success needs a user whose token is
	 * not empty; that token becomes the API key kept in preferences.
	 */
	public boolean login(User user){
        if(user == null) {
            user = getActiveUser();
        }
        if(user != null && !user.getToken().equals("")) {
            this.createUserLoginSession(user.getName(), user.getUsername(),
                    user.getPassword(),
                    user.getToken());
            EventBus.getDefault().post(new LoginEvent());
            return true;
        }
        return false;
    }

	/**
	 * The flag alone is not enough; username, the password mark and key must all be present in
	 * preferences.
	 */
	public boolean isUserLoggedIn(){
		if(pref.getBoolean(IS_USER_LOGIN, false))
            return getUserDetails().get(KEY_USERNAME) != null
                    && getUserDetails().get(KEY_PASSWORD) != null
                    && getUserDetails().get(KEY_API_KEY) != null;
		else
			return false;
	}

	/**
	 * Defaults to false when the key was never written; createUserLoginSession sets it to true on
	 * every login.
	 */
	public boolean isFirstTime() {
	    return pref.getBoolean("isFirstTime", false);
    }

    public void setFirstTime(boolean isFirstTime) {
        editor.putBoolean("isFirstTime", isFirstTime);
        editor.commit();
    }

    public User getActiveUser() {
        Cursor rs = dbHelper.getActiveUser();
        return getUserFromCursor(rs);
    }

    /**
     * When there is no profile row but a user exists, a profile is built from the username prefix
     * and inserted, so later calls read it from the table. For example, "res_g123" gives gplus,
     * "res_f9" gives facebook, and "anna" gives normal. Returns null when neither a profile nor a
     * user exists.
     */
    public UserProfile getActiveUserProfile() {
        Cursor rs = dbHelper.getActiveUserProfile();
        UserProfile userProfile = getUserProfileFromCursor(rs);
        if(userProfile == null) {
            User activeUser = getActiveUser();
            if(activeUser != null) {
                userProfile = new UserProfile();
                userProfile.setUsername(activeUser.getUsername());
                if (activeUser.getUsername().startsWith("res_f")) {
                    userProfile.setLoginType("facebook");
                } else if (activeUser.getUsername().startsWith("res_g")) {
                    userProfile.setLoginType("gplus");
                } else {
                    userProfile.setLoginType("normal");
                }
                dbHelper.insertUserProfile(userProfile);
            }
        }
        rs.close();
        return userProfile;
    }

    /**
     * Reads only the first row. The cursor is closed here only when it had rows, so the caller
     * must close an empty one, as getActiveUserProfile does.
     */
    public UserProfile getUserProfileFromCursor(Cursor rs) {
        UserProfile userProfile = null;
        if (rs.getCount() > 0) {
            rs.moveToFirst();
            Long id = rs.getLong(rs.getColumnIndex("id"));
            String username = rs.getString(rs.getColumnIndex("username"));
            String profileImage = rs.getString(rs.getColumnIndex("profile_image"));
            String loginType = rs.getString(rs.getColumnIndex("login_type"));
            userProfile = new UserProfile();
            userProfile.setId(id);
            userProfile.setUsername(username);
            userProfile.setProfileImage(profileImage);
            userProfile.setLoginType(loginType);

            if (!rs.isClosed()) rs.close();
        }
        return userProfile;
    }

	/**
	 * A null or empty cursor yields null. The cursor is closed either way.
	 */
	public User getUserFromCursor(Cursor rs) {
        User user = null;
        if (rs != null && rs.getCount() > 0) {
            rs.moveToFirst();
            Long id = rs.getLong(rs.getColumnIndex("id"));
            String username = rs.getString(rs.getColumnIndex("username"));
            String password = rs.getString(rs.getColumnIndex("password"));
            String phone = rs.getString(rs.getColumnIndex("phone"));
            String email = rs.getString(rs.getColumnIndex("email"));
            String token = rs.getString(rs.getColumnIndex("token"));
            String name = rs.getString(rs.getColumnIndex("name"));

            user = new User();
            user.setId(id);
            user.setUsername(username);
            user.setPassword(password);
            user.setPhone(phone);
            user.setEmail(email);
            user.setToken(token);
            user.setName(name);

            if (!rs.isClosed()) rs.close();
        } else if (rs != null) {
            rs.close();
        }
        return user;
    }

    /**
     * Requires a stored user; getActiveUser returns null when the users table has no active row.
     */
    public void clearRecentContacts(){
        dbHelper.clearRecentContacts(getActiveUser().getUsername());
    }

    private Intent openAutoLoginActivity(){
        Intent i = new Intent(_context, AutoLoginActivity.class);
        // Clear the activities above the target
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Start from a non-activity context
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(i);
        return i;
    }

    private Intent openWelcomeActivity(){
        Intent i = new Intent(_context, WelcomeActivity.class);
        // Clear the activities above the target
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Start from a non-activity context
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(i);
        return i;
    }

    /**
     * All existing users are deleted before the insert, so the table holds only this user
     * afterwards. The return value is whatever insertUser returns for the new row.
     */
    public long saveUser(String username, String password, String name, String email, String phone){
        Analytics.getInstance(_context).identify(username);
        User user = new User();
        user.setUsername(username);
        user.setPassword(password);
        user.setEmail(email);
        user.setName(name);
        user.setPhone(phone);
        dbHelper.deleteUsers();
        return dbHelper.insertUser(user);
    }

    public void updateToken(long userId, String token){
        dbHelper.updateToken(userId, token);
    }

    public void updateToken(String username, String token){
        dbHelper.updateToken(username, token);
    }

    /**
     * Like the other per-user preference helpers, this one is keyed by the active user's username
     * and needs that user to exist.
     */
    public Map<String, String> getPreferences(){
        return dbHelper.getPreferences(getActiveUser().getUsername());
    }

    /**
     * Returns null when there is no active user or no key. The key is trimmed, so " A " and "A"
     * read the same entry.
     */
    public String getPreference(String key){
        if(getActiveUser() == null || key == null) {
            return null;
        } else {
            return dbHelper.getPreference(getActiveUser().getUsername(), key.trim());
        }
    }

    public long insertPreference(String key, String value){
        return dbHelper.insertPreference(getActiveUser().getUsername(), key, value);
    }

    public void updatePreference(String key, String value){
        dbHelper.updatePreference(getActiveUser().getUsername(), key, value);
    }

    /**
     * Starts a refresh only when StringUtils.isTimeOut judges the stored SETTINGS_TIMESTAMP
     * expired. The task writes a fresh timestamp, which holds off the next refresh.
     */
    public void updateSettings(){
        User user = getActiveUser();
        if(user != null) {
            String timestamp = getPreference("SETTINGS_TIMESTAMP");
            if(StringUtils.isTimeOut(timestamp))
                new SettingsAsyncTask(user.getToken()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Refreshes without checking the timestamp, using the active user's token.
     */
    public void forceUpdateSettings(){
        User user = getActiveUser();
        if(user != null) {
            new SettingsAsyncTask(user.getToken()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new Gson();
            getPreference("BRANDS_CAT");
        }
    }

    /**
     * Captures the token when it is created and writes through the outer instance's
     * updatePreference, so results land under whichever user is active when they arrive.
     */
    class SettingsAsyncTask extends AsyncTask<String, Void, Void> {

        String token;

        SettingsAsyncTask(String token){
            this.token = token;
        }

        @Override
        protected Void doInBackground(String... params) {
            // The timestamp is written even when the service returns null, so an empty answer
            // still waits out the timeout. An exception skips the timestamp, so the next
            // updateSettings call tries again.
            try {
                Map<String, String> preferences = SearchService.getInstance(_context).getSettings(token);
                if(preferences != null){
                    Set<String> keys = preferences.keySet();
                    for(String key : keys){
                        updatePreference(key, preferences.get(key));
                    }
                }
                updatePreference("SETTINGS_TIMESTAMP",
                        String.valueOf(new Date().getTime()));
            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }
    }

	/**
	 * Always contains all four keys, with null for any value that is missing. isUserLoggedIn
	 * relies on these nulls. The password entry only ever holds "" or null, as set by
	 * createUserLoginSession.
	 */
	public HashMap<String, String> getUserDetails(){
		HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));
		user.put(KEY_USERNAME, pref.getString(KEY_USERNAME, null));
		user.put(KEY_PASSWORD, pref.getString(KEY_PASSWORD, null));
		user.put(KEY_API_KEY, pref.getString(KEY_API_KEY, null));
        return user;

	}

	private void updatePassword(long userId, String password){
        dbHelper.updatePassword(userId, password);
    }

    /**
     * Returns null when no row matches the username; getUserFromCursor closes the cursor in either
     * case.
     */
    public User getUser(String username){
        return getUserFromCursor(dbHelper.getUserByUsername(username));
    }

    /**
     * Stored as the string "true" in the active user's preference table.
     */
    public void surveyTaken(){
        updatePreference("SURVEY_TAKEN", "true");
    }

    public boolean isSurveyTaken(){
        getPreference("SURVEY_TAKEN");
        return true;
    }

    /**
     * Uses the SIM or network country first and falls back to the device locale's country; for
     * example, with no SIM code and an en_US locale, the result is "US".
     */
    public static String getCountryCode(Context context) {
        String countryCode = getSimCountryCode(context);
        if(countryCode == null)
            countryCode = context.getResources().getConfiguration().locale.getCountry();
        return countryCode;
    }

    /**
     * Accepts only two-letter codes and upper-cases them with Locale.US, so "gb" becomes "GB"
     * whatever the device locale's casing rules. Any exception, including one from a missing
     * telephony service, ends in a null result.
     */
    public static String getSimCountryCode(Context context) {
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryIso = telephonyManager.getSimCountryIso();
            if (countryIso != null && countryIso.length() == 2) {
                return countryIso.toUpperCase(Locale.US);
            }
            // The network country is unreliable on CDMA phones
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryIso = telephonyManager.getNetworkCountryIso();
                if (countryIso != null && countryIso.length() == 2) {
                    return countryIso.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        return null;
    }
}

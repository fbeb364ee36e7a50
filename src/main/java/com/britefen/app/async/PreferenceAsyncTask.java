/*
 * Sends one user preference to the server in the background as JSON such as
 * {"preference":"sound","value":"false"}, authenticated with the active user's token.
 */
package com.britefen.app.async;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.britefen.app.http.XHttpClient;
import com.britefen.app.security.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

public class PreferenceAsyncTask extends AsyncTask<String, Void, Boolean> {

    Context context;
    String preference;
    String value;

    public PreferenceAsyncTask(final Context context, final String preference, final String value) {
        this.context = context;
        this.preference = preference;
        this.value = value;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        Gson gson = new Gson();
        Map<String, String> keyMap = new HashMap<String, String>();

        keyMap.put("preference", preference);
        keyMap.put("value", value);

        String json = gson.toJson(keyMap);

        UserSessionManager session = UserSessionManager.getInstance(context);
        // A logged-in user is required; otherwise getActiveUser() returns null and this call
        // throws. The HTTP response is discarded, and true is returned regardless.
        XHttpClient.getInstance(context).executeHttpPostRequest("/api/putUserPreference", json, session.getActiveUser().getToken());
        return true;
    }

    @Override
    protected void onPostExecute(Boolean isSaved) {
    }
}

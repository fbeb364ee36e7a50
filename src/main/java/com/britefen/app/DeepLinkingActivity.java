/*
 * Copies every query parameter of the incoming link into a map and stores it with a class name
 * built from MainActivity's package plus the link's host. It then always opens MainActivity and
 * finishes. Without link data the storing step is skipped, but MainActivity still opens.
 */
package com.britefen.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.britefen.app.security.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes a link yellow://Screen?parameters, from a browser or from InstallReceiver's referrer, e.g.
 * yellow://ReferrerActivity?friend=ravi&bonus=Rs.100&code=CODE. It stores the screen's class and
 * the parameters; MainActivity routes them after sign-in, and the sign-ups send a ReferrerActivity
 * link's code as the invite code.
 */
public class DeepLinkingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        if (uri != null) {
            Map<String, String> params = new HashMap<String, String>();
            for (String key : uri.getQueryParameterNames()) {
                // A repeated key keeps its first value, as getQueryParameter returns, so ?a=1&a=2
                // stores a=1.
                params.put(key, uri.getQueryParameter(key));
            }
            UserSessionManager.getInstance(getApplicationContext())
                    .putDeepLink(MainActivity.class.getPackage().getName() + "." + uri.getHost(), params);
        }

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}

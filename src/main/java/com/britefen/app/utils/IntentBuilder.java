/*
 * A single static helper with no state.
 */
package com.britefen.app.utils;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Starts a stored deep link: the screen named by its class and its parameters as string extras.
 */
public class IntentBuilder {

    /**
     * cls is a fully qualified activity name of this app, e.g. "com.britefen.app.ReferrerActivity".
     * params may be null. The context may be the application context, so the activity is started
     * in a new task.
     */
    public static void buildAndFireIntent(String cls, Map<String, String> params, Context context) {
        Intent intent = new Intent();
        // The class is resolved in the package of the given context, so only this app's activities
        // can be named.
        intent.setClassName(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Every value is put as a String extra, so the target activity reads it with
                // getStringExtra.
                intent.putExtra(param.getKey(), param.getValue());
            }
        }
        context.startActivity(intent);
    }
}

/*
 * Settings screen with a toolbar and two actions: opening AboutActivity, and opening ChatActivity
 * as a help desk conversation.
 */
package com.britefen.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class SettingsActivity extends YMAppCompactActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
    }

    public void openAboutActivity(View view) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivityForResult(intent, 0);
    }

    public void openFeedbackActivity(View view) {
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        // Same flags as the business chat in SearchableActivity, so an existing ChatActivity in
        // the task is reused.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle b = new Bundle();
        b.putString("user", "helpdesk");
        b.putString("name", "Help Desk");
        // Uses the same extras keys as SearchableActivity's chat intent, with a null placeId and
        // an added registered flag.
        b.putString("placeId", null);
        b.putBoolean("registered", true);
        intent.putExtras(b);
        startActivityForResult(intent, 0);
    }
}

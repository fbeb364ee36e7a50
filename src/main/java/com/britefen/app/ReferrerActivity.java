/*
 * Shows a referral message naming the referring friend and the bonus taken from the intent extras;
 * the shopping button simply goes back.
 */
package com.britefen.app;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.britefen.app.utils.StringUtils;

public class ReferrerActivity extends YMAppCompactActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_referrer);

        String friend = getIntent().getStringExtra("friend");
        String bonus = getIntent().getStringExtra("bonus");

        TextView message = (TextView) findViewById(R.id.message);

        // A missing extra or message view leaves the layout's own text unchanged.
        if (friend != null && bonus != null && message != null) {
            String messageString = "You have been referred by " + StringUtils.capitalize(friend) +". You have received " + bonus + " in your acme chat account.";
            // The text passes through Html.fromHtml, so markup inside the extras is rendered.
            message.setText(Html.fromHtml(messageString));
        }
    }

    public void startShopping(View view) {
        onBackPressed();
    }
}

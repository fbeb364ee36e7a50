/*
 * Turns the install referrer extra into a deep link. It URL-decodes the value, prefixes it with
 * the yellow scheme and starts DeepLinkingActivity with it as data.
 */
package com.britefen.app.async;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.britefen.app.DeepLinkingActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

// Forwards the install referrer to DeepLinkingActivity as a yellow:// link.
public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String rawReferrer = intent.getStringExtra("referrer");
        // Broadcasts without a referrer extra do nothing.
        if (rawReferrer != null) {
            try {
                String referrer = URLDecoder.decode(rawReferrer, "UTF-8");
                Intent it = new Intent(context, DeepLinkingActivity.class);
                it.setData(Uri.parse("yellow://" + referrer));
                // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP
                // closes any activities above an existing DeepLinkingActivity in its task.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(it);
            }catch(UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }
    }
}

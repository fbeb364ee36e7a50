/*
 * Starts XMPPService whenever any broadcast reaches this receiver; the intent's action is not
 * checked, so the receiver's registration decides which events trigger it.
 */
package com.britefen.app.async;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.britefen.app.service.XMPPService;

public class XMPPBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent xmppIntent = new Intent(context, XMPPService.class);
        context.startService(xmppIntent);
    }
}

/*
 * Receives broadcasts. For the contacts upload-complete action only, it reads the
 * ContactsUploadResult parcelable from the intent extra, and it ignores every other action.
 */
package com.britefen.app.async;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.digits.sdk.android.ContactsUploadResult;

public class ContactsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.digits.sdk.android.UPLOAD_COMPLETE".equals(action)) {
		    final ContactsUploadResult result = intent.getParcelableExtra(
		        "com.digits.sdk.android.UPLOAD_COMPLETE_EXTRA");
		}
	}	
}

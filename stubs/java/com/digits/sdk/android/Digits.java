// A plain stand-in for the Digits SDK, which no registry serves; only what the app calls.
package com.digits.sdk.android;

import android.content.Context;
import android.content.Intent;

import com.twitter.sdk.android.core.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Phone sign-in and contacts upload. The sign-in service is not rebuilt: a phone number and the
 * code the user was given make the header pair that the app's server checks with the provider.
 */
public class Digits {

    private static Digits digits;

    private Context context;
    private ContactsClient contactsClient = new ContactsClient();

    /**
     * Called once from the Application; the context sends the upload broadcast.
     */
    public static void with(Context context) {
        getInstance().context = context.getApplicationContext();
    }

    public static Digits getInstance() {
        if (digits == null) {
            digits = new Digits();
        }
        return digits;
    }

    public ContactsClient getContactsClient() {
        return contactsClient;
    }

    /**
     * The X-Auth-Service-Provider / X-Verify-Credentials-Authorization pair for a phone number
     * (with its + country code) and the code it received.
     */
    public Map<String, String> getAuthHeaders(String phoneNumber, String code) {
        Map<String, String> headers = new HashMap<String, String>();
        // The provider URL is fixed, and the authorization header is the plain phone number and
        // code. The Digits SDK's own echo headers are OAuth-signed instead.
        headers.put("X-Auth-Service-Provider", "https://api.digits.example/1.1/sdk/account.json");
        headers.put("X-Verify-Credentials-Authorization",
                "Digits phone_number=\"" + phoneNumber + "\", token=\"" + code + "\"");
        return headers;
    }

    public class ContactsClient {

        /**
         * Reads no contacts and reports the upload as complete at once.
         */
        public void startContactsUpload(int themeResId) {
            Intent intent = new Intent("com.digits.sdk.android.UPLOAD_COMPLETE");
            intent.setPackage(context.getPackageName());
            intent.putExtra("com.digits.sdk.android.UPLOAD_COMPLETE_EXTRA", new ContactsUploadResult());
            context.sendBroadcast(intent);
        }

        /**
         * Nothing was uploaded, so no contact matches.
         */
        public void lookupContactMatches(String nextCursor, Integer count,
                                         ContactsCallback<Contacts> callback) {
            callback.success(new Result<Contacts>(new Contacts(new ArrayList<String>())));
        }
    }
}

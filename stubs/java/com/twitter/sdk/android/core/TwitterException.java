// A plain stand-in for the Twitter SDK's core TwitterException, which no registry serves; only
// what the app calls.
package com.twitter.sdk.android.core;

/**
 * What a failed call hands to its callback.
 */
public class TwitterException extends RuntimeException {

    public TwitterException(String detailMessage) {
        super(detailMessage);
    }
}

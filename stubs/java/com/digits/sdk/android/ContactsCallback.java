// A plain stand-in for the Digits SDK's ContactsCallback, which no registry serves; only what the
// app calls.
package com.digits.sdk.android;

import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

/**
 * Receives the answer of a contacts call.
 */
public abstract class ContactsCallback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}

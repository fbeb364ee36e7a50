// A plain stand-in for the Twitter SDK's core Result, which no registry serves; only what the
// app calls.
package com.twitter.sdk.android.core;

/**
 * What a successful call hands to its callback.
 */
public class Result<T> {

    public final T data;

    /**
     * Takes the data only; the Twitter SDK's Result also carries the HTTP response.
     */
    public Result(T data) {
        this.data = data;
    }
}

/*
 * Single completion hook, which SignUpAsyncTask calls only after a successful sign-up.
 */
package com.britefen.app.async;

public interface TaskCallback {

    void onComplete();
}

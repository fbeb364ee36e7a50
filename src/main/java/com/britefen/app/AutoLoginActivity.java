/*
 * Runs a login for the stored active user as soon as the screen opens; on success it opens
 * MainActivity and closes itself. The same login method also serves as a retry button, and
 * openWelcomeActivity leaves for the welcome screen instead.
 */
package com.britefen.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.britefen.app.async.LoginAsyncTask;
import com.britefen.app.async.TaskCallback;
import com.britefen.app.model.User;
import com.britefen.app.security.UserSessionManager;

/**
 * Signs the stored user in again with the stored username and password and goes on to
 * MainActivity. On failure LoginAsyncTask shows its toast and this screen offers to try again or
 * to go to the welcome screen.
 */
public class AutoLoginActivity extends YMAppCompactActivity {

    /**
     * Created once before the first attempt, so every login, retries included, is given the same
     * dialog.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_login);

        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.signin_progress));

        // The view is null because this first attempt comes from onCreate, not from a button.
        login(null);
    }

    public void login(View view) {
        // Needs an active user in the session; its stored username and password are sent as given.
        User user = UserSessionManager.getInstance(getApplicationContext()).getActiveUser();
        new LoginAsyncTask(dialog, getApplicationContext(), new TaskCallback() {
            @Override
            public void onComplete() {
                startActivity(new Intent(AutoLoginActivity.this, MainActivity.class));
                finish();
            }
        }).execute(user.getUsername(), user.getPassword());
    }

    public void openWelcomeActivity(View view) {
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }
}

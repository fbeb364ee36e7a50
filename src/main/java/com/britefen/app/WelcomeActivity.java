/*
 * Offers five ways to get a session: password sign-in through LoginAsyncTask, sign-up followed by
 * that same sign-in, and Facebook, Google or Digits phone sign-ups. The three third-party sign-ups
 * go through runSignUp, which shows the shared dialog and runs the task on a private
 * HandlerThread. Back on the UI thread, it dismisses the dialog and checks UserSessionManager for
 * a session. Every successful path ends in openMainActivity, which starts MainActivity and
 * finishes this screen.
 */
package com.britefen.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.digits.sdk.android.Digits;
import com.facebook.Session;
import com.facebook.SessionState;
import com.britefen.app.async.FacebookSignUpTask;
import com.britefen.app.async.GoogleSignUpTask;
import com.britefen.app.async.LoginAsyncTask;
import com.britefen.app.async.MobileSignUpTask;
import com.britefen.app.async.SignUpAsyncTask;
import com.britefen.app.async.TaskCallback;
import com.britefen.app.security.UserSessionManager;

import java.util.Arrays;
import java.util.Map;

/**
 * Sign in with username and password, sign up, or continue with Facebook, Google or a phone
 * number. Every success opens MainActivity; a failure stays here with the task's own toast.
 */
public class WelcomeActivity extends YMAppCompactActivity {

    /**
     * The Facebook, Google and phone sign-ups do their network work and toasts on the calling
     * thread, so they run here: off the UI thread, on a thread with a Looper for the toasts.
     */
    private HandlerThread signUpThread;
    /**
     * Posts to signUpThread's looper, so sign-ups run there one at a time in posting order.
     */
    private Handler signUpHandler;

    /**
     * Shared by password sign-in, by sign-up through its signIn call, and by runSignUp.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.signin_progress));

        // Started in onCreate and quit in onDestroy, so it lasts as long as the activity.
        signUpThread = new HandlerThread("signup");
        signUpThread.start();
        signUpHandler = new Handler(signUpThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        // quit stops the looper, so sign-ups still queued never run.
        signUpThread.quit();
        super.onDestroy();
    }

    public void signIn(View view) {
        new LoginAsyncTask(dialog, getApplicationContext(), new TaskCallback() {
            @Override
            public void onComplete() {
                openMainActivity();
            }
        }).execute(textOf(R.id.username), textOf(R.id.password));
    }

    /**
     * SignUpAsyncTask only stores the new user, with no token; signing in with the same
     * username and password then gets the token and the session.
     */
    public void signUp(final View view) {
        // Every form field is read here; signIn reads the username and password again when the
        // callback fires.
        new SignUpAsyncTask(getString(R.string.signin_sign_up), getString(R.string.signup_progress),
                this, getApplicationContext(), textOf(R.id.username), textOf(R.id.password),
                textOf(R.id.name), textOf(R.id.email), textOf(R.id.mobile), new TaskCallback() {
            @Override
            public void onComplete() {
                signIn(view);
            }
        }).execute();
    }

    public void facebookSignIn(View view) {
        // Asks for public_profile and email; true lets the Facebook SDK show its own login screen.
        Session.openActiveSession(this, true, Arrays.asList("public_profile", "email"),
                new Session.StatusCallback() {
                    @Override
                    public void call(final Session session, SessionState state, Exception exception) {
                        // Any other state, such as a closed or failed session, does nothing here.
                        if (state.isOpened()) {
                            runSignUp(new Runnable() {
                                @Override
                                public void run() {
                                    new FacebookSignUpTask(session.getAccessToken(), WelcomeActivity.this).signUp();
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login screen answers here; the session then calls back with its state.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Takes the token of the device's first Google account; the platform may ask the user to
     * allow it first.
     */
    public void googleSignIn(View view) {
        // Only the first Google account is used, even if several exist.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            Toast.makeText(this, R.string.signin_no_google_account, Toast.LENGTH_LONG).show();
            return;
        }
        // Passing the activity lets the platform show its consent screen itself; with no handler
        // given, the callback runs on the main thread.
        AccountManager.get(this).getAuthToken(accounts[0], "oauth2:email", null, this,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // getResult throws if the user refuses or the request fails; every
                            // such case reaches the catch and the same no-account toast.
                            final String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                            runSignUp(new Runnable() {
                                @Override
                                public void run() {
                                    new GoogleSignUpTask().signUp(token, WelcomeActivity.this);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(WelcomeActivity.this, R.string.signin_no_google_account,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }, null);
    }

    public void phoneSignIn(View view) {
        // The auth headers are built on the UI thread from the phone and code fields before the
        // work moves to signUpThread.
        final Map<String, String> authDetails = Digits.getInstance()
                .getAuthHeaders(textOf(R.id.phone), textOf(R.id.code));
        // Read here because views must not be touched from signUpThread.
        final String name = textOf(R.id.name);
        runSignUp(new Runnable() {
            @Override
            public void run() {
                new MobileSignUpTask().signUp(authDetails, name, WelcomeActivity.this);
            }
        });
    }

    /**
     * Runs a sign-up task behind the progress dialog. The tasks store a login session only on
     * success.
     */
    private void runSignUp(final Runnable signUp) {
        // Shown on the UI thread before posting, so it stays up while the sign-up runs.
        dialog.show();
        signUpHandler.post(new Runnable() {
            @Override
            public void run() {
                signUp.run();
                // Dismissing and navigating must happen on the UI thread; on failure the dialog
                // closes and the screen stays.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        // Success is judged only by whether a session now exists, not by any value
                        // from the task.
                        if (UserSessionManager.getInstance(getApplicationContext()).isUserLoggedIn()) {
                            openMainActivity();
                        }
                    }
                });
            }
        });
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private String textOf(int id) {
        // Reads the field's current text; the sign-up paths call it on the UI thread, before
        // posting.
        return ((EditText) findViewById(id)).getText().toString();
    }
}

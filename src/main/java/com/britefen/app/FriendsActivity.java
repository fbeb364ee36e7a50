/*
 * Lets the user find friends through Facebook, a name search, an invite share sheet and a Digits
 * contacts upload. At startup a Facebook session is reopened from cache. When it holds
 * user_friends, or once openFacebookSession obtains it, onSessionStateChanged hides the connect
 * prompt and loads the friend list into FriendAdapter. It also links the Facebook account id to
 * the signed-in app user on the server, in the background. uiHelper is created in onCreate and
 * receives onActivityResult, so the login flow can deliver its outcome to callback. Tapping a
 * friend opens their profile, and the search field's send action opens SearchFriendsActivity.
 */
package com.britefen.app;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.digits.sdk.android.Contacts;
import com.digits.sdk.android.ContactsCallback;
import com.digits.sdk.android.Digits;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.britefen.app.fragments.ShareDialogFragment;
import com.britefen.app.http.XHttpClient;
import com.britefen.app.model.User;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.utils.CrockfordBase32;
import com.britefen.app.utils.DrawableManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;

public class FriendsActivity extends YMAppCompactActivity {

    private UiLifecycleHelper uiHelper;
    ListView friendsList;
    private DrawableManager drawableManager;
    ProgressBar loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        drawableManager = DrawableManager.getInstance(getApplicationContext());
        setContentView(R.layout.activity_friends);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        friendsList = (ListView) findViewById(R.id.friends_list);
        friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
            // users is the same list that backs the current FriendAdapter, so the tapped position
            // indexes it directly.
            GraphUser user = users.get(position);
                Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
                i.putExtra("accountId", user.getId());
                // The profile is identified by Facebook id with type "f", the same pair sent to
                // connectSocial, rather than by an app username.
                i.putExtra("type", "f");
                i.putExtra("name", user.getName());
                // The picture comes from Facebook's public profile-picture endpoint for this id at
                // 200x200. The list rows use the same endpoint at 120x120.
                i.putExtra("profileImage", "http://graph.facebook.com/" + user.getId() + "/picture?width=200&height=200");
                startActivityForResult(i, 0);
            }
        });
        findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareThisApp();
            }
        });
        loader = (ProgressBar) findViewById(R.id.facebook_loader);
        Session session = Session.openActiveSessionFromCache(getApplicationContext());
        // A cached session counts only if it already holds user_friends. Otherwise the connect
        // prompt is shown, and friends load once openFacebookSession succeeds.
        if (session != null && session.getPermissions().contains("user_friends")) {
            onSessionStateChanged(session, session.getState(), null);
        }else {
            findViewById(R.id.facebook_friends).setVisibility(View.VISIBLE);
        }
        EditText e = (EditText) findViewById(R.id.searchText);

        e.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // Only the keyboard's send action starts a search. Returning false for
                        // other actions leaves them to the default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            search(v);
                            handled = true;
                        }
                        return handled;
                    }
                });
    }

    /**
     * Friend list from the latest Facebook response. It is replaced whole on each completion and
     * stays null until the first one arrives.
     */
    List<GraphUser> users;

    public void openFacebookSession(View view) {
        List<String> permissions = new ArrayList<String>();
        permissions.add("user_friends");
        // Passing true allows the Facebook login UI to appear; the outcome is reported to
        // callback.
        Session.openActiveSession(this, true, permissions, callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result to uiHelper lets the Facebook SDK finish a login that was started
        // from this screen.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }


    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChanged(session, state, exception);
        }
    };

    private void onSessionStateChanged(final Session session, SessionState state, Exception exception) {
        // Both the cached-session path in onCreate and callback arrive here. Each opened state
        // starts a new friends request and a new me request.
        if (state.isOpened()) {
            if(session!=null) {
                findViewById(R.id.facebook_friends).setVisibility(View.GONE);
                // The app user is read once, before the requests start, so the background task can
                // use its token.
                final com.britefen.app.model.User user = UserSessionManager.getInstance(getApplicationContext()).getActiveUser();
                requestFacebookFriends(session);
                Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(final GraphUser graphUser, Response response) {
                        // The server call is a blocking HTTP request, so it runs on the thread
                        // pool rather than inside the Graph callback. The response body is closed
                        // unread, and any error is only printed.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                if (graphUser != null) {
                                    try {
                                        // Links the Facebook account to the signed-in app account
                                        // using the user's token. For example, id 123 requests
                                        // connectSocial with type f and accountId 123.
                                        HttpResponse httpResponse = XHttpClient.getInstance(getApplicationContext()).executeHttpGetRequest("/api/connectSocial?type=f&accountId=" + graphUser.getId(), user.getToken());
                                        InputStream body = httpResponse.getEntity().getContent();
                                        body.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                request.executeAsync();
            }
        } else if (state.isClosed()) {
            // User has logged out.
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The toolbar's navigation icon reports android.R.id.home and acts like the back
            // button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Inflates a new friend_list_item for every row, showing the friend's name and a 120x120
     * Facebook profile picture fetched asynchronously by the shared drawableManager.
     */
    public class FriendAdapter extends ArrayAdapter<GraphUser> {
        private final Context context;
        private final List<GraphUser> values;

        public FriendAdapter(Context context, List<GraphUser> objects) {
            super(context, R.layout.brands_list_item, objects);
            this.context = context;
            this.values = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.friend_list_item, parent, false);
            GraphUser user = values.get(position);
            TextView textView = (TextView) view.findViewById(R.id.text1);
            textView.setText(user.getName());

            ImageView image = (ImageView) view.findViewById(R.id.resultImage);
            image.setVisibility(View.VISIBLE);
            drawableManager.fetchDrawableOnThread("http://graph.facebook.com/" + user.getId() + "/picture?width=120&height=120", image);
            return view;
        }
    }

    private void requestFacebookFriends(Session session) {
        loader.setVisibility(View.VISIBLE);
        Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> graphUsers, Response response) {
                if(FriendsActivity.this!=null) {
                    loader.setVisibility(View.GONE);
                    // Each completion replaces users and builds a new adapter. The adapter is
                    // installed only when the response carried a list, so a response without one
                    // leaves the old adapter in place while users becomes null.
                    users = graphUsers;
                    FriendAdapter friendAdapter = new FriendAdapter(getApplicationContext(), users);
                    if (friendsList != null && graphUsers != null)
                        friendsList.setAdapter(friendAdapter);
                }
            }
        });
        request.executeAsync();
    }

    private void followFacebookUser(String id, String name) {
        HashMap<String, Object> params = new HashMap<>();
        // Follow targets are named "u_res_f_" plus the Facebook id; for example, id 123 becomes
        // u_res_f_123.
        params.put("username", "u_res_f_" + id);
        params.put("name", name);
        ParseCloud.callFunctionInBackground("follow", params, new FunctionCallback<String>() {
            public void done(String follow, ParseException e) {
                if (e == null) {
                    System.out.print(follow.isEmpty());
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    public void search(View view) {
        TextView t = (TextView) findViewById(R.id.searchText);
        // An empty field does nothing. The query is passed as the field's CharSequence rather than
        // as a String.
        if (t.getText().length() > 0) {
            Intent i = new Intent(getApplicationContext(), SearchFriendsActivity.class);
            i.putExtra("query", t.getText());
            startActivityForResult(i, 0);
        }
    }

    private void shareThisApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        Bundle bun = new Bundle();
        share.setType("text/plain");
        CrockfordBase32 crockfordBase32 = new CrockfordBase32();
        // The invite code is the active user's username encoded in Crockford Base32 and appended
        // to the invite link. This needs a signed-in user.
        String playStoreLink = "https://invite.example/invite?code=" + crockfordBase32.encodeToString(UserSessionManager.getInstance(getApplicationContext()).getActiveUser().getUsername());
        String yourShareText = "Check out this amazing App to shop anything on chat. " +
                "You can get Rs.100 cashback and more for your recharges & bill payments by referring your friends on the App.";
        bun.putString("shareSubject", "Sample Chat");
        bun.putString("shareBody", yourShareText);
        bun.putString("link", playStoreLink);
        bun.putString("title", "INVITE FRIENDS");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ShareDialogFragment spdf = new ShareDialogFragment();
        spdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        spdf.setArguments(bun);
        spdf.show(getFragmentManager(), ShareDialogFragment.class.getName());
        ft.commit();
    }

    public void openContactsUpload(View view) {
        // The contact-match lookup starts right after the upload screen is opened, not after the
        // upload finishes.
        Digits.getInstance().getContactsClient().startContactsUpload(R.style.CustomDigitsTheme);
        Digits.getInstance().getContactsClient().lookupContactMatches(null, null, new ContactsCallback<Contacts>() {
            @Override
            public void success(Result<Contacts> result) {
                if (result.data.users != null) {
                }
            }

            @Override
            public void failure(TwitterException exception) {
            }
        });
    }
}

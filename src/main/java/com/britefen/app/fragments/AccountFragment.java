/*
 * Shows the signed-in user's name, profile picture and cashback balance. When the view is created
 * it builds a Volley queue and fills the name and picture from the session manager. A stored
 * picture URL is loaded directly. A Facebook login with no stored picture goes through a Facebook
 * session and a Graph "me" request, which also saves the picture URL to the local database and the
 * Parse user. Each resume fetches the cashback balance through the same queue, so the queue must
 * exist before onResume.
 */
package com.britefen.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.parse.ParseUser;
import com.britefen.app.R;
import com.britefen.app.db.DBHelper;
import com.britefen.app.model.User;
import com.britefen.app.model.UserProfile;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.utils.DrawableManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountFragment extends Fragment {

    RequestQueue queue;
    ImageView imageView;
    /**
     * The opened Facebook session that loadImage uses; set only by onSessionStateChanged and
     * cleared for any state that is not opened.
     */
    Session session;

    /**
     * Routes Facebook session state changes into the same handler that initializeAccount calls
     * directly.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChanged(session, state, exception);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_account, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        queue = Volley.newRequestQueue(getActivity().getApplicationContext());
        initializeAccount(view);
    }

    /**
     * The active user and profile are dereferenced without checks, so both must exist when the
     * view is created.
     */
    private void initializeAccount(View view) {

        UserSessionManager userSessionManager = UserSessionManager.getInstance(view.getContext().getApplicationContext());

        User user = userSessionManager.getActiveUser();

        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(user.getName());

        imageView = (ImageView) view.findViewById(R.id.profileImage);

        UserProfile userProfile = userSessionManager.getActiveUserProfile();

        // Only a profile with no stored image and a "facebook" login type takes the session path;
        // any other login type with no image leaves the picture untouched.
        if(userProfile.getProfileImage() == null){
            if(userProfile.getLoginType().equals("facebook")) {
                // Session lookup falls through three steps: the current active session, then one
                // restored from cache, then a newly opened one that reports back through callback.
                Session session = Session.getActiveSession();
                if (session == null) {
                    session = Session.openActiveSessionFromCache(view.getContext()
                            .getApplicationContext());
                }

                if (session == null) {
                    session = Session.openActiveSession(view.getContext().getApplicationContext(),
                            this, true, callback);
                }

                // A session that is already open or closed here is handled at once, rather than
                // waiting for a state change through the callback.
                if (session != null && (session.isOpened() || session.isClosed())) {
                    onSessionStateChanged(session, session.getState(), null);
                }
            }
        } else {
            DrawableManager.getInstance(view.getContext())
                    .fetchDrawableOnThread(userProfile.getProfileImage(), imageView);

        }


    }

    /**
     * Only an opened state with a non-null session stores the session and requests the image;
     * closed and every other state drop the stored session.
     */
    private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            if (session != null) {
                this.session = session;
                loadImage();
            }
        } else if (state.isClosed()) {
            this.session = null;
        } else {
            this.session = null;
        }
    }

    private void fetchCashback(){
        final String url = "https://api.botplatform.example/cashback";


        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            // The response can arrive after the fragment has left its activity or
                            // lost its view, so both are checked before touching the UI.
                            if (getActivity() != null) {
                                Double balance = response.getDouble("balance");
                                if(getView() != null) {
                                    // A positive balance is shown with its currency, e.g. 12.5 and
                                    // "EUR" give "<label> : <strong>12.5 EUR</strong>"; zero or a
                                    // negative balance shows 0.0 with no currency.
                                    if (balance > 0) {
                                        TextView balanceView = (TextView)getView().findViewById(R.id.cashback);
                                        balanceView.setText(Html.fromHtml(getString(R.string.cashback) + " : <strong>" +
                                            balance + " " + response.getString("currency") + "</strong>"));
                                    }
                                    else{
                                        TextView balanceView = (TextView)getView().findViewById(R.id.cashback);
                                        balanceView.setText(Html.fromHtml(getString(R.string.cashback) + " : <strong>" +
                                            0.0 + "</strong>"));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A missing balance or currency key lands here and leaves the label
                            // unchanged.
                            e.printStackTrace();
                        }

                    }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {


            // Every cashback request carries the active user's token in X-Auth-Token.
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("X-Auth-Token", UserSessionManager.getInstance(getActivity()
                        .getApplicationContext()).getActiveUser().getToken());
                return params;
            }

        };

        queue.add(jsonObjectRequest);
    }

    /**
     * Asks Facebook for the session's user and, on success with the view still present, builds the
     * picture URLs from the user id.
     */
    public void loadImage(){
            Request meRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, com.facebook.Response response) {
                    if (response.getError() == null) {
                        if (getView() != null) {
                            DBHelper dbHelper = DBHelper.getInstance(getView().getContext());
                            // The 120x120 URL is what goes to the database and to Parse, while the
                            // view shows the larger picture type.
                            dbHelper.updateProfileImage("http://graph.facebook.com/" + user.getId() + "/picture?width=120&height=120");

                            DrawableManager.getInstance(getView().getContext()).fetchDrawableOnThread("http://graph.facebook.com/" + user.getId() + "/picture?type=large",
                                    imageView);
                            // The Parse user is updated only when one is logged in, and it is
                            // saved in the background.
                            if(ParseUser.getCurrentUser() != null) {
                                ParseUser.getCurrentUser().put("image", "http://graph.facebook.com/" + user.getId() + "/picture?width=120&height=120");
                                ParseUser.getCurrentUser().saveInBackground();
                            }
                        }
                    }
                }
            });
            meRequest.executeAsync();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the balance is refetched each time the fragment returns to the
        // foreground.
        fetchCashback();
    }

    @Override
    public void onDestroyView() {
        // The queue made in onViewCreated goes with the view.
        queue.stop();
        super.onDestroyView();
    }


}

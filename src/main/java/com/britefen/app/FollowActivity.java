/*
 * Lists the users who follow, or are followed by, a given username, and opens a matching detail
 * screen when one is tapped. onCreate reads the username and a followers flag (default true) from
 * the intent, binds an empty users list to a UserAdapter, then calls loadContacts. loadContacts
 * asks a Parse cloud function named after the flag for the list. Its callback appends the results
 * to that same list and posts to the UI thread to refresh the adapter, the loader and the
 * empty-state text. A tapped user is routed by the prefix of their username.
 */
package com.britefen.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.britefen.app.model.Brand;
import com.britefen.app.utils.UserAdapter;
import com.britefen.app.views.EmptyView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FollowActivity extends YMAppCompactActivity {

    private String username;
    private ListView listView;
    /**
     * True shows followers and false shows following. The flag picks both the screen title and the
     * cloud function name.
     */
    private boolean followers;
    /**
     * Backing list shared with userAdapter. It is only ever filled in place, so the adapter sees
     * new entries once notifyDataSetChanged runs.
     */
    private List<ParseUser> users;
    UserAdapter userAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        username = getIntent().getStringExtra("username");
        followers = getIntent().getBooleanExtra("followers", true);
        setTitle(followers ? getString(R.string.string_followers_caps) : getString(R.string.string_following_caps));
        users = new ArrayList<>();
        listView = (ListView) findViewById(R.id.listView);
        // The empty view appears while the list has no rows, and it also serves as the status text
        // for loading, no results and connection errors.
        listView.setEmptyView(findViewById(R.id.empty_view));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ParseUser user = users.get(position);
                // Usernames carry a two-character type prefix. "p_" opens place details by
                // place_id, "b_" opens a brand page, and any other prefix opens a profile.
                if(user.getUsername().startsWith("p_")) {
                    Intent i = new Intent(getApplicationContext(), DetailsActivity.class);
                    i.putExtra("placeId", user.getString("place_id"));
                    Bundle b = new Bundle();
                    b.putString("name", user.getString("name"));
                    i.putExtras(b);
                    startActivityForResult(i, 0);
                }else if(user.getUsername().startsWith("b_")) {
                    Intent i = new Intent(getApplicationContext(), BrandActivity.class);
                    Bundle b = new Bundle();
                    Brand brand = new Brand();
                    // The brand id is the numeric rest of the username; for example, "b_42" gives
                    // 42. A non-numeric rest throws NumberFormatException.
                    brand.setId(Long.parseLong(user.getUsername().substring(2)));
                    brand.setName(user.getString("name"));
                    brand.setUsername(user.getString("ym_username"));
                    b.putSerializable("brand", brand);
                    i.putExtras(b);
                    startActivityForResult(i, 0);
                }else {
                    Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
                    // substring(2) drops whatever the prefix is; for example, "u_alice" becomes
                    // "alice".
                    i.putExtra("username", user.getUsername().substring(2));
                    i.putExtra("name", user.getString("name"));
                    i.putExtra("profileImage", user.getString("image"));
                    startActivityForResult(i, 0);
                }
            }
        });
        userAdapter = new UserAdapter(getApplicationContext(), users);
        listView.setAdapter(userAdapter);
        loadContacts();
    }

    /**
     * Results are appended to users and the list is never cleared here. Each call therefore adds
     * the fetched entries again after any already shown.
     */
    public void loadContacts() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", username);
        findViewById(R.id.loader).setVisibility(View.VISIBLE);
        ((EmptyView)findViewById(R.id.empty_view)).setText(getString(R.string.string_loading));
        // The function name is "followers" or "following", taken from the flag, and the only
        // parameter is the username. All view changes in the callback are posted through
        // runOnUiThread.
        ParseCloud.callFunctionInBackground(followers ? "followers" : "following", params, new FunctionCallback<ArrayList>() {
            public void done(ArrayList results, ParseException e) {
                if (e == null) {
                    // The raw ArrayList is added unchecked, so the click listener relies on its
                    // elements being ParseUser objects.
                    users.addAll(results);
                    runOnUiThread(new Runnable() {
                         public void run() {
                            userAdapter.notifyDataSetChanged();
                             findViewById(R.id.loader).setVisibility(View.GONE);
                             // The "none found" text replaces the loading text only after a
                             // successful load; an error shows the connection notice.
                             if (users.size() == 0) {
                                 ((EmptyView) findViewById(R.id.empty_view)).setText("No users found!");
                             }
                         }
                     });
                } else {
                    // On failure the users list keeps its previous contents and only the loader
                    // and status text change.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            findViewById(R.id.loader).setVisibility(View.GONE);
                            ((EmptyView) findViewById(R.id.empty_view)).setText(getString(R.string.string_check_connection));
                        }
                    });
                }
            }
        });
    }
}

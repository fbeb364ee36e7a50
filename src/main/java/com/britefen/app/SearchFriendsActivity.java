/*
 * Runs a user search for the text passed in the "query" extra and lists up to 50 matches, opening
 * a different screen for whichever row is tapped. onCreate sets up the toolbar and list, binds the
 * adapter to the shared users list, then calls loadUsers. loadUsers fills that same list from a
 * background Parse query and refreshes the adapter on the UI thread. Row clicks read users by
 * position, so the adapter and the click handler must keep working on the same list object. The
 * username prefix decides which screen opens.
 */
package com.britefen.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.britefen.app.model.Brand;
import com.britefen.app.utils.DrawableManager;
import com.britefen.app.utils.UserAdapter;
import com.britefen.app.views.EmptyView;

import java.util.ArrayList;
import java.util.List;

public class SearchFriendsActivity extends YMAppCompactActivity {

    DrawableManager drawableManager;
    ListView listView;
    /**
     * Shared by the adapter and the click handler; rows map one-to-one to indexes here, and it is
     * filled only by the query callback.
     */
    List<ParseUser> users;
    UserAdapter userAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        drawableManager = DrawableManager.getInstance(getApplicationContext());

        setContentView(R.layout.activity_search_friends);

        final Toolbar mtoolbar = (Toolbar) findViewById(R.id.tool_bar);
        mtoolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(mtoolbar);

        // The launching intent must carry a "query" extra; trimming drops outer spaces so they
        // don't have to be part of the matched name.
        String query = getIntent().getExtras().get("query").toString().trim();

        listView = (ListView) findViewById(R.id.listView);
        // The empty view is shown while the list has no rows, so it also serves as the loading and
        // error message area.
        listView.setEmptyView(findViewById(R.id.empty_view));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ParseUser user = users.get(position);

                Intent profileIntent;

                // Usernames starting with "p_" open the place details screen, keyed by the user's
                // place_id field.
                if (user.getUsername().startsWith("p_")) {
                    profileIntent = new Intent(SearchFriendsActivity.this.getApplicationContext(), DetailsActivity.class);
                    profileIntent.putExtra("placeId", user.getString("place_id"));

                    Bundle bundle = new Bundle();
                    bundle.putString("name", user.getString("name"));
                    profileIntent.putExtras(bundle);

                    SearchFriendsActivity.this.startActivityForResult(profileIntent, 0);
                }else if(user.getUsername().startsWith("b_")){
                    profileIntent = new Intent(SearchFriendsActivity.this.getApplicationContext(), BrandActivity.class);
                    Bundle bundle = new Bundle();
                    Brand brand = new Brand();
                    // The brand id is the username after its two-character prefix, e.g. "b_42"
                    // gives 42; a non-numeric remainder makes parseLong throw
                    // NumberFormatException.
                    brand.setId(Long.parseLong(user.getUsername().substring(2)));
                    brand.setName(user.getString("name"));
                    brand.setUsername(user.getString("ym_username"));
                    bundle.putSerializable("brand",brand);
                    profileIntent.putExtras(bundle);
                    SearchFriendsActivity.this.startActivityForResult(profileIntent, 0);
                }
                else {
                    profileIntent = new Intent(SearchFriendsActivity.this.getApplicationContext(), ProfileActivity.class);
                    // Every other username also loses its first two characters whatever they are,
                    // e.g. "u_alice" is passed as "alice".
                    profileIntent.putExtra("username", user.getUsername().substring(2));
                    profileIntent.putExtra("name", user.getString("name"));
                    profileIntent.putExtra("profileImage", user.getString("image"));

                    SearchFriendsActivity.this.startActivityForResult(profileIntent, 0);
                }
            }
        });

        // The adapter keeps this list instance, so later additions show up after
        // notifyDataSetChanged without setting a new adapter.
        users = new ArrayList<ParseUser>();
        userAdapter = new UserAdapter(getApplicationContext(), users);
        listView.setAdapter(userAdapter);

        loadUsers(query);

    }

    private void loadUsers(String query) {

        ParseQuery<ParseUser> userParseQuery = ParseUser.getQuery();
        // whereContains is case-sensitive. This branch matches the name as stored, and the second
        // branch matches the lowercased query against the name_lowercase field.
        userParseQuery.whereContains("name", query);
        // Both branches exclude users that have a place_id, so place accounts never appear in the
        // results.
        userParseQuery.whereDoesNotExist("place_id");

        ParseQuery<ParseUser> userParseQuery1 = ParseUser.getQuery();
        userParseQuery1.whereDoesNotExist("place_id");
        userParseQuery1.whereContains("name_lowercase", query.toLowerCase());

        List<ParseQuery<ParseUser>> queries = new ArrayList<ParseQuery<ParseUser>>();
        queries.add(userParseQuery);
        queries.add(userParseQuery1);

        // The OR query returns users matching either branch; the limit of 50 caps the combined
        // result, not each branch.
        ParseQuery<ParseUser> mainQuery = ParseQuery.or(queries);
        mainQuery.setLimit(50);

        ((EmptyView) findViewById(R.id.empty_view)).setText("Loading..");

        mainQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> list, ParseException e) {

                if (e == null) {
                    // Results are appended, not swapped in. loadUsers runs once per onCreate, so
                    // the list starts empty.
                    users.addAll(list);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The adapter is told of the change on the UI thread, after the list
                            // has already grown.
                            userAdapter.notifyDataSetChanged();

                            // The loader is hidden on both success and failure, so it never stays
                            // visible after the query ends.
                            findViewById(R.id.loader).setVisibility(View.GONE);

                            // The empty view shows "No users found!" only after a successful
                            // search with no results. An error shows the connection notice.
                            if (users.size() == 0) {
                                ((EmptyView) findViewById(R.id.empty_view)).setText("No users found!");
                            }
                        }
                    });
                } else {
                    // On failure the list is left untouched and stays empty, so the empty view
                    // shows the connection notice instead.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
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

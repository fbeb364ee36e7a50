/*
 * Shows a grid of featured tiles loaded from a remote settings endpoint and sends each tap to the
 * right screen. onViewCreated builds a Volley queue and calls fetchFeatured, which uses the stored
 * country code or "all" and hands it to fetchFeaturedForCountry. That method POSTs the country and
 * type, builds Featured objects from the first entry's "value" array, refills featuredObjects and
 * calls loadFeatured. It also saves the list and a timestamp in preferences. A failed or empty
 * answer for a specific country is retried once with "all". loadFeatured binds the grid to
 * featuredObjects and routes a tap to invite, search, a direct chat, or a chat or list screen
 * picked by parsing the item's businesses JSON.
 */
package com.britefen.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.britefen.app.ChatActivity;
import com.britefen.app.FeaturedActivity;
import com.britefen.app.MainActivity;
import com.britefen.app.R;
import com.britefen.app.SearchListActivity;
import com.britefen.app.analytics.Analytics;
import com.britefen.app.model.Featured;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.utils.FeaturedAdapter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverFragment extends Fragment {



    /**
     * Created in onViewCreated and stopped in onDestroyView; fetchFeatureditForCountry adds every
     * request to it, so the queue must exist before any fetch runs.
     */
    RequestQueue queue;
    /**
     * Volley's DefaultRetryPolicy takes a 10000 ms timeout, up to 10 retries and a backoff
     * multiplier of 1, so every retry keeps the same 10 second timeout.
     */
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000,
            10,
            1f);

    GridView featuredGrid;

    /**
     * The same list object is shared by the adapter, the click listener that indexes it by grid
     * position, and the network callback that refills it in place.
     */
    List<Featured> featuredObjects = new ArrayList<>();

    Gson gson;

    View searchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

        // Set here rather than at declaration, and later used by the network callback to serialize
        // the fetched list into preferences.
        gson = new Gson();

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_discover, container, false);
    }

    public void loadFeatured() {

        // Guards against the response arriving after the fragment lost its view or activity, since
        // loadFeatured is called from the network callback.
        if (getView() != null && getActivity() != null && featuredObjects != null) {

            featuredGrid = (GridView) getView().findViewById(R.id.featured_grid);
            // A new adapter is set on each call, so a reload rebinds the grid rather than relying
            // on a change notification.
            featuredGrid.setAdapter(new FeaturedAdapter(getActivity().getApplicationContext(), featuredObjects));
            featuredGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The grid has no header rows, so the clicked position is the list index
                    // directly.
                    Featured featured = featuredObjects.get(position);
                    // Checks run in a fixed order (invite, then search, then a direct username,
                    // then the businesses JSON), so an item with several of these set takes the
                    // first matching branch.
                    if (featured.isInvite()) {
                        Analytics.getInstance(getActivity().getApplicationContext()).track("invite_button_click");
                        ((MainActivity) getActivity()).openInvite(null);
                    } else if (featured.isSearch()) {
                        Intent butlerIntent = new Intent(getActivity().getApplicationContext(), SearchListActivity.class);
                        // The search screen gets the item's raw types string as its query, plus
                        // the title and icon for display.
                        butlerIntent.putExtra("query", featured.getTypes());
                        butlerIntent.putExtra("name", featured.getTitle());
                        butlerIntent.putExtra("icon", featured.getIcon());
                        startActivityForResult(butlerIntent, 0);
                    } else if (featured.getUsername() != null) {
                        Intent butlerIntent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                        // With CLEAR_TOP and SINGLE_TOP, an existing ChatActivity in the task is
                        // brought forward and handed this intent instead of a second copy being
                        // stacked.
                        butlerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        Bundle extras = new Bundle();
                        extras.putString("user", featured.getUsername());
                        extras.putString("name", featured.getName());
                        extras.putString("placeId", featured.getPlaceId());
                        butlerIntent.putExtras(extras);
                        startActivityForResult(butlerIntent, 0);
                        Analytics.getInstance(getActivity().getApplicationContext()).track("featured", "business", featured.getUsername());

                    } else {
                        Gson gson = new Gson();

                        try {
                            // Gson turns the businesses string into nested maps, so "results"
                            // comes back as a list of maps; a missing key or a non-list value
                            // throws inside the try.
                            Map<String, Object> map = gson.fromJson(featured.getBusinesses(), HashMap.class);
                            List<Map> results = (List<Map>) map.get("results");

                            // Exactly one result opens a chat with that business; zero or several
                            // open FeaturedActivity with the raw JSON. For example
                            // {"results":[{"username":"u1","placeid":"p1"}]} opens a chat with
                            // user "u1".
                            if (results.size() == 1) {

                                Map bizMap = results.get(0);

                                Intent butlerIntent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                                butlerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                Bundle extras = new Bundle();
                                // When the result has no username, its placeid is used as the chat
                                // user instead.
                                extras.putString("user", bizMap.get("username") != null ? (String) bizMap.get("username") : (String) bizMap.get("placeid"));
                                extras.putString("placeId", (String) bizMap.get("placeid"));
                                extras.putString("name", (String) bizMap.get("name"));

                                // action and category are passed only together, and only when the
                                // result carries an action.
                                if (bizMap != null && bizMap.get("action") != null) {
                                    extras.putString("action", (String) bizMap.get("action"));
                                    extras.putString("category", (String) bizMap.get("category"));
                                }

                                butlerIntent.putExtras(extras);
                                startActivityForResult(butlerIntent, 0);
                                // Logs the result's username key as-is, which is null when the
                                // chat was opened by placeid.
                                Analytics.getInstance(getActivity().getApplicationContext()).track("featured", "business", (String) bizMap.get("username"));
                            } else {
                                Intent butlerIntent = new Intent(getActivity().getApplicationContext(), FeaturedActivity.class);
                                Bundle extras = new Bundle();
                                extras.putString("title", featured.getTitle());
                                extras.putString("businesses", featured.getBusinesses());
                                butlerIntent.putExtras(extras);
                                startActivityForResult(butlerIntent, 0);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }

    public void fetchFeatured() {

        try {
            // The stored country code picks the regional list, and "all" is the fallback when none
            // is stored.
            String countryCode = UserSessionManager.getCountryCode(getActivity().getApplicationContext());

            if (countryCode == null) {
                countryCode = "all";
            }

            fetchFeaturedForCountry(countryCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fetchFeaturedForCountry(final String countryCode) throws UnsupportedEncodingException {
        // A null country sends nothing, so the grid keeps whatever it already shows.
        if (countryCode != null) {

            JSONObject jsonObject = new JSONObject();

            try {
                // The request body has the form {"country":"<code>","type":"featured-bots"}.
                jsonObject.put("country", countryCode);
                jsonObject.put("type", "featured-bots");
            } catch (Exception e) {
                e.printStackTrace();
            }

            String url = "https://corona.botplatform.io/settings";

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    url, jsonObject,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                // Needs both success true and an attached activity, because
                                // getActivity() is used for the UI update and for preferences.
                                if (response.getBoolean("success") && getActivity() != null) {
                                    JSONArray data = response.getJSONArray("data");

                                    if (data != null && data.length() > 0) {

                                        final List<Featured> featuredList = new LinkedList<>();

                                        // Only the first element of "data" is read, and its
                                        // "value" array holds one object per tile.
                                        JSONArray values = data.getJSONObject(0).getJSONArray("value");


                                        for (int i = 0; i < values.length(); i++) {
                                            JSONObject jsonObj = values.getJSONObject(i);

                                            // Each field becomes null when its key is absent;
                                            // businesses, a nested object, is turned back into a
                                            // JSON string so the click handler can parse it again.
                                            Featured featured = new Featured(jsonObj.has("title") ? jsonObj.getString("title") : null, jsonObj.has("image") ? jsonObj.getString("image") : null, jsonObj.has("banner") ? jsonObj.getString("banner") : null, jsonObj.has("types") ? jsonObj.getString("types") : null, jsonObj.has("businesses") ? jsonObj.getJSONObject("businesses").toString() : null, jsonObj.has("textColor") ? jsonObj.getString("textColor") : null, jsonObj.has("name") ? jsonObj.getString("name") : null, jsonObj.has("username") ? jsonObj.getString("username") : null, jsonObj.has("placeId") ? jsonObj.getString("placeId") : null);

                                            // invite and search default to off and are set only
                                            // when the key is present and true.
                                            if (jsonObj.has("invite") && jsonObj.getBoolean("invite")) {
                                                featured.setInvite(true);
                                            }

                                            if (jsonObj.has("search") && jsonObj.getBoolean("search")) {
                                                featured.setSearch(true);
                                            }

                                            if (jsonObj.has("icon")) {
                                                featured.setIcon(jsonObj.getString("icon"));
                                            }

                                            featuredList.add(featured);
                                        }
                                        // The list is replaced in place, not reassigned, because
                                        // the adapter and click listener hold this exact object.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                featuredObjects.clear();
                                                featuredObjects.addAll(featuredList);
                                                loadFeatured();
                                            }
                                        });

                                        // The full list is saved as JSON under HOME_FEATURED, and
                                        // the time it was saved is stored as epoch milliseconds
                                        // under HOME_FEATURED_TIMESTAMP.
                                        UserSessionManager.getInstance(getActivity().getApplicationContext()).updatePreference("HOME_FEATURED", gson.toJson(featuredList));
                                        UserSessionManager.getInstance(getActivity().getApplicationContext()).updatePreference("HOME_FEATURED_TIMESTAMP", String.valueOf(new Date().getTime()));

                                    } else if (!"all".equals(countryCode)) {
                                        // An empty list for a specific country triggers one
                                        // request for "all"; the "all" check stops further
                                        // fallbacks. For example "us" empty leads to one "all"
                                        // request, and an empty "all" ends there.
                                        fetchFeaturedForCountry("all");
                                    }
                                } else if (!"all".equals(countryCode)) {
                                    // The same single fallback runs when the server reports no
                                    // success or the activity is gone.
                                    fetchFeaturedForCountry("all");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors are only printed, and the grid keeps its previous contents.
                    error.printStackTrace();
                }
            }) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();

                    // Volley reads headers when it sends the request, so the active user's token
                    // is taken at send time, not when the request is built.
                    headers.put("X-Auth-Token", UserSessionManager.getInstance(getActivity().getApplicationContext()).getActiveUser().getToken());
                    return headers;
                }

            };

            // Adding request to request queue
            jsonObjReq.setRetryPolicy(retryPolicy);
            queue.add(jsonObjReq);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchView = view.findViewById(R.id.linearLayout2);

        // A new queue is made each time the view is created, just before fetchFeatured needs it.
        queue = Volley.newRequestQueue(getActivity().getApplicationContext());

        fetchFeatured();
    }

    @Override
    public void onDestroyView() {
        // The queue made in onViewCreated goes with the view.
        queue.stop();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

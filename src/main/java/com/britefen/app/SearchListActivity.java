/*
 * Shows places that match a category from the launching intent, in three lists. One list holds
 * nearby results from SearchService; the other two hold suggested and featured entries that come
 * back from JSON posts sent through Volley. No search starts until a device location exists. While
 * location is null, onPostResume calls locationSettings, which either takes a last known fix in
 * locationInit or registers for updates, and the first fix on either path reaches init, which
 * reads the intent and starts all three searches. Each list backs its own SearchAdapter, and
 * tapping a row opens ChatActivity for that place.
 */
package com.britefen.app;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.britefen.app.analytics.Analytics;
import com.britefen.app.model.Business;
import com.britefen.app.model.YellowResponse;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.service.SearchService;
import com.britefen.app.utils.DrawableManager;
import com.britefen.app.utils.ListUtil;
import com.britefen.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchListActivity extends YMAppCompactActivity implements  LocationListener {
    /**
     * Spinner shown while a location is awaited and while the main search runs. init hides it, and
     * SearchAsyncTask shows it again until its result arrives.
     */
    ProgressBar loader;
    private SearchAdapter searchAdapter;
    RequestQueue queue;
    /**
     * Backing lists shared with the three adapters. Searches change their contents in place and
     * never swap the list objects, so each adapter keeps seeing the list it was built with.
     */
    List<Business> results;
    List<Business> suggestedResults;
    List<Business> featuredResults;
    private ListView listView;
    private ListView featuredListView;
    private ListView suggestedListView;
    /**
     * Set to true by SearchAsyncTask before it starts and back to false after its result is
     * handled.
     */
    private boolean loadingMore = false;
    /**
     * Paging token sent with every main search. It starts empty, and each successful response
     * overwrites it, so a repeated search sends the token left by the previous response.
     */
    private String pagetoken = "";
    /**
     * Set once a response yields no next page token.
     */
    private boolean endList = false;
    private SearchAdapter suggestedSearchAdapter;
    private SearchAdapter featuredSearchAdapter;
    private DrawableManager drawableManager;
    private static String iconUrl = "http://maps.gstatic.com/mapfiles/place_api/icons/";
    private String name;
    private String query;
    private LocationManager locationManager;
    /**
     * Built the first time locationSettings runs and reused after that, so repeated resumes show
     * or hide the same dialog.
     */
    AlertDialog locationDialog=null;
    /**
     * Device fix that all three searches need. It is null until locationInit or onLocationChanged
     * sets it, and while it stays null each onPostResume retries locationSettings.
     */
    Location location= null;
    String icon;

    /**
     * Entry point for searching, reached only once location is non-null. It clears the spinner
     * that locationSettings showed, then starts the searches from the intent.
     */
    private void init(){
        loader.setVisibility(View.GONE);

        Intent intent = getIntent();
        checkIntent(intent);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up views, lists and adapters only; no search runs here, because none can run before
        // a location is known.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_search);

            Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            setSupportActionBar(toolbar);
        loader = (ProgressBar) findViewById(R.id.progressBar1);
        EditText editText=(EditText)findViewById(R.id.searchText);
        // Only the IME send action runs a search. Other editor actions return false, so the
        // keyboard's default handling still applies.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    search(v);
                    return true;
                }
                return false;
            }
        });
        queue = Volley.newRequestQueue(this);
        results= new ArrayList<Business>();
        suggestedResults= new ArrayList<Business>();
        featuredResults= new ArrayList<Business>();
        // Each adapter is built on its own backing list, so filling featuredResults, for example,
        // only redraws featuredListView.
        searchAdapter = new SearchAdapter(this, results);
        suggestedSearchAdapter = new SearchAdapter(this, suggestedResults);
        featuredSearchAdapter = new SearchAdapter(this, featuredResults);

        listView = (ListView)findViewById(R.id.list);
        suggestedListView = (ListView)findViewById(R.id.suggestedList);
        featuredListView = (ListView)findViewById(R.id.featuredList);
        listView.setAdapter(searchAdapter);
        suggestedListView.setAdapter(suggestedSearchAdapter);
        featuredListView.setAdapter(featuredSearchAdapter);
        // Opens ChatActivity for a nearby result, using the place id both as the user and as the
        // placeId extra. CLEAR_TOP with SINGLE_TOP brings an existing ChatActivity to the front
        // instead of stacking a new one.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Business business = results.get(position);
                    Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    Bundle b = new Bundle();
                    b.putString("user", business.getPlace_id());
                    b.putString("placeId", business.getPlace_id());
                    b.putString("name", business.getName());

                    intent.putExtras(b);
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                }
            });

        suggestedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Business business = suggestedResults.get(position);
                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle b = new Bundle();
                // Suggested entries can carry an owner username; when it is absent the place id is
                // used as the user instead.
                b.putString("user", business.getUsername() !=null?business.getUsername(): business.getPlace_id());
                b.putString("placeId", business.getPlace_id());
                b.putString("name", business.getName());

                intent.putExtras(b);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            }
        });

        featuredListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Business business = featuredResults.get(position);
                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle b = new Bundle();
                b.putString("user", business.getUsername() !=null?business.getUsername(): business.getPlace_id());
                b.putString("placeId", business.getPlace_id());
                b.putString("name", business.getName());

                intent.putExtras(b);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            }
        });
        drawableManager=DrawableManager.getInstance(getApplicationContext());
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Registered as the empty view but hidden at once, so nothing is shown before the first
        // search; SearchAsyncTask fills in its text.
        listView.setEmptyView(findViewById(android.R.id.empty));
        findViewById(android.R.id.empty).setVisibility(View.GONE);

    }

    /**
     * Reads the category name for the title, the query, the icon for server-side entries and the
     * radius, which defaults to 2000 when the extra is missing. The main search always runs, but
     * suggested and featured only run when a query is present, because both call replaceAll on it.
     */
    private void checkIntent(Intent intent) {
        this.name = intent.getStringExtra("name");
        if (!StringUtils.isEmpty(name)) {
            setTitle(this.name.toUpperCase());
        }
        this.query = intent.getStringExtra("query");
        icon=intent.getStringExtra("icon");
        fillList(this.query, intent.getIntExtra("radius", 2000));
        if (this.query != null) {
            showSuggested(this.query);
            showFeatured(this.query);
        }
    }

    private void fillList(String query, int radius) {
        // Runs on the thread pool executor, so this task does not wait behind other AsyncTasks in
        // the app.
        new SearchAsyncTask(query, radius).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
    }
    @Override
    public  boolean onOptionsItemSelected(MenuItem item) {
        // Home (the toolbar back arrow) acts like the back key. Every item, handled or not,
        // returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        return true;
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume until a fix is stored, which also covers coming back from location
        // settings or a permission prompt.
        if (location==null){
            locationSettings();
        }
    }

    /**
     * Main search. It shows the spinner, asks SearchService on a worker thread with the current
     * location and paging token, then replaces the results list on the UI thread.
     */
    class SearchAsyncTask extends AsyncTask<String, Void, YellowResponse> {
        private String query;
        TextView loadingText;
        private int radius;

        SearchAsyncTask(String query, int radius) {
            this.radius = radius;
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingMore=true;
            // The empty view is cleared while loading, so the "no business found" text from an
            // earlier run does not show under the spinner.
            loadingText=(TextView)findViewById(android.R.id.empty);
            loadingText.setText("");
            loader.setVisibility(View.VISIBLE);

        }

        @Override
        protected YellowResponse doInBackground(String... params) {
            UserSessionManager.getInstance(getApplicationContext());

            // A radius of 0 chooses the distance-ordered search; any other value is passed on as
            // the search radius, for example the 2000 default from checkIntent.
            YellowResponse yellowResponse= radius==0?SearchService.getInstance(getApplicationContext()).searchNativeGooglePlacesByDistance(query, pagetoken, com.britefen.app.model.Location.fromLocation(location)):
                    SearchService.getInstance(getApplicationContext()).searchNativeGooglePlaces(query, pagetoken, com.britefen.app.model.Location.fromLocation(location), radius);
            return yellowResponse;
        }

        @Override
        protected void onPostExecute(YellowResponse yellowResponse) {
            loader.setVisibility(View.GONE);
           // Set before the response is checked. The empty view only appears when the adapter has
           // no rows, so this text shows up only when the list stays empty.
           loadingText.setText(R.string.no_business_found);
            if (yellowResponse != null &&  yellowResponse.getResults() != null) {

                // A fix at exactly latitude 0 and longitude 0 discards the next page token. In
                // that case, and when the response has no token, pagetoken becomes null and
                // endList is set.
                pagetoken=location.getLongitude()==0 &&  location.getLatitude()==0? null: yellowResponse.getNext_page_token();
                if (pagetoken==null){
                    endList=true;
                }
                // The list is cleared before new results are added, so each search replaces the
                // previous rows instead of appending to them.
                results.clear();

                results.addAll(yellowResponse.getResults());
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        searchAdapter.notifyDataSetChanged();

                        // The height is set in a posted runnable, so it runs on a later pass of
                        // the message queue, after notifyDataSetChanged has returned.
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ListUtil.setListViewHeightBasedOnChildren(listView);
                            }
                        }, 1);
                    }
                });

            }   else {
                // A null response, or one without results, only reveals the offline notice when
                // there is no connection; otherwise the "no business found" text stays.
                if (!isOnline()) {
                    TextView textView = (TextView) findViewById(R.id.textView);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            loadingMore=false;
        }
    }

    /**
     * Row adapter shared by all three lists, showing the name, an address line and an optional
     * icon for each Business.
     */
    public class SearchAdapter extends ArrayAdapter<Business> {
        private final Context context;
        private final List<Business> values;

        public SearchAdapter(Context context, List<Business> values) {
            super(context, R.layout.search_result_list_item, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not used.
            View rowView = inflater.inflate(R.layout.search_result_list_item, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.text1);
            TextView textView2 = (TextView) rowView.findViewById(R.id.text2);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.resultImage);
            Business business = values.get(position);
            textView.setText(business.getName());
            // Places results that have a vicinity show it; otherwise the formatted address shows.
            // Suggested entries fill it from the server's "address" field and featured entries
            // from "description".
            textView2.setText(business.getVicinity() !=null?business.getVicinity():business.getFormatted_address());
            if (business.getIcon() !=null ) {
                // The icon loads through DrawableManager's fetchDrawableOnThread, and rows without
                // an icon leave the image view as the layout sets it.
                drawableManager.fetchDrawableOnThread(business.getIcon(), imageView);
            }

            return rowView;
        }
    }
    /**
     * Posts the category and location to the nearby endpoint and fills suggestedResults from the
     * hits. All failures, whether building the request, parsing the response or an error from
     * Volley, are only printed, and the list then keeps its previous contents.
     */
    public void showSuggested(String category){

        try {
            UserSessionManager.getInstance(getApplicationContext());

            String url = "https://search.chatservice.example/nearby";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("radius", "2km");
            // The category may hold several types separated by "|"; they are sent separated by
            // spaces, for example "cafe|bakery" becomes "cafe bakery".
            jsonObject.put("category", category.replaceAll("\\|"," "));

            JSONObject locationObj = new JSONObject();
            locationObj.put("lat", location.getLatitude());
            locationObj.put("lon", location.getLongitude());
            jsonObject.put("location", locationObj);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    try {
                        // When success is false nothing changes, neither the list nor the header's
                        // visibility.
                        if (response.getBoolean("success")) {
                            JSONArray jsonArray = response.getJSONArray("data");
                            if (jsonArray !=null && jsonArray.length()>0) {
                                // The "suggested" header is shown only when at least one hit came
                                // back and hidden when the data array is empty.
                                findViewById(R.id.suggestedText).setVisibility(View.VISIBLE);
                                // Hits are collected into a separate list and swapped into
                                // suggestedResults in one step, so the adapter never sees half of
                                // a response.
                                final List<Business> temp = new LinkedList<Business>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Every hit must hold _source.doc with name, googlePlaceId and
                                    // address. org.json's getters throw when a key is missing, and
                                    // that exception ends the whole loop in the catch below, so
                                    // one bad hit leaves the list unchanged.
                                    JSONObject hit = jsonArray.getJSONObject(i).getJSONObject("_source").getJSONObject("doc");
                                    if (hit != null) {
                                        Business business = new Business();
                                        business.setName(hit.getString("name"));
                                        business.setPlace_id(hit.getString("googlePlaceId"));
                                        business.setFormatted_address(hit.getString("address"));
                                        business.setUsername(hit.has("ownerUsername")?hit.getString("ownerUsername"):null);
                                        // Server entries carry no icon of their own, so each one
                                        // gets the icon passed in the launching intent.
                                        business.setIcon(icon);
                                        temp.add(business);

                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        suggestedResults.clear();
                                        suggestedResults.addAll(temp);
                                        suggestedSearchAdapter.notifyDataSetChanged();
                                        suggestedListView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ListUtil.setListViewHeightBasedOnChildren(suggestedListView);
                                            }
                                        }, 1);
                                    }
                                });
                            }else {
                                findViewById(R.id.suggestedText).setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }) {

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";

                }
            };
            // 100 * 100 sets a 10000 ms timeout, and 0 means no retries, so a request that is slow
            // or fails is dropped after one attempt.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(100 * 100, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsonObjectRequest);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Works like showSuggested, but asks the featured endpoint within 30km and also sends the
     * user's stored country preference. It fills featuredResults and shows or hides the "featured"
     * header.
     */
    public void showFeatured(String category){

        try {
            UserSessionManager userSessionManager= UserSessionManager.getInstance(getApplicationContext());

            String url = "https://search.chatservice.example/featured";

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("radius", "30km");
            jsonObject.put("category", category.replaceAll("\\|"," "));
            jsonObject.put("country", userSessionManager.getPreference("COUNTRY"));
            JSONObject locationObj = new JSONObject();
            locationObj.put("lat", location.getLatitude());
            locationObj.put("lon", location.getLongitude());
            jsonObject.put("location", locationObj);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            JSONArray jsonArray = response.getJSONArray("data");
                            if (jsonArray !=null && jsonArray.length()>0) {
                                 findViewById(R.id.featuredText).setVisibility(View.VISIBLE);
                                final List<Business> temp = new LinkedList<Business>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject hit = jsonArray.getJSONObject(i).getJSONObject("_source").getJSONObject("doc");
                                    if (hit != null) {
                                        Business business = new Business();
                                        business.setName(hit.getString("name"));
                                        business.setPlace_id(hit.getString("googlePlaceId"));
                                        // Featured entries put the server's "description" into
                                        // formatted_address, so the adapter shows it as the second
                                        // line of the row.
                                        business.setFormatted_address(hit.getString("description"));
                                        business.setUsername(hit.has("ownerUsername")?hit.getString("ownerUsername"):null);
                                        business.setIcon(icon);
                                        temp.add(business);
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        featuredResults.clear();
                                        featuredResults.addAll(temp);
                                        featuredSearchAdapter.notifyDataSetChanged();
                                        featuredListView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ListUtil.setListViewHeightBasedOnChildren(featuredListView);
                                            }
                                        }, 1);
                                    }
                                });
                            } else  {
                                findViewById(R.id.featuredText).setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }) {

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";

                }
            };
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(100 * 100, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsonObjectRequest);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Gets or waits for a location. locationInit runs first and calls init at once if a last known
     * fix exists; then, if neither network nor GPS is enabled, the settings dialog appears, and
     * otherwise the permissions are checked and updates are registered.
     */
    public void locationSettings() {

            loader.setVisibility(View.VISIBLE);
            locationInit();
            if (locationManager != null) {
                boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean passive_enabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
                if (locationDialog == null) {
                    locationDialog = buildAlertMessageNoGps();
                }
                // The passive provider alone does not count, because it only relays fixes that
                // other providers produce.
                if (!network_enabled && !gps_enabled) {

                    locationDialog.show();
                } else {

                    locationDialog.hide();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permissionCheck = checkSelfPermission(
                                Manifest.permission.ACCESS_FINE_LOCATION);
                        // Fine location is asked for first and coarse location second. Each
                        // request returns right away without registering updates, so updates are
                        // only registered on a later call, for example the next onPostResume while
                        // location is still null.
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1231);
                            return;
                        }
                        permissionCheck = checkSelfPermission(
                                Manifest.permission.ACCESS_COARSE_LOCATION);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1232);
                            return;
                        }
                    }
                    // Updates come from the network provider when it is enabled and from GPS
                    // otherwise, with passive added on top. With a minimum time and distance of 0,
                    // the first fix that arrives is delivered right away.
                    if (network_enabled) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                    } else {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                    }
                    if (passive_enabled) {
                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
                    }
                }
            }

    }

    /**
     * The dialog cannot be cancelled; its only button opens the system location settings, and any
     * failure to start that screen is just printed.
     */
    private AlertDialog buildAlertMessageNoGps() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(SearchListActivity.this);
        builder.setMessage("Please enable your location to discover stores and services around you")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        try{
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));}
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Once a fix is stored this goes straight to init. Without one, it tries the last known fix
     * from the passive, then the network, then the GPS provider, and stops at the first non-null
     * result; if none is found it returns without calling init and leaves the fix to
     * onLocationChanged.
     */
    private void locationInit() {
       if (location==null) {
           // Set before the permission check, so that locationSettings can ask for a missing one.
           locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               if (checkSelfPermission(
                       Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                       &&
                       checkSelfPermission(
                               Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                   // Needs at least one of fine or coarse permission; with neither it returns
                   // before touching a provider, and locationSettings then asks for it.
                   return;
               }
           }
           boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
           boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
           boolean passive_enabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
           if (passive_enabled) {
               location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
           }
           if (network_enabled && location == null) {
               location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
           }
           if (gps_enabled && location == null) {
               location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
           }
           if (location != null) {
               init();
           }
       }
        else {
           init();
       }

    }
    @Override
    public void onLocationChanged(android.location.Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1231);
                return;
            }
            permissionCheck = checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1232);
                return;
            }
        }
        this.location = location;
        // When locationInit has already found a last known fix, the registered updates still
        // arrive, so this call runs init again and repeats all three searches with the newer fix.
        init();
        // Removing this listener ends every registration from locationSettings, the passive one
        // included, so only the first fix is used.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    protected void onDestroy() {
        // Pending analytics are flushed before the activity goes away.
        Analytics.getInstance(getApplicationContext()).flush();
        // Updates still registered when no fix arrived, and the dialog, go with the activity.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (locationDialog != null) {
            locationDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * True only when there is an active network that is connected or still connecting; with no
     * active network it returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Nonblank text opens SearchableActivity. The typed text goes in as the search query and the
     * category query from this screen's intent goes in as "types", which can be null. Blank or
     * whitespace-only input does nothing.
     */
    public void search(View v) {
        EditText editText=(EditText)findViewById(R.id.searchText);
        String query = editText.getText().toString();
        if (!query.trim().equals("")) {
            Intent intent = new Intent(getApplicationContext(), SearchableActivity.class);
            intent.putExtra(SearchManager.QUERY, query);
            intent.putExtra("types", this.query);

            startActivity(intent);
        }
    }
}

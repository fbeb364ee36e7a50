/*
 * Runs a place search for the query in the launching intent once a device location is known, lists
 * the results, and opens ChatActivity for a tapped business. While no location is stored,
 * onPostResume calls locationSettings. There, locationInit first tries a last known fix; location
 * updates are also requested, and onLocationChanged stores the first fix that arrives. Either path
 * calls init, which reads the extras, pushes the query onto the RECENT_SEARCHES list and starts
 * SearchAsyncTask. That task calls SearchService off the UI thread and then stores the results in
 * the activity, so the click listener can find the tapped Business.
 */
package com.britefen.app;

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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.britefen.app.analytics.Analytics;
import com.britefen.app.model.Business;
import com.britefen.app.model.YellowResponse;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.service.SearchService;
import com.britefen.app.utils.DrawableManager;
import com.britefen.app.views.EmptyView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;

public class SearchableActivity extends YMAppCompactActivity implements LocationListener {

    private ListView listView;
    /**
     * Built the first time it is needed and reused through show and hide; onDestroy dismisses it.
     */
    AlertDialog locationDialog = null;
    /**
     * Stays null until a fix is found; while it is null, every onPostResume runs the location
     * setup again.
     */
    Location location = null;
    private LocationManager locationManager;
    /**
     * Set only in SearchAsyncTask.onPostExecute, on the same list the adapter is built from, so a
     * list position indexes it directly.
     */
    List<Business> results;
    private DrawableManager drawableManager;
    /**
     * Filled from the intent extras in checkIntent; action and category are passed on to
     * ChatActivity.
     */
    String action, category, query, types;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        drawableManager = DrawableManager.getInstance(getApplicationContext());
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {

                Business result = results.get(position);
                Intent intent = new Intent(getApplicationContext(), com.britefen.app.ChatActivity.class);
                // CLEAR_TOP with SINGLE_TOP means that if a ChatActivity is already in the task,
                // the activities above it are cleared and it receives this intent instead of a new
                // instance being created.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle b = new Bundle();
                // The place id is sent under both "user" and "placeId".
                b.putString("user", result.getPlace_id());
                b.putString("placeId", result.getPlace_id());
                b.putString("name", result.getName());
                b.putString("action", action);
                b.putString("category", category);
                intent.putExtras(b);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                Analytics.getInstance(getApplicationContext()).track("search_chat_button");
            }
        });
        // This view shows while the list has no adapter or no rows; SearchAsyncTask sets its text.
        listView.setEmptyView(findViewById(R.id.empty_view));
    }

    private void init() {
        // Reached from locationInit and onLocationChanged only after location is set, because the
        // search sends that location.
        Intent intent = getIntent();
        checkIntent(intent);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Also runs again after a permission request or the location settings screen closes,
        // because the activity resumes.
        if (location == null) {
            locationSettings();
        }
    }

    private void checkIntent(Intent intent) {

        // The launching intent must carry an extras bundle. Missing action, category or types come
        // back null, and a null types selects the search call without a type filter.
        query = getIntent().getExtras().getString("query");
        action = getIntent().getExtras().getString("action");
        category = getIntent().getExtras().getString("category");
        types = getIntent().getExtras().getString("types");
        fillList(query, types);
        Analytics.getInstance(getApplicationContext()).track("search",
                "query", query);
    }

    private void fillList(String query, String types) {
        Gson gson = new Gson();
        // Reading from preferences
        String json = UserSessionManager.getInstance(getApplicationContext()).getPreference("RECENT_SEARCHES");
        ArrayList<String> recent;
        // A missing preference starts an empty history.
        if (json == null) {
            recent = new ArrayList<String>();
        } else {
            recent = (ArrayList<String>) gson.fromJson(json, ArrayList.class);
        }
        // Only a repeat of the newest entry is skipped: with ["pharmacy", "dentist"], a search for
        // "dentist" gives ["dentist", "pharmacy", "dentist"].
        if (recent.size() == 0 || !recent.get(0).equals(query)) {
            recent.add(0, query);
            // At most one entry is dropped, so the history stays at 20 entries as long as it held
            // no more than 20 before; a 21st query pushes out the oldest.
            if (recent.size() > 20) {
                recent.remove(recent.size() - 1);
            }
            UserSessionManager.getInstance(getApplicationContext()).updatePreference("RECENT_SEARCHES", gson.toJson(recent));
        }
        // The thread pool executor keeps this search from queuing behind other AsyncTasks on the
        // default serial executor.
        new SearchAsyncTask(query, types).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    class SearchAsyncTask extends AsyncTask<String, Void, List<Business>> {

        private String query;

        SmoothProgressBar loader;

        private String types;

        SearchAsyncTask(String query, String types) {
            this.query = query;
            this.types = types;
        }

        EmptyView emptyView;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The views are looked up here, on the UI thread, before the background work starts.
            loader = (SmoothProgressBar) findViewById(R.id.loader);
            emptyView = (EmptyView) findViewById(R.id.empty_view);
            emptyView.setText("Loading....");
        }

        @Override
        protected List<Business> doInBackground(String... params) {
            YellowResponse response;
            // The location comes from the activity field, which is set before init starts this
            // task.
            if (types != null) {
                response = SearchService.getInstance(getApplicationContext()).nativeTextSearchGooglePlaces(query, com.britefen.app.model.Location.fromLocation(location), types);
            } else {
                response = SearchService.getInstance(getApplicationContext()).nativeTextSearchGooglePlaces(query, com.britefen.app.model.Location.fromLocation(location));
            }
            // A null response becomes null rather than an empty list, and onPostExecute treats
            // null as a failed search.
            return (response != null) ? response.getResults() : null;
        }

        @Override
        protected void onPostExecute(List<Business> results) {
            loader.setVisibility(View.GONE);
            // This text shows only while the list has no rows, so it covers both zero results and
            // a failed search.
            emptyView.setText("No results found");
            if (results != null) {
                SearchableActivity.this.results = results;
                SearchAdapter arrayAdapter = new SearchAdapter(SearchableActivity.this, results);
                listView.setAdapter(arrayAdapter);
            } else if (!SearchableActivity.this.isOnline()) {
                findViewById(R.id.textView).setVisibility(View.VISIBLE);
            }
        }

    }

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
            // A new row is inflated on every call and convertView is not reused.
            View rowView = inflater.inflate(R.layout.search_result_list_item, parent, false);
            TextView name = (TextView) rowView.findViewById(R.id.text1);
            TextView address = (TextView) rowView.findViewById(R.id.text2);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.resultImage);
            Business result = values.get(position);
            name.setText(values.get(position).getName());
            address.setText(values.get(position).getFormatted_address());
            // The icon is handed to the shared DrawableManager together with the target ImageView.
            drawableManager.fetchDrawableOnThread(values.get(position).getIcon(), imageView);
            return rowView;
        }
    }

    //LOCATION HELPER

    public void locationSettings() {
        // locationInit may already find a last known fix and start the search; the provider checks
        // and update requests below still run.
        locationInit();
        if (locationManager != null) {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean npEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean paEnabled = locationManager
                    .isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            if (locationDialog == null) {
                locationDialog = buildAlertMessageNoGps();
            }
            // Passive alone does not count as enabled, because it only receives fixes that other
            // providers produce.
            if (!npEnabled && !gpsEnabled) {
                locationDialog.show();
            } else {
                // hide keeps the dialog for later reuse.
                locationDialog.hide();
                // From Android M, permissions are granted at run time. Each missing one is
                // requested, and the method returns without registering; it runs again from
                // onPostResume when the activity resumes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasFineLocationPermission = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
                    if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                1231);
                        return;
                    }
                    int hasCoarseLocationPermission = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                1232);
                        return;
                    }
                }
                // Network is preferred over GPS when both are on. A minimum time and distance of
                // zero ask for every update, and onLocationChanged unregisters after the first
                // one.
                if (npEnabled) {
                    locationManager
                            .requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                    0, 0, this);

                } else {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 0, 0, this);
                }
                // Passive updates are added on top, to pick up fixes obtained by other apps.
                if (paEnabled) {
                    locationManager
                            .requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                                    0, 0, this);
                }
            }
        }
    }

    private AlertDialog buildAlertMessageNoGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so it only closes through Ok, which opens the system
        // location settings; a failure to start that screen is only logged.
        builder.setMessage("Please enable your location to discover stores and services around you")
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                try {
                                    SearchableActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
        return builder.create();
    }

    private void locationInit() {

        // A stored location goes straight to init.
        if (location == null) {
            // Set before the permission check, so that locationSettings can ask for a missing one.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Below M, permissions are granted at install time; from M, either fine or coarse
            // permission is enough to read last known fixes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
                    ) {
                boolean gpsEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean npEnabled = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean paEnabled = locationManager
                        .isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
                // Last known fixes are tried passive first, then network, then GPS; the first
                // non-null one is used, and if all are null the search waits for location updates.
                if (paEnabled) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
                if (npEnabled && location == null) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (gpsEnabled && location == null) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (location != null) {
                    init();
                }
            }


        } else {
            init();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // If a permission is now missing, the fix is dropped and the permission is requested
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasFineLocationPermission = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        1231);
                return;
            }
            int hasCoarseLocationPermission = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            if (hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        1232);
                return;
            }
        }
        // Updates are removed after init, so only the first fix starts a search.
        this.location = location;
        init();
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    protected void onDestroy() {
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
     * A connection that is still being set up counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}

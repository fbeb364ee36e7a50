/*
 * Lets the user type a query or pick a recent one, and passes it to SearchableActivity under the
 * "query" extra. Recent searches are stored as a JSON list of strings in the RECENT_SEARCHES
 * preference. On each onResume, a background task reads that preference, then copies the list on
 * the UI thread into recent, which backs RecentSearchAdapter. If the loaded list is empty, four
 * default queries are shown and written back to the preference.
 */
package com.britefen.app;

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
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchUIActivity extends YMAppCompactActivity {
    ListView listView;
    /**
     * The same list object backs arrayAdapter, so change it only on the UI thread and follow each
     * change with notifyDataSetChanged.
     */
    ArrayList<String> recent = new ArrayList<String>();
    RecentSearchAdapter arrayAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_ui);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        EditText text = (EditText) findViewById(R.id.searchText);
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the send action runs a search; other editor actions return false so the
                // keyboard's default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    search(v);
                    handled = true;
                }
                return handled;
            }
        });
        arrayAdapter = new RecentSearchAdapter(getApplicationContext(), recent);
        listView = (ListView) findViewById(R.id.listView);

        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                // Position indexes recent directly because the adapter is backed by this same
                // list.
                String query = recent.get(position);
                // Blank entries start nothing; other entries are passed on untrimmed.
                if (!query.trim().equals("")) {
                    Intent intent = new Intent(getApplicationContext(), SearchableActivity.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                }

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, but only the home (back arrow) item does anything.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so a query that SearchableActivity just saved to
        // RECENT_SEARCHES appears when the user comes back.
        EditText text = (EditText) findViewById(R.id.searchText);
        text.requestFocus();
        RecentSearchAsyncTask task = new RecentSearchAsyncTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void loadRecentSearches() {
        /**
         * Updating parsed JSON data into ListView
         * */
        String json = UserSessionManager.getInstance(getApplicationContext()).getPreference("RECENT_SEARCHES");
        // The preference is read on the calling background thread, while the list changes are
        // posted to the UI thread, where the adapter reads recent.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                // A null preference leaves recent as it was; otherwise the list is replaced whole,
                // so repeated resumes do not duplicate entries.
                if (json != null) {
                    recent.clear();
                    recent.addAll((ArrayList<String>) gson.fromJson(json, ArrayList.class));
                }
                // The list is empty on first run or when an empty list was stored; the four
                // defaults are then shown and saved, so the next load finds them.
                if (recent.size() == 0) {
                    recent.addAll(Arrays.asList("Hotels in Paris", "Restaurants in New york city", "Pharmacy", "Dentist"));
                    UserSessionManager.getInstance(getApplicationContext()).updatePreference("RECENT_SEARCHES", gson.toJson(recent));
                }
                arrayAdapter.notifyDataSetChanged();
            }
        });

    }

    public void search(View view) {

        EditText text = (EditText) findViewById(R.id.searchText);
        // Trimming is only for the emptiness check: "  pizza " is sent with its spaces, while "
        // " starts nothing.
        String query = text.getText().toString();
        if (!query.trim().equals("")) {
            Intent intent = new Intent(getApplicationContext(), SearchableActivity.class);
            intent.putExtra("query", query);
            startActivity(intent);
        }
    }

    public class RecentSearchAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final List<String> values;

        public RecentSearchAdapter(Context context, List<String> values) {
            super(context, R.layout.search_result_list_item, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused; the text goes
            // through StringUtils.capitalize, and the stored query is left unchanged.
            View rowView = inflater.inflate(R.layout.recent_search_list_item, parent, false);
            TextView name = (TextView) rowView.findViewById(R.id.text1);
            String recentSearch = values.get(position);
            name.setText(StringUtils.capitalize(recentSearch));
            return rowView;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Zero animation ids turn off the exit transition.
        overridePendingTransition(0, 0);
    }

    class RecentSearchAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // This only moves the preference read off the UI thread; loadRecentSearches posts its
            // own UI work.
            loadRecentSearches();
            return null;
        }

    }
}

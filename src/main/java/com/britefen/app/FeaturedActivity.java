/*
 * Shows a list of featured businesses that arrives as a JSON string in the intent, and opens a
 * chat with the business the user taps. onCreate parses the "businesses" extra with Gson and keeps
 * its "results" list in a field. That same list feeds SearchAdapter for display and the click
 * listener for lookup by position, so list indices and row positions stay aligned. Each row shows
 * the name and description, plus either a remote image or the first letter of the name.
 */
package com.britefen.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.britefen.app.analytics.Analytics;
import com.britefen.app.utils.DrawableManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeaturedActivity extends YMAppCompactActivity {

    /**
     * Parsed business entries, each a map of JSON fields such as name, placeid and image. The
     * adapter and the click listener both index this one list.
     */
    List<Map> results;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_featured);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        String businesses = getIntent().getStringExtra("businesses");
        String title = getIntent().getStringExtra("title");
        this.setTitle(title);
        Gson gson = new Gson();
        // Parsing into HashMap makes Gson build nested maps and lists, so "results" comes back as
        // a List of Maps. Only string fields are read from it here.
        Map json = gson.fromJson(businesses, HashMap.class);
        results = (List) json.get("results");
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Map business = results.get(position);
                Intent i = new Intent(getApplicationContext(), ChatActivity.class);
                // SINGLE_TOP with CLEAR_TOP reuses a ChatActivity already on the back stack and
                // removes the activities above it, instead of stacking another chat.
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle b = new Bundle();
                // The chat user is the business username when there is one, otherwise its place
                // id. For example, an entry with placeid "abc" and no username opens the chat as
                // user "abc".
                b.putString("user", (String) (business.get("username") != null ? business.get("username") : business.get("placeid")));
                b.putString("placeId", (String) business.get("placeid"));
                b.putString("name", (String) business.get("name"));
                // Action and category are forwarded together only when an action exists; category
                // is copied even if it is null.
                if (business.get("action") != null) {
                    b.putString("action", (String) business.get("action"));
                    b.putString("category", (String) business.get("category"));
                }
                i.putExtras(b);
                startActivityForResult(i, 0);
                // The transition override comes right after the launch so that it applies to this
                // activity start.
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                Analytics.getInstance(FeaturedActivity.this.getApplicationContext()).track("chat-featured");
            }
        });
        SearchAdapter searchAdapter = new SearchAdapter(getApplicationContext(), results);
        listView.setAdapter(searchAdapter);
	}
	
	 /**
	  * Renders each business map as a brands_list_item row. getView inflates a fresh view on every
	  * call and ignores convertView, so no row inherits image or visibility state from a previous
	  * entry. The layout passed to super is not used for rows.
	  */
	 public class SearchAdapter extends ArrayAdapter<Map> {
	        private final Context context;
	        private final List<Map> values;

	        public SearchAdapter(Context context, List<Map> objects) {
	            super(context, R.layout.search_result_list_item, objects);
	            this.context = context;
	            this.values = objects;
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {

	            Map business = values.get(position);

	            LayoutInflater inflater = (LayoutInflater) context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            View view = inflater.inflate(R.layout.brands_list_item, parent, false);
	            TextView textView = (TextView) view.findViewById(R.id.text1);
	            TextView textView2 = (TextView) view.findViewById(R.id.text2);
	            ImageView resultImage = (ImageView) view.findViewById(R.id.resultImage);
	            TextView resultImageText = (TextView) view.findViewById(R.id.resultImageText);
	            // The letter placeholder is the upper-cased first character of the name; for
	            // example, "cafe" shows "C". This requires a non-empty name.
	            resultImageText.setText(String.valueOf(((String) business.get("name")).toUpperCase().charAt(0)));
	            textView.setText((String) business.get("name"));
	            textView2.setText((String) business.get("description"));
	            textView2.setVisibility(View.VISIBLE);
	            // With an image URL the letter is hidden and the image loads asynchronously into
	            // the ImageView. Without one, the layout's default visibility stays.
	            if (business.get("image") != null) {
                    resultImageText.setVisibility(View.GONE);
                    resultImage.setVisibility(View.VISIBLE);
	                DrawableManager.getInstance(context).fetchDrawableOnThread((String) business.get("image"), resultImage);
                }
	            return view;
	        }
	    }
}

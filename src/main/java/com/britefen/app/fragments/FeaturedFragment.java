/*
 * Shows one featured item from the "featured" argument: its banner text, an image loaded by
 * DrawableManager, and an optional text color. Tapping the container parses the item's businesses
 * JSON. A single result opens ChatActivity with that business; zero or several open
 * FeaturedActivity with the title and raw JSON, as in the final branch of DiscoverFragment's click
 * handler.
 */
package com.britefen.app.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.britefen.app.ChatActivity;
import com.britefen.app.FeaturedActivity;
import com.britefen.app.R;
import com.britefen.app.analytics.Analytics;
import com.britefen.app.model.Featured;
import com.britefen.app.utils.DrawableManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeaturedFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_featured, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The caller must put a serializable Featured under the "featured" key; the null check
        // below covers a missing value.
        final Featured featured = (Featured) getArguments().getSerializable("featured");
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        TextView textView = (TextView) view.findViewById(R.id.text);

        view.findViewById(R.id.featured_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gson gson = new Gson();

                try {
                    // Gson yields nested maps, so "results" is a list of maps; a missing
                    // businesses string or key throws and the catch below swallows it.
                    Map<String, Object> map = gson.fromJson(featured.getBusinesses(), HashMap.class);
                    List<Map> results = (List<Map>) map.get("results");

                    // Exactly one result goes straight to chat, and any other count opens the list
                    // screen.
                    if (results.size() == 1) {

                        Map bizMap = results.get(0);

                        Intent butlerIntent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                        // Reuses an existing ChatActivity in the task rather than stacking
                        // another.
                        butlerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        Bundle bundle = new Bundle();
                        // Falls back to placeid as the chat user when the result has no username.
                        bundle.putString("user", bizMap.get("username") != null ? (String) bizMap.get("username") : (String) bizMap.get("placeid"));
                        bundle.putString("placeId", (String) bizMap.get("placeid"));
                        bundle.putString("name", (String) bizMap.get("name"));
                        // action and category are sent only when an action is present.
                        if (bizMap != null && bizMap.get("action") != null) {
                            bundle.putString("action", (String) bizMap.get("action"));
                            bundle.putString("category", (String) bizMap.get("category"));
                        }
                        butlerIntent.putExtras(bundle);
                        startActivityForResult(butlerIntent, 0);
                        Analytics.getInstance(getActivity().getApplicationContext()).track("featured", "business", (String) bizMap.get("username"));
                    } else {
                        Intent butlerIntent = new Intent(getActivity().getApplicationContext(), FeaturedActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("title", featured.getTitle());
                        bundle.putString("businesses", featured.getBusinesses());
                        butlerIntent.putExtras(bundle);
                        startActivityForResult(butlerIntent, 0);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (featured != null) {
            textView.setText(featured.getBanner());
            // The image is loaded through DrawableManager's fetchDrawableOnThread into imageView,
            // with the app context taken from the attached activity.
            DrawableManager.getInstance(getActivity().getApplicationContext()).fetchDrawableOnThread(featured.getImage(), imageView);
        }

        if (featured != null && featured.getTextColor() != null) {
            // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB"; other strings throw
            // IllegalArgumentException.
            textView.setTextColor(Color.parseColor(featured.getTextColor()));
        }
    }
}

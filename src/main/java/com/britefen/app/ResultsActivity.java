/*
 * Sets up a toolbar with a back arrow and a list that ResultsAdapter draws from the results list.
 * openProductView opens a product's URL in whatever app handles ACTION_VIEW for it.
 */
package com.britefen.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.britefen.app.model.Product;
import com.britefen.app.utils.ResultsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists products through ResultsAdapter; a tapped product opens its URL.
 */
public class ResultsActivity extends YMAppCompactActivity {
    /**
     * Shared with ResultsAdapter, which draws this list; it starts empty.
     */
    List<Product> results = new ArrayList<Product>();
    ResultsAdapter resultsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);

        ListView listView = (ListView) findViewById(R.id.listView);
        resultsAdapter = new ResultsAdapter(this, R.layout.results_list_item, results);
        listView.setAdapter(resultsAdapter);
    }

    public void openProductView(Product product) {
        // The URL is parsed as given and the platform chooses the handler, e.g. a browser for an
        // http address.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getUrl()));
        startActivity(intent);
    }
}

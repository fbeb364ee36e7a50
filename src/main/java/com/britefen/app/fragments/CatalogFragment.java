/*
 * Builds a collapsible product catalog for one place and lets the user send a chosen product into
 * the chat. After the view is created it fetches the place's category names, adds one header per
 * category and expands the first. Expanding a header fetches that category's products once, caches
 * them in products, and inflates a row per product inside the header. Clicking a row builds a
 * ProductReceivedEvent and hands it to the host activity. All requests share one queue and one
 * retry policy, carry the active user's token, and are tied to the view's lifetime.
 */
package com.britefen.app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.britefen.app.ChatActivity;
import com.britefen.app.R;
import com.britefen.app.events.ProductReceivedEvent;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.utils.DrawableManager;
import com.britefen.app.views.ToggleImageLabeledButton;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogFragment extends Fragment {


    Gson gson;

    /**
     * One map per category, with the same server string under both "name" (shown, uppercased) and
     * "value" (the lookup key).
     */
    List<Map> categories;
    /**
     * Header view per category value; a repeated value keeps only the last header, which then
     * receives that category's products.
     */
    Map<String, View> categoryViews;
    private String placeId;
    private String user;
    private String name;
    private String owner;
    /**
     * Per-category product cache; a non-null entry stops any further fetch for that category, even
     * after it is collapsed and reopened.
     */
    Map<String,List<JSONObject>> products;
    RequestQueue queue;
    /**
     * 30-second timeout, no retries, backoff multiplier 1.0.
     */
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30000, 0, 1.0f);


    private static SimpleDateFormat format = new SimpleDateFormat("HH:mm dd MMM, yyyy");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The collections are rebuilt each time the view is created, so a recreated view starts
        // with no cache and no headers.
        gson = new Gson();

        categories = new LinkedList<>();
        products = new HashMap<>();
        categoryViews = new HashMap<>();

        getArguments().getString("edttext");
        // Arguments must be set; placeId feeds every request URL and user goes into each product
        // event sent to the chat.
        placeId = getArguments().getString("placeid");
        name = getArguments().getString("name");
        user = getArguments().getString("user");
        return inflater.inflate(R.layout.fragment_catalog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        owner = UserSessionManager.getInstance(getActivity().getApplicationContext()).getActiveUser().getUsername();

        // The queue must exist before fetchCategories adds to it.
        queue = Volley.newRequestQueue(getActivity());
        fetchCategories();
    }

    @Override
    public void onDestroyView() {
        // The queue made in onViewCreated goes with the view.
        queue.stop();
        super.onDestroyView();
    }

    /**
     * Loads the category list for placeId and builds the headers from it.
     */
    private void fetchCategories(){
        final String url = "https://api.botplatform.example/pages/catalog/categories/" +  placeId;

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            // Only a response with success true is used; a missing flag or data
                            // array throws and is printed, leaving the catalog empty.
                            Boolean success = response.getBoolean("success");
                            if (success) {
                                if (getActivity() != null) {
                                    // Each string in data becomes one map, e.g. "Drinks" gives
                                    // {name: Drinks, value: Drinks}.
                                    final List<Map> categoriesList = new ArrayList<Map>();
                                    JSONArray array = response.getJSONArray("data");
                                    for (int i = 0; i < array.length(); i++) {
                                        Map obj = new HashMap();
                                        obj.put("name", array.get(i));
                                        obj.put("value", array.get(i));
                                        categoriesList.add(obj);

                                    }
                                    // Appending and drawing happen on the UI thread; categories is
                                    // appended to, so loadCategories walks the whole list each
                                    // time it runs.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            categories.addAll(categoriesList);
                                            loadCategories();


                                        }
                                    });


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


            // Both overrides apply to this request only: a JSON content type and the active user's
            // token in X-Auth-Token.
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }


            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("X-Auth-Token", UserSessionManager.getInstance(getActivity()
                        .getApplicationContext()).getActiveUser().getToken());
                return params;
            }

        };

        jsonObjectRequest.setRetryPolicy(retryPolicy);

        queue.add(jsonObjectRequest);
    }

    /**
     * Adds a header per category to catalog_main, wires its toggle, then opens the first category.
     */
    private void loadCategories() {

        try {

            for(final Map category : categories) {

                View view = View.inflate(getActivity().getApplicationContext(), R.layout.accordion_header, null);

                TextView title = (TextView) view.findViewById(R.id.foldText);
                // Category names are cast to String; a non-string entry in data throws and stops
                // the loop, which is caught below.
                String catText = ((String) category.get("name")).toUpperCase();
                title.setText(catText);
                LinearLayout layout = (LinearLayout) getView().findViewById(R.id.catalog_main);
                layout.addView(view);
                categoryViews.put((String)category.get("value"), view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        // A click hides or shows the header's own products container and sets the
                        // fold button to match; only showing calls loadProducts, and hiding keeps
                        // the rows already drawn.
                        if (v.findViewById(R.id.products).getVisibility() == View.VISIBLE) {
                            ToggleImageLabeledButton toggle = (ToggleImageLabeledButton) v.findViewById(R.id.foldButton);
                            toggle.setState(false);
                            v.findViewById(R.id.products).setVisibility(View.GONE);
                        } else {
                            ToggleImageLabeledButton toggle = (ToggleImageLabeledButton) v.findViewById(R.id.foldButton);
                            toggle.setState(true);
                            v.findViewById(R.id.products).setVisibility(View.VISIBLE);
                            loadProducts((String)category.get("value") );
                        }
                    }
                });

            }

            // An empty category list throws here and is caught below, so no category is opened.
            String initialCategory = (String) categories.get(0).get("value");

            ToggleImageLabeledButton toggle = (ToggleImageLabeledButton) categoryViews.get(initialCategory).findViewById(R.id.foldButton);
            toggle.setState(true);
            categoryViews.get(initialCategory).findViewById(R.id.products).setVisibility(View.VISIBLE);

            // The first category's products load without a click.
            loadProducts(initialCategory);


        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fetches only categories not yet cached; cached rows are simply shown again by the toggle.
     */
    private void loadProducts(String category){
        try {

            if (products.get(category) == null) {
                fetchProducts(category);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requests one category's products and, on success, caches them and inflates a clickable row
     * for each.
     */
    private void fetchProducts(final String category){
        try {
            // URLEncoder turns spaces into "+", which is then replaced by "%20" for the path, e.g.
            // "Hot Drinks" becomes "Hot%20Drinks"; a literal plus was already encoded as "%2B" and
            // is unaffected.
            final String url = "https://api.botplatform.example/pages/catalog/products/" + placeId + "/" + URLEncoder.encode(category, "UTF-8").replace("+", "%20");

            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            try {
                                Boolean success = response.getBoolean("success");
                                if (success) {
                                    // A category already loaded, by an earlier request for it, gets
                                    // no second set of rows.
                                    if (getActivity() != null && products.get(category) == null) {
                                        ArrayList<JSONObject> listData = new ArrayList<JSONObject>();
                                        JSONArray jArray = response.getJSONArray("data");
                                        if (jArray != null) {
                                            for (int i = 0; i < jArray.length(); i++) {
                                                listData.add(jArray.getJSONObject(i));
                                            }
                                        }

                                        // The cache is filled before any row is drawn, so a
                                        // product that fails parsing below still leaves the
                                        // category cached, with the rows drawn before it.
                                        products.put(category, listData);
                                        // Rows go into the products container of this category's
                                        // header.
                                        View mainView = categoryViews.get(category);


                                        for (final JSONObject product : listData) {

                                            View view = View.inflate(getActivity().getApplicationContext(), R.layout.layout_menu_item, null);
                                            ImageView image = (ImageView) view.findViewById(R.id.image);
                                            TextView name = (TextView) view.findViewById(R.id.name);
                                            TextView price = (TextView) view.findViewById(R.id.menu_price);

                                            // productName and price are required; a product
                                            // missing either throws and ends the loop.
                                            String namestr = product.getString("productName");
                                            name.setText(namestr);

                                            // Price text is currency then amount, e.g.
                                            // {"currency":"USD","amount":"4.50"} shows "USD 4.50".
                                            String priceStr = product.getJSONObject("price").getString("currency") + " " + product.getJSONObject("price").getString("amount");
                                            price.setText(priceStr);


                                            // A photo is fetched only when the key exists and is
                                            // not blank; otherwise the image view is left as
                                            // inflated.
                                            if(product.has("photo")) {
                                                if (!StringUtils.isBlank(product.getString("photo"))) {
                                                    DrawableManager.getInstance(getActivity().getApplicationContext()).fetchDrawableOnThread(product.getString("photo"),
                                                        image);
                                                }
                                            }

                                            LinearLayout layout = (LinearLayout) mainView.findViewById(R.id.products);
                                            layout.addView(view);

                                            view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        // The event carries a single-element category list
                                                        // holding the product's own category field.
                                                        List<String> categories = new LinkedList<>();
                                                        categories.add(product.getString("category"));
                                                        String amount = product.getJSONObject("price").getString("currency") + " " + product.getJSONObject("price").getString("amount");
                                                        // Description and photo may be absent and are passed
                                                        // as null. The cast requires the host activity to be a
                                                        // ChatActivity.
                                                        ProductReceivedEvent event = new ProductReceivedEvent(placeId, user, categories, product.has("description") ? product.getString("description") :
                                                                null, product.getString("_id"),
                                                                 product.getString("productName"),
                                                                 amount,
                                                                product.has("photo") ? product.getString("photo") : null);
                                                        ((ChatActivity)getActivity()).sendMenuItem(event);

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }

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


                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }


                public Map<String, String> getHeaders() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("X-Auth-Token", UserSessionManager.getInstance(getActivity()
                            .getApplicationContext()).getActiveUser().getToken());
                    return params;
                }

            };
            // Same retry policy as the category request: one 30-second attempt.
            jsonObjectRequest.setRetryPolicy(retryPolicy);

            queue.add(jsonObjectRequest);


        }catch(Exception e){
            // An encoding failure while building the URL lands here, and nothing is requested.
            e.printStackTrace();
        }
    }


}

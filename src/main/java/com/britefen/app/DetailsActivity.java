/*
 * Shows one place's details and its feed, and lets the user chat, call, open a map or follow it.
 * onCreate fills name and address from the intent extras and builds the feed list, which asks for
 * its first page at once. Details then come either from a business web endpoint through Volley
 * (ids starting with "placeid_") or from SearchService on an AsyncTask. Both paths store
 * detailsResponse and call updateDetails, which fills the views and finally sets detailsLoaded.
 * The four button handlers do nothing until that flag is set, and follow also waits for the
 * isFollowing cloud call. The feed is kept newest-first, with recentId and oldestId as its two
 * ends, and scrolling near the bottom pages in older items.
 */
package com.britefen.app;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.britefen.app.analytics.Analytics;
import com.britefen.app.model.BusinessDetails;
import com.britefen.app.model.DetailsResponse;
import com.britefen.app.model.Feed;
import com.britefen.app.model.Photo;
import com.britefen.app.service.ParseService;
import com.britefen.app.service.SearchService;
import com.britefen.app.utils.DrawableManager;
import com.britefen.app.utils.FeedAdapter;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DetailsActivity extends YMAppCompactActivity {

	ProgressBar loader;
	/**
	 * placeId comes from the "placeId" extra. recentId and oldestId hold the ids of the first and
	 * last entries of feeds, and stay null until a non-empty page arrives.
	 */
	String placeId, recentId, oldestId;
	ListView listView;
	FeedAdapter feedAdapter;
	private String category;
	/**
	 * Set only as the last step of updateDetails. If an earlier step throws, it stays false and
	 * every button handler stays inert.
	 */
	boolean detailsLoaded = false;
	/**
	 * Set when isFollowing answers, whether it succeeds or fails, so the follow button works even
	 * after an error.
	 */
	boolean followingLoaded = false;
	boolean following = false;
	String icon;
	private DrawableManager drawableManager;
    private DetailsResponse detailsResponse;
	/**
	 * Full-size (maxwidth 720) photo URLs, added in updateDetails at the same index as the
	 * thumbnail that opens them, so ImageActivity can start at the tapped position.
	 */
	ArrayList<String> urls = new ArrayList<String>();
	RequestQueue queue;
    private ImageView primaryImage;
	/**
	 * 10-second initial timeout, up to 10 retries, multiplier 1.0. Volley grows the timeout by
	 * timeout × multiplier on each retry, so it runs 10 s, 20 s, 40 s and so on.
	 */
	DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 10, 1.0f);

	/**
	 * Set once the first page or an older page returns fewer than 20 items. After that, scrolling
	 * never asks for older pages.
	 */
	boolean endList = false;
	// True while a feed page is awaited; a failed page clears it, so the next scroll asks again.
	boolean loading = true;
	/**
	 * The list handed to FeedAdapter. loadFeed adds to it and then calls notifyDataSetChanged.
	 */
	List<Feed> feeds = new ArrayList<Feed>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		drawableManager = DrawableManager.getInstance(getApplicationContext());

		setContentView(R.layout.activity_details);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		setSupportActionBar(toolbar);

    	// initializeFeed must follow setContentView, because it looks up the list view, and must
    	// follow this line, because getFeed builds the feed username from placeId.
    	placeId = getIntent().getStringExtra("placeId");
		initializeFeed();

		String name = getIntent().getExtras().getString("name");
		String address = getIntent().getExtras().getString("address");
		icon = getIntent().getExtras().getString("icon");

		TextView nameView = (TextView) findViewById(R.id.name);
		nameView.setText(name);
		// Only a non-null name becomes the upper-cased screen title; the name view accepts null as
		// it is.
		if (name != null) {
			setTitle(name.toUpperCase());
		}
		TextView addressView = (TextView) findViewById(R.id.address);
		addressView.setText(address);

		category = getIntent().getExtras().getString("category");

		Analytics analytics = Analytics.getInstance(getApplicationContext());
		analytics.track("details_page","place_id",placeId);

		// The queue must exist before getBusinessDetails adds its request. The "placeid_" prefix
		// picks the business endpoint; any other id goes to SearchService on the thread pool.
		queue = Volley.newRequestQueue(this);
		if (placeId.startsWith("placeid_")) {
            getBusinessDetails(placeId);
		} else {
			new DetailsAsyncTask(placeId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}


		HashMap<String, String> params = new HashMap<>();
		// The place's username is "p_" plus the id with dashes turned into underscores, then
		// lower-cased: "Ab-Cd" gives "p_ab_cd". addToContacts, getFeed and getOlderFeed build the
		// same value.
		params.put("username","p_" + placeId.replace("-", "_").toLowerCase());
		ParseCloud.callFunctionInBackground("isFollowing", params, new FunctionCallback<List>() {
		  public void done(List feed, ParseException e) {
			  followingLoaded = true;
			  if (e == null) {
				  // A non-empty list means the user already follows the place. An empty list, null
				  // or an error leaves the button showing "follow".
				  if(feed!=null && !feed.isEmpty()) {
					  following = true;
					  ImageView i = (ImageView) findViewById(R.id.add_icon);
					  i.setImageResource(R.drawable.ic_fav_enabled);
					  ((TextView) findViewById(R.id.follow_text)).setText(getString(R.string.string_following_caps));
				  }

                } else {
                    e.printStackTrace();
                }
				// The follow controls are shown whatever the outcome, so they only appear once the
				// follow state is known.
				findViewById(R.id.add_icon).setVisibility(View.VISIBLE);
				findViewById(R.id.follow_text).setVisibility(View.VISIBLE);
		  }
		});

	}

	public void updateDetails() {
		// Volley and AsyncTask deliver their results on the main thread. There runOnUiThread runs
		// the body at once, so an exception thrown here reaches the callers' try/catch blocks.
		DetailsActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout linearLayout = (LinearLayout) findViewById(R.id.details_view);
				LinearLayout layout = (LinearLayout) findViewById(R.id.details_layout);
				TextView name = (TextView) findViewById(R.id.name);
				TextView address = (TextView) findViewById(R.id.address);
				TextView website = (TextView) findViewById(R.id.website);

				TextView photos_label = (TextView) findViewById(R.id.photos_label);
				LinearLayout websiteRow = (LinearLayout) findViewById(R.id.websiteRow);
				LinearLayout photosRow = (LinearLayout) findViewById(R.id.photosRow);
				TextView reviews_label = (TextView) findViewById(R.id.reviews_label);

				name.setText(detailsResponse.getDetails().getName());
				setTitle(detailsResponse.getDetails().getName().toUpperCase());
				if(detailsResponse.getDetails().getRating()!=null)
				{
					// Stars ratingImage1… are lit while i < rating + 1. A rating of 3.5 lights
					// stars 1 to 4 (4 < 4.5), and 4.0 also lights 1 to 4, so any fraction adds a
					// star.
					for(int i = 1; i < detailsResponse.getDetails().getRating() + 1; i++)
					{
						ImageView imageView=(ImageView) findViewById(getResources().getIdentifier("ratingImage"+i,
								"id", getPackageName()));
						imageView.setImageResource(R.drawable.star_enabled);
					}
				}
				address.setText(detailsResponse.getDetails().getFormatted_address());
				if (detailsResponse.getDetails().getWebsite() != null) {
					website.setClickable(true);
					website.setMovementMethod(LinkMovementMethod.getInstance());
					// Wrapping the site in an anchor, together with LinkMovementMethod, makes the
					// text a tappable link.
					website.setText(Html.fromHtml("<a href=\"" + detailsResponse.getDetails().getWebsite() + "\">" + detailsResponse.getDetails().getWebsite() + "</a>"));
				} else {
					websiteRow.setVisibility(View.GONE);
				}
				// A cover image takes the background; otherwise the first place photo is used,
				// fetched at maxwidth 720.
				boolean coverImageSet = false;
				final ImageView bgImage = (ImageView) findViewById(R.id.bgImage);
				if (detailsResponse.getCoverImage() != null) {
					coverImageSet = true;
					RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					bgImage.setLayoutParams(parms);
					bgImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    primaryImage = bgImage;
					drawableManager.fetchDrawableOnThread(detailsResponse.getCoverImage(), bgImage);
				}
				if ((detailsResponse.getDetails().getPhotos() != null) && (detailsResponse.getDetails().getPhotos().size() > 0)) {

					photos_label.setVisibility(View.VISIBLE);
					photosRow.setVisibility(View.VISIBLE);
					if(!coverImageSet) {
						RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						bgImage.setLayoutParams(parms);
						bgImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        primaryImage = bgImage;
                        drawableManager.fetchDrawableOnThread("https://maps.googleapis.com/maps/api/place/photo?maxwidth=720&key=YOUR_GOOGLE_API_KEY&photoreference=" + detailsResponse.getDetails().getPhotos().get(0).getPhoto_reference(), bgImage);

                    }
					// At most five thumbnails, in views named imageView0 to imageView4. Each is
					// fetched at maxwidth 100, while urls gets the 720 version for the full-screen
					// viewer.
					for (int i = 0; (i < 5) && (i < detailsResponse.getDetails().getPhotos().size()); i++) {
						final Photo photo = detailsResponse.getDetails().getPhotos().get(i);
						ImageView imageView = ((ImageView) findViewById(getResources().getIdentifier("imageView" + i,
								"id", getPackageName())));

						drawableManager.fetchDrawableOnThread("https://maps.googleapis.com/maps/api/place/photo?maxwidth=100&key=YOUR_GOOGLE_API_KEY&photoreference=" + photo.getPhoto_reference(), imageView);
						urls.add("https://maps.googleapis.com/maps/api/place/photo?maxwidth=720&key=YOUR_GOOGLE_API_KEY&photoreference=" + photo.getPhoto_reference());
						// Copied into a final local so each click listener keeps its own position.
						final int index = i;
						imageView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(getApplicationContext(), ImageActivity.class);
								Bundle bundle = new Bundle();
								bundle.putStringArrayList("urls", urls);
								bundle.putInt("position", index);
								intent.putExtras(bundle);
								startActivityForResult(intent, 0);
							}
						});
					}
				} else {
					photos_label.setVisibility(View.GONE);
					photosRow.setVisibility(View.GONE);
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				if (detailsResponse.getDetails().getReviews() != null) {
				}
				// The reviews label is hidden whether or not reviews exist.
				reviews_label.setVisibility(View.GONE);
				linearLayout.setVisibility(View.VISIBLE);

				// The call icon switches only when a phone number exists, while the map icon
				// always switches. openMap still checks geometry itself.
				if(detailsResponse.getDetails().getInternational_phone_number()!=null) {
					ImageView i = (ImageView) findViewById(R.id.call_icon);
					i.setImageResource(R.drawable.phone_icon);
				}
				ImageView i = (ImageView) findViewById(R.id.map_icon);
				i.setImageResource(R.drawable.map_icon);
				findViewById(R.id.chat_icon).setVisibility(View.VISIBLE);
				findViewById(R.id.chat_text).setVisibility(View.VISIBLE);
				detailsLoaded=true;

			}
		});
	}

	public void openChat(View view) {
		if(detailsLoaded) {
			Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses a ChatActivity already on the stack instead of
			// stacking a second one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Bundle bundle = new Bundle();
			bundle.putBoolean("registered", detailsResponse.getRegistered());
			// A registered place chats with its owner's email as the user; an unregistered one
			// uses its place id as the user.
			if (detailsResponse.getRegistered()) {
				bundle.putString("user", detailsResponse.getOwnerEmail());
				bundle.putString("placeId", detailsResponse.getDetails().getPlace_id());
				bundle.putString("name", detailsResponse.getDetails().getName());

			} else {
				bundle.putString("user", detailsResponse.getDetails().getPlace_id());
				bundle.putString("placeId", detailsResponse.getDetails().getPlace_id());
				bundle.putString("name", detailsResponse.getDetails().getName());
			}
			if (category != null) {
				bundle.putString("category", category);

			}

			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
			Analytics analytics = Analytics.getInstance(getApplicationContext());
			analytics.track("chat_button", "place_id", detailsResponse.getDetails().getPlace_id());
		}

	}

	public void openCall(View view) {
		if(detailsLoaded) {
			String number = detailsResponse.getDetails().getInternational_phone_number();
			if (number != null) {
				// ACTION_DIAL only opens the dialer with the trimmed number filled in; the user
				// still places the call.
				String uri = "tel:" + number.trim();
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
				Analytics analytics = Analytics.getInstance(getApplicationContext());
				analytics.track("call_button");
			} else {
				Toast.makeText(this, "Phone number not provided", Toast.LENGTH_LONG).show();
				Analytics analytics = Analytics.getInstance(getApplicationContext());
				analytics.track("phone_number_unavailable");
			}
		}
	}

	public void openMap(View view) {
		if(detailsLoaded) {
			if(detailsResponse.getDetails().getGeometry()!=null) {
				// Locale.ENGLISH keeps a dot as the decimal mark. Latitude 12.5, longitude 3.25
				// and name "Cafe" give "geo:12.500000,3.250000?q=12.500000,3.250000(Cafe)". With
				// no geometry, nothing happens.
				String uri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)", detailsResponse.getDetails().getGeometry().getLocation().getLat(), detailsResponse.getDetails().getGeometry().getLocation().getLng(), detailsResponse.getDetails().getGeometry().getLocation().getLat(), detailsResponse.getDetails().getGeometry().getLocation().getLng(), detailsResponse.getDetails().getName());
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(intent);
				Analytics analytics = Analytics.getInstance(getApplicationContext());
				analytics.track("open_map");
			}
		}
	}

	public void addToContacts(View view) {
		// Needs both the details, for the name, and the known follow state. Otherwise a tap could
		// flip a state that is not yet loaded.
		if(detailsLoaded && followingLoaded) {
			ImageView i = (ImageView) findViewById(R.id.add_icon);
			// The icon, text and flag switch before the server answers; a failed follow switches
			// them back.
			if (following) {
				i.setImageResource(R.drawable.ic_fav);
				ParseService.getInstance(getApplicationContext()).unfollow("p_" + placeId.replace("-", "_").toLowerCase());
				((TextView) findViewById(R.id.follow_text)).setText(getString(R.string.string_follow_caps));
				following = false;
			} else {
				((TextView) findViewById(R.id.follow_text)).setText(getString(R.string.string_following_caps));
                i.setImageResource(R.drawable.ic_fav_enabled);
				following = true;
				HashMap<String, Object> params = new HashMap<>();
				params.put("username", "p_" + placeId.replace("-", "_").toLowerCase());
				params.put("name",detailsResponse.getDetails().getName());
				params.put("placeId",placeId);
				params.put("profileImage", icon);
				ParseCloud.callFunctionInBackground("follow", params, new FunctionCallback<String>() {
					public void done(String follow, ParseException e) {
						if (e == null) {
							System.out.print(follow.isEmpty());
						} else {
							e.printStackTrace();
							// The follow did not happen, so the button goes back to "follow".
							((TextView) findViewById(R.id.follow_text)).setText(getString(R.string.string_follow_caps));
							i.setImageResource(R.drawable.ic_fav);
							following = false;
						}
					}
				});
			}
			// The same "follow" event, with the place id, is tracked for both follow and unfollow.
			Analytics analytics = Analytics.getInstance(getApplicationContext());
			analytics.track("follow", "place_id", detailsResponse.getDetails().getPlace_id());
		}
	}
	private void getBusinessDetails(String placeId) {
		// Fetches the business record by place id. The fields are read from data.doc in the JSON
		// reply, and each getString throws if its key is missing.
		String url = "https://business.example/pages/business/byPlaceId/"+placeId;
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
                    try {
                        JSONObject data = response.getJSONObject("data").getJSONObject("doc");

                        BusinessDetails details = new BusinessDetails();
                        details.setPlace_id(placeId);
                        details.setName(data.getString("name"));
                        details.setAdr_address(data.getString("address"));
                        // The bar is escaped because split takes a regex, where a bare | is
                        // alternation. "cafe|bakery" gives ["cafe", "bakery"].
                        details.setTypes(Arrays.asList(data.getString("categories").split("\\|")));
                        details.setInternational_phone_number(data.getString("phone"));
                        // The one "address" value fills both adr_address and formatted_address.
                        details.setFormatted_address(data.getString("address"));
                        DetailsResponse detailsResponse = new DetailsResponse();
                        detailsResponse.setResult(details);
						SmoothProgressBar toolbar_progress_bar = (SmoothProgressBar) findViewById(R.id.loader);
                        toolbar_progress_bar.setVisibility(View.GONE);
						// The field is assigned only after every key parsed, so a partial record
						// never reaches updateDetails; on a parse failure the early return skips
						// it.
						DetailsActivity.this.detailsResponse = detailsResponse;
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        return;
                    }
                    // Kept in a separate try so that a view error while filling the screen is
                    // logged on its own.
                    try{
                        updateDetails();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }

				}
			}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Runs after all retries fail. Only the loader is hidden, detailsLoaded stays
                // false, and the buttons stay inert.
                findViewById(R.id.loader).setVisibility(View.GONE);
			}
		});
        jsonObjectRequest.setRetryPolicy(retryPolicy);

		queue.add(jsonObjectRequest);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar's navigation icon acts as the back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		Analytics analytics = Analytics.getInstance(getApplicationContext());
		analytics.flush();
		// Stops the queue's dispatchers so queued details requests are not processed after the
		// activity ends.
		queue.stop();
		super.onDestroy();
	}

	/**
	 * Loads details for ids without the "placeid_" prefix. The fetch runs off the main thread, and
	 * the result is applied in onPostExecute on the main thread.
	 */
	class DetailsAsyncTask extends AsyncTask<String, Void, DetailsResponse> {
		private String placeId;
		private ProgressDialog dialog;

		DetailsAsyncTask(String placeId) {
			this.placeId = placeId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected DetailsResponse doInBackground(String... params) {
			// The id comes from the constructor, not from the execute arguments, which are not
			// used.
			return SearchService.getInstance(getApplicationContext()).nativeDetails(this.placeId);
		}

		@Override
		protected void onPostExecute(DetailsResponse result) {
			SmoothProgressBar toolbar_progress_bar = (SmoothProgressBar) findViewById(R.id.loader);
			toolbar_progress_bar.setVisibility(View.GONE);
			// The loader is hidden either way. A null result leaves the screen unfilled and
			// detailsLoaded false.
			if (result != null) {
				detailsResponse = result;
				try{
					updateDetails();

				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void blur(Bitmap bkg, View view) {
		float radius = 25;
		// Draws bkg into a bitmap the size of view, shifted by the view's left and top, so the
		// part of bkg behind the view lands at the origin. That bitmap is blurred at radius 25,
		// the most ScriptIntrinsicBlur allows, and becomes the view's background. TargetApi marks
		// the JELLY_BEAN_MR1 RenderScript intrinsic.
		Bitmap overlay = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);
		canvas.translate(-view.getLeft(), -view.getTop());
		canvas.drawBitmap(bkg, 0, 0, null);
		RenderScript rs = RenderScript.create(this);
		Allocation overlayAlloc = Allocation.createFromBitmap(rs, overlay);
		ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, overlayAlloc.getElement());
		blur.setInput(overlayAlloc);
		blur.setRadius(radius);
		blur.forEach(overlayAlloc);
		overlayAlloc.copyTo(overlay);
		view.setBackground(new BitmapDrawable(getResources(), overlay));
		rs.destroy();
	}

	public void loadCachedFeed()
	{
		// Called once from initializeFeed to request the first page.
		getFeed();
	}


	private void getFeed()
	{
		HashMap<String, Object> params = new HashMap<>();
		params.put("username","p_" + placeId.replace("-", "_").toLowerCase());
		// The limit of 20 must match the size check in loadFeed. A batch smaller than the limit is
		// taken as the last page.
		params.put("limit", 20);
		if(recentId!=null) {
			// With recentId set, only items newer than the current head are asked for, and
			// loadFeed puts them in front.
			params.put("id_gt", recentId);
		}
		loader.setVisibility(View.VISIBLE);
		loadFeed(params,false);
	}
	private void getOlderFeed()
	{
		HashMap<String, Object> params = new HashMap<>();
		params.put("username","p_" + placeId.replace("-", "_").toLowerCase());
		params.put("limit", 20);
		// With no oldest id yet there is no cursor, so no request is sent.
		if(oldestId!=null) {
			params.put("id_lt",oldestId);
            loadFeed(params,true);
		}
	}

	private void loadFeed(HashMap params, final boolean old)
	{
		ParseCloud.callFunctionInBackground("feed", params, new FunctionCallback<HashMap>() {
			public void done(HashMap feed, ParseException e) {
				if (e == null) {
					List<Feed> tempList = ParseService.getInstance(getApplicationContext()).parseFeed(feed);
					// Only older pages, or the very first page (recentId still null), can mark the
					// end. A first page of 12 items sets endList, while a refresh returning 5
					// newer items does not.
					if((old)||(recentId==null))
					{
						if (tempList.size() < 20) {
							endList = true;
						}
					}

					if(old)
					{
						feeds.addAll(tempList);

					}else {

							// Newer items go in front and older ones at the end, so feeds stays
							// newest-first. The recentId and oldestId reads below depend on that order.
							feeds.addAll(0,tempList);

					}
					// Re-read from both ends after every merge; an empty list leaves both ids as
					// they were.
					if(feeds.size()>0) {
						recentId = feeds.get(0).getId();
						oldestId = feeds.get(feeds.size() - 1).getId();
					}

					runOnUiThread(new Runnable() {
						public void run() {
							// Success does not clear loading. onScroll clears it once the row
							// count grows past previousTotal.
							feedAdapter.notifyDataSetChanged();
							loader.setVisibility(View.GONE);

						}
					});

				} else {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							loader.setVisibility(View.GONE);
							loading = false;
						}
					});
				}
			}
		});
	}
	private void initializeFeed()
	{
		listView = (ListView) findViewById(R.id.feed_list);
		View headerView = View.inflate(this, R.layout.details_header, null);
		// The header is added before setAdapter, which older ListView versions require. It also
		// counts as a row in onScroll's totalItemCount.
		listView.addHeaderView(headerView);

		loader = (ProgressBar) findViewById(R.id.progressBar1);
		feedAdapter = new FeedAdapter(this, feeds);

		listView.setAdapter(feedAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {


			// The minimum amount of items to have below your current scroll position
			// before loading more.
			private int visibleThreshold = 3;
			// The number of pages loaded so far
			private int currentPage = 0;
			// The total number of items in the dataset after the last load
			private int previousTotal = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// loading starts true and clears once the row count grows past previousTotal, or
				// when the page fails.
				// While it is true, no further older page is requested.
				if (loading) {
					// The first page of 20 plus the header gives 21 rows, more than 0, so loading
					// clears and previousTotal becomes 21.
					if (totalItemCount > previousTotal) {

						loading = false;
						previousTotal = totalItemCount;
						currentPage++;
					}
				}
				// With 21 rows, 8 visible and first visible row 10, 21 − 8 = 13 ≤ 10 + 3, so an
				// older page is requested and loading is set until rows are added.
				if ((!endList)&&!loading
						&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {


					getOlderFeed();
					loading = true;
				}
			}
		});
		// loading starts true, so scrolling cannot ask for older pages before this first page
		// arrives.
		loadCachedFeed();
	}
}

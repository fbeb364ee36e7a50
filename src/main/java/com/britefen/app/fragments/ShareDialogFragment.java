/*
 * Dialog that lists apps able to take a plain-text share and launches the chosen one with an
 * invite message. On attach it keeps the host activity and its optional IShareListener. On view
 * creation it queries ACTION_SEND targets, drops packages that contain a blocked word, and shows
 * only the listed popular apps. It then posts the user's country to a settings service, whose
 * first offer replaces the description and may supply the share subject and body. On a click the
 * text is personalised, a referral link from the encoded username is appended, the chosen app
 * starts, and the dialog closes.
 */
package com.britefen.app.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.britefen.app.R;
import com.britefen.app.analytics.Analytics;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.utils.CrockfordBase32;
import com.britefen.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareDialogFragment extends DialogFragment implements
		AdapterView.OnItemClickListener {

	private Activity mActivity;
	private IShareListener mShareListener;
	@InjectView(R.id.gv_share_items_view)
	GridView mSharingMediaGridView;

	@InjectView(R.id.tv_share_title)
	TextView mShareTitle;

	@InjectView(R.id.tv_share_description)
	TextView mShareDescription;

	private List<ResolveInfo> apps;
	private List<ResolveInfo> appsHidden;
	/**
	 * Matched as substrings anywhere in a package name, so "note" also removes any package
	 * containing "evernote".
	 */
	String[] mRemovableResolveInfos;
	RequestQueue queue;
	/**
	 * Volley retry policy with a 10000 ms initial timeout, up to 10 retries, and a backoff
	 * multiplier of 1.
	 */
	DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
			10000,
			10, 1);
	/**
	 * Filled from the referral offer reply; while null, onItemClick falls back to the shareSubject
	 * and shareBody arguments.
	 */
	String shareSubject = null;
	String shareBody = null;

	public static interface IShareListener {
		void onSharedEvent();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// An activity that does not implement IShareListener simply gets no share notice.
		if (activity instanceof IShareListener) {
			mShareListener = (IShareListener) activity;
		}
		// Runs here so the block list exists before onCreateView calls setMediaList.
		init();
	}

	private void init() {
		mRemovableResolveInfos = new String[]{
				"bluetooth",
				"dropbox",
				"note",
				"thefancy",
				"wanelo",
				"readitlater",
				"docs",
				"translate",
				"evernote",
				"anydo",
				"leetzone",
				"wunderkinder",
				"trello",
				"contapps",};
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_sharing_media, container, false);
		// Injected before setMediaList and the text setters, which use the bound fields.
		ButterKnife.inject(this, v);

		setMediaList();

		// Arguments must be set; a null or empty title falls back to a fixed heading.
		String title = getArguments().getString("title");
		if (StringUtils.isEmpty(title)) {
			title = "IVITE FRIENDS";
		}


		mShareTitle.setText(title);
		mShareDescription.setText(getString(R.string.invite_offer));
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

		queue = Volley.newRequestQueue(getActivity().getApplicationContext());

		getReferralOffer();
	}

	@Override
	public void onDestroyView() {
		// The queue made in onViewCreated goes with the view.
		queue.stop();
		super.onDestroyView();
	}

	private void getReferralOffer() {

		String countryCode = UserSessionManager.getCountryCode(getActivity().getApplicationContext());

		// Without a country code no request is made, and the description keeps the invite_offer
		// text.
		if (countryCode != null) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("country", countryCode);
				jsonObject.put("type", "referral_offer");

			} catch (Exception e) {
				e.printStackTrace();
			}

			String url = "https://settings.backend.example/settings";

			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST,
					url, jsonObject, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {

						// When success is false or the fragment has no activity, the no-offer text
						// is shown; a missing key throws and is only logged.
						if (response.getBoolean("success") && getActivity() != null) {
							JSONArray jsonArray = response.getJSONArray("data");

							if (jsonArray != null && jsonArray.length() > 0) {
								// Only the value object of the first entry is used, and its
								// message is rendered as HTML.
								JSONObject featuredObj = jsonArray.getJSONObject(0).getJSONObject("value");

								mShareDescription.setText(Html.fromHtml(featuredObj.getString("message")));

								if (featuredObj.has("shareMessageSubject"))
									shareSubject = featuredObj.getString("shareMessageSubject");

								if (featuredObj.has("shareMessageBody"))
									shareBody = featuredObj.getString("shareMessageBody");


							} else {
								mShareDescription.setText("No offers running currently");
							}
						} else {
							mShareDescription.setText("No offers running currently");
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
				public Map<String, String> getHeaders() {
					HashMap<String, String> params = new HashMap<String, String>();

					params.put("X-Auth-Token", UserSessionManager.getInstance(getActivity().getApplicationContext()).getActiveUser().getToken());

					return params;
				}
			};

			jsonObjectRequest.setRetryPolicy(retryPolicy);
			queue.add(jsonObjectRequest);
		}


	}

	private void setMediaList() {

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");

		List<ResolveInfo> resInfos = mActivity.getPackageManager().queryIntentActivities(sharingIntent, 0);

		List<String> popular = Arrays.asList("com.facebook.orca", "com.facebook.katana", "com.whatsapp");

		// Blocked packages are removed first; of the rest, apps keeps the popular ones that fill
		// the grid and appsHidden keeps the remainder.
		resInfos = clearList(resInfos);
		List<ResolveInfo> pactivities = new ArrayList<>();
		for (ResolveInfo info : resInfos){
			if(popular.contains(info.activityInfo.packageName)){pactivities.add(info);}
		}
		resInfos.removeAll(pactivities);
		apps = pactivities;
		appsHidden = resInfos;

		SharingMediaAdapter adapter = new SharingMediaAdapter(mActivity, R.layout.cell_share_media, apps);
		mSharingMediaGridView.setAdapter(adapter);
		mSharingMediaGridView.setOnItemClickListener(this);

	}

	private List<ResolveInfo> clearList(List<ResolveInfo> resInfos) {

		List<ResolveInfo> clearedList = new ArrayList<>();
		for (ResolveInfo info : resInfos) {

			if (!containsTheseSharingMedia(info)) {
				clearedList.add(info);
			}
		}
		return clearedList;
	}

	private boolean containsTheseSharingMedia(ResolveInfo resolveInfo) {

		boolean flag = false;

		for (String name : mRemovableResolveInfos) {

			if (contains(resolveInfo, name)) {
				flag = true;
				break;
			}
		}

		return flag;
	}

	private boolean contains(ResolveInfo resolveInfo, String matchingString) {

		// Plain substring test; for example, "com.dropbox.android" matches "dropbox".
		return resolveInfo.activityInfo.packageName.contains(matchingString);

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

		// The item comes from the grid's adapter, so positions follow the apps list.
		ResolveInfo selectedMedia = (ResolveInfo) mSharingMediaGridView.getAdapter().getItem(position);

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		// setClassName targets that one activity, so the share goes straight to it without a
		// chooser.
		sharingIntent.setClassName(selectedMedia.activityInfo.packageName, selectedMedia.activityInfo.name);
		sharingIntent.setType("text/plain");

		Analytics.getInstance(getActivity().getApplicationContext())
				.track("share_button", "app", selectedMedia.activityInfo.packageName);

		String subject;
		if (shareSubject != null) {
			subject = shareSubject;
		} else {
			subject = getArguments().getString("shareSubject");
		}

		String text;
		if (shareBody != null) {
			text = shareBody;
		} else {
			text = getArguments().getString("shareBody");
		}

		HashMap<String, String> userParams = new HashMap<>();
		userParams.put("name", UserSessionManager.getInstance(getActivity().getApplicationContext()).getActiveUser().getName());

		// The user's name is passed under the key name to getMessageProcessed before the referral
		// link is appended.
		text = StringUtils.getMessageProcessed(userParams, text);
		// The link code is the active username encoded with CrockfordBase32.
		String refcode = "https://backend.example/invite?code=" + new CrockfordBase32().encodeToString(UserSessionManager.getInstance(getActivity().getApplicationContext()).getActiveUser().getUsername());
		text += "Download now " + refcode;

		// Packages containing whatsapp get only the text; all others also get the subject.
		if (selectedMedia.activityInfo.packageName.contains("whatsapp")) {
			sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
		} else {
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
		}

		// The listener hears of the share before the target app starts, and the dialog closes
		// afterwards.
		if (mShareListener != null) {
			mShareListener.onSharedEvent();
		}

		mActivity.startActivity(sharingIntent);

		dismiss();

	}

	private class SharingMediaAdapter extends ArrayAdapter<ResolveInfo> {

		private LayoutInflater mInflater;
		private Context context;

		public SharingMediaAdapter(Context context, int resource, List<ResolveInfo> objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			// Each row is inflated once and then reused; the ViewHolder tag avoids repeating the
			// findById lookups.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.cell_share_media, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.logo = ButterKnife.findById(convertView, R.id.iv_share_media_imageview);
				viewHolder.name = ButterKnife.findById(convertView, R.id.tv_sharing_media_name);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The icon and label are loaded from each target's application info through the
			// package manager.
			viewHolder.logo.setImageDrawable(getItem(position).activityInfo.applicationInfo.loadIcon(context.getPackageManager()));
			viewHolder.name.setText(getItem(position).activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());

			return convertView;
		}

		private class ViewHolder {

			ImageView logo;
			TextView name;
		}
	}
}

/*
 * Lists stored notifications and sends a tap to the screen that the notification names. The
 * adapter and the click listener share the notifications list created with the fragment, so
 * positions line up. Each onResume starts NotificationsAsyncTask. When the list is empty it reads
 * a first page from DBHelper; otherwise it queries with the id at the head of the list, and
 * onPostExecute adds the result at the front and tells the adapter to redraw. Each notification's
 * content is JSON, parsed into a string map for both display and navigation.
 */
package com.britefen.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.britefen.app.MainActivity;
import com.britefen.app.ProfileActivity;
import com.britefen.app.R;
import com.britefen.app.analytics.Analytics;
import com.britefen.app.db.DBHelper;
import com.britefen.app.model.Notification;
import com.britefen.app.utils.DrawableManager;
import com.britefen.app.views.EmptyView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class NotificationFragment extends Fragment {

    /**
     * Matches an hour:minute time, then the day, the abbreviated month name and the year; month
     * names follow the default locale. This single static instance is used only from getView on
     * the UI thread.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("HH:mm dd MMM, yyyy", Locale.getDefault());
    Gson gson;
    ListView listView;
    NotificationsAdapter notificationsAdapter;
    /**
     * Created once and kept for the fragment's life. The adapter wraps this same list, so new rows
     * appear by adding to it and calling notifyDataSetChanged; index 0 holds the entry whose id
     * the next query uses.
     */
    List<Notification> notifications = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        // onViewCreated later sets a different empty view on this same ListView, and that later
        // call is the one that stays in effect.
        listView.setEmptyView(view.findViewById(R.id.empty_view));
        // Must be ready before any click, because the click listener parses content with this
        // instance.
        gson = new Gson();
        return view;
    }

    public void loadNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new NotificationsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new NotificationsAsyncTask().execute();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) getView().findViewById(R.id.listView);
        listView.setEmptyView(getView().findViewById(android.R.id.empty));

        // The adapter is built once over the shared list; later loads only change that list.
        notificationsAdapter = new NotificationsAdapter(getActivity(), notifications);
        listView.setAdapter(notificationsAdapter);
        listView.setOnItemClickListener(new NotificationClickListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        loadNotifications();
    }

    @Override
    public void onDestroy() {
        // Sends queued analytics events before teardown; getActivity() must still be non-null
        // here.
        Analytics.getInstance(getActivity().getApplicationContext()).flush();
        super.onDestroy();
    }

    private class NotificationClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Notification notification = notifications.get(position);
            HashMap<String, String> map = gson.fromJson(notification.getContent(), HashMap.class);
            // Follow notifications open the follower's profile; substring(2) drops the first two
            // characters of the stored username, so it must hold at least two.
            if (notification.getType().equals("com.britefen.app.FOLLOWING")) {
                Intent i = new Intent(getActivity(), ProfileActivity.class);
                i.putExtra("username", map.get("username").substring(2));
                i.putExtra("name", map.get("name"));
                i.putExtra("profileImage", map.get("profileImage"));
                startActivityForResult(i, 0);
            } else {

                // Any other type names its target activity by a fully qualified class name stored
                // in notificationClass.
                String notificationClass = map.get("notificationClass");

                if (notificationClass != null) {
                    try {
                        Intent i = new Intent(getActivity(), Class.forName(notificationClass));
                        // Every content key is passed on as an extra, notificationClass included,
                        // and category_action is renamed to action.
                        for (String key : map.keySet()) {
                            if (key.equals("category_action")) {
                                i.putExtra("action", map.get(key));
                            } else {
                                i.putExtra(key, map.get(key));
                            }
                        }

                        startActivityForResult(i, 0);

                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        ((MainActivity) getActivity()).openHome();
                    }
                } else {
                    ((MainActivity) getActivity()).openHome();
                }
            }
        }
    }

    public class NotificationsAdapter extends ArrayAdapter<Notification> {
        private final Context context;
        private final List<Notification> values;
        String pattern;
        Pattern r;

        public NotificationsAdapter(Context context, List<Notification> values) {
            super(context, R.layout.custom_list_item, values);
            this.context = context;
            this.values = values;
            pattern = "\\$\\$(.*?)\\$\\$";
            r = Pattern.compile(pattern);
            gson = new Gson();
        }

        Gson gson;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Notification notification = values.get(position);

            // Content is parsed again each time a row is drawn, because the map is not cached.
            HashMap<String, String> map = gson.fromJson(notification.getContent(), HashMap.class);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A fresh row is inflated on every call, so the visibility changes below never carry
            // over from one row to another.
            View rowView = inflater.inflate(R.layout.notification_list_item, parent, false);

            ImageView image = (ImageView) rowView.findViewById(R.id.resultImage);
            TextView textView = (TextView) rowView.findViewById(R.id.text1);
            TextView message = (TextView) rowView.findViewById(R.id.message);
            TextView time = (TextView) rowView.findViewById(R.id.text2);

            try {
                // A timestamp that does not match the format is logged, and the time view keeps
                // its layout text.
                time.setText(DateUtils.getRelativeTimeSpanString(format.parse(notification.getTimestamp()).getTime(),
                        new Date().getTime(),
                        DateUtils.FORMAT_ABBREV_RELATIVE).toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (notification.isUnread()) {
            }
            // Follow notifications load the follower's photo into the avatar on another thread,
            // and a missing profileImage leaves the layout default; every other type shows the
            // bell icon.
            if (notification.getType().equals("com.britefen.app.FOLLOWING")) {

                String profileImage = map.get("profileImage");
                if (profileImage != null) {
                    DrawableManager.getInstance(context).fetchDrawableOnThread(profileImage, image);
                }
            } else {
                image.setImageResource(R.drawable.ic_notifications_bell);
            }


            // When a largeImage is present, the image variable is switched to the banner view,
            // which is shown and loaded; the avatar set above stays as it is.
            String largeImage = map.get("largeImage");

            if (largeImage != null) {
                image = (ImageView) rowView.findViewById(R.id.notification_banner);
                image.setVisibility(View.VISIBLE);
                DrawableManager.getInstance(context).fetchDrawableOnThread(largeImage, image);
            }
            textView.setText(map.get("alert"));
            // Without a description, the message line is hidden instead of left blank.
            if (map.get("description") != null) {
                message.setText(map.get("description"));
            } else {
                message.setVisibility(View.GONE);
            }
            return rowView;
        }

    }

    class NotificationsAsyncTask extends AsyncTask<String, Void, List<Notification>> {

        SmoothProgressBar loader;
        EmptyView emptyView;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // getView() must be non-null here, which holds when the task starts from onResume,
            // after onViewCreated.
            loader = (SmoothProgressBar) getView().findViewById(R.id.loader);
            emptyView = (EmptyView) getView().findViewById(R.id.empty_view);
            emptyView.setText("Loading....");

        }

        @Override
        protected List<Notification> doInBackground(String... ids) {
            // Returns null when the fragment is detached. With rows already loaded it calls
            // getNewNotifications with the head entry's id; an empty list instead calls
            // getNotifications with arguments 0 and 20.
            return getActivity() == null ? null :
                    notifications.size() > 0 ? DBHelper.getInstance(getActivity().getApplicationContext()).getNewNotifications(notifications.get(0).getId()) :
                            DBHelper.getInstance(getActivity().getApplicationContext()).getNotifications(0, 20);
        }

        @Override
        protected void onPostExecute(final List<Notification> notifications) {
            // A detached fragment has no resources or views to update, so the result is dropped.
            if (getActivity() == null) {
                return;
            }
            loader.setVisibility(View.GONE);
            emptyView.setText(getResources().getString(R.string.string_empty_notifications));
            if (notifications != null) {

                // The parameter hides the field, hence NotificationFragment.this. New entries go
                // to the front in their returned order, so index 0 keeps the id used by the next
                // query. onPostExecute already runs on the UI thread, so runOnUiThread runs this
                // Runnable at once.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationFragment.this.notifications.addAll(0, notifications);
                        notificationsAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

}

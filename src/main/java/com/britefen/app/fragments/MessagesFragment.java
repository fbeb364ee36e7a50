/*
 * Shows the active user's recent chat contacts in a list and opens a chat screen when one is
 * tapped. Each onResume starts ContactsAsyncTask, which reads the contacts from DBHelper off the
 * UI thread. Its onPostExecute stores the result in the contacts field and installs a new
 * ContactsAdapter and ContactsClickListener on the list. The adapter and the listener index the
 * same list, so a tapped position maps to the row that was drawn. The task reads views in
 * onPreExecute, so it must start only after the fragment's view exists.
 */
package com.britefen.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.britefen.app.ChatActivity;
import com.britefen.app.R;
import com.britefen.app.analytics.Analytics;
import com.britefen.app.db.DBHelper;
import com.britefen.app.model.ChatResponse;
import com.britefen.app.model.Contact;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.utils.StringUtils;
import com.britefen.app.views.EmptyView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessagesFragment extends Fragment {

    /**
     * Set only by ContactsAsyncTask.onPostExecute, and stays null until a load returns a non-null
     * list; the click listener that reads it is attached in that same step.
     */
    private List<Contact> contacts;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    public void loadContacts() {
        // From HONEYCOMB on, execute() runs tasks one at a time on a shared serial executor, so
        // the thread pool lets this load run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new ContactsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ContactsAsyncTask().execute();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list reflects the database each time the fragment
        // returns to the foreground.
        loadContacts();
    }

    @Override
    public void onDestroy() {
        // Sends queued analytics events, such as the recent_contact taps, before teardown;
        // getActivity() must still be non-null here.
        Analytics.getInstance(getActivity().getApplicationContext()).flush();
        super.onDestroy();
    }

    private class ContactsClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Contact contact = contacts.get(position);

            Analytics.getInstance(getActivity().getApplicationContext()).track("recent_contact");
            Intent i = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a ChatActivity already in the task, removing
            // activities above it and delivering this intent to it, instead of stacking a second
            // chat screen.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Bundle b = new Bundle();

            b.putString("user", contact.getUsername());
            b.putString("name", contact.getName());

            try {
                // brand is true only when placeId parses to a number above zero; a null or
                // non-numeric placeId throws, is swallowed, and leaves brand unset in the bundle.
                b.putBoolean("brand", Long.parseLong(contact.getPlaceId()) > 0);
            } catch (Exception e) {

            }

            b.putString("placeId", contact.getPlaceId());
            // registered is true when there is no placeId or the username differs from it ignoring
            // case; for example, username shop7 with placeId SHOP7 gives false.
            b.putBoolean("registered", contact.getPlaceId() == null || !contact.getUsername().toLowerCase().equals(contact.getPlaceId().toLowerCase()));
            i.putExtras(b);
            startActivityForResult(i, 0);
        }
    }


    /**
     * The Pattern and Gson instances are built once per adapter and reused for every row; a fresh
     * row is inflated on each getView call.
     */
    public class ContactsAdapter extends ArrayAdapter<Contact> {
        private final Context context;
        private final List<Contact> values;
        String pattern;
        Pattern r;

        public ContactsAdapter(Context context, List<Contact> values) {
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

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.custom_list_item, parent, false);

            TextView resultImageText = (TextView) rowView
                    .findViewById(R.id.resultImageText);
            TextView textView = (TextView) rowView.findViewById(R.id.text1);
            TextView message = (TextView) rowView.findViewById(R.id.message);
            TextView time = (TextView) rowView.findViewById(R.id.text2);
            Contact contact = values.get(position);

            // Only an unread value of exactly 1 gives bold text; any other value renders normally.
            if (contact.getUnread() == 1) {
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            }

            // A null or empty name leaves the title and the initial at their layout defaults, and
            // the empty check keeps charAt(0) from running on an empty string.
            if (contact.getName() != null && !contact.getName().isEmpty()) {
                textView.setText(StringUtils.capitalize(contact.getName()));
                resultImageText.setText(String.valueOf(contact.getName().toUpperCase().charAt(0)));
            }

            // Needs a non-null insert time; FORMAT_ABBREV_RELATIVE gives short forms such as "5
            // min. ago", measured from the current time.
            time.setText(DateUtils.getRelativeTimeSpanString(contact.getTime_insert().getTime(),
                    new Date().getTime(),
                    DateUtils.FORMAT_ABBREV_RELATIVE).toString());

            if (values.get(position).getMessage() != null) {
                // The lazy group matches the shortest span between two $$ markers, so "hi $$x$$
                // there" is found.
                Matcher m = r.matcher(contact.getMessage());

                ChatResponse chatResponse = null;
                try {
                    chatResponse = gson.fromJson(contact.getMessage(), ChatResponse.class);

                } catch (Exception e) {

                }
                // A message with a $$...$$ token, or one that Gson parses into a ChatResponse,
                // shows the " ..." placeholder; only text that fails both checks is shown as
                // written. A parse that throws is ignored and leaves chatResponse null.
                message.setText((m.find() || chatResponse != null) ? " ..." : contact.getMessage());
                if (contact.getUnread() == 1) {
                    message.setTypeface(message.getTypeface(), Typeface.BOLD);
                }

            }
            return rowView;
        }

    }

    class ContactsAsyncTask extends AsyncTask<String, Void, List<Contact>> {

        SmoothProgressBar loader;
        EmptyView emptyView;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // getView() must be non-null here, which holds when the task starts from onResume,
            // after the view is created.
            loader = (SmoothProgressBar) getView().findViewById(R.id.loader);
            emptyView = (EmptyView) getView().findViewById(R.id.empty_view);
            emptyView.setText("Loading....");

        }

        @Override
        protected List<Contact> doInBackground(String... ids) {
            // Returns null when the fragment is detached; otherwise queries recent contacts for
            // the session's active user with arguments 0 and 10.
            return getActivity() == null ? null : DBHelper.getInstance(getActivity().getApplicationContext()).getRecentContacts(UserSessionManager.getInstance(getActivity().getApplicationContext()).getActiveUser().getUsername(), 0, 10);
        }

        @Override
        protected void onPostExecute(List<Contact> contacts) {
            // The fragment may have detached while the query ran, and getResources and getView
            // would then fail, so the result is dropped.
            if (getActivity() == null) {
                return;
            }
            loader.setVisibility(View.GONE);
            // The loading text is replaced with the empty-messages string, which shows only when
            // the list has no rows.
            emptyView.setText(getResources().getString(R.string.string_empty_messages));

            if (contacts != null) {
                // The field is set before the listener is attached, so clicks index the same list
                // the adapter draws.
                MessagesFragment.this.contacts = contacts;
                ListView listView = (ListView) getView().findViewById(R.id.listView);
                listView.setEmptyView(getView().findViewById(android.R.id.empty));
                ContactsAdapter contactsAdapter = new ContactsAdapter(getActivity(), contacts);
                listView.setAdapter(contactsAdapter);
                listView.setOnItemClickListener(new ContactsClickListener());
            }
        }
    }

}

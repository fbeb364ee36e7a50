/*
 * Shows one conversation read from DBHelper and sends new messages. The messages list is shared
 * with ChatAdapter: older history pages are inserted at the top, and rows whose id is above the
 * largest id held are appended. A send first stores the message and reloads, then either starts
 * XMPPService or posts a business enquiry in the background. While resumed, the activity is
 * subscribed to EventBus so each posted ChatMessage triggers a reload. onNewIntent can switch the
 * whole screen to another conversation.
 */
package com.britefen.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.britefen.app.db.DBHelper;
import com.britefen.app.events.ProductReceivedEvent;
import com.britefen.app.fragments.CatalogFragment;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.service.SearchService;
import com.britefen.app.service.XMPPService;
import com.britefen.app.utils.StringUtils;
import com.britefen.app.xmpp.ChatMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One conversation, named by the extras user, name and placeId. A message to a registered peer is
 * stored as unsent and XMPPService is started to send it; for a place that is not registered it is
 * sent as a business enquiry. A place's chat (not a brand's) can show the place's catalog, and
 * opens it at once when an action comes with the extras.
 */
public class ChatActivity extends YMAppCompactActivity {

    /**
     * Rows per history page; a page of exactly this size means older rows may exist, so the
     * load-earlier button is shown.
     */
    private static final int PAGE_SIZE = 20;

    private String user;
    private String name;
    private String placeId;
    private boolean registered;
    /**
     * The active username passed through StringUtils.getNameFromEmail and lower-cased; every
     * database query is scoped by it.
     */
    private String owner;
    /**
     * Backing list of ChatAdapter; history pages go to the front and newer rows to the end.
     */
    private List<ChatMessage> messages = new ArrayList<>();
    private ChatAdapter adapter;
    private CatalogFragment catalogFragment;
    private DBHelper dbHelper;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        dbHelper = DBHelper.getInstance(getApplicationContext());
        // Needs an active user; the owner stays fixed for the activity's life even when
        // onNewIntent switches conversation.
        owner = StringUtils.getNameFromEmail(UserSessionManager.getInstance(getApplicationContext())
                .getActiveUser().getUsername()).toLowerCase();
        adapter = new ChatAdapter(this, messages);
        ((ListView) findViewById(R.id.chat_messages)).setAdapter(adapter);
        openChat(getIntent());
    }

    /**
     * Reached when a caller reopens the chat with CLEAR_TOP|SINGLE_TOP; the new extras may name
     * another conversation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras.
        setIntent(intent);
        openChat(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed; the reload here picks up rows stored while the screen was
        // paused.
        EventBus.getDefault().register(this);
        loadNewMessages();
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    private void openChat(Intent intent) {
        Bundle extras = intent.getExtras();
        user = extras.getString("user");
        name = extras.getString("name");
        placeId = extras.getString("placeId");
        // Callers that leave registered out pass the owner's username or else the place id as
        // user. As in the recent list, a user other than the place id is a registered peer.
        registered = extras.getBoolean("registered", placeId == null || !placeId.equalsIgnoreCase(user));
        // Only a place that is not a brand gets the catalog menu button.
        boolean place = placeId != null && !extras.getBoolean("brand");
        setTitle(name);

        // Marks the conversation read.
        messages.clear();
        // The list is cleared first because onNewIntent can reuse this activity for a different
        // chat.
        messages.addAll(dbHelper.getChatHistory(user, placeId, owner, 0, PAGE_SIZE));
        adapter.notifyDataSetChanged();
        // With 20 rows loaded the button shows; with, say, 7 it hides.
        findViewById(R.id.load_earlier).setVisibility(messages.size() == PAGE_SIZE ? View.VISIBLE : View.GONE);

        // The fragment built for the previous place is dropped, so toggleCatalog builds a fresh
        // one with the new placeId.
        if (catalogFragment != null) {
            getFragmentManager().beginTransaction().remove(catalogFragment).commitAllowingStateLoss();
            catalogFragment = null;
        }
        findViewById(R.id.catalog).setVisibility(View.GONE);
        findViewById(R.id.menu_button).setVisibility(place ? View.VISIBLE : View.GONE);
        // The catalog was just hidden, so this toggle always shows it.
        if (place && extras.getString("action") != null) {
            toggleCatalog(null);
        }
    }

    /**
     * The next older page goes on top of the list.
     */
    public void loadEarlierMessages(View view) {
        // The offset is the number of messages held; with 20 held, it asks for 20 rows starting at
        // offset 20.
        List<ChatMessage> earlier = dbHelper.getChatHistory(user, placeId, owner, messages.size(), PAGE_SIZE);
        messages.addAll(0, earlier);
        adapter.notifyDataSetChanged();
        // A short page means the start of the history was reached, so the button hides.
        view.setVisibility(earlier.size() == PAGE_SIZE ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the place's catalog; the fragment is made on first show.
     */
    public void toggleCatalog(View view) {
        View catalog = findViewById(R.id.catalog);
        // Hiding keeps the fragment, so showing it again reuses it without rebuilding.
        if (catalog.getVisibility() == View.VISIBLE) {
            catalog.setVisibility(View.GONE);
            return;
        }
        if (catalogFragment == null) {
            catalogFragment = new CatalogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("placeid", placeId);
            arguments.putString("name", name);
            arguments.putString("user", user);
            catalogFragment.setArguments(arguments);
            // commitAllowingStateLoss lets this run even after the activity's state has been
            // saved.
            getFragmentManager().beginTransaction().replace(R.id.catalog, catalogFragment).commitAllowingStateLoss();
        }
        catalog.setVisibility(View.VISIBLE);
    }

    /**
     * The send button. Blank text is not sent.
     */
    public void sendMessage(View view) {
        EditText text = (EditText) findViewById(R.id.chat_text);
        if (StringUtils.isEmpty(text.getText().toString())) {
            return;
        }
        send(text.getText().toString());
        text.setText("");
    }

    /**
     * Called by CatalogFragment when a product is tapped. The product goes as its JSON.
     */
    public void sendMenuItem(ProductReceivedEvent productReceivedEvent) {
        // The whole event is serialised with Gson; getDisplayText turns it back into a name and
        // price when the row is drawn.
        send(gson.toJson(productReceivedEvent));
    }

    private void send(String text) {
        ChatMessage chatMessage = new ChatMessage(user, name, text, true,
                new SimpleDateFormat("HH:mm dd MMM, yyyy").format(new Date()), owner, placeId);
        // Only a message to a registered peer is marked unsent; an enquiry message is stored
        // without that mark.
        chatMessage.setUnsent(registered);
        dbHelper.insertMessage(chatMessage);
        // The reload runs before the network step, so the message appears at once.
        loadNewMessages();
        if (registered) {
            startService(new Intent(getApplicationContext(), XMPPService.class));
        } else {
            // THREAD_POOL_EXECUTOR lets enquiries run in parallel rather than queue behind other
            // AsyncTasks on the serial executor.
            new EnquiryAsyncTask(placeId, text).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * XMPPService posts each message it stores; the ones of this conversation are added.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatMessage chatMessage) {
        // The event's content is not used; the database is queried again, so only rows of this
        // conversation newer than the last held id are added.
        loadNewMessages();
    }

    private void loadNewMessages() {
        // Starting at 0 makes an empty list fetch everything; held ids 3, 9 and 5 give 9.
        long lastId = 0;
        for (ChatMessage chatMessage : messages) {
            lastId = Math.max(lastId, chatMessage.getId());
        }
        List<ChatMessage> newMessages = dbHelper.getNewChatMessages(user, placeId, owner, lastId);
        // Sorted ascending by id before appending, e.g. 12, 10, 11 become 10, 11, 12.
        Collections.sort(newMessages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage first, ChatMessage second) {
                return Long.compare(first.getId(), second.getId());
            }
        });
        messages.addAll(newMessages);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends one message to an unregistered place through SearchService with the user's token, off
     * the UI thread, then toasts the outcome.
     */
    class EnquiryAsyncTask extends AsyncTask<Void, Void, Boolean> {

        String placeId;
        String message;

        EnquiryAsyncTask(String placeId, String message) {
            this.placeId = placeId;
            this.message = message;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return SearchService.getInstance(getApplicationContext()).sendBusinessEnquiry(placeId, message,
                    UserSessionManager.getInstance(getApplicationContext()).getActiveUser().getToken());
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            Toast.makeText(getApplicationContext(), sent ? R.string.chat_enquiry_sent : R.string.chat_enquiry_failed,
                    Toast.LENGTH_LONG).show();
        }
    }

    private class ChatAdapter extends ArrayAdapter<ChatMessage> {

        ChatAdapter(Context context, List<ChatMessage> values) {
            super(context, R.layout.chat_list_item, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.chat_list_item, parent, false);
            ChatMessage chatMessage = getItem(position);
            ((LinearLayout) rowView).setGravity(chatMessage.isYou() ? Gravity.END : Gravity.START);
            ((TextView) rowView.findViewById(R.id.chat_message)).setText(getDisplayText(chatMessage.getMessage()));
            ((TextView) rowView.findViewById(R.id.chat_time)).setText(chatMessage.getTimestamp());
            return rowView;
        }
    }

    /**
     * A product sent from the catalog is stored as its JSON and shown as its name and price.
     */
    private String getDisplayText(String message) {
        // Text that is not a product's JSON, or that parses without a name, is shown unchanged;
        // parse errors are swallowed.
        ProductReceivedEvent product = null;
        try {
            product = gson.fromJson(message, ProductReceivedEvent.class);
        } catch (Exception e) {

        }
        return product != null && product.getName() != null ? product.getName() + "\n" + product.getPrice() : message;
    }
}

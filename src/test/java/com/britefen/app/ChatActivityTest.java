/*
 * Exercises ChatActivity and XMPPService end to end. Each test signs up a fresh account over HTTP,
 * connects Smack clients as peers that record what the account sends, and feeds XMPPService the
 * start intents the app issued. Messages are checked in three places: what a peer receives, what
 * DBHelper stores (unsent and acknowledged flags, stanza ids) and what the list adapters show.
 * Parse pushes are simulated by broadcasting the receive intent. Teardown destroys the services
 * and disconnects the peers.
 */
package com.britefen.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britefen.app.db.DBHelper;
import com.britefen.app.fragments.CatalogFragment;
import com.britefen.app.fragments.MessagesFragment;
import com.britefen.app.http.XHttpClient;
import com.britefen.app.service.XMPPService;
import com.britefen.app.xmpp.ChatMessage;

import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chats of a new account with the stubs' prosody: peers are plain XMPP clients signed in as
 * seeded accounts. Robolectric only records started services, so each test runs XMPPService
 * itself with the intents the app starts it with.
 */
public class ChatActivityTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by peer listeners on Smack's threads; a blocking queue lets the test wait with a 30
	 * second poll instead of on the main looper.
	 */
	private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
	private final List<XMPPTCPConnection> peers = new ArrayList<>();
	/**
	 * runService hands every start intent to the first entry, so one service instance serves the
	 * whole test.
	 */
	private final List<ServiceController<XMPPService>> services = new ArrayList<>();
	/**
	 * Set in signUp; peer listeners compare the sender with its lowercase form.
	 */
	private String me;

	/** Signs up a new account (the backend makes its XMPP account); sign-up keeps the case as typed. */
	@Before
	public void signUp() throws Exception {
		// A new name per test, from System.nanoTime in base 36, so accounts left by earlier runs
		// are not reused.
		me = "Chat" + Long.toString(System.nanoTime(), 36);
		String json = "{\"username\":\"" + me + "\",\"firstName\":\"Chat Tester\",\"email\":\"" + me
				+ "@example.com\",\"password\":\"pw-" + me + "\"}";
		// The sign-up reply must contain the new name, or the test fails before signing in.
		assertTrue(EntityUtils.toString(XHttpClient.getInstance(app).executeHttpPostRequest("/acc/", json, null)
				.getEntity()).contains(me));
		signIn(me, "pw-" + me);
	}

	@After
	public void disconnect() {
		// Runs after failed tests too, so every service and connection opened so far is closed
		// before the next test.
		for (ServiceController<XMPPService> service : services) {
			service.destroy();
		}
		for (XMPPTCPConnection peer : peers) {
			peer.disconnect();
		}
	}

	@Test
	public void helpDeskChatDeliversBothWaysAndShowsInMessagesTab() throws Exception {
		// The peer is signed in before the app connects, so it is already listening when the first
		// message goes out.
		XMPPTCPConnection helpdesk = peer("helpdesk", "helpdesk-pass-1");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// MainActivity issues the start; runService returns false until the intent is recorded, so
		// waitFor retries.
		waitFor("XMPPService started", () -> runService(shadowOf(app).getNextStartedService()));
		// Paused and stopped but not destroyed, so it can be restarted later to check the Messages
		// tab.
		main.pause().stop();

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, settings.getString(R.string.label_help_desk));
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		ListView list = (ListView) chat.get().findViewById(R.id.chat_messages);
		assertEquals("Help Desk", chat.get().getTitle().toString());

		// Text of spaces only sends nothing: no service start and no stored message.
		type(chat.get(), "  ");
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(history("helpdesk", null).isEmpty());

		type(chat.get(), "hello");
		// Sending issues another start intent, which runService passes to the service already
		// created.
		runService(shadowOf(app).getNextStartedService());
		Message delivered = received.poll(30, TimeUnit.SECONDS);
		assertEquals("hello", delivered.getBody());
		// The peer's automatic receipts mark the stored message acknowledged; the stored stanza id
		// must equal the one the peer received.
		waitFor("receipt", () -> history("helpdesk", null).get(0).isAcknowledged());
		assertFalse(history("helpdesk", null).get(0).getUnsent());
		assertEquals(delivered.getStanzaId(), history("helpdesk", null).get(0).getStanzaId());

		say(helpdesk, "hi there");
		waitFor("reply in the chat", () -> list.getAdapter().getCount() == 2);
		assertEquals("hi there", text(list, 1, R.id.chat_message));

		chat.pause().stop().destroy();
		main.restart().resume();
		TextView badge = (TextView) main.get().findViewById(R.id.main_layout).findViewWithTag("notification_1");
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		ListView recent = messagesList(main.get());
		waitFor("Messages tab", () -> recent.getAdapter() != null && recent.getAdapter().getCount() == 1);
		assertEquals(View.GONE, ((View) recent.getParent()).findViewById(android.R.id.empty).getVisibility());
		assertEquals("Help Desk", text(recent, 0, R.id.text1));
		assertEquals("hi there", text(recent, 0, R.id.message));
		TextView message = (TextView) recent.getAdapter().getView(0, null, recent).findViewById(R.id.message);
		// Bold marks the conversation as unread; opening it below brings the unread count to zero.
		assertEquals(Typeface.BOLD, message.getTypeface().getStyle());

		recent.performItemClick(recent, 0, 0);
		ChatActivity reopened = Robolectric.buildActivity(ChatActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		assertEquals(2, ((ListView) reopened.findViewById(R.id.chat_messages)).getAdapter().getCount());
		assertEquals(0, DBHelper.getInstance(app).recentUnreadCount());
	}

	@Test
	public void unsentMessageGoesOutWhenANewMessagePushReconnects() throws Exception {
		XMPPTCPConnection helpdesk = peer("helpdesk", "helpdesk-pass-1");
		// Registered, so the text goes over XMPP; no service runs yet, so the typed message is
		// stored as unsent.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent("helpdesk", "Help Desk", null, true))
				.setup().get();
		type(chat, "are you there?");
		assertTrue(history("helpdesk", null).get(0).getUnsent());
		say(helpdesk, "back soon");

		// Created but never started with an intent, so only the push below can lead it to send.
		services.add(Robolectric.buildService(XMPPService.class).create());
		// After the push, the unsent message reaches the peer and the waiting reply is delivered
		// to the open chat.
		push("{\"alert\":\"New message\",\"action\":\"com.britefen.app.NEW_MESSAGE\"}");
		assertEquals("are you there?", received.poll(30, TimeUnit.SECONDS).getBody());
		ListView list = (ListView) chat.findViewById(R.id.chat_messages);
		waitFor("waiting message", () -> list.getAdapter().getCount() == 2);
		assertEquals("back soon", text(list, 1, R.id.chat_message));
		assertFalse(history("helpdesk", null).get(0).getUnsent());
	}

	@Test
	public void placeChatsTakeBusinessPushesEnquiriesAndCatalogProducts() throws Exception {
		// A business push carries the message text itself, so it is stored before any chat opens
		// and shows as the chat's first row.
		push("{\"alert\":\"Green Cross Pharmacy replied\",\"action\":\"com.britefen.app.NEW_MESSAGE\","
				+ "\"business_message\":\"We deliver till 10 pm\",\"business_name\":\"Green Cross Pharmacy\","
				+ "\"business_place_id\":\"ChIJgreenCross-BLR01\"}");
		String place = "ChIJgreenCross-BLR01";
		// Not registered: text typed here goes out as an enquiry over HTTP, and no service start
		// is expected.
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				chatIntent(place, "Green Cross Pharmacy", place, false)).setup();
		ListView list = (ListView) chat.get().findViewById(R.id.chat_messages);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("We deliver till 10 pm", text(list, 0, R.id.chat_message));

		type(chat.get(), "Do you have Vitamin D?");
		waitFor("enquiry result", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.chat_enquiry_sent), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		// Index 1 because the pushed business message is the oldest, at 0.
		assertFalse(history(place, place).get(1).getUnsent());
		JSONArray enquiries = new JSONObject(Files.readString(Paths.get("stubs/.run/state.json")))
				.getJSONArray("enquiries");
		// Joins only this account's enquiries, so one matching enquiry yields place|message and a
		// second would break the equality.
		String enquired = "";
		for (int i = 0; i < enquiries.length(); i++) {
			JSONObject enquiry = enquiries.getJSONObject(i);
			enquired += enquiry.getString("from").equals(me) ? enquiry.getString("placeId") + "|" + enquiry.getString("message") : "";
		}
		assertEquals(place + "|Do you have Vitamin D?", enquired);

		// Reopened (CLEAR_TOP|SINGLE_TOP) for a registered place with an action: its catalog opens.
		peer("citymed", "citymed-pass-1");
		String shop = "ChIJcityMed-BLR02";
		// Delivered through onNewIntent to the same activity; the list empties because the
		// conversation is now with the citymed user.
		chat.newIntent(chatIntent("citymed@" + XMPPService.DOMAIN, "CityMed Pharmacy", shop, true).putExtra("action", "order"));
		assertEquals("CityMed Pharmacy", chat.get().getTitle().toString());
		assertEquals(0, list.getAdapter().getCount());
		// The place's own chat, as its page opens it, also takes what is sent to its owner.
		ActivityController<ChatActivity> placeChat = Robolectric.buildActivity(ChatActivity.class,
				chatIntent(shop, "CityMed Pharmacy", shop, true)).setup().pause();
		// Waits for the catalog to hold two children and a price view, which means its products
		// have been loaded.
		waitFor("catalog products", () -> chat.get().findViewById(R.id.catalog_main) != null
				&& ((ViewGroup) chat.get().findViewById(R.id.catalog_main)).getChildCount() == 2
				&& chat.get().findViewById(R.id.menu_price) != null);
		// Tapping a product posts its name and price as a chat row and issues a service start that
		// delivers a JSON body.
		click(chat.get(), "Vitamin C 500mg");
		assertEquals("Vitamin C 500mg\nINR 120", text(list, 0, R.id.chat_message));
		runService(shadowOf(app).getNextStartedService());
		JSONObject product = new JSONObject(received.poll(30, TimeUnit.SECONDS).getBody());
		// The peer gets JSON with the product id, its price and the place id from the intent.
		assertEquals("prd-101|INR 120|" + shop, product.getString("id") + "|" + product.getString("price") + "|"
				+ product.getString("placeId"));
		waitFor("sent", () -> !history("citymed", shop).get(0).getUnsent());
		// Resumed only now, so its list is read after the product message was stored.
		placeChat.resume();
		assertEquals("Vitamin C 500mg\nINR 120", text((ListView) placeChat.get().findViewById(R.id.chat_messages), 0, R.id.chat_message));

		// A product without a photo is sent too (the seeded ones all have one, so this one's goes).
		Field products = CatalogFragment.class.getDeclaredField("products");
		products.setAccessible(true);
		// Reflection into the fragment's private products map; the unchecked cast assumes section
		// names map to lists of product JSON.
		CatalogFragment catalog = (CatalogFragment) chat.get().getFragmentManager().findFragmentById(R.id.catalog);
		((Map<String, List<JSONObject>>) products.get(catalog)).get("Vitamins").get(1).remove("photo");
		// Index 1 of the Vitamins section must be this product, whose photo was removed just
		// above.
		click(chat.get(), "Multivitamin");
		assertEquals("Multivitamin\nINR 340", text(list, 1, R.id.chat_message));
	}

	@Test
	public void aContactWithAnEmptyNameIsListed() throws Exception {
		// The only stored conversation, so the Messages list must end with exactly one row.
		DBHelper.getInstance(app).insertMessage(new ChatMessage("meera", "", "hi", false, "10:00 01 Jan, 2026", me, null));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView recent = messagesList(main);
		waitFor("Messages tab", () -> recent.getAdapter() != null && recent.getAdapter().getCount() == 1);
		assertEquals("hi", text(recent, 0, R.id.message));
	}

	/** A client signed in as a seeded account; it keeps what this test's user sends it. */
	private XMPPTCPConnection peer(String username, String password) throws Exception {
		// Plain TCP on port 5222 with security disabled, to the same domain that XMPPService uses.
		XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(username, password).setXmppDomain(XMPPService.DOMAIN).setHost(XMPPService.DOMAIN)
				.setPort(5222).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
		// Automatic receipts are what let the app mark its sent messages acknowledged.
		DeliveryReceiptManager.getInstanceFor(peer).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
		ChatManager.getInstanceFor(peer).addIncomingListener((from, message, c) -> {
			// The sender's local part arrives lowercased, so it is compared with me.toLowerCase();
			// messages from anyone else are ignored.
			if (from.getLocalpart().toString().equals(me.toLowerCase())) {
				received.add(message);
			}
		});
		peer.connect().login();
		peers.add(peer);
		return peer;
	}

	private void say(XMPPTCPConnection peer, String text) throws Exception {
		// Sends from the peer to this test's account on the service domain.
		ChatManager.getInstanceFor(peer).chatWith(JidCreate.entityBareFrom(me + "@" + XMPPService.DOMAIN)).send(text);
	}

	/** Runs XMPPService with a start intent of the app, as the system would. */
	private boolean runService(Intent intent) {
		// null means no start intent was recorded yet; waitFor treats false as a reason to check
		// again.
		if (intent == null) {
			return false;
		}
		assertEquals(XMPPService.class.getName(), intent.getComponent().getClassName());
		// The first intent creates the service; later ones go to the same instance through
		// startCommand, as a repeated startService would.
		if (services.isEmpty()) {
			services.add(Robolectric.buildService(XMPPService.class, intent).create());
		}
		// Flags 0 and start id 1 every time; the test does not track start ids.
		services.get(0).withIntent(intent).startCommand(0, 1);
		return true;
	}

	private Intent chatIntent(String user, String name, String placeId, boolean registered) {
		return new Intent(app, ChatActivity.class).putExtra("user", user).putExtra("name", name)
				.putExtra("placeId", placeId).putExtra("registered", registered);
	}

	private void push(String data) {
		// Sent the way the Parse push receiver gets it, then the looper is idled so the receivers
		// run before the caller checks.
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The conversation as stored, oldest first, without marking it read. */
	private List<ChatMessage> history(String user, String placeId) {
		return DBHelper.getInstance(app).getNewChatMessages(user, placeId, me, 0);
	}

	/**
	 * Package-private and static so DetailsActivityTest can type into a chat too.
	 */
	static void type(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_text)).setText(text);
		chat.findViewById(R.id.send_button).performClick();
	}

	private static void click(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<>();
		// findViewsWithText matches case-insensitively on contained text, and the first match is
		// taken, so a label shared by several views clicks the earliest.
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		View view = views.get(0);
		// Labels are often not clickable themselves, so the loop climbs to the row or button that
		// owns the click listener.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static ListView messagesList(MainActivity main) {
		// Returns the list of whichever MessagesFragment is attached, or null when none is.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof MessagesFragment) {
				return (ListView) fragment.getView().findViewById(R.id.listView);
			}
		}
		return null;
	}

	private static String text(ListView list, int position, int id) {
		// Builds a fresh row from the adapter rather than reading an on-screen child, so any
		// position can be read.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}

/*
 * All use of connection and owner happens inside tasks on the single executor thread. The main
 * thread and Smack's listener threads only queue work there. connect decides whether to build a
 * new connection, then sends the outbox. receive and acknowledge run as tasks queued by the
 * listeners that the connection was built with. The service is only started, never bound.
 */
package com.britefen.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.britefen.app.db.DBHelper;
import com.britefen.app.events.LoginEvent;
import com.britefen.app.events.NetworkChangeEvent;
import com.britefen.app.model.User;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.utils.StringUtils;
import com.britefen.app.xmpp.ChatMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the active user signed in to the chat server. Every start, LoginEvent and
 * NetworkChangeEvent signs in again when the connection is down (the server then hands over the
 * messages it stored meanwhile) and sends every unsent chat_log row of the user. So a chat sends a
 * message by storing it as unsent and starting this service. Incoming messages are stored unread
 * and posted on the EventBus for an open chat. Everything runs on one background thread, in order,
 * so a receipt is handled only after the send that recorded its stanza id.
 */
public class XMPPService extends Service {

    /**
     * Used three ways: as the XMPP domain, as the host to dial, and as the suffix of every
     * recipient jid.
     */
    public static final String DOMAIN = "xmpp.chatservice.example";

    /**
     * With one thread, tasks run in the order they were queued, and no two tasks ever touch
     * connection or owner at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private XMPPTCPConnection connection;
    /**
     * The lowercased name the current connection signed in as. It is compared with the name of the
     * active user and with the owner of each unsent row.
     */
    private String owner;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered in onCreate and unregistered in onDestroy, so LoginEvent and
        // NetworkChangeEvent only trigger connect while the service exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connect();
        // If the system kills the service, it restarts it, possibly with a null intent. connect
        // ignores the intent, so the sign-in simply happens again.
        return START_STICKY;
    }

    @Subscribe
    public void onEvent(LoginEvent loginEvent) {
        connect();
    }

    @Subscribe
    public void onEvent(NetworkChangeEvent networkChangeEvent) {
        connect();
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops new connect tasks from being queued while the shutdown is
        // pending.
        EventBus.getDefault().unregister(this);
        // The disconnect is queued rather than run here, so tasks already waiting on the executor
        // finish first.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (connection != null) {
                    connection.disconnect();
                }
                // Shutting down from inside the last task lets all earlier queued work run before
                // the executor stops taking tasks.
                executor.shutdown();
            }
        });
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is only ever started.
        return null;
    }

    private void connect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                User user = UserSessionManager.getInstance(getApplicationContext()).getActiveUser();
                // With no active user, nothing happens and any existing connection is left as it
                // is.
                if (user == null) {
                    return;
                }
                String username = StringUtils.getNameFromEmail(user.getUsername());
                try {
                    // A new connection for each sign-in; one that is still signed in as this user
                    // is kept.
                    if (connection == null || !connection.isAuthenticated()
                            || !username.toLowerCase().equals(owner)) {
                        // A connection that is still open but signed in as another user, or no
                        // longer signed in, is dropped before it is replaced.
                        if (connection != null) {
                            connection.disconnect();
                        }
                        // owner is set before login, so it names the new user even if the login
                        // then fails.
                        owner = username.toLowerCase();
                        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                                .setUsernameAndPassword(username, user.getPassword())
                                .setXmppDomain(DOMAIN)
                                .setHost(DOMAIN)
                                .setPort(5222)
                                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                                .build());
                        // The listeners are added before login, so messages the server hands over
                        // during login already reach receive.
                        ChatManager.getInstanceFor(connection).addIncomingListener(new IncomingChatMessageListener() {
                            @Override
                            public void newIncomingMessage(final EntityBareJid from, final Message message, Chat chat) {
                                // Smack calls this listener on its own thread, so the work is
                                // moved onto the executor to keep the single-thread rule.
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        receive(from.getLocalpart().toString(), message.getBody());
                                    }
                                });
                            }
                        });
                        DeliveryReceiptManager receiptManager = DeliveryReceiptManager.getInstanceFor(connection);
                        // In always mode, a delivery receipt is returned for every incoming
                        // message that asks for one.
                        receiptManager.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
                        // Adds a receipt request to each outgoing message, so the peer's receipts
                        // can later reach acknowledge.
                        receiptManager.autoAddDeliveryReceiptRequests();
                        receiptManager.addReceiptReceivedListener(new ReceiptReceivedListener() {
                            @Override
                            public void onReceiptReceived(Jid fromJid, Jid toJid, final String receiptId, Stanza receipt) {
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        acknowledge(receiptId);
                                    }
                                });
                            }
                        });
                        // Throws if connecting or signing in fails. The outbox is then not sent in
                        // this task.
                        connection.connect().login();
                    }
                    // Runs both after a new sign-in and when the existing connection was kept, so
                    // each event also sends anything queued since the last one.
                    sendUnsentMessages();
                } catch (Exception e) {
                    // A failure is only printed. The next start, login or network event tries
                    // again, because the connection is then not authenticated.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the user's unsent rows oldest first, recording each stanza id. A failed send stops the
     * loop; the rest wait for the next connect.
     */
    private void sendUnsentMessages() throws Exception {
        DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
        for (ChatMessage chatMessage : dbHelper.getUnsentMessages()) {
            // Rows belonging to other users are skipped. owner is lowercase, so a row only matches
            // if its owner is stored in the same lowercase form.
            if (!owner.equals(chatMessage.getOwner())) {
                continue;
            }
            // The recipient jid is the getNameFromEmail form of the row's username, then "@", then
            // DOMAIN.
            Message message = connection.getStanzaFactory().buildMessageStanza()
                    .to(StringUtils.getNameFromEmail(chatMessage.getUsername()) + "@" + DOMAIN)
                    .ofType(Message.Type.chat)
                    .setBody(chatMessage.getMessage())
                    .build();
            // The row is updated only after sendStanza returns, so a send that throws leaves this
            // row and all later ones unsent.
            connection.sendStanza(message);
            // The stanza id exists once the stanza is built. Storing it lets acknowledge find this
            // row when the receipt arrives.
            chatMessage.setStanzaId(message.getStanzaId());
            chatMessage.setUnsent(false);
            dbHelper.updateMessage(chatMessage);
        }
    }

    /**
     * Stores a message from the peer as unread, under the peer's name; the conversation's name
     * and place in the recent list stay those it was first stored with.
     */
    private void receive(String username, String body) {
        // The peer's local part is both username and name; you is false, so the row starts unread.
        // The timestamp uses the device's default locale and time zone, and placeId is null.
        ChatMessage chatMessage = new ChatMessage(username, username, body, false,
                new SimpleDateFormat("HH:mm dd MMM, yyyy").format(new Date()), owner, null);
        DBHelper.getInstance(getApplicationContext()).insertMessage(chatMessage);
        // Posted on the executor thread after the row is stored, so a subscriber that reads the
        // database already sees it.
        EventBus.getDefault().post(chatMessage);
    }

    private void acknowledge(String stanzaId) {
        DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
        // Null when no row has this stanza id; the receipt is then ignored.
        ChatMessage chatMessage = dbHelper.getChatMessageByStanzaId(stanzaId);
        if (chatMessage != null) {
            chatMessage.setAcknowledged(true);
            dbHelper.updateMessage(chatMessage);
        }
    }
}

/*
 * Keeps an Android chat app's local data in one SQLite database: the signed-in user's account and
 * profile, chat messages, the recent-conversation and saved-contact lists, business details with
 * photos, per-owner preferences and notifications. Callers get one shared instance through
 * getInstance, and each method opens the database per call through SQLiteOpenHelper's
 * getReadableDatabase or getWritableDatabase. onCreate builds every table and index, and onUpgrade
 * adds the columns an older file lacks before calling onCreate to create whatever is still absent.
 * A chat write goes through insertMessage, which appends to chat_log and then inserts or refreshes
 * the matching recent_contacts row through updateRecentContact. Most conversation lookups pass
 * username and owner through StringUtils.getNameFromEmail and lowercase them, the same form the
 * insert methods store.
 */
package com.britefen.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.britefen.app.events.ProductReceivedEvent;
import com.britefen.app.model.BusinessDetails;
import com.britefen.app.model.Contact;
import com.britefen.app.model.DetailsResponse;
import com.britefen.app.model.Geometry;
import com.britefen.app.model.Location;
import com.britefen.app.model.Notification;
import com.britefen.app.model.Photo;
import com.britefen.app.model.User;
import com.britefen.app.model.UserDetails;
import com.britefen.app.model.UserProfile;
import com.britefen.app.utils.StringUtils;
import com.britefen.app.xmpp.ChatMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lazily created singleton around one SQLite file; the schema lives in onCreate and onUpgrade, and
 * the remaining methods are single-purpose reads and writes, each opening its own database handle.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * The id, username and name constants are also used as column names in user_mapping, chat_log,
     * recent_contacts, contacts and other tables, so renaming one changes several schemas at once.
     */
    public static final String CONTACTS_TABLE_NAME = "users";
    public static final String CONTACTS_COLUMN_ID = "id";
    public static final String CONTACTS_COLUMN_USERNAME = "username";
    public static final String CONTACTS_COLUMN_PASSWORD = "password";
    public static final String CONTACTS_COLUMN_PHONE = "phone";
    public static final String CONTACTS_COLUMN_NAME = "name";
    public static final String CONTACTS_COLUMN_EMAIL = "email";
    public static final String CONTACTS_COLUMN_TOKEN = "token";
    /**
     * Changing this file name makes the helper open a new, empty database instead of the existing
     * one.
     */
    private static final String DATABASE_NAME = "yellow_messenger.db";
    /**
     * Set by the first getInstance call and handed back to every later caller.
     */
    private static DBHelper dbHelper;
    private Context context;

    private DBHelper(Context context) {
        // Schema version 13; a stored file with a lower version is passed through onUpgrade. A new
        // column needs to go both into onCreate and into a new version-guarded ALTER in onUpgrade,
        // together with a raised version here.
        super(context, DATABASE_NAME, null, 13);
        this.context = context;
    }

    /**
     * Only the first call's context is used to build the helper; the context passed on later calls
     * is ignored.
     */
    public static DBHelper getInstance(Context context) {
        if (dbHelper == null) {
            dbHelper = new DBHelper(context);
        }
        return dbHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // username is unique, so a second insertUser with the same username fails and
        // SQLiteDatabase.insert returns -1 instead of adding a row.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS  " + CONTACTS_TABLE_NAME + " (" + CONTACTS_COLUMN_ID + " integer primary key, " + CONTACTS_COLUMN_USERNAME + " text unique,"
                        + CONTACTS_COLUMN_PASSWORD + " text, " + CONTACTS_COLUMN_PHONE + " text null," + CONTACTS_COLUMN_NAME + " text, " + CONTACTS_COLUMN_EMAIL + " text null,active integer,activated integer," + CONTACTS_COLUMN_TOKEN + " text)"
        );
        // One row per username; updateProfileImage rewrites profile_image on every row of this
        // table.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS user_profile (" + CONTACTS_COLUMN_ID + " integer primary key, " + CONTACTS_COLUMN_USERNAME + " text unique, profile_image text null,login_type text null)"
        );
        // insertUserMapping deletes any row sharing the username or the place_id before inserting,
        // so each username and each place_id appears in at most one mapping.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS  user_mapping (" + CONTACTS_COLUMN_ID + " integer primary key, " + CONTACTS_COLUMN_USERNAME + " text unique,"
                        + CONTACTS_COLUMN_NAME + " text, place_id text)"
        );
        // lat, lng and rating are text columns; getBusinessDetails turns lat and lng back into
        // doubles with Double.parseDouble and reads rating with getDouble, and it splits types on
        // commas.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS  business_details (" + CONTACTS_COLUMN_ID + " integer primary key, name text,"
                        + "place_id text, "
                        + "reference text,"
                        + "types text, "
                        + "url text, "
                        + "icon text, "
                        + "international_phone_number text,"
                        + "formatted_phone_number text, "
                        + "formatted_address text,"
                        + "adr_address text,"
                        + "lat text, "
                        + "lng text, "
                        + "vicinity text, "
                        + "website, "
                        + "text, "
                        + "utc_offset text, "
                        + "rating text, "
                        + "registered integer, "
                        + "owner text, "
                        + "google integer)"
        );
        // business_id holds the business_details row id returned by its insert, which getPhotos
        // uses to collect a business's photos.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS  photos (" + CONTACTS_COLUMN_ID + " integer primary key,business_id integer, width text, height text, photo_reference text)");
        // One row per message. unsent, unread and acknowledged are 0/1 flags that readers turn
        // into booleans by comparing with 1; stanza_id is the key for getChatMessageByStanzaId.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS  chat_log (" + CONTACTS_COLUMN_ID + " integer primary key, " + CONTACTS_COLUMN_USERNAME + " text"
                        + ","
                        + "place_id text null, "
                        + "message text,"
                        + "you integer, "
                        + "timestamp text, "
                        + "name text, "
                        + "message_value text, "
                        + "owner text, "
                        + "unsent integer default 0, "
                        + "unread integer default 0, "
                        + "acknowledged integer default 0, "
                        + "stanza_id text)"
        );
        // One row per conversation summary, shown newest first by time_insert (epoch milliseconds
        // from Date.getTime). username is unique across the whole table, not per owner.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS  recent_contacts (" + CONTACTS_COLUMN_ID + " integer primary key, " + CONTACTS_COLUMN_USERNAME
                        + " text unique, place_id text, name text, time_insert integer, unread integer, owner text, message text null,"
                        + " you integer default 0)"
        );
        // Rows here are what isFavourite looks for; insertContact skips an insert when the same
        // username and owner already exist.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS  contacts (" + CONTACTS_COLUMN_ID + " integer primary key, " + CONTACTS_COLUMN_USERNAME + " text unique, place_id text, name text, time_insert integer, owner text)");
        // No unique constraint on owner and key: getPreference reads the first matching row, so
        // one row per key relies on writes going through updatePreference rather than
        // insertPreference.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS  preferences (" + CONTACTS_COLUMN_ID + " integer primary key, key text, value text, owner text)");
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS  faq (" + CONTACTS_COLUMN_ID + " integer primary key, category text,question text)");
        // Ids grow with each insert, which getNewNotifications uses as a high-water mark.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS  notifications (" + CONTACTS_COLUMN_ID + " integer primary key, content text, type text, timestamp text, unread integer)");
        // getBusinessCategory reads only the first row for a bid, and insertBusinessCategory adds
        // a row on every call.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS  business_category (" + CONTACTS_COLUMN_ID + " integer primary key, bid text,category text)");

        // These indexes back the where clauses used below: chat_log lookups by username, place_id,
        // stanza_id, unsent and unread, preference lookups by owner and key, and list ordering by
        // time_insert.
        db.execSQL("CREATE INDEX IF NOT EXISTS faq_idx ON faq(category);");
        db.execSQL("CREATE INDEX IF NOT EXISTS bid_idx ON business_category(bid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS unsent_idx ON chat_log(unsent);");
        db.execSQL("CREATE INDEX IF NOT EXISTS unread_idx ON chat_log(unread);");
        db.execSQL("CREATE INDEX IF NOT EXISTS stanza_idx ON chat_log(stanza_id);");
        db.execSQL("CREATE INDEX IF NOT EXISTS key_idx ON preferences(key);");
        db.execSQL("CREATE INDEX IF NOT EXISTS pref_owner_idx ON preferences(owner);");
        db.execSQL("CREATE INDEX IF NOT EXISTS username_idx ON chat_log(username);");
        db.execSQL("CREATE INDEX IF NOT EXISTS place_id_idx ON chat_log(place_id);");
        db.execSQL("CREATE INDEX IF NOT EXISTS unread_recent_idx ON recent_contacts(unread);");
        db.execSQL("CREATE INDEX IF NOT EXISTS rc_time_insert_idx ON recent_contacts(time_insert);");
        db.execSQL("CREATE INDEX IF NOT EXISTS rc_owner_idx ON recent_contacts(owner);");
        db.execSQL("CREATE INDEX IF NOT EXISTS c_time_insert_idx ON contacts(time_insert);");
        db.execSQL("CREATE INDEX IF NOT EXISTS c_owner_idx ON contacts(owner);");
    }

    /**
     * Upgrades by version range, so a file several versions old gets every missing column in one
     * pass. Example with oldVersion 9: unsent, unread and you are skipped (9 is not below 6, 7 or
     * 8), while name, message_value, acknowledged and stanza_id are added. The ranges keep a
     * column from being added twice, since ALTER TABLE ADD COLUMN fails on a column that already
     * exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 1 file loses its listed tables and their data; onCreate at the end rebuilds
        // them with the full current columns, which is why each ALTER below requires oldVersion
        // above 1.
        if (oldVersion == 1) {
            db.execSQL("DROP TABLE IF EXISTS preferences");
            db.execSQL("DROP TABLE IF EXISTS contacts");
            db.execSQL("DROP TABLE IF EXISTS chat_log");
            db.execSQL("DROP TABLE IF EXISTS photos");
            db.execSQL("DROP TABLE IF EXISTS business_details");
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS recent_contacts");
            db.execSQL("DROP TABLE IF EXISTS user_mapping");
        } else if (oldVersion == 2) {
            // Only version 2 files lack recent_contacts.message; later versions already have it.
            db.execSQL("ALTER TABLE recent_contacts ADD COLUMN message text null");
        }

        if (oldVersion > 1 && oldVersion < 6)
            db.execSQL("ALTER TABLE chat_log ADD COLUMN unsent integer default 0");
        if (oldVersion > 1 && oldVersion < 7)
            db.execSQL("ALTER TABLE chat_log ADD COLUMN unread integer default 0");
        if (oldVersion > 1 && oldVersion < 8)
            db.execSQL("ALTER TABLE recent_contacts ADD COLUMN you integer default 0");
        if (oldVersion > 1 && oldVersion < 10)
            db.execSQL("ALTER TABLE chat_log ADD COLUMN name text");
        if (oldVersion > 1 && oldVersion < 12)
            db.execSQL("ALTER TABLE chat_log ADD COLUMN message_value text");
        if (oldVersion > 1 && oldVersion < 13) {
            db.execSQL("ALTER TABLE chat_log ADD COLUMN acknowledged integer default 0");
            db.execSQL("ALTER TABLE chat_log ADD COLUMN stanza_id text");
        }

        // Must run after the ALTERs: CREATE TABLE IF NOT EXISTS leaves existing tables as they
        // are, and indexes such as stanza_idx would fail on a chat_log that did not yet have the
        // column. It also creates tables and indexes the old file never had.
        onCreate(db);
    }

    /**
     * Deletes the conversation from both chat_log and recent_contacts, so it also disappears from
     * the recent list. username and owner go through getNameFromEmail and toLowerCase, which is
     * the form insertMessage stores them in; placeId is matched as stored.
     */
    public void clearChat(String username, String placeId, String owner) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Both deletes use the same three arguments in the same order, and the owner clause keeps
        // other accounts' rows with the same username or place_id.
        db.delete("chat_log", " (" + CONTACTS_COLUMN_USERNAME + "=? OR  place_id=?) and owner = ? ", new String[]{
                StringUtils.getNameFromEmail(username).toLowerCase(),
                StringUtils.getNameFromEmail(placeId),
                StringUtils.getNameFromEmail(owner).toLowerCase()});
        db.delete("recent_contacts", " (" + CONTACTS_COLUMN_USERNAME + "=? OR  place_id=?) and owner = ? ", new String[]{
                StringUtils.getNameFromEmail(username).toLowerCase(),
                StringUtils.getNameFromEmail(placeId),
                StringUtils.getNameFromEmail(owner).toLowerCase()});
    }


    /**
     * Removes every recent-list row for one owner while chat_log is left untouched; the next
     * insertMessage for a conversation recreates its row through updateRecentContact.
     */
    public void clearRecentContacts(String owner) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete("recent_contacts", "owner=?", new String[]{StringUtils
                .getNameFromEmail(owner).toLowerCase()});
    }

    /**
     * Returns one page of a conversation in oldest-first order, after clearing its unread flags.
     */
    public List<ChatMessage> getChatHistory(String user, String placeId, String owner, int offset, int limit) {
        // Runs before the query so the rows loaded below already carry unread 0. It matches only
        // username = user or place_id = placeId, so rows found here solely through the swapped or
        // non-lowercased comparisons keep their unread flag.
        readAllMessages(user, placeId, owner);
        SQLiteDatabase db = this.getReadableDatabase();
        // Each identifier is tried against both columns, lowercased for username and as given for
        // place_id, all limited to the owner. ORDER BY id DESC with LIMIT offset, limit pages back
        // from the newest: with ids 1..50, offset 0 and limit 20 yields 50..31, and offset 20
        // yields 30..11.
        Cursor rs = db.rawQuery(
                "select * from chat_log where (" + CONTACTS_COLUMN_USERNAME + "=?" +
                        " OR " + CONTACTS_COLUMN_USERNAME + "=?" +
                        " OR  place_id=? OR  place_id=?) and owner = ?" +
                        " ORDER BY id DESC LIMIT " + offset + ", " + limit, new String[]{
                        StringUtils.getNameFromEmail(placeId).toLowerCase(),
                        StringUtils.getNameFromEmail(user).toLowerCase(),
                        StringUtils.getNameFromEmail(placeId),
                        StringUtils.getNameFromEmail(user),
                        StringUtils.getNameFromEmail(owner).toLowerCase()}
        );
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        while (rs.moveToNext()) {
            String name = rs.getString(rs.getColumnIndex("name"));
            String username = rs.getString(rs.getColumnIndex("username"));
            String message = rs.getString(rs.getColumnIndex("message"));
            String timestamp = rs.getString(rs.getColumnIndex("timestamp"));
            String place_id = rs.getString(rs.getColumnIndex("place_id"));
            Boolean you = rs.getInt(rs.getColumnIndex("you")) == 1;
            Boolean unsent = rs.getInt(rs.getColumnIndex("unsent")) == 1;
            Boolean unread = rs.getInt(rs.getColumnIndex("unread")) == 1;
            Long messageId = rs.getLong(rs.getColumnIndex("id"));
            String messageValue = rs.getString(rs.getColumnIndex("message_value"));
            String stanzaId = rs.getString(rs.getColumnIndex("stanza_id"));
            boolean acknowledged = rs.getInt(rs.getColumnIndex("acknowledged")) == 1;

            // The message's owner is the caller's owner argument, not the stored column;
            // getUnsentMessages and getChatMessageByStanzaId read it from the row instead.
            ChatMessage chatMessage = new ChatMessage(
                    username, name, message, you, timestamp, owner, place_id
            );
            chatMessage.setUnread(unread);
            chatMessage.setUnsent(unsent);
            chatMessage.setId(messageId);
            chatMessage.setStanzaId(stanzaId);
            chatMessage.setAcknowledged(acknowledged);
            if (messageValue != null) {
                chatMessage.setMessageValue(messageValue);
            }
            messages.add(chatMessage);
        }
        rs.close();
        // Puts the page back in ascending id order, so 50..31 becomes 31..50 for display.
        Collections.reverse(messages);
        return messages;
    }


    /**
     * Returns the first chat_log row with this stanza id under any owner, or null when there is
     * none.
     */
    public ChatMessage getChatMessageByStanzaId(String stanzaId) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery(
                "select * from chat_log where stanza_id=?", new String[]{String.valueOf(stanzaId)}
        );
        ChatMessage chatMessage = null;
        if (rs.moveToNext()) {
            String name = rs.getString(rs.getColumnIndex("name"));
            String username = rs.getString(rs.getColumnIndex("username"));
            String message = rs.getString(rs.getColumnIndex("message"));
            String timestamp = rs.getString(rs.getColumnIndex("timestamp"));
            String place_id = rs.getString(rs.getColumnIndex("place_id"));
            Boolean you = rs.getInt(rs.getColumnIndex("you")) == 1;
            Boolean unsent = rs.getInt(rs.getColumnIndex("unsent")) == 1;
            Boolean unread = rs.getInt(rs.getColumnIndex("unread")) == 1;
            Long messageId = rs.getLong(rs.getColumnIndex("id"));
            String messageValue = rs.getString(rs.getColumnIndex("message_value"));
            boolean acknowledged = rs.getInt(rs.getColumnIndex("acknowledged")) == 1;
            chatMessage = new ChatMessage(
                    username, name, message, you, timestamp, rs.getString(rs.getColumnIndex("owner")), place_id
            );
            chatMessage.setUnread(unread);
            chatMessage.setUnsent(unsent);
            chatMessage.setId(messageId);
            chatMessage.setStanzaId(stanzaId);
            chatMessage.setAcknowledged(acknowledged);
            if (messageValue != null) {
                chatMessage.setMessageValue(messageValue);
            }
        }
        rs.close();
        return chatMessage;
    }

    /**
     * Returns the conversation's messages with an id above the given one, such as the last id
     * already shown: passing 31 loads 32 and later. It does not call readAllMessages, and with no
     * ORDER BY the order is whatever scan SQLite picks.
     */
    public List<ChatMessage> getNewChatMessages(String user, String placeId, String owner, long id) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery(
                "select * from chat_log where (" + CONTACTS_COLUMN_USERNAME + "=?" +
                        " OR " + CONTACTS_COLUMN_USERNAME + "=?" +
                        " OR  place_id=? OR  place_id=?) and owner = ?" +
                        " and id >" + id, new String[]{
                        StringUtils.getNameFromEmail(placeId).toLowerCase(),
                        StringUtils.getNameFromEmail(user).toLowerCase(),
                        StringUtils.getNameFromEmail(placeId),
                        StringUtils.getNameFromEmail(user),
                        StringUtils.getNameFromEmail(owner).toLowerCase()}
        );
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        while (rs.moveToNext()) {
            String name = rs.getString(rs.getColumnIndex("name"));
            String username = rs.getString(rs.getColumnIndex("username"));
            String message = rs.getString(rs.getColumnIndex("message"));
            String timestamp = rs.getString(rs.getColumnIndex("timestamp"));
            String place_id = rs.getString(rs.getColumnIndex("place_id"));
            Boolean you = rs.getInt(rs.getColumnIndex("you")) == 1;
            Boolean unsent = rs.getInt(rs.getColumnIndex("unsent")) == 1;
            Boolean unread = rs.getInt(rs.getColumnIndex("unread")) == 1;
            Long messageId = rs.getLong(rs.getColumnIndex("id"));
            String messageValue = rs.getString(rs.getColumnIndex("message_value"));
            String stanzaId = rs.getString(rs.getColumnIndex("stanza_id"));
            boolean acknowledged = rs.getInt(rs.getColumnIndex("acknowledged")) == 1;

            ChatMessage chatMessage = new ChatMessage(
                    username, name, message, you, timestamp, owner, place_id
            );
            chatMessage.setUnread(unread);
            chatMessage.setUnsent(unsent);
            chatMessage.setStanzaId(stanzaId);
            chatMessage.setAcknowledged(acknowledged);
            chatMessage.setId(messageId);
            if (messageValue != null) {
                chatMessage.setMessageValue(messageValue);
            }
            messages.add(chatMessage);
        }
        rs.close();
        return messages;
    }

    /**
     * Rewrites username and place_id on every chat_log row that matches either identifier, under
     * any owner, so messages stored under one of them carry both afterwards. Example: a row with
     * username abc and no place_id, called with abc and P1, ends with username abc and place_id
     * P1. Only username is lowercased; placeId is stored as given.
     */
    public void updateBusinessMessages(String username, String placeId) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACTS_COLUMN_USERNAME, StringUtils.getNameFromEmail(username).toLowerCase());
        contentValues.put("place_id", placeId);

        db.update("chat_log", contentValues, "(" + CONTACTS_COLUMN_USERNAME + "=?" +
                " OR " + CONTACTS_COLUMN_USERNAME + "=?" +
                " OR  place_id=? OR  place_id=?) ", new String[]{
                StringUtils.getNameFromEmail(placeId).toLowerCase(),
                StringUtils.getNameFromEmail(username).toLowerCase(),
                StringUtils.getNameFromEmail(placeId),
                StringUtils.getNameFromEmail(username)});
    }

    /**
     * Collects pending messages of every owner in ascending id order, so they come back in the
     * order they were written; owner comes from each row, and unread is not read here.
     */
    public List<ChatMessage> getUnsentMessages() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery("select * from chat_log where unsent=1 ORDER BY id", null);
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        while (rs.moveToNext()) {
            String username = rs.getString(rs.getColumnIndex("username"));
            String name = rs.getString(rs.getColumnIndex("name"));
            String owner = rs.getString(rs.getColumnIndex("owner"));
            String message = rs.getString(rs.getColumnIndex("message"));
            String timestamp = rs.getString(rs.getColumnIndex("timestamp"));
            String place_id = rs.getString(rs.getColumnIndex("place_id"));
            Boolean you = rs.getInt(rs.getColumnIndex("you")) == 1;
            Boolean unsent = rs.getInt(rs.getColumnIndex("unsent")) == 1;
            Long messageId = rs.getLong(rs.getColumnIndex("id"));
            String messageValue = rs.getString(rs.getColumnIndex("message_value"));
            String stanzaId = rs.getString(rs.getColumnIndex("stanza_id"));
            boolean acknowledged = rs.getInt(rs.getColumnIndex("acknowledged")) == 1;

            ChatMessage chatMessage = new ChatMessage(
                    username, name, message, you, timestamp, owner, place_id
            );
            chatMessage.setId(messageId);
            chatMessage.setUnsent(unsent);
            chatMessage.setStanzaId(stanzaId);
            chatMessage.setAcknowledged(acknowledged);
            if (messageValue != null) {
                chatMessage.setMessageValue(messageValue);
            }
            messages.add(chatMessage);
        }
        rs.close();
        return messages;
    }

    /**
     * Writes back only unsent, stanza_id and acknowledged for the row whose id the message
     * carries, set by insertMessage or by a reader. Android binds the Boolean values as 1 or 0,
     * matching the == 1 checks in the readers.
     */
    public void updateMessage(ChatMessage chatMessage) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("unsent", chatMessage.getUnsent());
        contentValues.put("stanza_id", chatMessage.getStanzaId());
        contentValues.put("acknowledged", chatMessage.isAcknowledged());

        db.update("chat_log", contentValues, "id = ? ", new String[]{Long.toString(chatMessage.getId())});
    }

    /**
     * Sets unread to 0 both on the conversation's messages and on its recent_contacts row, within
     * one owner.
     */
    public void readAllMessages(String username, String placeId, String owner) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("unread", false);

        db.update("chat_log", contentValues, "( " + CONTACTS_COLUMN_USERNAME + " = ? OR  place_id= ? ) and owner = ?", new String[]{
                StringUtils.getNameFromEmail(username).toLowerCase(), StringUtils.getNameFromEmail(placeId), StringUtils.getNameFromEmail(owner).toLowerCase()
        });

        db.update("recent_contacts", contentValues, "( " + CONTACTS_COLUMN_USERNAME + " = ? OR  place_id= ? ) and owner = ?", new String[]{
                StringUtils.getNameFromEmail(username).toLowerCase(), StringUtils.getNameFromEmail(placeId), StringUtils.getNameFromEmail(owner).toLowerCase()
        });
    }


    /**
     * The bid is normalized the same way insertBusinessCategory stores it; returns null when no
     * row matches.
     */
    public String getBusinessCategory(String bid) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery(
                "select * from business_category where bid=?", new
                        String[]{StringUtils.getNameFromEmail(bid).toLowerCase()}
        );
        String cat = null;
        if (rs.moveToNext()) {
            cat = rs.getString(rs.getColumnIndex("category"));
        }
        rs.close();
        return cat;
    }

    /**
     * Always adds a new row, even for a bid that already has one.
     */
    public void insertBusinessCategory(String bid, String category) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("bid", StringUtils.getNameFromEmail(bid).toLowerCase());
        contentValues.put("category", category);
        db.insert("business_category", null, contentValues);

    }

    /**
     * Appends the message to chat_log and then refreshes the conversation's recent_contacts row
     * with a preview; returns the new row id.
     */
    public long insertMessage(ChatMessage chatMessage) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACTS_COLUMN_USERNAME, StringUtils.getNameFromEmail(chatMessage.getUsername()).toLowerCase());
        contentValues.put("message", chatMessage.getMessage());
        contentValues.put("message_value", chatMessage.getMessageValue());
        contentValues.put("timestamp", chatMessage.getTimestamp());
        contentValues.put("name", chatMessage.getName());
        contentValues.put("owner", StringUtils.getNameFromEmail(chatMessage.getOwner()).toLowerCase());
        contentValues.put("you", chatMessage.isYou() ? 1 : 0);
        contentValues.put("unsent", chatMessage.getUnsent() ? 1 : 0);
        contentValues.put("place_id", chatMessage.getPlaceId());
        contentValues.put("stanza_id", chatMessage.getStanzaId());
        contentValues.put("acknowledged", chatMessage.isAcknowledged() ? 1 : 0);

        // The id (-1 if the insert fails) is stored back on the message so updateMessage can find
        // the row later. unread is not written to chat_log, so the new row takes the column
        // default of 0.
        long id = db.insert("chat_log", null, contentValues);
        chatMessage.setId(id);
        // Summary row for the recent list; its unread value comes from the message's unread flag,
        // and time_insert is the current time, which moves the conversation to the top of
        // getRecentContacts.
        Contact contact = new Contact();
        contact.setName(chatMessage.getName());
        contact.setOwner(chatMessage.getOwner());
        contact.setUnread(chatMessage.getUnread() ? 1 : 0);
        contact.setTime_insert(new Date());
        contact.setYou(chatMessage.isYou());
        contact.setUsername(chatMessage.getUsername());
        contact.setPlaceId(chatMessage.getPlaceId());
        // When the you flag is set, a message that Gson parses into a ProductReceivedEvent is
        // previewed as "..." instead of its raw text. Example: "hello" makes Gson throw because no
        // JSON object starts there, so the text stays; any JSON object text yields an event and
        // the preview becomes "...".
        if (chatMessage.isYou()) {
            ProductReceivedEvent productReceivedEvent = null;
            try {
                productReceivedEvent = new Gson().fromJson(chatMessage.getMessage(),
                        ProductReceivedEvent.class);
            } catch (Exception e) {

            }
            contact.setMessage(productReceivedEvent != null ? "..." : chatMessage.getMessage());
        } else {
            contact.setMessage(chatMessage.getMessage());
        }
        // Reuses the writable handle already open here rather than letting updateRecentContact
        // fetch one.
        updateRecentContact(contact, db);
        return id;
    }

    /**
     * Counts every recent_contacts row, for all owners; count(*) always returns one row, so
     * moveToNext succeeds even on an empty table.
     */
    public int recentCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery("select count(*) from recent_contacts", new String[]{});
        rs.moveToNext();
        int count = rs.getInt(0);
        rs.close();
        return count;
    }

    /**
     * Counts rows whose unread flag is 1, for all owners.
     */
    public int recentUnreadCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery("select count(*) from recent_contacts where unread=1", new
                String[]{});
        rs.moveToNext();
        int count = rs.getInt(0);
        rs.close();
        return count;
    }

    /**
     * Pages the recent list newest first by time_insert: offset 10 and limit 10 give the 11th to
     * 20th most recent rows. The query has no owner condition; the owner argument is only set on
     * each returned Contact.
     */
    public List<Contact> getRecentContacts(String owner, int offset, int limit) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor rs = db.rawQuery("select * from recent_contacts ORDER BY time_insert DESC LIMIT " +
                offset + ", " + limit, null);
        List<Contact> contacts = new ArrayList<>();
        while (rs.moveToNext()) {
            Long id = rs.getLong(rs.getColumnIndex("id"));
            String username = rs.getString(rs.getColumnIndex(CONTACTS_COLUMN_USERNAME));
            String name = rs.getString(rs.getColumnIndex("name"));
            String placeId = rs.getString(rs.getColumnIndex("place_id"));
            Long timestamp = rs.getLong(rs.getColumnIndex("time_insert"));
            Integer unread = rs.getInt(rs.getColumnIndex("unread"));
            String message = rs.getString(rs.getColumnIndex("message"));
            boolean you = rs.getInt(rs.getColumnIndex("you")) == 1;
            Contact contact = new Contact();
            contact.setId(id);
            contact.setUsername(username);
            // time_insert was stored as epoch milliseconds, so the Date is rebuilt from that
            // number.
            Date date = new Date();
            date.setTime(timestamp);
            contact.setTime_insert(date);
            contact.setName(name);
            contact.setUnread(unread);
            contact.setOwner(owner);
            contact.setPlaceId(placeId);
            contact.setMessage(message);
            contact.setYou(you);
            contacts.add(contact);
        }
        rs.close();
        return contacts;
    }

    /**
     * Pages the owner's saved contacts alphabetically by name, using the same LIMIT offset, count
     * form as the other paged reads.
     */
    public List<Contact> getContacts(String owner, int offset, int limit) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor rs = db.rawQuery("select * from contacts where owner = ? ORDER BY name LIMIT " + offset + ", " +
                limit, new String[]{StringUtils.getNameFromEmail(owner).toLowerCase()});
        List<Contact> contacts = new ArrayList<>();
        while (rs.moveToNext()) {
            Long id = rs.getLong(rs.getColumnIndex("id"));
            String username = rs.getString(rs.getColumnIndex(CONTACTS_COLUMN_USERNAME));
            String name = rs.getString(rs.getColumnIndex("name"));
            String placeId = rs.getString(rs.getColumnIndex("place_id"));
            Long timestamp = rs.getLong(rs.getColumnIndex("time_insert"));
            Contact contact = new Contact();
            contact.setId(id);
            contact.setUsername(username);
            Date date = new Date();
            date.setTime(timestamp);
            contact.setTime_insert(date);
            contact.setName(name);
            contact.setOwner(owner);
            contact.setPlaceId(placeId);
            contacts.add(contact);
        }
        rs.close();
        return contacts;
    }

    /**
     * Same mapping as the paged overload but returns all of the owner's saved contacts.
     */
    public List<Contact> getContacts(String owner) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor rs = db.rawQuery("select * from contacts where owner = ? ORDER BY name ",
                new String[]{StringUtils.getNameFromEmail(owner).toLowerCase()});
        List<Contact> contacts = new ArrayList<>();
        while (rs.moveToNext()) {
            Long id = rs.getLong(rs.getColumnIndex("id"));
            String username = rs.getString(rs.getColumnIndex(CONTACTS_COLUMN_USERNAME));
            String name = rs.getString(rs.getColumnIndex("name"));
            String placeId = rs.getString(rs.getColumnIndex("place_id"));
            Long timestamp = rs.getLong(rs.getColumnIndex("time_insert"));
            Contact contact = new Contact();
            contact.setId(id);
            contact.setUsername(username);
            Date date = new Date();
            date.setTime(timestamp);
            contact.setTime_insert(date);
            contact.setName(name);
            contact.setOwner(owner);
            contact.setPlaceId(placeId);
            contacts.add(contact);
        }
        rs.close();
        return contacts;
    }

    /**
     * Inserts a saved contact unless one with the same normalized username and owner exists, so
     * repeated calls leave a single row. time_insert must be set, as getTime is called on it.
     * Because username is unique across the whole table, the same username under a different owner
     * makes the insert return -1.
     */
    public void insertContact(Contact contact) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        Cursor rs = db.rawQuery("select * from contacts where username=? and owner = ?", new String[]{
                StringUtils.getNameFromEmail(contact.getUsername()).toLowerCase(),
                StringUtils.getNameFromEmail(contact.getOwner()).toLowerCase()});
        db.endTransaction();
        // getCount runs the query and gives the number of matching rows.
        if (rs.getCount() == 0) {

            ContentValues contentValues = new ContentValues();
            contentValues.put(CONTACTS_COLUMN_USERNAME, StringUtils.getNameFromEmail(contact.getUsername()).toLowerCase());
            contentValues.put("name", contact.getName());
            contentValues.put("place_id", contact.getPlaceId());
            contentValues.put("time_insert", contact.getTime_insert().getTime());
            contentValues.put("owner", StringUtils.getNameFromEmail(contact.getOwner()).toLowerCase());
            db.insert("contacts", null, contentValues);
        }
        rs.close();
    }

    /**
     * True when the owner has any saved contact matching the username or the place id.
     */
    public boolean isFavourite(String username, String placeId, String owner) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery(
                "select * from contacts where ( username=? or place_id=? ) and owner = ?", new String[]{
                        StringUtils.getNameFromEmail(username).toLowerCase(),
                        String.valueOf(placeId),
                        StringUtils.getNameFromEmail(owner).toLowerCase()}
        );
        boolean favourite = rs.getCount() != 0;
        rs.close();
        return favourite;
    }

    /**
     * Deletes the owner's saved contacts matching the username or the place id. placeId goes into
     * the bind arguments unwrapped, and Android rejects a null bind argument, so it must be
     * non-null here.
     */
    public void removeContact(String username, String placeId, String owner) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete("contacts", "(username = ? or place_id=?) and owner=?", new
                String[]{StringUtils
                .getNameFromEmail(username).toLowerCase(), placeId, StringUtils
                .getNameFromEmail(owner).toLowerCase()});
    }

    /**
     * Upserts the conversation's recent row keyed by username or place id within the owner; a null
     * db makes the method open its own writable handle. When rows exist, the first one gets the
     * new time_insert, unread, message and you, while name, username and place_id keep their
     * stored values. Otherwise a full row is inserted.
     */
    public void updateRecentContact(Contact contact, SQLiteDatabase db) {
        if (db == null) {
            db = this.getWritableDatabase();
        }
        db.beginTransaction();
        Cursor rs = db.rawQuery("select * from recent_contacts where (username=?  or place_id = ?) and owner = ?", new String[]{
                StringUtils.getNameFromEmail(contact.getUsername()).toLowerCase(),
                String.valueOf(contact.getPlaceId()),
                StringUtils.getNameFromEmail(contact.getOwner()).toLowerCase()});
        db.endTransaction();
        if (rs.getCount() > 0) {
            rs.moveToFirst();
            Long id = rs.getLong(rs.getColumnIndex("id"));
            ContentValues contentValues = new ContentValues();
            contentValues.put("time_insert", contact.getTime_insert().getTime());
            contentValues.put("unread", contact.getUnread());
            contentValues.put("message", contact.getMessage());
            contentValues.put("you", contact.isYou() ? 1 : 0);
            db.update("recent_contacts", contentValues, "id = ? ", new String[]{Long.toString(id)});
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put(CONTACTS_COLUMN_USERNAME, StringUtils.getNameFromEmail(contact.getUsername()).toLowerCase());
            contentValues.put("name", contact.getName());
            contentValues.put("place_id", contact.getPlaceId());
            contentValues.put("time_insert", contact.getTime_insert().getTime());
            contentValues.put("owner", StringUtils.getNameFromEmail(contact.getOwner()).toLowerCase());
            contentValues.put("unread", contact.getUnread());
            contentValues.put("message", contact.getMessage());
            contentValues.put("you", contact.isYou() ? 1 : 0);
            db.insert("recent_contacts", null, contentValues);
        }
        rs.close();
    }

    /**
     * Stores one business and its photos; every call adds a new business_details row, and
     * getBusinessDetails later reads the first row for a place id. getGeometry and getLocation
     * must be non-null.
     */
    public void insertBusinessDetails(DetailsResponse detailsResponse) {
        BusinessDetails businessDetails = detailsResponse.getDetails();
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("name", businessDetails.getName());
        contentValues.put("place_id", businessDetails.getPlace_id());
        contentValues.put("reference", businessDetails.getReference());
        contentValues.put("types", businessDetails.getTypesFormatted());
        contentValues.put("url", businessDetails.getUrl());
        contentValues.put("icon", businessDetails.getIcon());
        contentValues.put("international_phone_number", businessDetails.getInternational_phone_number());
        contentValues.put("formatted_phone_number", businessDetails.getFormatted_phone_number());
        contentValues.put("formatted_address", businessDetails.getFormatted_address());
        contentValues.put("adr_address", businessDetails.getAdr_address());
        contentValues.put("lat", businessDetails.getGeometry().getLocation().getLat());
        contentValues.put("lng", businessDetails.getGeometry().getLocation().getLng());
        contentValues.put("vicinity", businessDetails.getVicinity());
        contentValues.put("website", businessDetails.getWebsite());
        contentValues.put("utc_offset", businessDetails.getUtc_offset());
        contentValues.put("rating", businessDetails.getRating());
        contentValues.put("registered", detailsResponse.getRegistered() ? 1 : 0);
        contentValues.put("google", detailsResponse.getGoogle() ? 1 : 0);
        contentValues.put("owner", detailsResponse.getOwner());

        // The returned row id becomes business_id for each photo, which is how getPhotos finds
        // them again.
        long details_id = db.insert("business_details", null, contentValues);
        if (businessDetails.getPhotos() != null) {
            for (Photo photo : businessDetails.getPhotos()) {
                ContentValues photos = new ContentValues();
                photos.put("height", photo.getHeight());
                photos.put("photo_reference", photo.getPhoto_reference());
                photos.put("width", photo.getWidth());
                photos.put("business_id", details_id);
                db.insert("photos", null, photos);
            }
        }
    }

    /**
     * Rebuilds a DetailsResponse from the first business_details row for the place id, or returns
     * null when there is none.
     */
    public DetailsResponse getBusinessDetails(String placeId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery("select * from business_details where place_id=?", new String[]{String.valueOf(placeId)});
        DetailsResponse detailsResponse = null;
        if (rs.getCount() > 0) {
            rs.moveToFirst();
            detailsResponse = new DetailsResponse();
            BusinessDetails businessDetails = new BusinessDetails();
            businessDetails.setName(rs.getString(rs.getColumnIndex("name")));
            businessDetails.setPlace_id(rs.getString(rs.getColumnIndex("place_id")));
            businessDetails.setReference(rs.getString(rs.getColumnIndex("reference")));
            // types is read back as a list by splitting the stored text on commas, so a stored
            // "cafe,food" becomes [cafe, food].
            businessDetails.setTypes(Arrays.asList(rs.getString(rs.getColumnIndex("types")).split(",")));
            businessDetails.setUrl(rs.getString(rs.getColumnIndex("url")));
            businessDetails.setIcon(rs.getString(rs.getColumnIndex("icon")));
            businessDetails.setInternational_phone_number(rs.getString(rs
                    .getColumnIndex("international_phone_number")));
            businessDetails.setFormatted_phone_number(rs.getString(rs
                    .getColumnIndex("formatted_phone_number")));
            businessDetails.setFormatted_address(rs.getString(rs.getColumnIndex("formatted_address")));
            businessDetails.setAdr_address(rs.getString(rs.getColumnIndex("adr_address")));
            Geometry geometry = new Geometry();
            Location location = new Location();
            // lat and lng come from text columns, so they are parsed back into doubles.
            location.setLat(Double.parseDouble(rs.getString(rs.getColumnIndex("lat"))));
            location.setLng(Double.parseDouble(rs.getString(rs.getColumnIndex("lng"))));
            geometry.setLocation(location);
            businessDetails.setGeometry(geometry);
            businessDetails.setVicinity(rs.getString(rs.getColumnIndex("vicinity")));
            businessDetails.setWebsite(rs.getString(rs.getColumnIndex("website")));
            businessDetails.setUtc_offset(rs.getString(rs.getColumnIndex("utc_offset")));
            businessDetails.setRating(rs.getDouble(rs.getColumnIndex("rating")));
            detailsResponse.setRegistered((rs.getInt(rs.getColumnIndex("registered")) == 1));
            detailsResponse.setGoogle((rs.getInt(rs.getColumnIndex("google")) == 1));
            detailsResponse.setOwner(rs.getString(rs.getColumnIndex("owner")));
            // Photos are loaded with a second query keyed by this row's id.
            businessDetails.setPhotos(getPhotos(rs.getLong(rs.getColumnIndex("id"))));
            detailsResponse.setResult(businessDetails);
        }
        rs.close();
        return detailsResponse;
    }

    /**
     * Returns the photos stored with the given business row id, or an empty list when there are
     * none.
     */
    public List<Photo> getPhotos(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor photosRs = db.rawQuery("select * from photos where business_id=" + id, null);
        List<Photo> photoList = new ArrayList<>();
        while (photosRs.moveToNext()) {
            Photo photo = new Photo();
            photo.setHeight(photosRs.getString(photosRs.getColumnIndex("height")));
            photo.setWidth(photosRs.getString(photosRs.getColumnIndex("width")));
            photo.setPhoto_reference(photosRs.getString(photosRs.getColumnIndex("photo_reference")));
            photoList.add(photo);
        }
        photosRs.close();
        return photoList;
    }

    /**
     * Adds the account row with an empty token and active set to 1; activated is bound from false
     * as 0. Returns the new row id, or -1 when the username already exists.
     */
    public long insertUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACTS_COLUMN_USERNAME, user.getUsername());
        contentValues.put("password", user.getPassword());
        contentValues.put("phone", user.getPhone());
        contentValues.put("name", user.getName());
        contentValues.put("email", user.getEmail());
        contentValues.put("token", "");
        contentValues.put("active", 1);
        contentValues.put("activated", false);

        return db.insert("users", null, contentValues);
    }


    /**
     * Replaces any mapping that shares the username or the place id, then inserts the new one.
     * Example: with alice mapped to P1, inserting bob for P1 first removes alice's row. The
     * username is lowercased but not passed through getNameFromEmail.
     */
    public long insertUserMapping(String username, String name, String placeId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("user_mapping", "username = ? or place_id=?", new String[]{
                username.toLowerCase(), placeId
        });
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACTS_COLUMN_USERNAME, username.toLowerCase());
        contentValues.put(CONTACTS_COLUMN_NAME, name);
        contentValues.put("place_id", placeId);

        return db.insert("user_mapping", null, contentValues);
    }

    /**
     * Always inserts a new row; updatePreference is the path that checks for an existing key
     * first.
     */
    public long insertPreference(String username, String key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("owner", username.toLowerCase());
        contentValues.put("key", key);
        contentValues.put("value", value);

        return db.insert("preferences", null, contentValues);
    }

    /**
     * Returns every key and value for the owner; if a key has several rows, the last one read wins
     * in the map.
     */
    public Map<String, String> getPreferences(String owner) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery("select * from preferences where owner=?", new String[]{String.valueOf(owner).toLowerCase()});
        Map<String, String> preferences = new HashMap<>();
        while (rs.moveToNext()) {
            preferences.put(rs.getString(rs.getColumnIndex("key")), rs.getString(rs.getColumnIndex("value")));
        }
        rs.close();
        return preferences;
    }

    /**
     * Returns the first stored value for the owner and key, or null when absent. A row whose value
     * is null reads the same as a missing key.
     */
    public String getPreference(String owner, String key) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery(
                "select * from preferences where owner=? and key=?", new String[]{
                        String.valueOf(owner).toLowerCase(), String.valueOf(key)}
        );
        String pref = null;
        if (rs.getCount() > 0) {
            rs.moveToFirst();
            pref = rs.getString(rs.getColumnIndex("value"));
        }
        rs.close();
        return pref;
    }

    /**
     * Inserts when getPreference finds no value, otherwise updates every row for the owner and
     * key; always returns true.
     */
    public boolean updatePreference(String owner, String key, String value) {
        if (getPreference(owner, key) == null) {
            insertPreference(owner, key, value);
        } else {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("value", value);

            db.update("preferences", contentValues, "owner = ? and key = ?", new String[]{
                    owner.toLowerCase(), key
            });
        }
        return true;
    }

    /**
     * Matches username exactly as given, while insertUserMapping stores it lowercased, so a lookup
     * with upper-case letters finds nothing. Returns null when no row matches.
     */
    public UserDetails getUserMapping(String username) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery("select * from user_mapping where username=?", new String[]{String.valueOf(username)});
        UserDetails userDetails = null;
        if (rs.getCount() > 0) {
            rs.moveToFirst();
            userDetails = new UserDetails();
            String name = rs.getString(rs.getColumnIndex(CONTACTS_COLUMN_NAME));
            String placeId = rs.getString(rs.getColumnIndex("place_id"));
            userDetails.setName(name);
            userDetails.setUsername(username);
            userDetails.setPlaceId(placeId);
        }
        rs.close();
        return userDetails;
    }

    /**
     * Looks up the mapping by place id and returns null when there is none.
     */
    public UserDetails getUserMappingWithPlaceId(String placeId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery("select * from user_mapping where place_id=?", new String[]{String.valueOf(placeId)});
        UserDetails userDetails = null;
        if (rs.getCount() > 0) {
            rs.moveToFirst();
            userDetails = new UserDetails();
            String name = rs.getString(rs.getColumnIndex(CONTACTS_COLUMN_NAME));
            String username = rs.getString(rs.getColumnIndex(CONTACTS_COLUMN_USERNAME));
            userDetails.setName(name);
            userDetails.setUsername(username);
            userDetails.setPlaceId(placeId);
        }
        rs.close();
        return userDetails;
    }

    /**
     * Returns an open Cursor that the caller must close.
     */
    public Cursor getUser(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery("select * from users where id=" + id, null);
        return rs;
    }

    /**
     * Returns every row of users, with no condition on active, as an open Cursor the caller must
     * close.
     */
    public Cursor getActiveUser() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery("select * from users", new String[]{});
        return rs;
    }

    /**
     * Returns every user_profile row as an open Cursor for the caller to close.
     */
    public Cursor getActiveUserProfile() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery("select * from user_profile", new String[]{});
        return rs;
    }

    /**
     * Returns the new row id, or -1 when the username already has a profile row.
     */
    public long insertUserProfile(UserProfile userProfile) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACTS_COLUMN_USERNAME, userProfile.getUsername());
        contentValues.put("profile_image", userProfile.getProfileImage());
        contentValues.put("login_type", userProfile.getLoginType());

        return db.insert("user_profile", null, contentValues);
    }

    /**
     * Deletes all rows of users only; user_profile is left as it is. Always returns true.
     */
    public boolean deleteUsers() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(CONTACTS_TABLE_NAME, null, null);
        return true;
    }

    /**
     * Replaces the token of the row with this id and always returns true, whether or not a row
     * matched.
     */
    public boolean updateToken(long id, String token) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACTS_COLUMN_TOKEN, token);

        db.update(CONTACTS_TABLE_NAME, contentValues, "id = ? ", new String[]{
                Long.toString(id)
        });
        return true;
    }

    /**
     * Has no where clause, so every user_profile row gets the new image; always returns true.
     */
    public boolean updateProfileImage(String profileImage) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("profile_image", profileImage);

        db.update("user_profile", contentValues, null, null);
        return true;
    }

    /**
     * Matches the username exactly as given, sets the token and also sets active to 1; always
     * returns true.
     */
    public boolean updateToken(String username, String token) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACTS_COLUMN_TOKEN, token);
        contentValues.put("active", 1);

        db.update(CONTACTS_TABLE_NAME, contentValues, "username = ? ", new String[]{
                username
        });
        return true;
    }


    /**
     * Sets active to 1 for the row; the activated column is not changed here. Always returns true.
     */
    public boolean activateUser(long id) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("active", 1);

        db.update(CONTACTS_TABLE_NAME, contentValues, "id = ? ", new String[]{
                Long.toString(id)
        });
        return true;
    }

    /**
     * Exact match on username; returns an open Cursor the caller must close.
     */
    public Cursor getUserByUsername(String username) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery("select * from users where username=?", new String[]{String.valueOf(username)});
        return rs;
    }


    /**
     * Overwrites the password column of the row with this id.
     */
    public void updatePassword(long id, String password) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACTS_COLUMN_PASSWORD, password);

        db.update(CONTACTS_TABLE_NAME, contentValues, "id = ? ", new String[]{
                Long.toString(id)
        });

    }

    /**
     * Returns the new row id, which later calls compare against in getNewNotifications.
     */
    public long saveNotification(Notification notification) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("content", notification.getContent());
        contentValues.put("type", notification.getType());
        contentValues.put("unread", notification.isUnread() ? 1 : 0);
        contentValues.put("timestamp", notification.getTimestamp());

        return db.insert("notifications", null, contentValues);
    }

    public void readNotification() {

    }

    /**
     * Returns the notification with the highest id, or null when the table is empty.
     */
    public Notification getRecentNotification() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery("select * from notifications ORDER BY id DESC LIMIT 0,1", new String[]{});
        Notification notification = null;
        if (rs.moveToNext()) {
            String content = rs.getString(rs.getColumnIndex("content"));
            String timestamp = rs.getString(rs.getColumnIndex("timestamp"));
            Boolean unread = rs.getInt(rs.getColumnIndex("unread")) == 1;
            String type = rs.getString(rs.getColumnIndex("type"));
            Long id = rs.getLong(rs.getColumnIndex("id"));

            notification = new Notification(id, type, content, timestamp, unread);
        }
        rs.close();
        return notification;
    }

    /**
     * Returns notifications newer than the given id, newest first: with rows up to id 8 and 5
     * passed in, the result is 8, 7, 6.
     */
    public List<Notification> getNewNotifications(long notificationId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery("select * from notifications where id >" + notificationId + " ORDER BY id DESC", new String[]{});
        List<Notification> notifications = new ArrayList<>();
        while (rs.moveToNext()) {
            String content = rs.getString(rs.getColumnIndex("content"));
            String timestamp = rs.getString(rs.getColumnIndex("timestamp"));
            Boolean unread = rs.getInt(rs.getColumnIndex("unread")) == 1;
            String type = rs.getString(rs.getColumnIndex("type"));
            Long id = rs.getLong(rs.getColumnIndex("id"));

            notifications.add(new Notification(id, type, content, timestamp, unread));
        }
        rs.close();
        return notifications;
    }

    /**
     * Pages notifications newest first, with offset rows skipped and at most limit returned.
     */
    public List<Notification> getNotifications(int offset, int limit) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor rs = db.rawQuery("select * from notifications ORDER BY id DESC LIMIT " + offset + ", " + limit, new String[]{});
        List<Notification> notifications = new ArrayList<>();
        while (rs.moveToNext()) {
            String content = rs.getString(rs.getColumnIndex("content"));
            String timestamp = rs.getString(rs.getColumnIndex("timestamp"));
            Boolean unread = rs.getInt(rs.getColumnIndex("unread")) == 1;
            String type = rs.getString(rs.getColumnIndex("type"));
            Long id = rs.getLong(rs.getColumnIndex("id"));

            notifications.add(new Notification(id, type, content, timestamp, unread));
        }
        rs.close();
        return notifications;
    }
}

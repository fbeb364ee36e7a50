/*
 * A plain data holder with no logic except the unread default; every field except id and the flags
 * is fixed by the constructor.
 */
package com.britefen.app.xmpp;

/**
 * One row of chat_log. username is the peer (a bare name or a jid; DBHelper stores the bare name),
 * owner the signed-in user, you true for a message the owner sent. unsent stays true until the
 * message has gone out, acknowledged turns true when the peer's delivery receipt for stanzaId
 * arrives. A new message from the peer starts unread.
 */
public class ChatMessage {

    /**
     * 0 until setId is called; the constructor does not set it.
     */
    private long id;
    private String username;
    private String name;
    private String message;
    /**
     * Separate from message, and only set through setMessageValue, so it is null by default.
     */
    private String messageValue;
    private boolean you;
    private String timestamp;
    private String owner;
    /**
     * May be null; receive in XMPPService passes null.
     */
    private String placeId;
    /**
     * false by default and not set by the constructor, so a message to be sent must be marked with
     * setUnsent(true) before it is stored.
     */
    private boolean unsent;
    private boolean unread;
    private boolean acknowledged;
    /**
     * null until sendUnsentMessages records the id of the stanza it sent.
     */
    private String stanzaId;

    public ChatMessage(String username, String name, String message, boolean you, String timestamp,
                       String owner, String placeId) {
        this.username = username;
        this.name = name;
        this.message = message;
        this.you = you;
        this.timestamp = timestamp;
        this.owner = owner;
        this.placeId = placeId;
        // A message the owner wrote starts read. One from the peer starts unread.
        this.unread = !you;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageValue() {
        return messageValue;
    }

    public void setMessageValue(String messageValue) {
        this.messageValue = messageValue;
    }

    public boolean isYou() {
        return you;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getOwner() {
        return owner;
    }

    public String getPlaceId() {
        return placeId;
    }

    public boolean getUnsent() {
        return unsent;
    }

    public void setUnsent(boolean unsent) {
        this.unsent = unsent;
    }

    public boolean getUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public void setStanzaId(String stanzaId) {
        this.stanzaId = stanzaId;
    }
}

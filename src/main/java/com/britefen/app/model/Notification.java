/*
 * A fixed record built with a row id when read back, or without one before insert. The short
 * constructor delegates, so both paths set the same fields. There is no setter, so marking a
 * notification read means building a new instance.
 */
package com.britefen.app.model;

/**
 * A stored push. type is the push action, content the raw push JSON and timestamp the time it
 * arrived as "HH:mm dd MMM, yyyy".
 */
public class Notification {

    /**
     * Boxed, so the form built before insert can hold null.
     */
    private Long id;
    private String type;
    private String content;
    private String timestamp;
    /**
     * Fixed at construction, so it reflects the row as it was read, not any later change.
     */
    private boolean unread;

    /**
     * A notification read back from the database, with its row id.
     */
    public Notification(Long id, String type, String content, String timestamp, boolean unread) {
        this.id = id;
        this.type = type;
        this.content = content;
        this.timestamp = timestamp;
        this.unread = unread;
    }

    /**
     * A new notification, before it has a row id.
     */
    public Notification(String type, String content, String timestamp, boolean unread) {
        this(null, type, content, timestamp, unread);
    }

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isUnread() {
        return unread;
    }
}

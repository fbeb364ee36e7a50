/*
 * A bean that holds a partner's identity and a summary of the last message together, so one object
 * can draw one list row. The fields are independent, and nothing here keeps unread, message and
 * you in step.
 */
package com.britefen.app.model;

import java.util.Date;

/**
 * A conversation partner, as kept in contacts and recent_contacts. unread is 1 for an unread
 * conversation and 0 otherwise; message and you describe the last message.
 */
public class Contact {

    /**
     * Boxed, so a contact that is not yet stored has a null id.
     */
    private Long id;
    private String username;
    private String name;
    private String placeId;
    private String owner;
    /**
     * java.util.Date is mutable, and it is stored and returned as the same object, so a change
     * made outside also changes this contact.
     */
    private Date time_insert;
    /**
     * Any value other than 0 or 1 is kept as given; nothing here limits it.
     */
    private int unread;
    private String message;
    private boolean you;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Date getTime_insert() {
        return time_insert;
    }

    public void setTime_insert(Date time_insert) {
        this.time_insert = time_insert;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isYou() {
        return you;
    }

    public void setYou(boolean you) {
        this.you = you;
    }
}

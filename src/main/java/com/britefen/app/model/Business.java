/*
 * A bean filled from a Places result by field name, so the underscore names must match the JSON
 * keys exactly. Which address field is filled depends on the kind of search, so callers must allow
 * either one to be null.
 */
package com.britefen.app.model;

/**
 * One place of a search result. Places results fill name, place_id, formatted_address (text
 * search), vicinity (nearby search) and icon; username is the owner's chat account, when the
 * place has one.
 */
public class Business {

    private String name;
    private String place_id;
    private String formatted_address;
    /**
     * vicinity has a getter but no setter, so only reading the JSON can fill it; a Business built
     * by hand cannot set it.
     */
    private String vicinity;
    private String icon;
    private String username;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlace_id() {
        return place_id;
    }

    public void setPlace_id(String place_id) {
        this.place_id = place_id;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public String getVicinity() {
        return vicinity;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}

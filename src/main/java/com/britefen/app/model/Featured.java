/*
 * A Serializable bean passed between screens. The constructor fixes the content fields, and only
 * icon, invite and search can be set afterwards. invite and search start false, so a new entry is
 * neither until setInvite or setSearch is called.
 */
package com.britefen.app.model;

import java.io.Serializable;

/**
 * One entry of the home grid. It routes as invite, search (types is the query), a single chat
 * (username, name, placeId) or a list of businesses (businesses is the JSON text of
 * {"results": [...]}).
 */
public class Featured implements Serializable {

    /**
     * Fixed at 1, so a serialized form is read back only while the fields keep compatible names
     * and types.
     */
    private static final long serialVersionUID = 1L;
    private String title;
    private String image;
    private String banner;
    private String types;
    /**
     * Held as JSON text, not as parsed objects, so readers must parse it, and a malformed string
     * fails only at that point.
     */
    private String businesses;
    private String textColor;
    private String name;
    private String username;
    private String placeId;
    /**
     * Not set by the constructor, so it stays null unless setIcon is called.
     */
    private String icon;
    /**
     * Primitive booleans, so an entry whose flags are never set is neither an invite nor a search.
     */
    private boolean invite;
    private boolean search;

    public Featured(String title, String image, String banner, String types, String businesses,
                    String textColor, String name, String username, String placeId) {
        this.title = title;
        this.image = image;
        this.banner = banner;
        this.types = types;
        this.businesses = businesses;
        this.textColor = textColor;
        this.name = name;
        this.username = username;
        this.placeId = placeId;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getBanner() {
        return banner;
    }

    public String getTypes() {
        return types;
    }

    public String getBusinesses() {
        return businesses;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isInvite() {
        return invite;
    }

    public void setInvite(boolean invite) {
        this.invite = invite;
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }
}

/*
 * A bean mapping one username to its display data. placeId is only for business accounts, so
 * callers must allow for it being missing.
 */
package com.britefen.app.model;

/**
 * Maps a chat username to its display name and, for business accounts, its place id. Parsed from
 * "/api/userAccDetails" and cached in user_mapping.
 */
public class UserDetails {

    private String username;
    private String name;
    private String placeId;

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
}

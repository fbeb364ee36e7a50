/*
 * A plain bean filled by its setters and carried between screens as a Serializable Intent extra.
 */
package com.britefen.app.model;

import java.io.Serializable;

/**
 * A brand page, passed to BrandActivity under "brand". id is the number after "b_" in the brand's
 * feed username; username is its chat account.
 */
public class Brand implements Serializable {

    /**
     * Fixed at 1, so a serialized form is read back only while the fields keep compatible names
     * and types.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Primitive long, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String name;
    private String username;
    private String icon;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}

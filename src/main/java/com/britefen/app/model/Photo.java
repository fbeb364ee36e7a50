/*
 * A bean filled by field name from a photos entry. height and width are kept as text, so using
 * them as sizes needs parsing first, e.g. "400" to 400.
 */
package com.britefen.app.model;

/**
 * One entry of a place's photos. The reference is passed to the Places photo endpoint as
 * photoreference.
 */
public class Photo {

    private String height;
    private String width;
    /**
     * Read only through the getter when a photo request is built, and null when the entry has
     * none.
     */
    private String photo_reference;

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getPhoto_reference() {
        return photo_reference;
    }

    public void setPhoto_reference(String photo_reference) {
        this.photo_reference = photo_reference;
    }
}

/*
 * Holds one catalog product as a fixed value: the constructor sets all eight fields once, and only
 * getters follow, so a changed product needs a new instance. Gson reads the JSON into the fields
 * directly, so it needs no setters.
 */
package com.britefen.app.events;

import java.util.List;

/**
 * A catalog product picked in a place's chat. It is sent as the message body in its JSON form
 * (these field names), and read back from that JSON with Gson. price is the display text, e.g.
 * "INR 250".
 */
public class ProductReceivedEvent {

    /**
     * Every field name here is also a JSON key in the message body, so renaming a field changes
     * the key that is written and read.
     */
    private String placeId;
    private String user;
    private List<String> categories;
    private String description;
    private String id;
    private String name;
    private String price;
    private String image;

    public ProductReceivedEvent(String placeId, String user, List<String> categories, String description,
                                String id, String name, String price, String image) {
        this.placeId = placeId;
        this.user = user;
        // The list is stored and returned as the same reference, so later changes the caller makes
        // to it show through getCategories.
        this.categories = categories;
        this.description = description;
        this.id = id;
        this.name = name;
        this.price = price;
        this.image = image;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getUser() {
        return user;
    }

    public List<String> getCategories() {
        return categories;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getImage() {
        return image;
    }
}

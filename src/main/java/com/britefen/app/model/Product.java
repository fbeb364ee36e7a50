/*
 * A bean with getters only, so only reading a response fills it. The price fields that may carry
 * HTML must be rendered as HTML rather than set as plain text, or their tags show.
 */
package com.britefen.app.model;

/**
 * A product result. price, priceOriginal and discount may hold HTML; url is the product page.
 */
public class Product {

    private String name;
    private String description;
    private String price;
    private String priceOriginal;
    private String discount;
    private String url;
    private String image;
    /**
     * Kept with the rest, as read, and never combined with the other fields here.
     */
    private String attribution;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceOriginal() {
        return priceOriginal;
    }

    public String getDiscount() {
        return discount;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public String getAttribution() {
        return attribution;
    }
}

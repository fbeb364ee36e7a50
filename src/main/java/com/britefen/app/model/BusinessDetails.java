/*
 * A bean read from the Places details JSON by field name, so the fields keep the snake_case keys.
 * Nested objects map through Geometry, which holds a Location, and through Photo.
 * getTypesFormatted flattens types into the single text value that the stored row keeps, and
 * reading it back means splitting on commas.
 */
package com.britefen.app.model;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * The result of a Places details request, also stored in business_details.
 */
public class BusinessDetails {

    private String name;
    private String place_id;
    private String reference;
    private List<String> types;
    private String url;
    private String icon;
    /**
     * The international form includes the country code; formatted_phone_number holds the local
     * form. Both stay null when the place lists no phone.
     */
    private String international_phone_number;
    private String formatted_phone_number;
    private String formatted_address;
    private String adr_address;
    /**
     * The coordinates are reached as getGeometry().getLocation(); either step can be null when the
     * response has no geometry.
     */
    private Geometry geometry;
    private String vicinity;
    private String website;
    /**
     * To compute with it, parse it as whole minutes: "330" means 5 h 30 min ahead of UTC, and a
     * negative value means behind.
     */
    private String utc_offset;
    /**
     * Boxed, so a place without a rating stays null instead of reading as 0.0.
     */
    private Double rating;
    /**
     * Each Photo's reference feeds the photo endpoint. The list stays null, not empty, unless the
     * JSON fills it.
     */
    private List<Photo> photos;
    /**
     * There is no setter, so only reading the JSON fills this; each entry is left as an untyped
     * object.
     */
    private List<Object> reviews;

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

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    /**
     * The types joined by commas without spaces, the form getBusinessDetails splits back:
     * [cafe, food] gives "cafe,food". Null when there are no types.
     */
    public String getTypesFormatted() {
        // StringUtils.join turns a null entry into an empty piece, so [cafe, null] gives "cafe,".
        // An empty list gives "", and only a null list gives null.
        return StringUtils.join(types, ",");
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getInternational_phone_number() {
        return international_phone_number;
    }

    public void setInternational_phone_number(String international_phone_number) {
        this.international_phone_number = international_phone_number;
    }

    public String getFormatted_phone_number() {
        return formatted_phone_number;
    }

    public void setFormatted_phone_number(String formatted_phone_number) {
        this.formatted_phone_number = formatted_phone_number;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public String getAdr_address() {
        return adr_address;
    }

    public void setAdr_address(String adr_address) {
        this.adr_address = adr_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    /**
     * Places sends a number of minutes, e.g. 330; it is kept as text.
     */
    public String getUtc_offset() {
        return utc_offset;
    }

    public void setUtc_offset(String utc_offset) {
        this.utc_offset = utc_offset;
    }

    public Double getRating() {
        return rating;
    }

    public void setRating(Double rating) {
        this.rating = rating;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public List<Object> getReviews() {
        return reviews;
    }
}

/*
 * A mutable row bean, filled field by field, whose display methods turn the stored data into text
 * when the row is drawn. The two date fields serve different verbs: getDateString works from
 * either one, while getInfo needs date and so suits only posts and likes. Like state lives in
 * liked and likes and is changed in place, after which getInfo shows the new count.
 */
package com.britefen.app.model;

import android.content.Context;
import android.text.format.DateUtils;

import com.britefen.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One feed row, built by ParseService.parseFeed. verb is "post", "like" or "follow". Posts and
 * likes carry the post (parseObject, message, imageUrl, likes, date); follows carry dateString,
 * the activity's UTC time such as "2016-03-01T10:20:30.123".
 */
public class Feed {

    private String id;
    private String verb;
    private String objectId;
    private String postId;
    private String fromName;
    private String fromUsername;
    private String businessName;
    private String businessUsername;
    private String username;
    private String placeId;
    private String userImageUrl;
    private String imageUrl;
    private String message;
    /**
     * Read only when date is null; both stay unset until the builder fills the one its verb uses.
     */
    private String dateString;
    private Date date;
    /**
     * Changed only through setLikes and the two step methods. These do not touch liked, so a
     * toggle must flip both.
     */
    private int likes;
    private boolean liked;
    private boolean brand;
    private ParseProxyObject parseObject;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVerb() {
        return verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public void setFromUsername(String fromUsername) {
        this.fromUsername = fromUsername;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getBusinessUsername() {
        return businessUsername;
    }

    public void setBusinessUsername(String businessUsername) {
        this.businessUsername = businessUsername;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void incrementLikes() {
        likes++;
    }

    public void decrementLikes() {
        likes--;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isBrand() {
        return brand;
    }

    /**
     * Posts that are not a brand's carry no "brand" field, so null means false.
     */
    public void setBrand(Boolean brand) {
        // Boolean.TRUE.equals also handles null, where unboxing a null Boolean would throw
        // NullPointerException.
        this.brand = Boolean.TRUE.equals(brand);
    }

    public ParseProxyObject getParseObject() {
        return parseObject;
    }

    public void setParseObject(ParseProxyObject parseObject) {
        this.parseObject = parseObject;
    }

    /**
     * The row's time relative to now, e.g. "5 min. ago", "2 hr. ago", "Yesterday" or a date for
     * older rows. date is used when set; otherwise dateString is parsed, and text that does not
     * start with "yyyy-MM-dd'T'HH:mm:ss" throws ParseException.
     */
    public String getDateString(long now) throws ParseException {
        // date wins whenever it is set, so dateString is parsed only for rows that lack it.
        Date time = date;
        if (time == null) {
            // A new format is built on each call, so no formatter is shared between threads.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // With UTC set, the text is read as UTC, not device time. parse reads only the leading
            // pattern, so a trailing fraction of seconds is ignored.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A null dateString here throws NullPointerException, not ParseException.
            time = format.parse(dateString);
        }
        // Minutes are the smallest unit, so a gap of 40 seconds gives "0 min. ago", and a time
        // ahead of now reads as "in 5 min.".
        return DateUtils.getRelativeTimeSpanString(time.getTime(), now, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /**
     * A post's info line, its time and like count: "5 min. ago · 3 likes". It is built again
     * after a like or unlike changes the count. The post's date must be set.
     */
    public String getInfo(Context context) {
        // date is used with no fallback to dateString, so a follow row that has only dateString
        // throws NullPointerException here.
        String time = DateUtils.getRelativeTimeSpanString(date.getTime(), new Date().getTime(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        // likes both selects the plural form and fills in the number, so 1 takes the singular form
        // and 3 the plural.
        String likesText = context.getResources().getQuantityString(R.plurals.feed_likes, likes, likes);
        return context.getString(R.string.feed_info, time, likesText);
    }

    /**
     * The line naming who acted, as HTML: "Followed by <b>Ann</b>" for a follow and
     * "Liked by <b>Ann</b>" for a like. Null for a post, which has no such line.
     */
    public String getSecondInfo(Context context) {
        // The constant's equals is called, so a null verb falls through to null instead of
        // throwing.
        if ("follow".equals(verb)) {
            return context.getString(R.string.feed_followed_by, fromName);
        } else if ("like".equals(verb)) {
            return context.getString(R.string.feed_liked_by, fromName);
        }
        return null;
    }
}

/*
 * Only the field that matches the request is filled and the others stay null, so callers read the
 * one they asked for. Only feeds can be set in code; dealSources and username come from reading a
 * body.
 */
package com.britefen.app.model;

import java.util.List;

/**
 * A response body that carries one of: feed items (also the shape the feed caches are stored
 * in), deal sources, or the username a social account belongs to.
 */
public class CommonResponse {

    private List<Feed> feeds;
    private List<DealSource> dealSources;
    private String username;

    public List<Feed> getFeeds() {
        return feeds;
    }

    public void setFeeds(List<Feed> feeds) {
        this.feeds = feeds;
    }

    public List<DealSource> getDealSources() {
        return dealSources;
    }

    public String getUsername() {
        return username;
    }
}

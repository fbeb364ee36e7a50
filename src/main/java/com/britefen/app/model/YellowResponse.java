/*
 * A holder with no setters: nothing in the class assigns results or next_page_token, so both stay
 * null until something fills them, and each getter can return null.
 */
package com.britefen.app.model;

import java.util.List;

/**
 * A Places search response: the results and, when there are more, the token of the next page.
 */
public class YellowResponse {

    private List<Business> results;
    private String next_page_token;

    public List<Business> getResults() {
        return results;
    }

    public String getNext_page_token() {
        return next_page_token;
    }
}

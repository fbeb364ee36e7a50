/*
 * Holds the deals list as read from the JSON; with no setter, nothing else fills it.
 */
package com.britefen.app.model;

import java.util.List;

/**
 * The body of "/api/dealsV2".
 */
public class DealResponse {

    private List<Deal> deals;

    public List<Deal> getDeals() {
        return deals;
    }
}

/*
 * Gathers string key constants for stored data and their timestamps, most data keys having a
 * _TIMESTAMP companion such as DEALS and DEALS_TIMESTAMP. Each value equals its constant name,
 * except MESSAGE_METRIC_TIMESTAMP, whose value is MESSAGE_METRIC.
 */
package com.britefen.app.model;

public class PreferenceKeys {
    public static final String BRANDS_TIMESTAMP       = "BRANDS_TIMESTAMP";
    public static final String USER_MAPPING_TIMESTAMP = "USER_MAPPING_TIMESTAMP";
    public static final String BUSINESS_USER_MAPPING_TIMESTAMP = "BUSINESS_USER_MAPPING_TIMESTAMP";
    public static final String FAQ_TIMESTAMP          = "FAQ_TIMESTAMP";
    public static final String BRANDS = "BRANDS";
    public static final String FEEDS  = "FEEDS";
    public static final String OWN_FEEDS  = "OWN_FEEDS";
    public static final String FEEDS_TIMESTAMP  = "FEEDS_TIMESTAMP";
    public static final String OWN_FEEDS_TIMESTAMP  = "OWN_FEEDS_TIMESTAMP";
    public static final String COUNTRY = "COUNTRY";
    public static final String CITY = "CITY";
    /**
     * The key text is the value, not the name; renaming the constant leaves the key unchanged,
     * while editing the string changes it.
     */
    public static final String MESSAGE_METRIC_TIMESTAMP = "MESSAGE_METRIC";
    public static final String FAQS = "FAQS";
    public static final String DEALS = "DEALS";
    public static final String DEALS_TIMESTAMP  = "DEALS_TIMESTAMP";
    public static final String RECENT_SEARCHES = "RECENT_SEARCHES";
    public static final String DEAL_SOURCE = "DEAL_SOURCE";
    public static final String DEAL_SOURCE_TIMESTAMP  = "DEAL_SOURCE_TIMESTAMP";
}

/*
 * Enum with three values, NOTIFICATION, DEAL and ACTIVITY, in this order.
 */
package com.britefen.app.model;

public enum  FeedType {
    NOTIFICATION, DEAL, ACTIVITY;
}

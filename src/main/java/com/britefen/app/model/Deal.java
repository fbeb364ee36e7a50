package com.britefen.app.model;

/**
 * One deal of a DealResponse. No caller reads its fields; the raw response is what is cached.
 */
public class Deal {
}

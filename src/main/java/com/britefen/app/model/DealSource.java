package com.britefen.app.model;

/**
 * One deal source of "/api/dealSource". No caller reads its fields; the raw response is what is
 * cached.
 */
public class DealSource {
}

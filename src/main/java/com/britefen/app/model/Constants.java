/*
 * Enum of four keys: two notification settings, country and city.
 */
package com.britefen.app.model;

public enum Constants {
    NOTIFICATION_VIBRATE,
    NOTIFICATION_SOUND,
    COUNTRY,
    CITY;
}

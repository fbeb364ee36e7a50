/*
 * Marker event with no data, identified solely by its class.
 */
package com.britefen.app.events;

public class ParseLoggedInEvent {
    public ParseLoggedInEvent() {}
}

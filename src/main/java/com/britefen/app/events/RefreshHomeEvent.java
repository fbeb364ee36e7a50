/*
 * Carries no fields; receivers act on the event type alone.
 */
package com.britefen.app.events;

public class RefreshHomeEvent {

    public RefreshHomeEvent() {

    }
}

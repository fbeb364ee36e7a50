/*
 * Event type with no fields; only its class identifies it.
 */
package com.britefen.app.events;

public class LoginEvent {


    public LoginEvent() {

    }
}

/*
 * Marker event carrying no data; its type alone is the signal.
 */
package com.britefen.app.events;

public class NetworkChangeEvent {
    public  NetworkChangeEvent() {

    }
}

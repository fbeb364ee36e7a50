// A plain stand-in for the Digits SDK's Contacts, which no registry serves; only what the app
// calls.
package com.digits.sdk.android;

import java.util.List;

/**
 * The users among the uploaded contacts who have signed up, as their ids.
 */
public class Contacts {

    public final List<String> users;

    public Contacts(List<String> users) {
        this.users = users;
    }
}

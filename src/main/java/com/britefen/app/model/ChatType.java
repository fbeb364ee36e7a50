/*
 * Lists seven chat item kinds, MESSAGE through TYPING, in declaration order.
 */
package com.britefen.app.model;

public enum ChatType {
    MESSAGE, PRODUCT, RESULTS, QUESTION, DEEP_LINK, LOCATION, TYPING;
}

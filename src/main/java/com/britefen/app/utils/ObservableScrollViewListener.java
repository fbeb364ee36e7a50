/*
 * Callbacks telling a listener about scrolling up or scrolling down.
 */
package com.britefen.app.utils;

public interface ObservableScrollViewListener {
    void scrollUp();
    void scrollDown();
}

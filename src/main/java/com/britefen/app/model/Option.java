/*
 * A bean holding one label; it has no setter, so only reading the JSON fills it.
 */
package com.britefen.app.model;

/**
 * One choice of a Question, matched by its label.
 */
public class Option {

    private String label;

    public String getLabel() {
        return label;
    }
}

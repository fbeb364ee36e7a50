/*
 * Holds the full options list, filled only by reading, and a filteredOptions list that code
 * replaces as the text changes. An empty filtered list therefore means text was typed but no
 * option matched.
 */
package com.britefen.app.model;

import java.util.List;

/**
 * A question with its options. filteredOptions holds the options matching the typed text, or
 * null when nothing is typed.
 */
public class Question {

    private List<Option> options;
    private List<Option> filteredOptions;

    public List<Option> getOptions() {
        return options;
    }

    public List<Option> getFilteredOptions() {
        return filteredOptions;
    }

    public void setFilteredOptions(List<Option> filteredOptions) {
        this.filteredOptions = filteredOptions;
    }
}

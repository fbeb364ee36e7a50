/*
 * Event that carries the one question whose options were filtered; the question is set once and
 * read back with getQuestion.
 */
package com.britefen.app.events;

import com.britefen.app.model.Question;

/**
 * Posted when the options of a question are filtered again by the typed text.
 */
public class AutoCompleteEvent {

    private Question question;

    public AutoCompleteEvent(Question question) {
        this.question = question;
    }

    public Question getQuestion() {
        return question;
    }
}

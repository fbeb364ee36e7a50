/*
 * Watches an edit box and filters the options of the current question by the typed text, then
 * posts an AutoCompleteEvent on the default EventBus so subscribers can refresh. A single instance
 * is shared, and setQuestion must be called before typing has any effect. While the question is
 * null, nothing happens.
 */
package com.britefen.app.async;

import android.text.Editable;
import android.text.TextWatcher;

import com.britefen.app.events.AutoCompleteEvent;
import com.britefen.app.model.Option;
import com.britefen.app.model.Question;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AutoCompleteListener implements TextWatcher {
    private static AutoCompleteListener autoCompleteListener = null;
    Question question;
    
    private AutoCompleteListener(){

    }
    public static AutoCompleteListener getInstance()
    {
        if(autoCompleteListener == null)
    {
        autoCompleteListener = new AutoCompleteListener();
    }
        return autoCompleteListener;
    }
    public void beforeTextChanged(CharSequence s, int start,int count, int after){}
    public void onTextChanged(CharSequence s, int start,int before, int count) {}
    public void afterTextChanged(Editable s) {
        // Blank or whitespace-only text clears the filter by setting it to null and still posts an
        // event, so subscribers hear about the reset.
        if (question != null && (s == null || s.toString().trim().equals(""))
                ) {
            question.setFilteredOptions(null);
            EventBus.getDefault().post(new AutoCompleteEvent(question));
        } else if (question != null) {
            // The length check uses the untrimmed text, so fewer than three characters leaves the
            // filter and listeners unchanged. For example, "de" does nothing, while "del" keeps an
            // option labelled "New Delhi" through a case-insensitive contains match.
            if (s.toString().length() > 2) {
                List<Option> filteredOptions = new LinkedList<Option>();
                for (Option option : question.getOptions()) {
                    if (option.getLabel().toLowerCase()
                            .contains(s.toString().toLowerCase())) {
                        filteredOptions.add(option);
                    }
                }
                question.setFilteredOptions(filteredOptions);
                EventBus.getDefault().post(new AutoCompleteEvent(question));
            }
        }
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }
}

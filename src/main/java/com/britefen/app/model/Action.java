/*
 * Holds the texts, questions and query labels for a chat action, and fills {key} placeholders in
 * the welcome message from a data map, keeping the first filled result for all later calls.
 */
package com.britefen.app.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Action {

    private String first;
    private String action;
    private String welcomeMessage;
    private String welcomeProcessed = null;
    private HashMap<String, Question> questions;
    private List<String> queryLabels;

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public void setWelcomeMessage(String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }

    /**
     * Matches a brace-wrapped run of word characters; group 1 is the key without the braces.
     */
    static String pattern = "\\{(\\w+)\\}";
    static Pattern placeholderPattern = Pattern.compile(pattern);


    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public HashMap<String, Question> getQuestions() {
        return questions;
    }

    public void setQuestions(HashMap<String, Question> questions) {
        this.questions = questions;
    }

    public List<String> getQueryLabels() {
        return queryLabels;
    }

    public void setQueryLabels(List<String> queryLabels) {
        this.queryLabels = queryLabels;
    }

    /**
     * Replaces each match with data.get(key) in a running copy, e.g. "Hi {shop}" with shop=Cafe
     * gives "Hi Cafe". A key missing from data makes replace throw NullPointerException, and a
     * result, once built, is returned even for different data.
     */
    public String getWelcomeMessageProcessed( Map<String, String> data) {
        if(welcomeProcessed!= null){
            return welcomeProcessed;
        }
        Matcher m = placeholderPattern.matcher(welcomeMessage);
        welcomeProcessed = welcomeMessage;
        while(m.find()){
            String placeholder = m.group(0);
            String key = m.group(1);
            welcomeProcessed = welcomeProcessed.replace(placeholder, data.get(key));
        }
        return welcomeProcessed;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}

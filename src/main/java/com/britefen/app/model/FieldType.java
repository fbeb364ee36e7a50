/*
 * Lists form field kinds and maps each to an Android keyboard input type bit mask.
 */
package com.britefen.app.model;

import android.text.InputType;

public enum FieldType {
    DATETIME, PHONE, TEXT, EMAIL, NUMBER, DATE, CONFIRM, ADDRESS, TIME;

    /**
     * Starts from plain text, so TEXT, CONFIRM, ADDRESS and TIME stay TYPE_CLASS_TEXT, while DATE
     * and EMAIL combine a class with a variation flag. A null argument makes the switch throw
     * NullPointerException.
     */
    public static int getInputType(FieldType fieldType) {
        int inputType = InputType.TYPE_CLASS_TEXT;
        switch (fieldType) {
            case DATE:
                inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
                break;
            case DATETIME:
                inputType = InputType.TYPE_CLASS_DATETIME;
                break;
            case PHONE:
                inputType = InputType.TYPE_CLASS_PHONE;
                break;
            case NUMBER:
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case EMAIL:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
        }
        return inputType;
    }
}

/*
 * A bean for one open or close point, filled by field name. OpeningHours keys its day map on day,
 * so day must stay within 0 to 6.
 */
package com.britefen.app.model;

/**
 * One end of an opening period. day runs 0 to 6 from Sunday and time is "HHMM", so "0930" is
 * 9:30.
 */
public class BusinessHour {

    private int day;
    private String time;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}

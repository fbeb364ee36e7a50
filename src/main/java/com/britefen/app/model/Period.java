/*
 * Pairs an opening and a closing BusinessHour as plain settable fields, with no check that close
 * follows open.
 */
package com.britefen.app.model;

public class Period {

    public BusinessHour getOpen() {
        return open;
    }

    public void setOpen(BusinessHour open) {
        this.open = open;
    }

    public BusinessHour getClose() {
        return close;
    }

    public void setClose(BusinessHour close) {
        this.close = close;
    }

    private BusinessHour open;
    private BusinessHour close;
}

/*
 * A bean for the periods list plus getDayMap, which regroups the list into a fixed seven-day map.
 * Each period is filed only under its opening day, so a period that runs past midnight stays on
 * the day it opens.
 */
package com.britefen.app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A place's opening_hours: its periods, each opening on one day.
 */
public class OpeningHours {

    private List<Period> periods;

    public List<Period> getPeriods() {
        return periods;
    }

    public void setPeriods(List<Period> periods) {
        this.periods = periods;
    }

    /**
     * Groups the periods by the day they open on. Every day 0 (Sunday) to 6 is a key, and a day
     * without periods maps to an empty list. Periods keep their order within a day.
     */
    public HashMap<Integer, List<Period>> getDayMap() {
        HashMap<Integer, List<Period>> dayMap = new HashMap<Integer, List<Period>>();
        // Filling all seven days first lets callers get any day without a null check.
        for (int day = 0; day < 7; day++) {
            dayMap.put(day, new ArrayList<Period>());
        }
        if (periods != null) {
            for (Period period : periods) {
                // A day outside 0 to 6 has no list, so get returns null and add throws
                // NullPointerException; a period with a null open throws as well.
                dayMap.get(period.getOpen().getDay()).add(period);
            }
        }
        return dayMap;
    }
}

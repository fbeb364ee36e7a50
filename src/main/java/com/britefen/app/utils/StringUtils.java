/*
 * Static helpers used across the app: string checks and formatting, staleness tests on
 * epoch-millisecond timestamps held as strings, distance between two Locations, the next opening
 * time from weekly OpeningHours, and filling {key} placeholders in message text. No mutable state
 * is shared; only the compiled placeholder pattern is kept in static fields.
 */
package com.britefen.app.utils;

import com.britefen.app.model.Location;
import com.britefen.app.model.OpeningHours;
import com.britefen.app.model.Period;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    /**
     * Matches a brace-wrapped run of word characters such as {name}; group 1 holds the key without
     * braces.
     */
    static String pattern = "\\{(\\w+)\\}";
    static Pattern compiledPattern = Pattern.compile(pattern);

    public static String getNameFromEmail(String email) {
        if(email == null){
           return "";
        }
        if (email.contains("@")) {
            email = email.substring(0, email.indexOf("@"));
        }
        return email;
    }


    /**
     * Only the first character is upper-cased, so "hello world" becomes "Hello world"; null and ""
     * come back unchanged.
     */
    public static String capitalize(final String text) {
        if (text != null && text.length() > 0) {
            return ("" + text.charAt(0)).toUpperCase() + text.substring(1);
        }
        return text;
    }

    public static boolean isEmpty(final String text) {
        return text == null || text.trim().equals("");
    }

    /**
     * True when the timestamp is null or falls before the start of the current local day;
     * non-numeric text makes parseLong throw.
     */
    public static Boolean isTimeOut(String timestamp) {
        Calendar curTimeCal = Calendar.getInstance();
        curTimeCal.set(Calendar.HOUR_OF_DAY, 0);
        curTimeCal.set(Calendar.MINUTE, 0);
        curTimeCal.set(Calendar.SECOND, 0);
        return timestamp == null || Long.parseLong(timestamp) < curTimeCal.getTime().getTime();
    }

    public static Boolean isTimeOutHour(String timestamp) {
        Calendar curTimeCal = Calendar.getInstance();
        // The reference point is six hours before now.
        curTimeCal.add(Calendar.HOUR_OF_DAY, -6);
        return timestamp == null || Long.parseLong(timestamp) < curTimeCal.getTime().getTime();
    }

    public static int days(String timestamp) {
        // Whole days elapsed, truncated at 86,400,000 ms each, so a timestamp 36 hours old gives
        // 1.
        return (int) ((new Date().getTime() - Long.parseLong(timestamp)) / (1000 * 60 * 60 * 24));
    }

    public static double distance(Location location1, Location location2) {
        double lat1 = location1.getLat();
        double lon1 = location1.getLng();
        double lat2 = location2.getLat();
        double lon2 = location2.getLng();

        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Rounding can put the cosine of a near-zero arc just above 1, where acos gives NaN.
        dist = Math.acos(Math.min(dist, 1.0));
        dist = rad2deg(dist);
        // Degrees of arc times 60 nautical miles per degree, times 1.1515 statute miles per
        // nautical mile, gives statute miles.
        dist = dist * 60.0 * 1.1515;
        return dist;
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Returns the next opening time after now, or null if none is found or anything throws. Days
     * are keyed 0 (Sunday) to 6 (Saturday), matching DAY_OF_WEEK minus 1. Today's periods are
     * tried first, then later days, wrapping from 6 to 0, until a day with any periods.
     */
    public static Calendar getOpensBack(OpeningHours openingHours) {
        Calendar curTimeCal = Calendar.getInstance();
        int weekDay = curTimeCal.get(Calendar.DAY_OF_WEEK) - 1;
        Calendar openTime = Calendar.getInstance();
        Calendar closeTime = Calendar.getInstance();
        Calendar nextOpenTime = null;
        try {
            if (weekDay < 0) {
                weekDay = 6;
            }
            HashMap<Integer, List<Period>> openingHoursMap = openingHours.getDayMap();
            List<Period> day_periods = openingHoursMap.get(weekDay);
            for (Period period : day_periods) {
                // Times are HHMM integers, so "0930" parses to 930, giving hour 9 and minute 30.
                int openTimeInt = Integer.parseInt(period.getOpen().getTime());
                openTime.set(Calendar.HOUR_OF_DAY, openTimeInt / 100);
                openTime.set(Calendar.MINUTE, openTimeInt % 100);
                int closeTimeInt = Integer.parseInt(period.getClose().getTime());
                closeTime.set(Calendar.HOUR_OF_DAY, closeTimeInt / 100);
                closeTime.set(Calendar.MINUTE, closeTimeInt % 100);
                if (curTimeCal.before(openTime)) {
                    nextOpenTime = openTime;
                    break;
                }
            }
            if (nextOpenTime == null) {
                weekDay = weekDay + 1;
                // Both calendars advance a day in step with weekDay so later periods land on the
                // right date.
                openTime.add(Calendar.DAY_OF_MONTH, 1);
                closeTime.add(Calendar.DAY_OF_MONTH, 1);
                if (weekDay > 6) {
                    weekDay = 0;
                }
                int count = 0;
                while (true) {
                    day_periods = openingHoursMap.get(weekDay);
                    if (day_periods != null && day_periods.size() > 0) {
                        for (Period period : day_periods) {
                            int openTimeInt = Integer.parseInt(period.getOpen().getTime());
                            openTime.set(Calendar.HOUR_OF_DAY, openTimeInt / 100);
                            openTime.set(Calendar.MINUTE, openTimeInt % 100);
                            int closeTimeInt = Integer.parseInt(period.getClose().getTime());
                            closeTime.set(Calendar.HOUR_OF_DAY, closeTimeInt / 100);
                            closeTime.set(Calendar.MINUTE, closeTimeInt % 100);
                            if (curTimeCal.before(openTime)) {
                                nextOpenTime = openTime;
                                break;
                            }
                        }
                        break;
                    }
                    // Ends the scan after nine further days, so a map without periods yields null.
                    if (count > 7) {
                        break;
                    }
                    count = count + 1;
                    weekDay = weekDay + 1;
                    if (weekDay > 6) {
                        weekDay = 0;
                    }
                    openTime.add(Calendar.DAY_OF_MONTH, 1);
                    closeTime.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        } catch (Exception e) {
        }
        return nextOpenTime;
    }


    /**
     * Replaces each {key} with data's value, so "Hi {name}" with name mapped to "Ann" gives "Hi
     * Ann"; replace covers every occurrence while the matcher scans the original text.
     */
    public static String getMessageProcessed(Map<String, String> data, String text) {
        Matcher matcher = compiledPattern.matcher(text);
        while (matcher.find()) {
            String placeholder = matcher.group(0);
            String key = matcher.group(1);
            text = text.replace(placeholder, data.get(key));
        }
        return text;
    }
}

/*
 * Tests StringUtils.getOpensBack, which gives the Calendar of the next opening after now from an
 * OpeningHours of weekly periods, or null when there are none. The helpers build one period per
 * day, with open and close on the same day, and number days 0 to 6 as DAY_OF_WEEK minus one. Each
 * test moves the default time zone so local time is shortly after noon, and restoreZone puts the
 * original back afterwards.
 */
package com.britefen.app.utils;

import com.britefen.app.AppTest;
import com.britefen.app.model.BusinessHour;
import com.britefen.app.model.OpeningHours;
import com.britefen.app.model.Period;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class StringUtilsTest extends AppTest {
	/**
	 * The field is captured when the test instance is created, before the test body changes the
	 * default zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void opensBackLaterTodayOrOnALaterDay() {
		// A zone in which it is now between 12:00 and 13:00, so the day cannot turn during the test.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Example: at 20:xx UTC the offset is 12 - 20 = -8, giving "GMT-08:00" and a local time of
		// 12:xx. UTC hours 0 to 23 give offsets from +12 to -11, and %+03d always writes a sign
		// and two digits.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
		Calendar today = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one gives the 0 to 6 numbering
		// that the BusinessHour days here use.
		int day = today.get(Calendar.DAY_OF_WEEK) - 1;

		// At about 12:30 the 08:00 to 11:00 period has already ended, so the next opening is 15:00
		// on the same day.
		Calendar opens = StringUtils.getOpensBack(hours(period(day, "0800", "1100"), period(day, "1500", "2200")));
		assertEquals(today.get(Calendar.DAY_OF_YEAR), opens.get(Calendar.DAY_OF_YEAR));
		assertEquals(15, opens.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, opens.get(Calendar.MINUTE));

		// Closed for the rest of today and all of tomorrow: the day after tomorrow at 9:30.
		opens = StringUtils.getOpensBack(hours(period(day, "0800", "1100"), period((day + 2) % 7, "0930", "1800")));
		// today is moved forward two days so it can be compared, as a day of the year, with the
		// computed opening.
		today.add(Calendar.DAY_OF_MONTH, 2);
		assertEquals(today.get(Calendar.DAY_OF_YEAR), opens.get(Calendar.DAY_OF_YEAR));
		assertEquals(9, opens.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, opens.get(Calendar.MINUTE));

		// An OpeningHours whose periods were never set has no opening to find.
		assertNull(StringUtils.getOpensBack(new OpeningHours()));
	}

	private static OpeningHours hours(Period... periods) {
		OpeningHours openingHours = new OpeningHours();
		openingHours.setPeriods(new ArrayList<>(Arrays.asList(periods)));
		return openingHours;
	}

	private static Period period(int day, String open, String close) {
		Period period = new Period();
		period.setOpen(time(day, open));
		period.setClose(time(day, close));
		return period;
	}

	private static BusinessHour time(int day, String time) {
		BusinessHour hour = new BusinessHour();
		hour.setDay(day);
		hour.setTime(time);
		return hour;
	}
}

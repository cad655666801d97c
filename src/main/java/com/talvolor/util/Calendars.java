/*
 * Builds Calendars either from given instants or offset from the current time, with each result
 * freshly created. Offsets go through Calendar.add in the default time zone, so month and year
 * steps follow calendar rules rather than fixed milliseconds.
 */
package com.talvolor.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Calendars {

	public static Calendar forMillis(long millis) {
		// Unlike now(), this calendar uses UTC, so its field values are read in UTC.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(millis);

		return cal;
	}

	public static Calendar oneMonthAhead() {
		return add(Calendar.MONTH, 1);
	}

	public static Calendar forDate(Date date) {
		// Keeps the default time zone of now() and replaces its instant with the date's.
		Calendar cal = now();
		cal.setTime(date);
		return cal;
	}

	private static Calendar addDay(final int modifier) {
		return add(Calendar.DAY_OF_MONTH, modifier);
	}

	public static Calendar add(final int field, final int modifier) {
		Calendar cal = now();
		// Calendar.add pins the day to the end of a shorter month, so January 31 plus one month
		// gives the last day of February.
		cal.add(field, modifier);
		return cal;
	}

	public static Calendar oneDayAhead() {
		return addDay(1);
	}

	public static Calendar oneDayBehind() {
		return addDay(-1);
	}

	public static Calendar oneHourBehind() {
		// HOUR is the 12-hour field, but add moves the instant back by one hour either way.
		return add(Calendar.HOUR, -1);
	}

	public static Calendar oneYearAhead() {
		return add(Calendar.YEAR, 1);
	}

	public static Calendar oneWeekAhead() {
		return add(Calendar.WEEK_OF_YEAR, 1);
	}
	
	public static Calendar now() {
		return Calendar.getInstance();
	}
}

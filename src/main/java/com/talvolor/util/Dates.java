/*
 * Time constants in milliseconds and Date helpers. Most helpers take a Calendars offset from now
 * and convert it to a Date.
 */
package com.talvolor.util;

import java.util.Calendar;
import java.util.Date;

public class Dates {

	public static final long ONE_SECOND_MILLIS = 1000;
	public static final long ONE_MINUTE_MILLIS = 60 * ONE_SECOND_MILLIS;
	public static final long ONE_HOUR_MILLIS = 60 * ONE_MINUTE_MILLIS;
	public static final long ONE_DAY_MILLIS = 24 * ONE_HOUR_MILLIS;
	public static final long ONE_WEEK_MILLIS = 7 * ONE_DAY_MILLIS;
	/**
	 * A fixed 365 days, so leap days are not counted, unlike oneYearAhead().
	 */
	public static final long ONE_YEAR_MILLIS = 365 * ONE_DAY_MILLIS;

	public static Date oneMonthAhead() {
		return Calendars.oneMonthAhead().getTime();
	}

	public static Date oneDayAhead() {
		return Calendars.oneDayAhead().getTime();
	}

	public static Date oneDayBehind() {
		return Calendars.oneDayBehind().getTime();
	}

	public static Date oneHourBehind() {
		return Calendars.oneHourBehind().getTime();
	}

	public static Date oneYearAhead() {
		return Calendars.oneYearAhead().getTime();
	}

	public static Date oneWeekAhead() {
		return Calendars.oneWeekAhead().getTime();
	}
	
	public static Date fromNow(long millis) {
		Calendar now = Calendars.now();
		// Adds plain milliseconds to the current instant; a negative value moves into the past.
		now.setTimeInMillis(now.getTimeInMillis() + millis);
		return now.getTime();
	}

}

/*
 * Formats, parses and shifts java.util.Date values with SimpleDateFormat and Calendar, using a
 * date-only or a date-time pattern; each call builds its own formatter or calendar.
 */
package com.dorrevia.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil
{
	public static String formatStdDate(Date date)
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static String dateToString(Date date)
	{
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static Date stringToStdDate(String s) throws Exception
	{
		// A string longer than ten characters, the length of a date-only value, is parsed with the
		// pattern that includes the time.
		return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
	}

	public static Date incYear(Date date, int n)
	{
		return add(date, Calendar.YEAR, n);
	}

	public static Date incMonth(Date date, int n)
	{
		return add(date, Calendar.MONTH, n);
	}

	public static Date incDay(Date date, int n)
	{
		return add(date, Calendar.DATE, n);
	}

	/**
	 * Calendar.add carries into higher fields and clamps the day, so adding one month to the 31st
	 * of a month followed by a 30-day month gives the 30th.
	 */
	private static Date add(Date date, int field, int n)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, n);
		return cal.getTime();
	}
}

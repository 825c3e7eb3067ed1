/*
 * getTimeStamp is the one parser: every method that takes time text goes through it. All output
 * goes through format, which builds a new SimpleDateFormat on each call, so no formatter is shared
 * between threads. Pattern text is read and written in the device's default time zone.
 */
package com.zalvazo.childrenwatch.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times from the server and in the message table are epoch milliseconds as decimal text (the
 * updatetime column sorts them as numbers). Text of the form yyyy-MM-dd HH:mm:ss is read too.
 */
public class TimeUtils {

	private static final String FULL_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private static String format(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * Server or stored time text to epoch ms; 0 for null or text that is neither form.
	 */
	public static long getTimeStamp(String time) {
		if (StringUtils.isEmpty(time)) {
			return 0;
		}
		try {
			// Digits come first: " 1000 " parses to 1000 after trimming, while whitespace-only
			// text fails both parsers and gives 0.
			return Long.parseLong(time.trim());
		} catch (NumberFormatException e) {
			try {
				// parse reads from the start and ignores any trailing text after the seconds;
				// out-of-range fields roll over because the formatter is lenient.
				return new SimpleDateFormat(FULL_PATTERN, Locale.getDefault()).parse(time.trim()).getTime();
			} catch (ParseException e1) {
				return 0;
			}
		}
	}

	/** Now, in the form the server sends update times. */
	public static String getCurrentTime() {
		return String.valueOf(System.currentTimeMillis());
	}

	/** Server time text to display text such as 2016-05-12 18:30; "" when it can't be read. */
	public static String convertTimeFormat(String time) {
		long millis = getTimeStamp(time);
		// An exact 0 also counts as unreadable, so the epoch start itself shows as "".
		return millis == 0 ? "" : format(millis, "yyyy-MM-dd HH:mm");
	}

	/** Re-formats a date text from one pattern to another; the text itself if it doesn't parse. */
	public static String convertTimeFormat(String time, String fromPattern, String toPattern) {
		try {
			Date date = new SimpleDateFormat(fromPattern, Locale.getDefault()).parse(time);
			return new SimpleDateFormat(toPattern, Locale.getDefault()).format(date);
		} catch (ParseException e) {
			return time;
		}
	}

	/** Seconds from the second time to the first; negative when the first is earlier. */
	public static long getTimeOffsetSecond(String time, String otherTime) {
		// Unreadable text counts as 0, and the division truncates toward zero, so a difference of
		// -1500 ms gives -1.
		return (getTimeStamp(time) - getTimeStamp(otherTime)) / 1000;
	}

	/** Epoch seconds as yyyy-MM-dd HH:mm:ss. */
	public static String getDisplayTime(long seconds) {
		// Takes seconds, unlike getTimeStamp's milliseconds: 90 becomes 90000 ms.
		return format(seconds * 1000, FULL_PATTERN);
	}

	/** The time of a balance report (epoch ms), as a prefix to the balance text. */
	public static String getBalanceDisplayTime(long millis) {
		return format(millis, "MM-dd HH:mm") + " ";
	}

	public static int getCurrentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/** The day daysAgo days before today, in the given pattern. */
	public static String getLastDays(int daysAgo, String pattern) {
		Calendar calendar = Calendar.getInstance();
		// add rolls over month and year boundaries and keeps the current time of day; 0 means
		// today.
		calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return format(calendar.getTimeInMillis(), pattern);
	}
}

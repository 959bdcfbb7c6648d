/*
 * Converts between epoch milliseconds and text in the device's time zone, and parses numbers with
 * fallbacks. format picks its pattern from one of three format ids and throws on any other id.
 * parse accepts only the two date ids and reads both through the 14-digit pattern. A new
 * SimpleDateFormat is made on each call, since that class is not thread-safe.
 */
package core.common.app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Times and numbers from and to text. Times are in the device's time zone.
 */
public class TimeUtils
{
	/** A duration: "m:ss", or "h:mm:ss" from one hour. */
	public static final int FORMAT_DURATION = 47617;
	/** "yyyy-MM-dd HH:mm:ss" */
	public static final int FORMAT_DATE_TIME = 47650;
	/** "yyyyMMddHHmmss", as in file names */
	public static final int FORMAT_FILE_TIME = 47651;

	/**
	 * GalleryFragment hands video durations over as this base time plus the duration
	 * (2000-01-01 00:00 at UTC+9); FORMAT_DURATION takes the base off again.
	 */
	private static final long DURATION_BASE = 946652400000L;

	/**
	 * {year, month 1-12, day, hour, minute, second}
	 */
	public static int[] toDateFields(long millis)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// Calendar months run from 0 to 11, hence the +1; 1 May gives 5.
		return new int[] {
			c.get(Calendar.YEAR),
			c.get(Calendar.MONTH) + 1,
			c.get(Calendar.DAY_OF_MONTH),
			c.get(Calendar.HOUR_OF_DAY),
			c.get(Calendar.MINUTE),
			c.get(Calendar.SECOND)
		};
	}

	public static int parseInt(String text, int defaultValue)
	{
		try
		{
			// trim lets " 42 " parse. Null text throws NullPointerException, which the
			// RuntimeException catch also turns into defaultValue.
			return Integer.parseInt(text.trim());
		}
		catch (RuntimeException e)
		{
			return defaultValue;
		}
	}

	/**
	 * The number in the text, 0 if there is none.
	 */
	public static long parseLong(String text)
	{
		try
		{
			return Long.parseLong(text.trim());
		}
		catch (RuntimeException e)
		{
			return 0L;
		}
	}

	public static String format(long millis, int formatId)
	{
		switch (formatId)
		{
			case FORMAT_DURATION:
			{
				// Values at or above the base are the base plus a duration; smaller values are
				// taken as plain durations. The base plus 3725000 ms gives 3725 s, so h = 1, m =
				// 2, s = 5 and the text "1:02:05". 65000 ms gives "1:05".
				long duration = millis >= DURATION_BASE ? millis - DURATION_BASE : millis;
				long seconds = duration / 1000;
				long h = seconds / 3600;
				long m = (seconds / 60) % 60;
				long s = seconds % 60;
				if (h > 0)
					return String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s);
				return String.format(Locale.ROOT, "%d:%02d", m, s);
			}
			case FORMAT_DATE_TIME:
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(millis);
			case FORMAT_FILE_TIME:
				return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(millis);
			default:
				throw new IllegalArgumentException("Unknown time format " + formatId);
		}
	}

	/**
	 * Reads a time written in FORMAT_DATE_TIME or FORMAT_FILE_TIME. Both hold year, month, day,
	 * hour, minute and second in this order, so only the 14 digits count and any separators are
	 * skipped ("2024-05-01 10:15:00", "2024_05_01_10_15_00" and "20240501101500" read alike).
	 * 0 if the text holds no such time.
	 */
	public static long parse(String text, int formatId)
	{
		if (formatId != FORMAT_DATE_TIME && formatId != FORMAT_FILE_TIME)
			throw new IllegalArgumentException("Unknown time format " + formatId);

		String digits = text.replaceAll("[^0-9]", "");
		if (digits.length() != 14)
			return 0L;
		SimpleDateFormat parser = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
		// Strict parsing rejects impossible fields such as month 13 or 30 February, which then
		// return 0 instead of rolling over into the next month.
		parser.setLenient(false);
		try
		{
			return parser.parse(digits).getTime();
		}
		catch (ParseException e)
		{
			return 0L;
		}
	}
}

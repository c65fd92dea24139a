/*
 * Converts between epoch seconds, Calendar objects and display strings, mostly parsing in GMT+5:30
 * and displaying in the device default zone. Epoch arguments are in seconds and are multiplied by
 * 1000 before building a Date. Many methods share static SimpleDateFormat instances and set their
 * zone on each call, while others build a fresh formatter per call. A static offset in seconds,
 * set from outside, shifts the device clock to give server time.
 */
package com.evnetia.android.bollywicket.util;

import com.evnetia.sdk.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    public static int epgOffsetFromGMTInMin = 0;

	/**
	 * Seconds added to the device clock by currentServerTimeInMillis; zero until setTimeOffset is
	 * called.
	 */
	private static long timeOffset = 0;

	private static SimpleDateFormat defaultFormat = new SimpleDateFormat(
			"dd-MM-yyyy HH:mm");

	private static SimpleDateFormat epgZoneFormat = new SimpleDateFormat(
			"dd-MM-yyyy HH:mm");

	private static SimpleDateFormat customDateFormat = new SimpleDateFormat(
			"MMM d,yyyy");

	private static SimpleDateFormat customTimeFormat = new SimpleDateFormat(
			"h:mma");

	private static SimpleDateFormat videoEPGTimeFormat = new SimpleDateFormat(
			"HH:mm");

	private static SimpleDateFormat videoEPGDateFormat = new SimpleDateFormat(
			"dd MMM yyyy");

	private static SimpleDateFormat customDatetimeFormat = new SimpleDateFormat(
			"EEE M/d h:mm a");

	private static SimpleDateFormat epgServerDatetimeWithOffsetFormat = new SimpleDateFormat(
			"dd-MM-yyyy HH:mm:ssZ");

	private static SimpleDateFormat epgServerDatetimeFormat = new SimpleDateFormat(
			"dd-MM-yyyy,HH:mm");

	private static SimpleDateFormat epgServerDateFormat = new SimpleDateFormat(
			"dd-MM-yyyy");

	private static SimpleDateFormat pickerDateFormat = new SimpleDateFormat(
			"EEE MMM d");

	private static SimpleDateFormat epgSearchDatetimeFormat = new SimpleDateFormat(
			"EEE, MMM dd");

	private static SimpleDateFormat dvrDateFormat = new SimpleDateFormat(
			"dd MMM yyyy");

	private static SimpleDateFormat optionsDateFormat = new SimpleDateFormat(
			"dd MMMMMMMM yyyy HH:mm", Locale.US);

	static {
		// Only this shared formatter is fixed to GMT+5:30 ahead of use; convertToLocalCal(String,
		// int) parses with it, while the other shared formatters start in the JVM default zone.
		epgZoneFormat.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));
	}

	public static String convertToGMTDateTime(long epoch) {
		SimpleDateFormat gmtFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return gmtFormat.format(new Date(epoch * 1000));
	}

	/**
	 * Uses a local formatter with the same pattern and zone as the shared field, which it shadows.
	 */
	public static String convertToEPGTZDateTime(long epoch) {
		SimpleDateFormat epgZoneFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		epgZoneFormat.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));
		return epgZoneFormat.format(new Date(epoch * 1000));
	}

	public static String getDatetimeInServerFormat(long epoch) {
		SimpleDateFormat epgDateTime = new SimpleDateFormat("dd-MM-yyyy,HH:mm");
		epgDateTime.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));
		return epgDateTime.format(new Date(epoch * 1000));
	}

	public static Calendar getCalendarFromEpoch(long epoch) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));
		cal.setTimeInMillis(epoch * 1000);
		return cal;
	}

	/**
	 * Parses the text as GMT+5:30 wall time, then subtracts offsetInMin minutes; "01-01-2014
	 * 10:00" with offset 30 gives the instant of 09:30 in GMT+5:30, returned in a Calendar set to
	 * the device zone.
	 */
	public static Calendar convertToLocalCal(String datetime, int offsetInMin)
			throws ParseException {

		long parsedDatetime = epgZoneFormat.parse(datetime).getTime();
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());

		cal.setTime(new Date(parsedDatetime));
		cal.add(Calendar.MINUTE, -offsetInMin);

		return cal;
	}

	public static Calendar convertToLocalCal(String datetime, String format,
			int offsetInMin) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));

		long parsedDatetime = sdf.parse(datetime).getTime();
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());

		cal.setTime(new Date(parsedDatetime));
		cal.add(Calendar.MINUTE, -offsetInMin);

		return cal;
	}

	/**
	 * Parses "dd-MM-yyyy " plus the given time pattern in the device zone and returns that instant
	 * in whole seconds; setting GMT on the Calendar does not change the millisecond value read
	 * back.
	 */
	public static long convertToEpoch(String datetime, int offsetInMin,
			String timeFormat) throws ParseException {

		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy " + timeFormat);
		df.setTimeZone(TimeZone.getDefault());

		long parsedDatetime = df.parse(datetime).getTime();
		Calendar cal = Calendar.getInstance();

		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date(parsedDatetime));

		return cal.getTimeInMillis() / 1000;
	}
    
    public static String convertToLocalTime(long epoch) {
		return defaultFormat.format(new Date(epoch * 1000));
	}

	public static String convertToCustomDate(long epoch) {
		return customDateFormat.format(new Date(epoch * 1000));
	}

	/**
	 * Lower-casing turns the AM/PM marker into "am" or "pm", giving text such as "9:05pm".
	 */
	public static String convertToCustomTime(long epoch) {
		return customTimeFormat.format(new Date(epoch * 1000)).toLowerCase();
	}

	public static String convertToCustomTime(Calendar cal) {
		customTimeFormat.setTimeZone(TimeZone.getDefault());
		return customTimeFormat.format(cal.getTimeInMillis()).toLowerCase();
	}

	public static String convertToVideoEPGTime(Calendar cal) {
		videoEPGTimeFormat.setTimeZone(TimeZone.getDefault());
		return videoEPGTimeFormat.format(cal.getTimeInMillis());
	}

	/**
	 * Adds an ordinal suffix after the day: "21 Mar 2014" reads day 21, and the first "21" becomes
	 * "21st", giving "21st Mar 2014".
	 */
	public static String convertToVideoEPGTDate(Calendar cal) {
		videoEPGDateFormat.setTimeZone(TimeZone.getDefault());
		String d = videoEPGDateFormat.format(cal.getTimeInMillis());

		int day = Integer.parseInt(d.substring(0, 2));
		String numDate = addSuffixToDate(day);
		d = d.replaceFirst("" + day, numDate);

		return d;
	}

	public static String convertToCustomDatetime(Calendar cal) {
		customDatetimeFormat.setTimeZone(TimeZone.getDefault());
		return customDatetimeFormat.format(cal.getTimeInMillis());
	}

	public static String convertToSearchDatetime(Calendar cal) {
		epgSearchDatetimeFormat.setTimeZone(TimeZone.getDefault());
		return epgSearchDatetimeFormat.format(cal.getTimeInMillis());
	}

	public static String convertToCustomDatetime(long epoch) {
		return customDatetimeFormat.format(new Date(epoch * 1000));
	}

	public static String convertToDVRDateFormat(long epoch) {
		dvrDateFormat.setTimeZone(TimeZone.getDefault());
		return dvrDateFormat.format(new Date(epoch * 1000));
	}

	/**
	 * Rebuilds the shared formatter on each call, replacing whatever pattern the overload below
	 * left in it; the day gets the same suffix, so "22 March 2014 18:30" becomes "22nd March 2014
	 * 18:30".
	 */
	public static String convertToOptionsDateFormat(long epoch) {
		optionsDateFormat = new SimpleDateFormat("dd MMMMMMMM yyyy HH:mm",
				Locale.US);
		optionsDateFormat.setTimeZone(TimeZone.getDefault());
		String d = optionsDateFormat.format(new Date(epoch * 1000));

		int day = Integer.parseInt(d.substring(0, 2));
		String numDate = addSuffixToDate(day);
		d = d.replaceFirst("" + day, numDate);

		return d;
	}

	/**
	 * Formats with a comma before the time, then swaps the two parts around that comma and
	 * lower-cases the time: in 12-hour mode "21 March 2014, 09:30 PM" becomes " 09:30 pm, 21st
	 * March 2014", keeping the space that followed the comma.
	 */
	public static String convertToOptionsDateFormat(long epoch,
			boolean isTwentyFourHr) {
		if (isTwentyFourHr) {
			optionsDateFormat = new SimpleDateFormat("dd MMMMMMMM yyyy, HH:mm",
					Locale.US);
		} else {
			optionsDateFormat = new SimpleDateFormat("dd MMMMMMMM yyyy, hh:mm a",
					Locale.US);
		}

		optionsDateFormat.setTimeZone(TimeZone.getDefault());
		String d = optionsDateFormat.format(new Date(epoch * 1000));

		int day = Integer.parseInt(d.substring(0, 2));
		String numDate = addSuffixToDate(day);
		d = d.replaceFirst("" + day, numDate);
		String[] dateTime = d.split(",");
		if (dateTime.length > 1) {
			d = dateTime[1].toLowerCase()+", "+dateTime[0];
		}
		return d;
	}

	/**
	 * Parsing and formatting both use the device default zone and locale.
	 */
	public static String convertFromOneFormatToAnother(String date,
			String sourceFormat, String dstFormat) throws ParseException {
		SimpleDateFormat srcFrm = new SimpleDateFormat(sourceFormat);
		SimpleDateFormat dstFrm = new SimpleDateFormat(dstFormat);
		Date dt = srcFrm.parse(date);
		return dstFrm.format(dt);
	}

	/**
	 * Splits seconds into days, hours and minutes and drops the leftover seconds; 90061 gives "1
	 * days 1 hours 1 minutes".
	 */
	public static String getSecondsInStringFormat(long seconds) {
		long sec = seconds % 60;
		seconds = seconds / 60;
		long min = seconds % 60;
		seconds = seconds / 60;
		long hour = seconds % 24;
		seconds = seconds / 24;
		long days = seconds;

		return new StringBuilder().append(days).append(" days ").append(hour)
				.append(" hours ").append(min).append(" minutes").toString();
	}

	/**
	 * Uses the same split as above but prints only hours (0 to 23) and minutes, so 90061 gives "1
	 * Hrs 1 Mins".
	 */
	public static String getSecondsInDVRFormat(long seconds) {
		long sec = seconds % 60;
		seconds = seconds / 60;
		long min = seconds % 60;
		seconds = seconds / 60;
		long hour = seconds % 24;
		seconds = seconds / 24;
		long days = seconds;
		return new StringBuilder().append(hour).append(" Hrs ").append(min)
				.append(" Mins").toString();
	}

	/**
	 * Builds zero-padded h:m:s text; 3725 gives hr 1, and the remaining 125 gives min 2 and sec 5,
	 * so "01:02:05". Hours are not capped at 24, so 100 or more hours print with three or more
	 * digits.
	 */
	public static String convertSecondsToDuration(long seconds) {
		StringBuilder result = new StringBuilder();
		long hr = 0;
		long min = 0;
		long sec = 0;

		if (seconds >= 3600) {
			hr = seconds / 3600;
			seconds -= hr * 3600;
		}

		if (seconds >= 60) {
			min = seconds / 60;
			seconds -= min * 60;
		}

		sec = seconds;

		if (hr < 10) {
			result.append(0);
		}

		result.append(hr);
		result.append(":");
		if (min < 10) {
			result.append(0);
		}
		result.append(min);
		result.append(":");

		if (sec < 10) {
			result.append(0);
		}

		result.append(sec);

		return result.toString();
	}

	/**
	 * Days 11, 12 and 13 fall to the default and get "th".
	 */
	private static String addSuffixToDate(int day) {
		String numDate;

		switch (day) {
		case 1:
		case 21:
		case 31:
			numDate = day + "st";
			break;

		case 2:
		case 22:
			numDate = day + "nd";
			break;

		case 3:
		case 23:
			numDate = day + "rd";
			break;

		default:
			numDate = day + "th";
			break;
		}
		return numDate;
	}
	
	public static long getTimeOffset() {
		return timeOffset;
	}

	/**
	 * The offset is in seconds, since currentServerTimeInMillis adds it to a seconds count.
	 */
	public static void setTimeOffset(long timeOffset) {
		DateUtils.timeOffset = timeOffset;
		Logger.log_error("Time offset in the set function = " + DateUtils.timeOffset);
	}

	/**
	 * Drops the sub-second part of the device clock, adds the offset and scales back: 1000500 ms
	 * with offset 30 gives (1000 + 30) * 1000 = 1030000.
	 */
	public static long currentServerTimeInMillis() {
		return (System.currentTimeMillis() / 1000 + timeOffset) * 1000;
	}
}

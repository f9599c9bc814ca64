package com.jalvadex.netframework.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
	/**
	 * The pattern includes milliseconds, and formatting uses the JVM default time zone. The format
	 * is not thread-safe, so its callers take turns.
	 */
	private static final SimpleDateFormat df = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss SSS");

	public static synchronized String getDateString(Date date) {
		return df.format(date);
	}

	public static String getDateString() {
		return getDateString(new Date(System.currentTimeMillis()));
	}
	
	public static String getDateString(long millis) {
		return getDateString(new Date(millis));
	}
	/**
	 * Prints a sample formatted timestamp.
	 */
	public static void main(String[] agrc){
		System.out.println(getDateString(1265253626078L));
	}
}

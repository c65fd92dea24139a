/*
 * Shortens strings for display to 30 characters or a caller-given limit, with or without an
 * appended "..."; strings within the limit come back unchanged.
 */
package com.evnetia.sdk;

public class Truncate {

	
	public static final int MAX_SIZE_TO_DISPLAY = 30;
	public static final String ELLIPSE = "...";
	/**
	 * A 35-character src returns its first 30 characters plus "...", 33 in all; a null src throws
	 * NullPointerException at length().
	 */
	public static String getHavaName(String src) {
		
		String truncated = src;
		if(src.length() > MAX_SIZE_TO_DISPLAY) {
			truncated = new StringBuilder(src.substring(0, MAX_SIZE_TO_DISPLAY))
				.append(ELLIPSE).toString();
		}
		
		return truncated;
	}
	
	public static String getHavaNameWithoutEllipse(String src) {
		
		String truncated = src;
		if(src.length() > MAX_SIZE_TO_DISPLAY) {
			truncated = src.substring(0, MAX_SIZE_TO_DISPLAY);
		}
		
		return truncated;
	}
	
	
	/**
	 * A negative max_size always takes the truncating branch, and substring then throws.
	 */
	public static String getHavaName(String src, int max_size) {
		
		String truncated = src;
		if(src.length() > max_size) {
			truncated = new StringBuilder(src.substring(0, max_size))
				.append(ELLIPSE).toString();
		}
		
		return truncated;
	}
}

package com.jalvadex.util.string;

import org.springframework.util.StringUtils;

/**
 * Stand-in for the maker's string helpers (not served by any registry); hands on to Spring's
 * StringUtils.
 */
public class StringUtil {

	public static String[] tokenizeToStringArray(String str, String delimiters, boolean trimTokens,
			boolean ignoreEmptyTokens) {
		return StringUtils.tokenizeToStringArray(str, delimiters, trimTokens, ignoreEmptyTokens);
	}

	public static String uncapitalize(String str) {
		return StringUtils.uncapitalize(str);
	}
}

package com.jalvadex.logicframework.common.logging;

import com.jalvadex.core.logging.Logger;

/**
 * Stand-in for the maker's logging helpers (not served by any registry).
 */
public class LoggerUtil {

	private static final Logger logger = new Logger("jalvadex");

	public static Logger getLogger() {
		return logger;
	}

	/**
	 * The business module is the last segment of the class's package, e.g. "a.order.AddAction"
	 * gives "order"; a class without a package gives its own name back.
	 */
	public static String getBusiModuleInPackage(String className, Logger logger) {
		int end = className.lastIndexOf('.');
		if (end < 0) {
			return className;
		}
		return className.substring(className.lastIndexOf('.', end - 1) + 1, end);
	}
}

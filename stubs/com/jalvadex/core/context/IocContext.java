package com.jalvadex.core.context;

/**
 * Stand-in for the maker's IoC context (not served by any registry): holds the process's helper.
 */
public class IocContext {

	private static volatile IocContextHelper helper;

	public static void setHelper(IocContextHelper iocContextHelper) {
		helper = iocContextHelper;
	}

	public static IocContextHelper getHelper() {
		return helper;
	}
}

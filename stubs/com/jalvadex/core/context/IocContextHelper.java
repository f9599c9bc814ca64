package com.jalvadex.core.context;

/**
 * Stand-in for the maker's IoC helper type (not served by any registry): finds a bean by name.
 */
public interface IocContextHelper {

	Object getClassInstance(String beanName);
}

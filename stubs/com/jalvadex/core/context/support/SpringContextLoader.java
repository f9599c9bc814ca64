package com.jalvadex.core.context.support;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoader;

/**
 * Stand-in for the maker's Spring context loader (not served by any registry): hands on to
 * Spring's current web application context, null outside one.
 */
public class SpringContextLoader {

	public static ApplicationContext getContext() {
		return ContextLoader.getCurrentWebApplicationContext();
	}
}

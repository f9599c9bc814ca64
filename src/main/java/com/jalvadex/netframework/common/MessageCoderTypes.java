/*
 * Holds one shared static set of classes, declared as a plain HashSet.
 */
package com.jalvadex.netframework.common;

import java.util.HashSet;
import java.util.Set;

public class MessageCoderTypes {
	public final static Set<Class<?>> types = new HashSet<Class<?>>();
}

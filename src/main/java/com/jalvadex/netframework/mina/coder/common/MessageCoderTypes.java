package com.jalvadex.netframework.mina.coder.common;

import java.util.HashSet;
import java.util.Set;

public class MessageCoderTypes {
	/**
	 * Process-wide set of classes; adding a class that is already present keeps one entry.
	 */
	public static final Set<Class<?>> types=new HashSet<Class<?>>();
}

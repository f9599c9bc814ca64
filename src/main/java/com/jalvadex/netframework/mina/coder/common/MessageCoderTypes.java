package com.jalvadex.netframework.mina.coder.common;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MessageCoderTypes {
	/**
	 * Process-wide set of classes; adding a class that is already present keeps one entry. Workers
	 * may add while the encoders read it.
	 */
	public static final Set<Class<?>> types=new CopyOnWriteArraySet<Class<?>>();
}

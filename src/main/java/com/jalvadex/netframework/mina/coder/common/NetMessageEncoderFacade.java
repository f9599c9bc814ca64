/*
 * Adds a class to the shared MessageCoderTypes set, where repeats keep one entry.
 */
package com.jalvadex.netframework.mina.coder.common;

public class NetMessageEncoderFacade {
	public static void addCanEncodeType(Class<?> clazz) {
		MessageCoderTypes.types.add(clazz);
	}
}

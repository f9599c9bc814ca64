/*
 * Deprecated pass-through that forwards encodable-type registration to the mina coder facade of
 * the same name.
 */
package com.jalvadex.netframework.kernal;

@Deprecated
public class NetMessageEncoderFacade {

	public static void addCanEncodeType(Class<?> clazz) {
		com.jalvadex.netframework.mina.coder.common.NetMessageEncoderFacade
				.addCanEncodeType(clazz);
	}

}

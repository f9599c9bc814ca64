/*
 * Picks a codec factory by protocol name, either as a new instance or by resolving a class from a
 * naming convention.
 */
package com.jalvadex.netframework.netio.coder;

import com.jalvadex.netframework.netio.coder.boss.BOSSProtocolCodecFactory;
import com.jalvadex.netframework.netio.coder.c2c.C2CProtocolCodecFactory;

public class ProtocolCodecFactoryFacade {

	public ProtocolCodecFactoryFacade(String protocolCodecFactoryName) {

	}

	public static ProtocolBaseCodecFactory getCodecFactory(String facTypes) {
		// Only the exact lowercase names "c2c" and "boss" match, and any other name throws.
		if (facTypes.equals("c2c")) {
			return new C2CProtocolCodecFactory();
		}

		if (facTypes.equals("boss")) {
			return new BOSSProtocolCodecFactory();
		}

		throw new RuntimeException("请选择 c2c 或者 boss！ ");

	}

	public static Class<ProtocolBaseCodecFactory> getCodecFactoryClassPath(
			String facTypes) throws ClassNotFoundException {
		String codecFactory = facTypes.toUpperCase();
		// For example, "boss" becomes
		// com.jalvadex.netframework.netio.coder.boss.BOSSProtocolCodecFactory.
		codecFactory = "com.jalvadex.netframework.netio.coder." + facTypes + "."
				+ codecFactory + "ProtocolCodecFactory";
		return (Class<ProtocolBaseCodecFactory>) Class.forName(codecFactory);
	}

}

/*
 * Turns a protocol name into a MINA demultiplexing codec factory. One path picks between two known
 * factories. The other builds a class name from the protocol name and loads it by reflection, and
 * MinaTcpIpNetServer uses that path.
 */
package com.jalvadex.netframework.mina.coder.common;

import com.jalvadex.netframework.mina.coder.boss.BOSSProtocolCodecFactory;
import com.jalvadex.netframework.mina.coder.c2c.C2CProtocolCodecFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class ProtocolCodecFactoryFacade {

	public ProtocolCodecFactoryFacade(String protocolCodecFactoryName) {

	}

	/**
	 * Matching is exact and case-sensitive, so "C2C" falls through to the exception, and a null
	 * name throws NullPointerException.
	 */
	public static DemuxingProtocolCodecFactory getCodecFactory(String facTypes) {
		if (facTypes.equals("c2c")) {
			return new C2CProtocolCodecFactory();
		} else if (facTypes.equals("boss")) {
			return new BOSSProtocolCodecFactory();
		} else {
			throw new RuntimeException("请选择 c2c 或者 boss！ ");
		}
	}

	/**
	 * The package part keeps facTypes as given and the class prefix is uppercased, e.g. "c2c"
	 * gives com.jalvadex.netframework.mina.coder.c2c.C2CProtocolCodecFactory.
	 */
	public static Class<DemuxingProtocolCodecFactory> getCodecFactoryClassPath(
			String facTypes) throws ClassNotFoundException {
		String codecFactory = facTypes.toUpperCase();
		codecFactory = "com.jalvadex.netframework.mina.coder." + facTypes + "."
				+ codecFactory + "ProtocolCodecFactory";
		return (Class<DemuxingProtocolCodecFactory>) Class
				.forName(codecFactory);
	}
}

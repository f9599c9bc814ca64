/*
 * Builds a demuxing codec that pairs the C2C decoder and encoder, both registered by class.
 */
package com.jalvadex.netframework.mina.coder.c2c;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class C2CProtocolCodecFactory extends DemuxingProtocolCodecFactory {
	public C2CProtocolCodecFactory() {
		super.register(C2CMessageDecoder.class);
		super.register(C2CMessageEncoder.class);
	}
}

/*
 * Builds a demuxing codec that pairs the BOSS decoder and encoder, both registered by class.
 */
package com.jalvadex.netframework.mina.coder.boss;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class BOSSProtocolCodecFactory extends DemuxingProtocolCodecFactory {
	public BOSSProtocolCodecFactory() {
		super.register(BOSSMessageDecoder.class);
		super.register(BOSSMessageEncoder.class);
	}
}

package com.jalvadex.netframework.netio.coder.boss;

import com.jalvadex.netframework.netio.coder.ProtocolBaseCodecFactory;

/**
 * BOSS protocol factory: the constructor registers the BOSS decoder and encoder by class, creating
 * one instance of each.
 */
public class BOSSProtocolCodecFactory extends ProtocolBaseCodecFactory {

	public BOSSProtocolCodecFactory() {
		super.register(BOSSMessageDecoder.class);
		super.register(BOSSMessageEncoder.class);
	}
}

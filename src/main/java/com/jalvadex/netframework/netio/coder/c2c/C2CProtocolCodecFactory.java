/*
 * Builds a codec factory by registering the C2C decoder and encoder classes with its base class.
 */
package com.jalvadex.netframework.netio.coder.c2c;

import com.jalvadex.netframework.netio.coder.ProtocolBaseCodecFactory;

public class C2CProtocolCodecFactory extends ProtocolBaseCodecFactory {
	
	public C2CProtocolCodecFactory() {
		super();
        super.register(C2CMessageDecoder.class);
        super.register(C2CMessageEncoder.class);

    }

}

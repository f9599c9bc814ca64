/*
 * Encodes a NetMessage into the same BOSS frame the MINA encoder builds, but returns it as a
 * java.nio buffer instead of writing it to an output.
 */
package com.jalvadex.netframework.netio.coder.boss;

import com.jalvadex.netframework.itil.ItilHepler;
import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.netframework.mina.coder.boss.BOSSProtocolHeader;
import com.jalvadex.netframework.netio.coder.ProtocolEncoder;

import java.nio.ByteBuffer;

public class BOSSMessageEncoder implements ProtocolEncoder {

	public ByteBuffer encode(NetMessage message) throws Exception {
		ByteBuffer buf = ByteBuffer.wrap(BOSSProtocolHeader.frame(message));
		// Runs only once framing has succeeded.
		ItilHepler.toSendItilid();
		return buf;
	}
}

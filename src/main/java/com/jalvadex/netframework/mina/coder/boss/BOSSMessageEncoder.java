/*
 * Encodes outgoing NetMessages for a MINA demultiplexing codec: BOSSProtocolHeader.frame builds
 * the whole header-plus-body byte array, which is wrapped and written to the filter output.
 */
package com.jalvadex.netframework.mina.coder.boss;

import com.jalvadex.netframework.itil.ItilHepler;
import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.netframework.mina.coder.common.MessageCoderTypes;

import java.util.Collections;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class BOSSMessageEncoder implements MessageEncoder {

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out)
			throws Exception {
		// The cast throws ClassCastException for any object that is not a NetMessage.
		ByteBuffer buf = ByteBuffer.wrap(BOSSProtocolHeader.frame((NetMessage) message));
		// Runs only after frame succeeds, so a serialize failure throws before it and nothing is
		// written.
		ItilHepler.toSendItilid();
		out.write(buf);
	}

	public Set<Class<?>> getMessageTypes() {
		return Collections.unmodifiableSet(MessageCoderTypes.types);
	}
}

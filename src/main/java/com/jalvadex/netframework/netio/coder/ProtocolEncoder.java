package com.jalvadex.netframework.netio.coder;

import com.jalvadex.netframework.kernal.NetMessage;

import java.nio.ByteBuffer;

/**
 * Turns one outgoing message into the bytes to send.
 */
public interface ProtocolEncoder {

	ByteBuffer encode(NetMessage message) throws Exception;

}

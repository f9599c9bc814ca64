package com.jalvadex.netframework.reactor.common;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * 写应答: 监听者在 onWrite 里把应答字节交给它.
 */
public class Response {

	private final SocketChannel channel;

	public Response(SocketChannel channel) {
		this.channel = channel;
	}

	/**
	 * Writes all the bytes to the connection.
	 */
	public void send(byte[] data) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		while (buffer.hasRemaining()) {
			channel.write(buffer);
		}
	}
}

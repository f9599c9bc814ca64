package com.jalvadex.netframework.reactor.common;

import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

/**
 * 一个接入的连接上的请求: 最后读到的包体和对端地址.
 */
public class Request {

	private final SocketAddress address;

	private volatile byte[] dataInput;

	public Request(SocketChannel channel) {
		this.address = channel.socket().getRemoteSocketAddress();
	}

	public void setDataInput(byte[] dataInput) {
		this.dataInput = dataInput;
	}

	/**
	 * The body of the last packet read, without its 6-byte prefix.
	 */
	public byte[] getDataInput() {
		return dataInput;
	}

	public SocketAddress getAddress() {
		return address;
	}
}

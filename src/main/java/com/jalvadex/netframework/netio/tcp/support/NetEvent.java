/*
 * Pairs a decoded NetMessage with the NetSession it came from, in two public mutable fields.
 */
package com.jalvadex.netframework.netio.tcp.support;

import com.jalvadex.netframework.kernal.NetMessage;

public class NetEvent {

	public NetMessage message;

	public NetSession netSession;

	public NetEvent() {

	}

	public NetEvent(NetSession tcpNetSession, NetMessage message) {

		this.netSession = tcpNetSession;

		this.message = message;
	}

}

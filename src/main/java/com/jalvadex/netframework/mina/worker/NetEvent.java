/*
 * Pairs the session a request arrived on with the decoded request, as one queued unit of work.
 */
package com.jalvadex.netframework.mina.worker;

import com.jalvadex.netframework.common.SimpleRequest;

import org.apache.mina.common.IoSession;

public class NetEvent {

	public IoSession session;

	public SimpleRequest message;

	public NetEvent() {
	}

	public NetEvent(IoSession session, SimpleRequest message) {
		super();
		this.message = message;
		this.session = session;
	}
}

package com.jalvadex.netframework.mina.worker;

import com.jalvadex.component.c2cplatform.IServiceObject;

import org.apache.mina.common.IoSession;

public class NetEvent4ServiceObject extends NetEvent {

	public IServiceObject message;

	/**
	 * Its own message field hides the inherited one, so code that reads through a NetEvent
	 * reference sees null there.
	 */
	public NetEvent4ServiceObject(IoSession session, IServiceObject serviceObj) {
		super();

		this.message = serviceObj;
		this.session = session;
	}
}

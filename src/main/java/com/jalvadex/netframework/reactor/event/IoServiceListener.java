/*
 * Listener form of the same connection events. Unlike the other callbacks, onError declares no
 * checked exception, so an error handler cannot throw a checked exception.
 */
package com.jalvadex.netframework.reactor.event;

import com.jalvadex.netframework.reactor.common.Request;
import com.jalvadex.netframework.reactor.common.Response;

public interface IoServiceListener {

	public void onError(String error);

	public void onAccept() throws Exception;

	public void onAccepted(Request request) throws Exception;

	public void onRead(Request request) throws Exception;

	public void onWrite(Request request, Response response) throws Exception;

	public void onClosed(Request request) throws Exception;
}

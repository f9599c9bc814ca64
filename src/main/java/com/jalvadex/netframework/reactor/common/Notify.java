/*
 * Callback contract for connection events: accept, accepted, read, write with its response, close
 * and error text; every method may throw any exception.
 */
package com.jalvadex.netframework.reactor.common;

public interface Notify {

	public void fireOnAccept() throws Exception;

	public void fireOnAccepted(Request request) throws Exception;

	public void fireOnRead(Request request) throws Exception;

	public void fireOnWrite(Request request, Response response)
			throws Exception;

	public void fireOnClosed(Request request) throws Exception;

	public void fireOnError(String error) throws Exception;
}

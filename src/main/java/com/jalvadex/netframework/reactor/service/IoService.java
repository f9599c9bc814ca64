/*
 * Lets callers register and unregister IoServiceListener instances with a service.
 */
package com.jalvadex.netframework.reactor.service;

import com.jalvadex.netframework.reactor.event.IoServiceListener;

public interface IoService {

	public void addListener(IoServiceListener l);

	public void removeListener(IoServiceListener l);
}

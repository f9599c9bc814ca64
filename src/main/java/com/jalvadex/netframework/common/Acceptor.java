/*
 * Contract for binding to a socket address, with or without a SessionConfig.
 */
package com.jalvadex.netframework.common;

import java.io.IOException;
import java.net.InetSocketAddress;

public interface Acceptor {

	void bind(InetSocketAddress address) throws IOException;

	void bind(InetSocketAddress address, SessionConfig cfg) throws IOException;

}

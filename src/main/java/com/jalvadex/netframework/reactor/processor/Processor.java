/*
 * Starts a worker, which may fail with IOException, and handles work for ready selection keys.
 */
package com.jalvadex.netframework.reactor.processor;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public interface Processor {

	public void startupWorker() throws IOException;

	public void processRequest(SelectionKey key);
}

/*
 * Completes each connection after its request has been decoded: processRequest queues a key handed
 * over by the acceptor when the channel is writable, and the worker thread takes keys oldest first
 * and calls write. write wraps the channel in a Response, lets the dispatcher's onWrite listeners
 * produce the reply, then closes the socket and fires onClosed. A failure is reported through
 * onError and logged instead of being thrown.
 */
package com.jalvadex.netframework.reactor;

import com.jalvadex.netframework.reactor.common.NamePreservingRunnable;
import com.jalvadex.netframework.reactor.common.Request;
import com.jalvadex.netframework.reactor.common.Response;
import com.jalvadex.netframework.reactor.processor.Processor;
import com.jalvadex.netframework.util.ReactorNetUtil;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class WriterProcessor implements Processor {

	/**
	 * The logger that messages may be appended to.
	 */
	private static Logger logger = Logger.getLogger("netframework");

	// 要处理的链接队列
	private final List<SelectionKey> writeQueue = new ArrayList<SelectionKey>();

	private final Object lock = new Object();

	private final Executor executor;

	private final String threadName;

	private Worker worker;

	private static Dispatcher notifier = Dispatcher.getNotifier();

	WriterProcessor(String threadName, Executor executor) {
		this.threadName = threadName;
		this.executor = executor;
	}

	/**
	 * Start the worker thread. If the thread is already started, this method
	 * does nothing.
	 */
	public void startupWorker() throws IOException {
		synchronized (lock) {
			if (worker == null) {
				worker = new Worker();
				executor.execute(new NamePreservingRunnable(worker, threadName));
			}
		}

	}

	/**
	 * Blocks on the writeQueue monitor until a key arrives, and writes it outside the lock. An
	 * interrupt ends the thread; any other exception is swallowed and the loop keeps waiting.
	 */
	private class Worker implements Runnable {
		public void run() {
			while (true) {
				try {
					SelectionKey key = null;

					synchronized (writeQueue) {
						while (writeQueue.isEmpty()) {
							writeQueue.wait();
						}
						key = writeQueue.remove(0);
					}

					if (key != null) {
						write(key);
					}

				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * This is where the writing takes place
	 */
	public void write(SelectionKey key) {
		try {
			
			SocketChannel sc = (SocketChannel) key.channel();

			Response response = new Response(sc);

			// The Request attached to the key carries the decoded input, so listeners can build
			// the reply from it.
			notifier.fireOnWrite((Request) key.attachment(), response);

			// Each connection serves one exchange, since the socket is closed once onWrite
			// returns.
			ReactorNetUtil.closeSocket(sc);
			notifier.fireOnClosed((Request) key.attachment());

		} catch (Exception e) {
			notifier.fireOnError("Error occured in Writer: " + e.getMessage());
			logger.info("TID: " + Thread.currentThread().getId()
					+ " NET_ENCODE_ERROR encode Exception "
					+ e.getLocalizedMessage());
		}
	}

	/**
	 * notifyAll wakes the worker blocked in wait.
	 */
	public void processRequest(SelectionKey key) {
		synchronized (writeQueue) {
			writeQueue.add(key);
			writeQueue.notifyAll();
		}
	}
}

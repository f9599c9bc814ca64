/*
 * Accepts TCP connections and spreads them over a fixed array of NetIoProcessor instances. The
 * first bind opens a selector, registers a non-blocking server channel for OP_ACCEPT and starts
 * one Worker thread. That thread polls the selector every 10 ms, wraps each accepted channel in a
 * NetSession tied to the processor with the fewest sessions, and passes it to that processor's
 * addNew. Later binds find the worker already set and only wake the selector, so the acceptor
 * listens on the address given to its first bind.
 */
package com.jalvadex.netframework.netio.tcp.support;

import com.jalvadex.netframework.NetioNetServer;
import com.jalvadex.netframework.common.Acceptor;
import com.jalvadex.netframework.common.SessionConfig;
import com.jalvadex.netframework.netio.util.NetUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetAcceptor implements Acceptor {
	/**
	 * The run loop has no exit; after any exception it logs, closes the channel accepted in that
	 * pass and sleeps 10 ms before polling again.
	 */
	private class Worker implements Runnable {

		private SessionConfig config;

		public Worker(SessionConfig config, String name) {
			this.config = config;
		}

		public void run() {
			while (true) {
				SocketChannel sc = null;
				try {
					// Selector.select() returns the number of keys that have
					// become ready for I/O
					int selCount = selector.select(10);

					if (selCount <= 0)
						continue;
					// Reports how many keys were ready in this pass to the server's network
					// statistics.
					server.netStat.setNetRoomStat(selCount);
					Iterator<SelectionKey> iter = selector.selectedKeys()
							.iterator();
					SelectionKey key;
					while (iter.hasNext()) {

						key = iter.next();
						// Remove the key from the selector's selected-key set
						iter.remove();

						if (!key.isValid()) {
							NetUtil.closeSocket((SocketChannel) key.channel());
							key.cancel();
							continue;
						}

						if (key.isAcceptable()) {
							server.netStat.NET_SEL_A++;

							// accept the incoming connection; returned channel
							// is configured as blocking
							ServerSocketChannel ssc = (ServerSocketChannel) key
									.channel();
							sc = ssc.accept();

							// Configure the accepted socket
							sc.configureBlocking(false);

							// Hand the accepted channel to the least busy processor
							NetSession netSession = new NetSession(sc, server,
									config, getIdleProcessor());
							// addNew queues the session and starts or wakes that processor's
							// worker, which registers the channel for reading on its own selector.
							netSession.getIoProcessor().addNew(netSession);
						}
					}
					selector.selectedKeys().clear();
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("SocketAcceptor error : ", e);

					// sc is reset each pass, so a failure closes at most the connection most
					// recently accepted in that pass.
					if (sc != null)
						try {
							sc.close();
						} catch (IOException e2) {
							logger.error("SocketChannel  close error : ", e2);
						}
					try {
						// The pause keeps a repeating failure from spinning the loop at full
						// speed.
						Thread.sleep(10);
					} catch (InterruptedException e1) {
						logger.error("Thread InterruptedException : ", e1);
					}
				}
			}
		}
	}

	private transient Log logger = LogFactory.getLog(this.getClass());

	private Worker worker;
	/**
	 * Volatile because bind writes it under lock while the Worker thread reads it.
	 */
	private volatile Selector selector;
	private SessionConfig defaultConfig = new SessionConfigImpl();

	public NetAcceptor(NetioNetServer server, int processorCount) {

		super();

		// processorCount is the number of NetIoProcessor instances; they share one executor and
		// are named and numbered from 1.
		if (processorCount < 1)
			throw new IllegalArgumentException("Must have at least one processor");

		this.server = server;

		executor = new NewThreadExecutor();

		this.ioProcessors = new NetIoProcessor[processorCount];

		for (int i = 0; i < ioProcessors.length; i++) {
			ioProcessors[i] = new NetIoProcessor(server.getName()
					+ ".NetIoProcessor-" + (i + 1), server, executor, i + 1);
		}

	}

	public void bind(InetSocketAddress address) throws IOException {
		bind(address, null);
	}

	public void bind(InetSocketAddress address, SessionConfig config)
			throws IOException {
		if ((address == null) || !(address instanceof InetSocketAddress))
			throw new IllegalArgumentException("Unexpected address type: "
					+ address.getClass());
		// A null config falls back to the shared default, so startRegisting and the Worker receive
		// a non-null one.
		if (config == null) {
			config = getDefaultConfig();
		}

		// The lock makes the worker null check and the thread start atomic, so concurrent binds
		// cannot start two acceptor threads.
		synchronized (lock) {
			startupWorker(address, config);
			selector.wakeup();
		}
	}

	public SessionConfig getDefaultConfig() {
		return defaultConfig;
	}

	/**
	 * Picks the processor with the smallest getRunningSessionSize, keeping the lowest index on
	 * ties: for sizes 3, 1, 1 index 0 sets min to 3, index 1 lowers it to 1, index 2 does not, so
	 * index 1 is returned.
	 */
	public NetIoProcessor getIdleProcessor() {
		int ret = 0;
		int min = -1;
		int c = 0;
		for (int i = 0; i < ioProcessors.length; i++) {

			c = ioProcessors[i].getRunningSessionSize();

			if (min < 0) {
				min = c;
			} else {
				if (c < min) {
					ret = i;
					min = c;
				}
			}

		}
		return ioProcessors[ret];
	}

	/**
	 * Joins each processor's stats with " | "; because getStatInfo resets the read and written
	 * counters, each call reports counts since the previous call.
	 */
	public String getAllSessionSizeStatInfo() {
		String ret = "";
		for (int i = 0; i < ioProcessors.length; i++) {

			ret += ioProcessors[i].getStatInfo() + " | ";

		}

		return ret;

	}

	private final Executor executor;

	private final Object lock = new Object();

	private NetioNetServer server;

	protected NetIoProcessor[] ioProcessors;

	ServerSocketChannel socketChannel;
	ServerSocket serverSocket;

	/**
	 * An IOException is logged, the channel closed and the exception rethrown, so a failed bind
	 * reaches the caller and no thread is started.
	 */
	private void startRegisting(InetSocketAddress address, SessionConfig config) throws IOException {
		ServerSocketChannel ssc = null;

		try {
			ssc = ServerSocketChannel.open();
			ssc.configureBlocking(false);
			SessionConfig cfg;
			if (config instanceof SessionConfig) {
				cfg = config;
			} else {
				cfg = getDefaultConfig();
			}
			ssc.socket().setReuseAddress(cfg.isReuseAddress());
			ssc.socket().setReceiveBufferSize(cfg.getReceiveBufferSize());
			ssc.socket().bind(address, cfg.getBacklog());

			if ((address == null) || (address.getPort() == 0))
				address = (InetSocketAddress) ssc.socket()
						.getLocalSocketAddress();

			// The registration happens before the Worker thread starts, so its first select can
			// already report pending connections; the attachment is the config passed in.
			ssc.register(selector, SelectionKey.OP_ACCEPT, config);
		} catch (IOException e) {
			logger.error("startRegisting OP_ACCEPT IOException  ", e);

			if (ssc != null)
				try {
					ssc.close();
				} catch (IOException e2) {
					logger.error("SocketChannel  close error  ", e2);
				}
			throw e;
		}
	}

	private void startupWorker(InetSocketAddress address, SessionConfig config)
			throws IOException {

		// The selector must be open before startRegisting registers on it, and the thread starts
		// only after registration has succeeded.
		if (worker == null) {
			selector = Selector.open();

			startRegisting(address, config);

			worker = new Worker(config, server.getName() + ".NetAcceptor");
			new Thread(worker).start();
		}
	}

}

package com.jalvadex.netframework.reactor;

import com.jalvadex.netframework.reactor.common.NamePreservingRunnable;
import com.jalvadex.netframework.reactor.common.Request;
import com.jalvadex.netframework.reactor.processor.Processor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class SocketAcceptor implements Processor {

	private final Queue<SelectionKey> queue = new ConcurrentLinkedQueue<SelectionKey>();

	private final Object lock = new Object();

	private final Executor executor;

	private final static AtomicInteger nextId = new AtomicInteger();

	// An id for the service, used for naming the thread
	private final int id = nextId.getAndIncrement();

	// The thread name
	private final String threadName = "SocketAcceptor-" + id;

	private Worker worker;

	private Selector selector;

	private ServerSocketChannel sschannel;

	private InetSocketAddress address;

	protected Dispatcher notifier;

	// The port to listen on
	private int port;

	private int readProcessorDistributor = 0;

	private final Processor[] readProcessors;

	private int writeProcessorDistributor = 0;

	private final Processor[] writeProcessors;

	private int MAX_THREADS = 3;

	public SocketAcceptor(Executor executor, int port) throws Exception {
		this.executor = executor;

		// Store the port number
		this.port = port;

		notifier = Dispatcher.getNotifier();

		// Initalize other threads
		readProcessors = new ReaderProcessor[MAX_THREADS];
		writeProcessors = new WriterProcessor[MAX_THREADS];
		for (int i = 0; i < MAX_THREADS; i++) {
			readProcessors[i] = new ReaderProcessor("ReaderProcessor-" + id + "." + i,
					executor, this);
			writeProcessors[i] = new WriterProcessor("WriterProcessor-" + id + "." + i,
					executor);
			readProcessors[i].startupWorker();
			writeProcessors[i].startupWorker();
		}

		// Open the selector
		selector = Selector.open();

		// Create a new server socket
		sschannel = ServerSocketChannel.open();

		// Set nonblocking mode for the listening socket
		sschannel.configureBlocking(false);

		// Bind the server socket to the select socket address; the reactor.listenIP setting
		// narrows it to one address
		String listenIP = System.getProperty("reactor.listenIP");
		address = listenIP == null ? new InetSocketAddress(this.port)
				: new InetSocketAddress(listenIP, this.port);

		ServerSocket ss = sschannel.socket();

		ss.bind(address);

		// Register the current channel with the given selector
		sschannel.register(selector, SelectionKey.OP_ACCEPT);
	}

	/**
	 * Start the acceptor thread. If the thread is already started, this method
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

	public void processRequest(SelectionKey key) {
		queue.add(key);

		selector.wakeup();
	}

	private class Worker implements Runnable {
		public void run() {

			System.out.println("Server started ...");
			System.out.println("Server listening on port: " + port);
			// An interrupt, as from the executor's shutdownNow, stops the acceptor.
			while (!Thread.currentThread().isInterrupted()) {
				try {
                    // Selects a set of keys whose corresponding channels have
					// been selected for I/O operations
					int num = selector.select();

					if (num > 0) {
						// Places the keys in a selected set
						Set<SelectionKey> selectedKeys = selector.selectedKeys();
						// Itorates
						Iterator<SelectionKey> it = selectedKeys.iterator();

						while (it.hasNext()) {
							SelectionKey key = it.next();
							// Removes from the set
							it.remove();

							// A new connection is ready to be accepted
							if ((key.readyOps() & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT) {
								ServerSocketChannel ssc = (ServerSocketChannel) key.channel();

								notifier.fireOnAccept();

								SocketChannel sc = ssc.accept();

								sc.configureBlocking(false);

								// Wraps the accepted channel in a request
								Request request = new Request(sc);

								notifier.fireOnAccepted(request);

								sc.register(selector, SelectionKey.OP_READ,request);

							} else if ((key.readyOps() & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
								
								// hand the key over to a reader
								nextReadProcessor().processRequest(key);
								key.cancel();

							} else if ((key.readyOps() & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE) {

								// hand the key over to a writer
								nextWriteProcessor().processRequest(key);
								key.cancel();
							}
						}

					} else {
						addRegister();
					}
				} catch (Exception e) {
					notifier.fireOnError("Error occured in Server: "
							+ e.getMessage());
				}
			}
		}
	}

	private void addRegister() {
		SelectionKey key = null;

		while ((key = queue.poll()) != null) {

			SocketChannel schannel = (SocketChannel) key.channel();

			try {
				schannel.register(selector, SelectionKey.OP_WRITE,
						key.attachment());
			} catch (Exception e) {
				try {
					schannel.finishConnect();
					schannel.close();
					schannel.socket().close();
					notifier.fireOnClosed((Request) key.attachment());
				} catch (Exception e1) {
					notifier.fireOnError("Error occured in addRegister: "
							+ e1.getMessage());
				}
				notifier.fireOnError("Error occured in addRegister: "
						+ e.getMessage());
			}
		}
	}
	
	private Processor nextReadProcessor(){
		if (readProcessorDistributor == Integer.MAX_VALUE) {
			readProcessorDistributor = Integer.MAX_VALUE % MAX_THREADS;
		}
		return readProcessors[readProcessorDistributor++ % MAX_THREADS];
	}
	
	private Processor nextWriteProcessor(){
		if (writeProcessorDistributor == Integer.MAX_VALUE) {
			writeProcessorDistributor = Integer.MAX_VALUE % MAX_THREADS;
		}
		return writeProcessors[writeProcessorDistributor++ % MAX_THREADS];
	}
}

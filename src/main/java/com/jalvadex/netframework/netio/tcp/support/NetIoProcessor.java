/*
 * Runs one selector loop for a group of TCP sessions: it registers them for reading, decodes
 * incoming data, writes each session's queued requests, closes removed sessions and raises idle
 * counts. Callers add sessions to one of four queues and wake the selector, and the worker drains
 * them in a fixed order on every pass. The worker and its selector are created by the first addNew
 * or remove. When a pass ends with no registered keys and no waiting sessions, the worker closes
 * the selector and clears itself, so the next addNew starts a new one.
 */
package com.jalvadex.netframework.netio.tcp.support;

import com.jalvadex.netframework.NetioNetServer;
import com.jalvadex.netframework.netio.coder.ProtocolDecoder;
import com.jalvadex.netframework.netio.util.NetUtil;
import com.jalvadex.netframework.reactor.common.NamePreservingRunnable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetIoProcessor {
	private transient Log logger = LogFactory.getLog(NetIoProcessor.class);
	/**
	 * These queues let other threads hand work to the worker without taking the lock; only the
	 * worker's loop methods poll them.
	 */
	private final Queue<NetSession> flushingSessions;

	private final Queue<NetSession> newSessions;
	private final Queue<NetSession> removingSessions;
	private final Queue<NetSession> trafficControllingSessions;

	/**
	 * Volatile because flush and updateTrafficMask read it from other threads; after shutdown it
	 * still holds the closed selector until startupWorker opens a new one.
	 */
	private volatile Selector selector;

	private final Executor executor;
	private Worker worker;
	private final Object lock = new Object();
	private final String threadName;

	private int id;
	/**
	 * The read and written message counts are reset to zero by each getStatInfo call.
	 */
	private AtomicInteger writtenMessages = new AtomicInteger(0);
	private AtomicInteger readMessages = new AtomicInteger(0);
	/**
	 * Number of channels currently registered; atomic because the acceptor thread reads it through
	 * getRunningSessionSize.
	 */
	private final AtomicInteger sessionCount = new AtomicInteger(0);

	private NetioNetServer server;

	public NetIoProcessor(String name, NetioNetServer server, Executor executor,
			int id) {
		this.flushingSessions = new ConcurrentLinkedQueue<NetSession>();
		this.newSessions = new ConcurrentLinkedQueue<NetSession>();
		this.removingSessions = new ConcurrentLinkedQueue<NetSession>();
		this.trafficControllingSessions = new ConcurrentLinkedQueue<NetSession>();

		this.threadName = name;
		this.executor = executor;
		this.id = id;

		this.server = server;
	}

	/**
	 * Creates the selector and worker only when none exists, but wakes the selector on every call
	 * so a pending select returns and the queues are drained at once.
	 */
	private void startupWorker() throws IOException {
		synchronized (this.lock) {
			if (this.worker == null) {
				this.selector = Selector.open();
				this.worker = new Worker();
				this.executor.execute(new NamePreservingRunnable(this.worker,
						this.threadName));
			}
			this.selector.wakeup();
		}
	}

	public void addNew(NetSession session) throws IOException {

		// The add must come before startupWorker: the worker's shutdown check runs under the same
		// lock and tests newSessions, so it either sees this session or has already cleared worker
		// and a new one is started.
		this.newSessions.add(session);
		startupWorker();
	}

	void remove(NetSession session) throws IOException {
		scheduleRemove(session);
		startupWorker();
	}

	/**
	 * sessionCount rises only for channels that registered; a channel that fails to register is
	 * closed and its session is dropped.
	 */
	private void doAddNew() {
		Selector selector = this.selector;
		while (true) {
			NetSession session = this.newSessions.poll();
			if (session == null) {
				break;
			}

			SocketChannel ch = session.getChannel();
			try {
				ch.configureBlocking(false);
				// The session is attached so process() can recover it from the key.
				session.setSelectionKey(ch.register(selector, SelectionKey.OP_READ, session));
				this.sessionCount.incrementAndGet();
			} catch (Exception e) {

				e.printStackTrace();
				NetUtil.closeSocket(ch);
			}
		}
	}

	/**
	 * Write readiness only queues the session here; doFlush writes it later in the same loop pass.
	 */
	private void process(Set<SelectionKey> selectedKeys) {
		Iterator<SelectionKey> i = selectedKeys.iterator();

		while (i.hasNext()) {
			SelectionKey key = i.next();
			NetSession session = (NetSession) key.attachment();

			if ((key.isReadable()) && (session.getTrafficMask().isReadable())) {
				read(session);
			}

			if ((key.isWritable()) && (session.getTrafficMask().isWritable())) {
				scheduleFlush(session);
			}
		}

		selectedKeys.clear();
	}

	/**
	 * The session is queued only when setScheduledForFlush(true) returns true; doFlush sets the
	 * flag back to false before writing, so the session can be queued again afterwards.
	 */
	private boolean scheduleFlush(NetSession session) {
		if (session.setScheduledForFlush(true)) {
			this.flushingSessions.add(session);
			return true;
		}

		return false;
	}

	/**
	 * A negative decode result closes the session, as does any IOException; other exceptions are
	 * only printed and the session stays registered.
	 */
	private void read(NetSession session) {

		try {

			ProtocolDecoder protocolDecoder = session
					.getProtocolCodecFactory().getDecoder();

			int ret = protocolDecoder.decode(session);
			if (ret < 0)
				scheduleRemove(session);
			else {
				this.readMessages.incrementAndGet();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof IOException)
				scheduleRemove(session);
		}
	}

	private void scheduleRemove(NetSession session) {
		this.removingSessions.add(session);
	}

	/**
	 * Discards every pending write request without sending it.
	 */
	private void releaseWriteBuffers(NetSession session) {
		Queue<WriteRequest> writeRequestQueue = session.getWriteRequestQueue();
		WriteRequest req;
		while ((req = writeRequestQueue.poll()) != null)
			req = null;
	}

	private void doFlush() {
		while (true) {
			NetSession session = this.flushingSessions.poll();
			if (session == null)
				break;
			session.setScheduledForFlush(false);

			if (!session.isConnected()) {
				releaseWriteBuffers(session);
			} else {
				SelectionKey key = session.getSelectionKey();
				// A session with no key yet is put back and this pass stops, so the drain does not
				// spin on it; the next loop pass retries.
				if (key == null) {
					scheduleFlush(session);
					break;
				}

				if (key.isValid())
					try {
						boolean flushedAll = doFlush(session);
						// Requests added after the queue was emptied would otherwise wait for
						// another OP_WRITE or flush call, so the session is queued again.
						if ((flushedAll)
								&& (!session.getWriteRequestQueue().isEmpty())
								&& (!session.isScheduledForFlush()))
							scheduleFlush(session);
					} catch (IOException e) {
						// A write failure closes the session through the remove queue, which
						// doRemove drains later in this same pass.
						scheduleRemove(session);
					}
			}
		}
	}

	/**
	 * Returns true only when the queue has been emptied; false when the channel is disconnected,
	 * the socket took no bytes, or the byte cap for this pass was reached.
	 */
	private boolean doFlush(NetSession session) throws IOException {
		SocketChannel ch = session.getChannel();
		if (!ch.isConnected()) {
			scheduleRemove(session);
			return false;
		}

		SelectionKey key = session.getSelectionKey();
		// OP_WRITE is set again only when the socket stops accepting data or the per-pass cap is
		// hit.
		key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);

		int writtenBytes = 0;

		Queue<WriteRequest> writeRequestQueue = session.getWriteRequestQueue();
		// Caps one pass at twice the send buffer size, e.g. 1048576 << 1 = 2097152 bytes, so one
		// busy session cannot keep the worker writing without end.
		int maxWrittenBytes = session.getConfig().getSendBufferSize() << 1;
		try {
			while (true) {
				WriteRequest req = writeRequestQueue.peek();

				if (req == null) {
					break;
				}

				ByteBuffer buf = req.getMessage();
				// A request leaves the queue only once no bytes remain, on the iteration after its
				// final write; its processing time runs from getBornTime to now.
				if (buf.remaining() == 0) {
					writeRequestQueue.poll();

					if (!buf.hasRemaining()) {
						session.increaseWrittenMessages();
					}

					this.server.netStat.addProcessTimeStat(System
							.currentTimeMillis() - req.getBornTime());

					this.writtenMessages.incrementAndGet();

					buf = null;
					req = null;
					continue;
				}
				int localWrittenBytes = 0;
				// Makes up to WRITE_SPIN_COUNT attempts until some bytes are written.
				for (int i = WRITE_SPIN_COUNT; i > 0; i--) {
					localWrittenBytes = ch.write(buf);
					if ((localWrittenBytes != 0) || (!buf.hasRemaining())) {
						break;
					}
				}

				// A partial write that leaves bytes keeps the request at the head, and the loop
				// writes it again.
				writtenBytes += localWrittenBytes;

				if ((localWrittenBytes == 0) || (writtenBytes >= maxWrittenBytes)) {
					key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
					return false;
				}
			}
		} finally {
			// Bytes are credited to the session even when a write throws.
			session.increaseWrittenBytes(writtenBytes);
		}

		return true;
	}

	/**
	 * A session without a key is requeued and ends the pass; otherwise the key is cancelled, the
	 * count lowered and the channel closed, with pending writes discarded even if close throws.
	 */
	private void doRemove() {
		while (true) {
			NetSession session = this.removingSessions.poll();
			if (session == null)
				break;
			SocketChannel ch = session.getChannel();
			SelectionKey key = session.getSelectionKey();

			if (key == null) {
				scheduleRemove(session);
				break;
			}

			if (key.isValid())
				try {
					key.cancel();
					this.sessionCount.decrementAndGet();
					ch.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {

					releaseWriteBuffers(session);
				}
		}
	}

	private long lastIdleCheckTime = System.currentTimeMillis();

	private void notifyIdleness() {
		long currentTime = System.currentTimeMillis();
		// Idle checks run at most every 2000 ms: with the last check at 10000, a pass at 11500
		// skips and one at 12000 checks every key.
		if (currentTime - this.lastIdleCheckTime >= 2000L) {
			this.lastIdleCheckTime = currentTime;
			Set<SelectionKey> keys = this.selector.keys();
			if (keys != null)
				for (SelectionKey key : keys) {
					NetSession session = (NetSession) key.attachment();
					notifyIdleness(session, currentTime);
				}
		}
	}

	/**
	 * Each status is measured from the later of its last matching I/O time and its last recorded
	 * idle time; the write-timeout check comes after the three idle checks.
	 */
	private void notifyIdleness(NetSession session, long currentTime) {

		notifyIdleness0(
				session,
				currentTime,
				session.getIdleTimeInMillis(IdleStatus.BOTH_IDLE),
				IdleStatus.BOTH_IDLE,
				Math.max(session.getLastIoTime(),
						session.getLastIdleTime(IdleStatus.BOTH_IDLE)));
		notifyIdleness0(
				session,
				currentTime,
				session.getIdleTimeInMillis(IdleStatus.READER_IDLE),
				IdleStatus.READER_IDLE,
				Math.max(session.getLastReadTime(),
						session.getLastIdleTime(IdleStatus.READER_IDLE)));
		notifyIdleness0(
				session,
				currentTime,
				session.getIdleTimeInMillis(IdleStatus.WRITER_IDLE),
				IdleStatus.WRITER_IDLE,
				Math.max(session.getLastWriteTime(),
						session.getLastIdleTime(IdleStatus.WRITER_IDLE)));

		notifyWriteTimeout(session, currentTime,
				session.getWriteTimeoutInMillis(), session.getLastWriteTime());
	}

	private void notifyWriteTimeout(NetSession session, long currentTime,
			long writeTimeout, long lastIoTime) {
		SelectionKey key = session.getSelectionKey();
		if (writeTimeout <= 0L)
			return;
		if ((currentTime - lastIoTime < writeTimeout) || (key == null)
				|| (!key.isValid()))
			return;
		if (((key.interestOps() & SelectionKey.OP_WRITE) != 0))
			;
	}

	private void notifyIdleness0(NetSession session, long currentTime,
			long idleTime, IdleStatus status, long lastIoTime) {
		// A non-positive idle time disables the status and a zero last time is skipped; e.g. idle
		// time 5000 with last time 1000 counts at 6000 but not at 5999.
		if (idleTime <= 0L)
			return;
		if ((lastIoTime == 0L) || (currentTime - lastIoTime < idleTime))
			return;
		session.increaseIdleCount(status);
	}

	/**
	 * The 10 ms select timeout bounds how long queued work waits even without a wakeup; because
	 * remove runs after read and flush, a session failing in either is closed in the same pass.
	 */
	private class Worker implements Runnable {
		public void run() {
			try {
				Selector selector = NetIoProcessor.this.selector;

				while (true) {
					int nKeys = selector.select(10L);

					NetIoProcessor.this.doAddNew();

					NetIoProcessor.this.doUpdateTrafficMask();

					if (nKeys > 0) {
						NetIoProcessor.this.process(selector.selectedKeys());
					}

					NetIoProcessor.this.doFlush();

					NetIoProcessor.this.doRemove();

					NetIoProcessor.this.notifyIdleness();

					// The check is repeated under lock because addNew may queue a session in
					// between; only with no keys and no waiting sessions does the worker close its
					// selector and exit.
					if (selector.keys().isEmpty()) {
						synchronized (NetIoProcessor.this.lock) {
							if ((selector.keys().isEmpty())
									&& (NetIoProcessor.this.newSessions
											.isEmpty())) {
								NetIoProcessor.this.worker = null;
								try {
									selector.close();
									selector = null;
								} catch (Exception e) {
									e.printStackTrace();
									selector = null;
								} finally {
									selector = null;
								}
								break;
							}
						}
					}
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();

				// This thread returns after submitting its replacement.
				NetIoProcessor.this.logger.error(Thread.currentThread()
						.getName() + " run Exception  ", e);
				// A new worker goes on with the same selector and its sessions.
				synchronized (NetIoProcessor.this.lock) {
					NetIoProcessor.this.worker = new Worker();
					NetIoProcessor.this.executor.execute(new NamePreservingRunnable(
							NetIoProcessor.this.worker, NetIoProcessor.this.threadName));
				}
			}
		}
	}

	/**
	 * Recomputes interest ops from scratch: OP_READ, plus OP_WRITE when writes are pending, ANDed
	 * with the traffic mask; e.g. a mask of OP_WRITE yields OP_WRITE with pending data and 0
	 * without.
	 */
	private void doUpdateTrafficMask() {
		if (this.trafficControllingSessions.isEmpty()) {
			return;
		}

		while (true) {
			NetSession session = this.trafficControllingSessions.poll();

			if (session == null) {
				break;
			}

			SelectionKey key = session.getSelectionKey();

			if (key == null) {
				scheduleTrafficControl(session);
				break;
			}

			if (key.isValid()) {
				int ops = SelectionKey.OP_READ;
				Queue<WriteRequest> writeRequestQueue = session.getWriteRequestQueue();

				synchronized (writeRequestQueue) {
					if (!writeRequestQueue.isEmpty()) {
						ops |= SelectionKey.OP_WRITE;
					}
				}
				int mask = session.getTrafficMask().getInterestOps();
				key.interestOps(ops & mask);
			}
		}
	}

	private static final int WRITE_SPIN_COUNT = 256;

	private void scheduleTrafficControl(NetSession session) {
		this.trafficControllingSessions.add(session);
	}

	/**
	 * The session is queued and the selector woken, so the worker applies the new mask without
	 * waiting out its select timeout.
	 */
	public void updateTrafficMask(NetSession session) {
		scheduleTrafficControl(session);

		Selector selector = this.selector;

		if (selector != null)
			selector.wakeup();
	}

	/**
	 * Wakes the selector only when this call newly queued the session.
	 */
	void flush(NetSession session) {
		if (scheduleFlush(session)) {
			Selector selector = this.selector;

			if (selector != null)
				selector.wakeup();
		}
	}

	/**
	 * Counts the sessions registered with this processor or queued to be, and NetAcceptor balances
	 * load on this value.
	 */
	public int getRunningSessionSize() {
		return this.newSessions.size() + this.sessionCount.get();
	}

	/**
	 * The counters are swapped to zero, so R and W are the messages read and written since the
	 * previous call.
	 */
	public String getStatInfo() {
		String ret = String.format(
				"PID:%d N:%d, F:%d, M:%d T:%d, R:%d, W:%d ",
						this.id,
						this.newSessions.size(),
						this.flushingSessions.size(),
						this.removingSessions.size(),
						this.trafficControllingSessions.size(),
						this.readMessages.getAndSet(0),
						this.writtenMessages.getAndSet(0));

		return ret;
	}
}

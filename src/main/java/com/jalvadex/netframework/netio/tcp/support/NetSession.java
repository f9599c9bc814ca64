package com.jalvadex.netframework.netio.tcp.support;

import com.jalvadex.netframework.NetioNetServer;
import com.jalvadex.netframework.common.SessionConfig;
import com.jalvadex.netframework.netio.coder.ProtocolBaseCodecFactory;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 一个接入的连接: 通道、所属服务与处理器、写队列和统计. No idle or write timeout is configured for
 * these sessions, so those times are 0.
 */
public class NetSession {

	private final SocketChannel channel;
	private final NetioNetServer server;
	private final SessionConfig config;
	private final NetIoProcessor ioProcessor;
	private final Queue<WriteRequest> writeRequestQueue = new ConcurrentLinkedQueue<WriteRequest>();
	private final AtomicBoolean scheduledForFlush = new AtomicBoolean();
	private volatile SelectionKey selectionKey;
	private TrafficMask trafficMask = TrafficMask.ALL;

	private long writtenBytes;
	private long writtenMessages;
	private long lastWriteTime;
	private final long[] lastIdleTimes = new long[IdleStatus.values().length];
	private ByteBuffer unread;

	public NetSession(SocketChannel channel, NetioNetServer server, SessionConfig config,
			NetIoProcessor ioProcessor) throws IOException {
		this.channel = channel;
		this.server = server;
		this.config = config;
		this.ioProcessor = ioProcessor;
		Socket socket = channel.socket();
		socket.setReceiveBufferSize(config.getReceiveBufferSize());
		socket.setSendBufferSize(config.getSendBufferSize());
		socket.setKeepAlive(config.isKeepAlive());
		socket.setOOBInline(config.isOobInline());
		socket.setSoLinger(config.getSoLinger() >= 0, Math.max(config.getSoLinger(), 0));
		socket.setTcpNoDelay(config.isTcpNoDelay());
		if (config.getTrafficClass() != 0) {
			socket.setTrafficClass(config.getTrafficClass());
		}
	}

	public SocketChannel getChannel() {
		return channel;
	}

	/**
	 * Reads first the bytes handed back by unread, then the channel.
	 */
	public int read(ByteBuffer dst) throws IOException {
		if (unread == null) {
			return channel.read(dst);
		}
		int n = Math.min(dst.remaining(), unread.remaining());
		dst.put(unread.array(), unread.position(), n);
		unread.position(unread.position() + n);
		if (!unread.hasRemaining()) {
			unread = null;
		}
		return n;
	}

	/**
	 * Hands back the first length bytes, after any handed back before: a decoder keeps the part of
	 * a frame that has arrived until a later read event brings the rest.
	 */
	public void unread(byte[] bytes, int length) {
		ByteBuffer kept = ByteBuffer.allocate((unread == null ? 0 : unread.remaining()) + length);
		if (unread != null) {
			kept.put(unread);
		}
		kept.put(bytes, 0, length);
		kept.flip();
		unread = kept.hasRemaining() ? kept : null;
	}

	public NetioNetServer getServer() {
		return server;
	}

	public SessionConfig getConfig() {
		return config;
	}

	public NetIoProcessor getIoProcessor() {
		return ioProcessor;
	}

	public ProtocolBaseCodecFactory getProtocolCodecFactory() {
		return config.getProtocolCodecFactory();
	}

	public SelectionKey getSelectionKey() {
		return selectionKey;
	}

	public void setSelectionKey(SelectionKey selectionKey) {
		this.selectionKey = selectionKey;
	}

	public TrafficMask getTrafficMask() {
		return trafficMask;
	}

	public boolean isConnected() {
		return channel.isConnected();
	}

	public Queue<WriteRequest> getWriteRequestQueue() {
		return writeRequestQueue;
	}

	/**
	 * Queues the write and asks the processor to flush this session.
	 */
	public void addWriteRequest(WriteRequest writeRequest) {
		writeRequestQueue.add(writeRequest);
		ioProcessor.flush(this);
	}

	public boolean isScheduledForFlush() {
		return scheduledForFlush.get();
	}

	/**
	 * Returns whether the flag changed: true only for the call that sets it, and always when
	 * clearing.
	 */
	public boolean setScheduledForFlush(boolean flag) {
		if (flag) {
			return scheduledForFlush.compareAndSet(false, true);
		}
		scheduledForFlush.set(false);
		return true;
	}

	public synchronized void increaseWrittenBytes(int increment) {
		if (increment > 0) {
			writtenBytes += increment;
			lastWriteTime = System.currentTimeMillis();
		}
	}

	public synchronized void increaseWrittenMessages() {
		writtenMessages++;
	}

	/**
	 * The decoders read the channel themselves, so no read time is kept.
	 */
	public long getLastReadTime() {
		return 0L;
	}

	public synchronized long getLastWriteTime() {
		return lastWriteTime;
	}

	public synchronized long getLastIoTime() {
		return lastWriteTime;
	}

	public long getIdleTimeInMillis(IdleStatus status) {
		return 0L;
	}

	public long getWriteTimeoutInMillis() {
		return 0L;
	}

	public synchronized long getLastIdleTime(IdleStatus status) {
		return lastIdleTimes[status.ordinal()];
	}

	/**
	 * Records when the session was last found idle; nothing reads a count, so none is kept.
	 */
	public synchronized void increaseIdleCount(IdleStatus status) {
		lastIdleTimes[status.ordinal()] = System.currentTimeMillis();
	}
}

/*
 * Counts and logs MINA session events as they pass through the filter chain, and forwards each
 * event unchanged to the next filter. The seven counters are static, so every instance and every
 * session adds to the same totals. logOutput prints the totals in one line and retSetLogState sets
 * them back to zero; calling the two in that order gives per-interval figures. Idle, exception,
 * received and sent events are counted only when the matching SessionLog level is enabled for the
 * session, while created, opened and closed events are counted every time.
 */
package com.jalvadex.netframework.log;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.util.SessionLog;

/**
 * {@link IoFilter} 事件设置 日志打印
 */
public class PrefLogFilter extends IoFilterAdapter implements IPrefLogAccept{
	public static final String PREFIX = SessionLog.PREFIX;
	public static final String LOGGER = SessionLog.LOGGER;

	/**
	 * AtomicInteger stops concurrent I/O threads from losing increments; each counter is shared by
	 * all filter instances.
	 */
	private static final AtomicInteger createdCount = new AtomicInteger();

	private static final AtomicInteger openedCount = new AtomicInteger();

	private static final AtomicInteger closedCount = new AtomicInteger();

	private static final AtomicInteger idleCount = new AtomicInteger();

	private static final AtomicInteger exceptCount = new AtomicInteger();

	private static final AtomicInteger reveivedCount = new AtomicInteger();

	private static final AtomicInteger sendCount = new AtomicInteger();

	private static final Logger logger = Logger.getLogger(PrefLogFilter.class);

	@Override
	public void retSetLogState() {
		// The counters are cleared one at a time, not in a single atomic step.
		createdCount.set(0);
		openedCount.set(0);
		closedCount.set(0);
		idleCount.set(0);
		exceptCount.set(0);
		reveivedCount.set(0);
		sendCount.set(0);
	}

	@Override
	public void logOutput() {
		// Each AtomicInteger is appended through its toString, which gives its current value.
		// Events can still arrive while the line is built, so the values are read one by one.
		logger.info("pref :{created:[ " + createdCount + " ]opened:[ " + openedCount + " ]closed:[ "
				+ closedCount + " ]idled:[ " + idleCount + " ]exception:[ " + exceptCount + " ]received:[ "
				+ reveivedCount + " ]send:[ " + sendCount + " ]}");
	}

	@Override
	public void sessionCreated(NextFilter nextFilter, IoSession session) {
		SessionLog.info(session, "CREATED");
		createdCount.incrementAndGet();
		nextFilter.sessionCreated(session);
	}

	@Override
	public void sessionOpened(NextFilter nextFilter, IoSession session) {
		SessionLog.info(session, "OPENED");
		openedCount.incrementAndGet();
		nextFilter.sessionOpened(session);
	}

	@Override
	public void sessionClosed(NextFilter nextFilter, IoSession session) {
		SessionLog.info(session, "CLOSED");
		closedCount.incrementAndGet();
		nextFilter.sessionClosed(session);
	}

	@Override
	public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) {
		// With info logging off for this session, the idle event is still forwarded but not
		// counted.
		if (SessionLog.isInfoEnabled(session)) {
			idleCount.incrementAndGet();
			SessionLog.info(session, "IDLE: " + status);
		}

		nextFilter.sessionIdle(session, status);
	}

	@Override
	public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) {
		// The exception is counted only when warn logging is enabled for the session; it is
		// forwarded either way.
		if (SessionLog.isWarnEnabled(session)) {
			exceptCount.incrementAndGet();
			SessionLog.warn(session, "EXCEPTION:", cause);
			System.out.println("EXCEPTION********:" + cause.getStackTrace());
			cause.printStackTrace();
		}

		nextFilter.exceptionCaught(session, cause);
	}

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) {
		// The received count follows the same info-level rule as idle events.
		if (SessionLog.isInfoEnabled(session)) {
			reveivedCount.incrementAndGet();
			SessionLog.info(session, "RECEIVED: " + message);
		}

		nextFilter.messageReceived(session, message);
	}

	@Override
	public void messageSent(NextFilter nextFilter, IoSession session, Object message) {
		// Sent messages are counted here, not in filterWrite, so only writes that complete are
		// counted.
		if (SessionLog.isInfoEnabled(session)) {
			sendCount.incrementAndGet();
			SessionLog.info(session, "SENT: " + message);
		}

		nextFilter.messageSent(session, message);
	}

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) {
		// Write requests are logged but never counted.
		if (SessionLog.isInfoEnabled(session)) {
			SessionLog.info(session, "WRITE: " + writeRequest);
		}

		nextFilter.filterWrite(session, writeRequest);
	}

	@Override
	public void filterClose(NextFilter nextFilter, IoSession session) throws Exception {
		// Close requests are logged every time but not counted; closedCount is driven by
		// sessionClosed.
		SessionLog.info(session, "CLOSE");
		nextFilter.filterClose(session);
	}

}

package com.jalvadex.netframework.log;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.slf4j.helpers.MessageFormatter;

/**
 * MINA filter that logs session events through log4j and counts them. The counters are static, so
 * they sum over every instance and a reset clears them for all instances at once.
 */
public class Log4jFilter extends IoFilterAdapter implements IPrefLogAccept {

	private static final AtomicInteger createdCount = new AtomicInteger();
	private static final AtomicInteger openedCount = new AtomicInteger();
	private static final AtomicInteger closedCount = new AtomicInteger();
	private static final AtomicInteger idleCount = new AtomicInteger();
	private static final AtomicInteger exceptCount = new AtomicInteger();
	private static final AtomicInteger receivedCount = new AtomicInteger();
	private static final AtomicInteger sendCount = new AtomicInteger();

	private final String name;
	private final Logger logger;
	private Level exceptionCaughtLevel = Level.WARN;
	private Level messageSentLevel = Level.INFO;
	private Level messageReceivedLevel = Level.INFO;
	private Level sessionCreatedLevel = Level.INFO;
	private Level sessionOpenedLevel = Level.INFO;
	private Level sessionIdleLevel = Level.INFO;
	private Level sessionClosedLevel = Level.INFO;

	/**
	 * Create a new instance of LogFilter
	 * 
	 * @param logger
	 */
	public Log4jFilter(Logger logger) {
		this.logger = logger;
		// The filter name is taken from the logger, so logger must not be null.
		this.name = logger.getName();
	}

	/**
	 * Get the name of the filter
	 */
	public String getName() {
		return name;
	}

	/**
	 * Log a message at the correct level
	 * 
	 */
	private void log(Level eventLevel, String message, Throwable cause) {
		// TRACE is matched by identity before the threshold checks. A level below all three
		// thresholds, such as DEBUG, logs nothing.
		if (eventLevel == Level.TRACE) {
			logger.trace(message, cause);
		} else if (eventLevel.isGreaterOrEqual(Level.ERROR)) {
			logger.error(message, cause);
		} else if (eventLevel.isGreaterOrEqual(Level.WARN)) {
			logger.warn(message, cause);
		} else if (eventLevel.isGreaterOrEqual(Level.INFO)) {
			logger.info(message, cause);
		}
	}

	/**
	 * Log a message at the correct level
	 * 
	 */
	private void log(Level eventLevel, String message, Object param) {

		// The {} is replaced by the parameter, e.g. "RECEIVED: {}" with message m gives "RECEIVED:
		// " followed by m's text.
		String msgStr = MessageFormatter.format(message, param);

		if (eventLevel == Level.TRACE) {
			// name is passed as the caller class name, which log4j uses to locate the calling
			// class.
			logger.log(name, Level.TRACE, msgStr, null);
		} else if (eventLevel.isGreaterOrEqual(Level.ERROR)) {
			logger.log(name, Level.ERROR, msgStr, null);
		} else if (eventLevel.isGreaterOrEqual(Level.WARN)) {
			logger.log(name, Level.WARN, msgStr, null);
		} else if (eventLevel.isGreaterOrEqual(Level.INFO)) {
			logger.log(name, Level.INFO, msgStr, null);
		}
	}

	/**
	 * Log a message at the correct level
	 * 
	 */
	private void log(Level eventLevel, String message) {
		if (eventLevel == Level.TRACE) {
			logger.trace(message);
		} else if (eventLevel.isGreaterOrEqual(Level.ERROR)) {
			logger.error(message);
		} else if (eventLevel.isGreaterOrEqual(Level.WARN)) {
			logger.warn(message);
		} else if (eventLevel.isGreaterOrEqual(Level.INFO)) {
			logger.info(message);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void exceptionCaught(NextFilter nextFilter, IoSession session,
			Throwable cause) throws Exception {
		log(exceptionCaughtLevel, "EXCEPTION:", cause);
		exceptCount.incrementAndGet();
		nextFilter.exceptionCaught(session, cause);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session,
			Object message) throws Exception {
		// Each handler logs, bumps its counter, then forwards. If logging throws, the event does
		// not reach the next filter and the counter is not bumped.
		log(messageReceivedLevel, "RECEIVED: {}", message);
		receivedCount.incrementAndGet();
		nextFilter.messageReceived(session, message);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void messageSent(NextFilter nextFilter, IoSession session,
			Object message) throws Exception {
		// toString is called directly, so a null message throws before anything is logged.
		log(messageSentLevel, "SENT: {}", message.toString());
		sendCount.incrementAndGet();
		nextFilter.messageSent(session, message);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sessionCreated(NextFilter nextFilter, IoSession session)
			throws Exception {

		log(sessionCreatedLevel, "CREATED");
		createdCount.incrementAndGet();
		nextFilter.sessionCreated(session);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sessionOpened(NextFilter nextFilter, IoSession session)
			throws Exception {

		log(sessionOpenedLevel, "OPENED");
		openedCount.incrementAndGet();
		nextFilter.sessionOpened(session);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sessionIdle(NextFilter nextFilter, IoSession session,
			IdleStatus status) throws Exception {
		log(sessionIdleLevel, "IDLE");
		idleCount.incrementAndGet();
		nextFilter.sessionIdle(session, status);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sessionClosed(NextFilter nextFilter, IoSession session)
			throws Exception {
		log(sessionClosedLevel, "CLOSED");
		closedCount.incrementAndGet();
		nextFilter.sessionClosed(session);
	}

	/**
	 * Sets the log level associated to the ExceptionCaught event.
	 * 
	 * @param level
	 *            The level for this event
	 */
	public void setExceptionCaughtLoglevel(Level level) {
		// Level fields are plain and unsynchronized; set them before the filter handles traffic so
		// every thread sees the new value.
		exceptionCaughtLevel = level;
	}

	/**
	 * @return the exceptionCaughtLevel
	 */
	public Level getExceptionCaughtLoglevel() {
		return exceptionCaughtLevel;
	}

	/**
	 * Sets the log level associated to the MessageReceived event.
	 * 
	 * @param level
	 *            The level for this event
	 */
	public void setMessageReceivedLoglevel(Level level) {
		messageReceivedLevel = level;
	}

	/**
	 * @return the messageReceivedLevel
	 */
	public Level getMessageReceivedLoglevel() {
		return messageReceivedLevel;
	}

	/**
	 * Sets the log level associated to the MessageSent event.
	 * 
	 * @param level
	 *            The level for this event
	 */
	public void setMessageSentLoglevel(Level level) {
		messageSentLevel = level;
	}

	/**
	 * @return the messageSentLevel
	 */
	public Level getMessageSentLoglevel() {
		return messageSentLevel;
	}

	/**
	 * Sets the log level associated to the SessionCreated event.
	 * 
	 * @param level
	 *            The level for this event
	 */
	public void setSessionCreatedLoglevel(Level level) {
		sessionCreatedLevel = level;
	}

	/**
	 * @return the sessionCreatedLevel
	 */
	public Level getSessionCreatedLoglevel() {
		return sessionCreatedLevel;
	}

	/**
	 * Sets the log level associated to the SessionOpened event.
	 * 
	 * @param level
	 *            The level for this event
	 */
	public void setSessionOpenedLoglevel(Level level) {
		sessionOpenedLevel = level;
	}

	/**
	 * @return the sessionOpenedLevel
	 */
	public Level getSessionOpenedLoglevel() {
		return sessionOpenedLevel;
	}

	/**
	 * Sets the log level associated to the SessionIdle event.
	 * 
	 * @param level
	 *            The level for this event
	 */
	public void setSessionIdleLoglevel(Level level) {
		sessionIdleLevel = level;
	}

	/**
	 * @return the sessionIdleLevel
	 */
	public Level getSessionIdleLoglevel() {
		return sessionIdleLevel;
	}

	/**
	 * Sets the log level associated to the SessionClosed event.
	 * 
	 * @param level
	 *            The level for this event
	 */
	public void setSessionClosedLoglevel(Level level) {
		sessionClosedLevel = level;
	}

	/**
	 * @return the sessionClosedLevel
	 */
	public Level getSessionClosedLoglevel() {
		return sessionClosedLevel;
	}

	/**
	 * Counters are read one at a time, so a snapshot taken under traffic need not be consistent
	 * across fields. Entries follow each other with no separator, e.g. created:[ 3 ]opened:[ 3 ].
	 */
	private String getPrefData() {

		StringBuilder sb = new StringBuilder();

		sb.append("created:[ " + createdCount + " ]");
		sb.append("opened:[ " + openedCount + " ]");
		sb.append("closed:[ " + closedCount + " ]");
		sb.append("idled:[ " + idleCount + " ]");
		sb.append("exception:[ " + exceptCount + " ]");
		sb.append("received:[ " + receivedCount + " ]");
		sb.append("send:[ " + sendCount + " ]");

		return sb.toString();
	}

	@Override
	public void logOutput() {
		// Always written at info, whatever the per-event levels are set to.
		logger.info("pref :{" + getPrefData() + "}");
	}

	@Override
	public void retSetLogState() {
		createdCount.set(0);
		openedCount.set(0);
		closedCount.set(0);
		idleCount.set(0);
		exceptCount.set(0);
		receivedCount.set(0);
		sendCount.set(0);
	}

}

package com.jalvadex.netframework.log;

import org.apache.log4j.Logger;
import org.apache.mina.common.IoSession;

/**
 * The key log of a session: a log4j logger named after the session's handler and a prefix with
 * the remote address, both kept as session attributes.
 */
public class KeySessionLog {

	public static final String PREFIX = KeySessionLog.class.getName() + ".prefix";

	public static final String LOGGER = KeySessionLog.class.getName() + ".logger";

	public static boolean isInfoEnabled(IoSession session) {
		return getLogger(session).isInfoEnabled();
	}

	public static boolean isWarnEnabled(IoSession session) {
		return getLogger(session).isEnabledFor(org.apache.log4j.Level.WARN);
	}

	public static void info(IoSession session, String message) {
		getLogger(session).info(session.getAttribute(PREFIX) + message);
	}

	private static Logger getLogger(IoSession session) {
		Logger logger = (Logger) session.getAttribute(LOGGER);
		if (logger == null) {
			logger = Logger.getLogger(session.getHandler().getClass());
			if (session.getAttribute(PREFIX) == null) {
				session.setAttribute(PREFIX, "[" + session.getRemoteAddress() + "] ");
			}
			session.setAttribute(LOGGER, logger);
		}
		return logger;
	}
}

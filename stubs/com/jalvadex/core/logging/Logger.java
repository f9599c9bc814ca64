package com.jalvadex.core.logging;

/**
 * Stand-in for the maker's logging facade (not served by any registry). It hands every call on to
 * log4j: log and error go to the log4j logger named by their first argument, the trace calls to
 * this logger's own log4j logger, a business module written as a "[module] " prefix.
 */
public class Logger {

	private final org.apache.log4j.Logger log;

	public Logger(String name) {
		this.log = org.apache.log4j.Logger.getLogger(name);
	}

	public void log(String loggerName, String message) {
		org.apache.log4j.Logger.getLogger(loggerName).info(message);
	}

	public void error(String loggerName, String message) {
		org.apache.log4j.Logger.getLogger(loggerName).error(message);
	}

	public void error(String loggerName, String message, Throwable t) {
		org.apache.log4j.Logger.getLogger(loggerName).error(message, t);
	}

	public void debugTrace(String message) {
		log.debug(message);
	}

	public void debugTrace(String busiModule, String message) {
		log.debug("[" + busiModule + "] " + message);
	}

	public void infoTrace(int uin, String remoteIp, int port, String busiName, String message) {
		log.info("[" + busiName + "] uin:" + uin + " " + remoteIp + ":" + port + " " + message);
	}

	public void infoTrace(String busiName, String message, String source) {
		log.info("[" + busiName + "] " + message + " (" + source + ")");
	}

	public void errorTrace(String message) {
		log.error(message);
	}

	public void errorTrace(String message, Throwable t) {
		log.error(message, t);
	}

	public void errorTrace(String errorCode, String errorDesc) {
		log.error(errorCode + " " + errorDesc);
	}

	public void errorTrace(String busiModule, String errorCode, String errorDesc) {
		log.error("[" + busiModule + "] " + errorCode + " " + errorDesc);
	}

	public void errorTrace(String errorCode, String errorDesc, Throwable t) {
		log.error(errorCode + " " + errorDesc, t);
	}

	public void errorTrace(String busiModule, String errorCode, String errorDesc, Throwable t) {
		log.error("[" + busiModule + "] " + errorCode + " " + errorDesc, t);
	}
}

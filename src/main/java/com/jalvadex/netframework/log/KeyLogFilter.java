/*
 * A MINA filter that passes each event it handles on to the next filter. It adds per-session log
 * lines through KeySessionLog only while info logging is enabled for that session. On receive it
 * logs the command in hex with the serial number. On send it builds a key from the remote address,
 * adjusted command and serial number, logs the session attribute stored under that key, and then
 * removes the attribute with the key it built.
 */
package com.jalvadex.netframework.log;

import com.jalvadex.netframework.kernal.NetMessage;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

public class KeyLogFilter extends IoFilterAdapter {

	public static final String PREFIX = KeySessionLog.PREFIX;
	
	public static final String RECEIVEDTIME = "RECEIVEDTIME";
	
	public static final String LOGGER = KeySessionLog.LOGGER;

	public void sessionCreated(NextFilter nextFilter, IoSession session) {
		nextFilter.sessionCreated(session);
	}

	public void sessionOpened(NextFilter nextFilter, IoSession session) {
		nextFilter.sessionOpened(session);
	}

	public void sessionClosed(NextFilter nextFilter, IoSession session) {
		nextFilter.sessionClosed(session);
	}

	public void sessionIdle(NextFilter nextFilter, IoSession session,
			IdleStatus status) {
		if (KeySessionLog.isInfoEnabled(session)) {
		}
		nextFilter.sessionIdle(session, status);
	}

	public void exceptionCaught(NextFilter nextFilter, IoSession session,
			Throwable cause) {
		if (KeySessionLog.isWarnEnabled(session)) {
		}
		nextFilter.exceptionCaught(session, cause);
	}

	public void messageReceived(NextFilter nextFilter, IoSession session,
			Object message) {
		if (KeySessionLog.isInfoEnabled(session)) {
			// Casts without a check, so a message that is not a NetMessage throws
			// ClassCastException while info logging is on.
			NetMessage msg = (NetMessage) message;

			KeySessionLog.info(session, "NET_SENT DECODE　OK 0x"
					+ Long.toHexString(msg.getPkgHead().getDwCommand()) + "|"
					+ msg.getPkgHead().getDwSerialNo());
		}

		nextFilter.messageReceived(session, message);
	}

	public void messageSent(NextFilter nextFilter, IoSession session,
			Object message) {

		// Starts empty and is filled only when info logging is enabled.
		String key = "";
		if (KeySessionLog.isInfoEnabled(session)) {
			try {
				NetMessage msg = (NetMessage) message;
				// Key format is remoteAddress|command-28672|serial; for example, command 28673
				// with serial 5 yields the remote address followed by |1|5.
				key = session.getRemoteAddress().toString()
						+ "|"
						+ (msg.getPkgHead().getDwCommand() - 28672L)
						+ "|" + msg.getPkgHead().getDwSerialNo();
				KeySessionLog.info(session, "NET_SENT start:" + key);
				// A missing attribute makes toString throw, and the catch turns that into a
				// NET_SENT ERROR line.
				KeySessionLog.info(session, session.getAttribute(key).toString());
			} catch (Exception ex) {
				KeySessionLog.info(session, "NET_SENT ERROR");
			}
		}

		// Runs outside the info check, using whatever key was built above.
		session.removeAttribute(key);

		nextFilter.messageSent(session, message);
	}

	public void filterWrite(NextFilter nextFilter, IoSession session,
			WriteRequest writeRequest) {
		if (KeySessionLog.isInfoEnabled(session)) {
		}
		nextFilter.filterWrite(session, writeRequest);
	}

	public void filterClose(NextFilter nextFilter, IoSession session)
			throws Exception {
		nextFilter.filterClose(session);
	}

}

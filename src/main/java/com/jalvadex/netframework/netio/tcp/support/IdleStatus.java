package com.jalvadex.netframework.netio.tcp.support;

/**
 * Which side of a session has been idle.
 */
public enum IdleStatus {
	READER_IDLE, WRITER_IDLE, BOTH_IDLE
}

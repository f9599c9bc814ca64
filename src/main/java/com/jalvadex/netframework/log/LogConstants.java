/*
 * Defines string keys for per-request timing and tracing data. These cover receive time, decode
 * start and end, wait-for-work times and count, worker ids, sequence number and command, plus the
 * flag name isNeedPackagePrefLog.
 */
package com.jalvadex.netframework.log;

/**
 * LOG项常量定义
 * 
 *
 */
public class LogConstants {
	/**
	 * Same value as KeyLogFilter.RECEIVEDTIME, so both constants name one key.
	 */
	public static final String RECEIVEDTIME = "RECEIVEDTIME";
	public static final String STARTDECODETIME = "STARTDECODETIME";
	public static final String ENDDECODETIME = "ENDDECODETIME";
	public static final String STARTWAITEFORWORKTIME = "STARTWAITEFORWORKTIME";
	public static final String ENDWAITEFORWORKTIME = "ENDWAITEFORWORKTIME";
	public static final String WAITEFORWORKCOUNT = "WAITEFORWORKCOUNT";
	public static final String WRORKCONSUMERTIME = "WRORKCONSUMERTIME";
	public static final String NETFRAMRORKSEQNO = "NETFRAMRORKSEQNO";
	public static final String NETFRAMRORKCMD = "NETFRAMRORKCMD";
	public static final String NEEDLOG = "isNeedPackagePrefLog";
	public static final String DECODEWORKID = "DECODEWORKID";
	public static final String SERVICEWORKID = "SERVICEWORKID";
	public static final String ENCODEWORKID = "ENCODEWORKID";
}

/*
 * Holds four mutable integer report IDs, each starting at zero; ItilHepler reports only IDs above
 * zero.
 */
package com.jalvadex.netframework.itil;

/**
 * Itil的数字签名定义
 * 
 *
 */
public final class ItilFigure {
	public static int receiveItilid = 0;
	public static int sendItilid = 0;
	public static int netErrorItilid = 0;
	public static int serviceErrorItilid = 0;
}

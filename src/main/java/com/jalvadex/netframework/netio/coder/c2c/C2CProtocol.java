/*
 * Frame markers shared by the C2C coders, plus the heartbeat command number.
 */
package com.jalvadex.netframework.netio.coder.c2c;

public class C2CProtocol {

	public static final short __STX__ = (short) 0x55AA;
	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	public static final long HEART_PULSE = 0xF0000000l;

}

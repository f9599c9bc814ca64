/*
 * Decoder contract: each decode call tries to read one frame from the session and returns 0, or a
 * negative code on failure.
 */
package com.jalvadex.netframework.netio.coder;

import com.jalvadex.netframework.netio.tcp.support.NetSession;

public interface ProtocolDecoder {

	/** 0: 没数据 **/
	public static final int NO_DATA = 0;

	/** -2: 包头错误 **/
	public static final int ERROR_HEADER = -2;

	/** -3: 包体长度错误 **/
	public static final int ERROR_BODY = -3;

	/** -4: 解码前后面字节错误 **/
	public static final int ERROR_STX = -4;

	/** -4: 解码结尾处结束字错误 **/
	public static final int ERROR_ETX = -4;

	/** -4: IO异常 **/
	public static final int ERROR_IO = -4;

	/** 0: 成功 **/
	public static final int SUCESS = 0;

	int decode(NetSession session);

}

/*
 * Forwards addCanEncodeType to the mina coder facade of the same name, so callers here need not
 * import it.
 */
package com.jalvadex.netframework.common;

/**
 * 用来发送非NetMessage的消息对象，一般为自己定义的对象(如NetResponse)
 * 在用sender发送响应包之前，先调用addCanEncodeType,然后在用sender发送
 */
public class NetMessageEncoderFacade {
	public static void addCanEncodeType(Class<?> type) {
		com.jalvadex.netframework.mina.coder.common.NetMessageEncoderFacade.addCanEncodeType(type);
	}
}

/*
 * Static helpers that close socket channels, optionally cancelling their selector key first, and
 * that format an IPv4 address held in a long.
 */
package com.jalvadex.netframework.netio.util;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetUtil {
	private static transient Log logger =LogFactory.getLog(NetUtil.class);
	
	public static void closeSocket(SocketChannel socketChannel) {
		try{
			// Null and already closed channels are skipped. A pending connect is finished before
			// the close, and any exception is logged rather than thrown.
			if(socketChannel!=null && socketChannel.isOpen()){
				if (socketChannel.isConnectionPending())
					socketChannel.finishConnect();
				socketChannel.close();
				socketChannel.socket().close();
			}
		}catch(Exception e){
			logger.error("closeSocket Exception  ",e);
		}
	}
	
	public static void closeSocketAndKey(Selector selector,SocketChannel socketChannel) {
		try{
			if(socketChannel!=null && socketChannel.isOpen()){
				// Failures to cancel the key are ignored so the channel is still closed.
				try{
					if(socketChannel.keyFor(selector)!=null){
						socketChannel.keyFor(selector).cancel();
					}
				}catch(Exception e) {}
				if (socketChannel.isConnectionPending())
					socketChannel.finishConnect();
				socketChannel.close();
				socketChannel.socket().close();
			}
		}catch(Exception e){
			logger.error("closeSocketAndKey  Exception  ",e);
		}
	}
	
	public static String longToIP(long longIP) {

		StringBuffer sb = new StringBuffer("");

		// Expects the address in the low 32 bits, high octet first; for example, 0xC0A80101 gives
		// 192.168.1.1.
		sb.append(String.valueOf((longIP >>> 24)));

		sb.append(".");

		sb.append(String.valueOf((longIP & 0x00FFFFFF) >>> 16));

		sb.append(".");

		sb.append(String.valueOf((longIP & 0x0000FFFF) >>> 8));

		sb.append(".");

		sb.append(String.valueOf((longIP & 0x000000FF)));

		return sb.toString();

	}
}

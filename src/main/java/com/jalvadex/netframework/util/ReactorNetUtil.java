package com.jalvadex.netframework.util;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class ReactorNetUtil {


	/**
	 * <pre>
	 *  close socket
	 * </pre>
	 * 
	 * @param socketChannel
	 */
	public static void closeSocket(SocketChannel socketChannel) {
		// Any failure while closing is ignored, so this method never throws.
		try {
			if (socketChannel != null && socketChannel.isOpen()) {
				if (socketChannel.isConnectionPending())
					socketChannel.finishConnect();
				socketChannel.close();
				socketChannel.socket().close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * <pre>
	 *  close socket and key
	 * </pre>
	 * 
	 * @param key
	 */
	public static void closeSelectionKey(SelectionKey key) {
		// The channel is closed even when the acceptor has already cancelled its key.
		closeSocket((SocketChannel) key.channel());
		key.cancel();
	}

	/**
	 * <pre>
	 *  close socket and key
	 * </pre>
	 * 
	 * @param selector
	 * @param socketChannel
	 */
	public static void closeSocketAndKey(Selector selector
			, SocketChannel socketChannel) {
		try {
			if (socketChannel != null && socketChannel.isOpen()) {
				// A failure to cancel the key does not stop the channel from being closed.
				try {
					// keyFor returns null when the channel is not registered with this selector.
					if(socketChannel.keyFor(selector)!=null)
						socketChannel.keyFor(selector).cancel();
				} catch (Exception e) {
				}

				if (socketChannel.isConnectionPending())
					socketChannel.finishConnect();
				socketChannel.close();
				socketChannel.socket().close();
			}
		} catch (Exception e) {
		}
	}

	public static String longToIP(long longIP) {

		StringBuffer sb = new StringBuffer("");
		sb.append(String.valueOf((longIP >>> 24)));
		sb.append(".");
		sb.append(String.valueOf((longIP & 0x00FFFFFF) >>> 16));
		sb.append(".");
		sb.append(String.valueOf((longIP & 0x0000FFFF) >>> 8));
		sb.append(".");
		sb.append(String.valueOf(longIP & 0x000000FF));
		return sb.toString();
	}
}

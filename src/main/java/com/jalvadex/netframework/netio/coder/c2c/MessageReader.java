/*
 * Runs a selector loop that accepts connections and reads C2C frames. Each frame is a 6-byte
 * header, __STX__ plus a body length, followed by that many body bytes. A header or body that
 * arrives only in part is kept as the key's attachment, and a later read event resumes it. Each
 * complete body is flipped and handed to the server's thread pool as a MessageWriter, so the
 * selector thread never runs business code. Counters in server.netStat record accepts, reads and
 * writes.
 */
package com.jalvadex.netframework.netio.coder.c2c;

import com.jalvadex.core.logging.Logger;
import com.jalvadex.logicframework.common.logging.LoggerUtil;
import com.jalvadex.netframework.NetioNetServer;
import com.jalvadex.netframework.netio.coder.ProtocolDecoder;
import com.jalvadex.netframework.netio.tcp.support.NetSession;
import com.jalvadex.netframework.netio.util.NetUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class MessageReader implements ProtocolDecoder {

	private Logger logger = LoggerUtil.getLogger();
	/**
	 * Overwritten by decode and resumeHeader on every frame; resumeBody works on its parameter,
	 * which has the same name.
	 */
	private ByteBuffer bufferBody = null;
	private Selector selectorTcp;
	private NetioNetServer server;
	
	public MessageReader(NetioNetServer server, Selector selectorTcp) {
		this.server = server;
		this.selectorTcp = selectorTcp;
	}
	
	
	/**
	 * 选择器处理
	 */
	public void processSelector() {
		// Loops until an exception escapes select. A failure in one key is logged and the loop
		// moves on to the next key, and any key that takes more than 10 ms is logged as slow.
		try {
			while (true) {
				int selectorNum = selectorTcp.select();
				Iterator<SelectionKey> iter = selectorTcp.selectedKeys()
						.iterator();
				while (iter.hasNext()) {
					
					server.netStat.setNetRoomStat(selectorNum);
					SelectionKey key = iter.next();
					
					long time = System.currentTimeMillis();
					
					/**
					 * 此处处理连接请求,以及接收到的数据,和客户端数据返回
					 */
					try {
						handleKey(key);
					} catch (Exception e) {
						logger.error("netframework", "handleKey error!!!", e);
					}
					long finshTime = (System.currentTimeMillis() - time);
					
					if (finshTime > 10) {
						logger.log("netframework", "handleKey time out!!! Delay:"+finshTime+"ms");
					}
					
					// The selector never clears its selected-key set, so without this removal the
					// same key would be handled again after the next select.
					iter.remove();

				}
			}
		} catch (Exception e) {
			logger.error("netframework", "processSelector error!!!", e);
		}
	}
	
	
	
	/**
	 * 处理接入请求
	 * 
	 * @param key
	 * @throws IOException
	 */
	private void handleKey(SelectionKey key) throws IOException {

		if (key.isAcceptable()) {
			// 接受给定通道上的新连接，针对服务器，key.channel()为当前计算机
			ServerSocketChannel server = (ServerSocketChannel) key.channel();
			// 哪个客户端发来，得到该通道
			SocketChannel channel = server.accept();
			// The new channel must be non-blocking before it is registered with the selector.
			channel.configureBlocking(false);
			// 如果也想让该channel监听read事件，那么同样需要先注册
			channel.register(selectorTcp, SelectionKey.OP_READ);
			
			this.server.netStat.NET_SEL_A++;
			
		} else if (key.isReadable()) {
			
			long liveTime = System.currentTimeMillis();
			// 功能:为了更加直接的获得客户端数据，有时会为通道指定初始的缓冲区
			ByteBuffer buffer = (ByteBuffer) key.attachment();
			
			// Bodies under 10 bytes are rejected before any buffer is made, so a 6-byte attachment
			// can only be a partial header. A null attachment starts a new frame, and any other
			// capacity is a partial body.
			if (buffer==null) {
				decode(key,liveTime);
			}else if (buffer.capacity()==6) {
				logger.error("netframework", "attachment buffer.capacity()==6!");
				resumeHeader(key,buffer,liveTime);
			}else{
				logger.error("netframework", "attachment buffer.capacity()=="+buffer.capacity()+"!");
				resumeBody(key,buffer,liveTime);
			}
			
			this.server.netStat.NET_SEL_R++;
			
		} else if (key.isWritable()) {
			this.server.netStat.NET_SEL_W++;
		}
	}
	
	
	
	/**
	 * Returns 0 without reading; the selector path uses the overload that takes a key.
	 */
	public int decode(NetSession netBaseSession) {
		return 0;
	}
	
	/**
	 * 应用层协议解析
	 * @param key
	 * @param liveTime
	 * @return
	 */
	public int decode(SelectionKey key,long liveTime) {
		// Each buffer gets a single read here. A partial header or body is attached to the key and
		// finished by resumeHeader or resumeBody on later read events.
		try {
			
			
			SocketChannel socketChannel = (SocketChannel) key.channel();
			
			
			ByteBuffer bufferHeader = ByteBuffer.allocate(6);
			// One read only, which may fill anywhere from 0 to 6 bytes of a non-blocking channel.
			int headLenght = socketChannel.read(bufferHeader);
			
			if (headLenght<0) {
				socketChannel.close();
				key.cancel();
				return -4;
			}
			
			// Every outcome other than a dispatch returns -4, including this wait for the rest of
			// the header.
			if (headLenght<6) {
				key.attach(bufferHeader);
				logger.error("netframework", "decode headLenght<6!");
				return -4;
			}
			
			bufferHeader.flip();
			short PkgHeadSTX = bufferHeader.getShort();
			
			if (PkgHeadSTX != C2CProtocol.__STX__) {

				socketChannel.close();
				
				logger.error("netframework", "decode PkgHeadSTX != C2CProtocol.__STX__");
				return -4;
			}
			
			int bodyLength = bufferHeader.getInt();
			
			// Same 2 MiB bound as C2CMessageDecoder; a body under 10 bytes is never processed.
			if (bodyLength < 10 || bodyLength > C2CMessageDecoder.MAX_PKG_BODY_LEN) {
				socketChannel.close();
				key.cancel();
				logger.error("netframework", "decode invalid bodyLength:" + bodyLength);
				return -4;
			}
			
			// Sized exactly to bodyLength, so capacity later marks the buffer as a body and
			// position equal to capacity means it is complete.
			bufferBody = ByteBuffer.allocate(bodyLength);
			
			int readRet = socketChannel.read(bufferBody);
			if (bodyLength < 10 || readRet < bodyLength) {
				key.attach(bufferBody);
				logger.error("netframework", "decode readRet < bodyLength or bodyLength <10");
				return -4;
			}
			
			bufferBody.flip();
			
			// Flipped above so the worker reads from index 0 up to the limit.
			server.threadPoolExec.execute(new MessageWriter(server, socketChannel, bufferBody, liveTime));
			
			return 0;
		}catch (Exception e) {
			logger.error("netframework","decode read packe error!", e );
			NetUtil.closeSocket((SocketChannel) key.channel());
		}
		
		return -4;
	}
	
	
	/**
	 * Continues a header attached by an earlier read. Completeness is judged by the buffer's
	 * position, which counts bytes from every read, not by this read's count; for example, 2 bytes
	 * earlier and 4 now leave the position at 6.
	 */
	public int resumeHeader(SelectionKey key,ByteBuffer bufferHeader,long liveTime) {
		try {
			
			SocketChannel socketChannel = (SocketChannel) key.channel();
			int headLenght = socketChannel.read(bufferHeader);
			
			if (headLenght<0) {
				socketChannel.close();
				key.cancel();
				return -4;
			}
			
			if (bufferHeader.position()<6) {
				key.attach(bufferHeader);
				logger.error("netframework", "decode headLenght<6!");
				return -4;
			}
			
			bufferHeader.flip();
			
			short PkgHeadSTX = bufferHeader.getShort();
			
			if (PkgHeadSTX != C2CProtocol.__STX__) {

				socketChannel.close();
				
				logger.error("netframework", "decode_1 PkgHeadSTX != C2CProtocol.__STX__");
				return -4;
			}
			
			int bodyLength = bufferHeader.getInt();
			
			if (bodyLength < 10 || bodyLength > C2CMessageDecoder.MAX_PKG_BODY_LEN) {
				socketChannel.close();
				key.cancel();
				logger.error("netframework", "decode_1 invalid bodyLength:" + bodyLength);
				return -4;
			}
			
			bufferBody = ByteBuffer.allocate(bodyLength);
			
			int readRet = socketChannel.read(bufferBody);
			
			if (bodyLength < 10 || readRet < bodyLength) {
				key.attach(bufferBody);
				logger.error("netframework", "decode_1 readRet < bodyLength or bodyLength <10");
				return -4;
			}
			
			// 包已读完，下次读事件重新从包头开始
			key.attach(null);
			
			bufferBody.flip();
			
			server.threadPoolExec.execute(new MessageWriter(server, socketChannel, bufferBody, liveTime));
			
			
			return 0;
		}catch (Exception e) {
			
			logger.error("netframework","decode_1 read packe error!", e );
			NetUtil.closeSocket((SocketChannel) key.channel());
			
		}
		return -4;
	}
	
	/**
	 * The buffer's capacity is the declared body length. For a 300-byte body with 120 bytes
	 * already read, a read of 180 brings the position to 300 and the body is dispatched, while a
	 * smaller read re-attaches it and waits.
	 */
	public int resumeBody(SelectionKey key,ByteBuffer bufferBody,long liveTime) {
		try {
			SocketChannel socketChannel = (SocketChannel) key.channel();
			
			long bodyLength = bufferBody.capacity();
			
			int	readRet = socketChannel.read(bufferBody);
			
			if (readRet<0) {
				socketChannel.close();
				key.cancel();
				return -4;
			}
			
			if ( bodyLength < 10 || bufferBody.position() < bodyLength) {
				key.attach(bufferBody);
				logger.error("netframework", "decode_2 readRet < bodyLength or bodyLength <10 readRet:"+readRet);
				return -4;
			}
			
			// 包已读完，下次读事件重新从包头开始
			key.attach(null);
			
			bufferBody.flip();
			
			server.threadPoolExec.execute(new MessageWriter(server, socketChannel, bufferBody, liveTime));
			
			return 0;
		}catch (Exception e) {
			
			logger.error("netframework","decode_2 read packe error!", e );
			NetUtil.closeSocket((SocketChannel) key.channel());
			
		}
		return -4;
	}

}

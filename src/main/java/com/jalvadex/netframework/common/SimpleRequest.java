/*
 * Carries one request, either as a raw framed body or as a NetMessage a decoder already built.
 * getNetMessage returns the wrapped message if present; otherwise it checks the STX/ETX framing,
 * reads a BSPkgHead, maps its command to a class through ReqAndBusinessMap, then instantiates it
 * and unserializes the rest. Heartbeats and failures yield null.
 */
package com.jalvadex.netframework.common;

import com.jalvadex.component.c2cplatform.BSPkgHead;
import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.netframework.kernal.ReqAndBusinessMap;
import com.jalvadex.util.io.ByteStream;

import java.util.logging.Logger;

public class SimpleRequest {
	private static Logger logger = Logger.getLogger("netframework_error");
	private final byte STX = 0x02;
	private final byte ETX = 0x03;
	private final long _heart_pulse = 0xf0000000L;
	private long bornTime = System.currentTimeMillis();
	
	 public int netSeqNo;
	 public int bodySize;
	 public byte[] body;
	private NetMessage netMessage;

	public SimpleRequest() {
	}

	/**
	 * Wraps a message that a decoder has already built, as the BOSS decoder does.
	 */
	public SimpleRequest(NetMessage netMessage) {
		this.netMessage = netMessage;
	}

	/**
	 * Gets the value of the netSeqNo property.
	 * 
	 */
	public int getNetSeqNo() {
		return netSeqNo;
	}

	/**
	 * Sets the value of the netSeqNo property.
	 * 
	 */
	public void setNetSeqNo(int value) {
		this.netSeqNo = value;
	}

	/**
	 * Gets the value of the body property.
	 * 
	 */
	public byte[] getBody() {
		return body;
	}

	/**
	 * Sets the value of the body property.
	 * 
	 */
	public void setBody(byte[] value) {
		this.body = value;
	}
	public NetMessage getNetMessage(){
		if (netMessage != null) {
			return netMessage;
		}
		long threadId = Thread.currentThread().getId();
		// Rejects a body that is null, shorter than 3 bytes, differs in length from bodySize, or
		// is not framed by STX and ETX; the length tests run first, so body[bodySize - 1] is never
		// out of range.
		if (body==null||body.length!=bodySize||bodySize<3 || body[0] != STX || body[bodySize - 1] != ETX)
		{
			logger.info("TID: " + threadId + " NET_SERIALIZE_ERROR: package error " );
			return null;
		}
		BSPkgHead ph = new BSPkgHead();
		ByteStream bs= new ByteStream();
		bs.resetBuffer(body,bodySize);
		try {
			// 跳过起始字节STX
		    bs.popByte();
			ph.UnSerialize(bs);
			// A heartbeat returns null without a log line, the same value that errors return.
			if (_heart_pulse == ph.getDwCommand())
			{
				return null;
			}

			Class<?> s=ReqAndBusinessMap.getRequestClazz(ph.getDwCommand());
			if(s==null){
				logger.info("TID: " + threadId + " NET_SERIALIZE_ERROR: 命令号： " + Long.toHexString(ph.getDwCommand()) + "  没有在服务器里注册!");
					return null;
			}
			else{
				// Needs an accessible no-argument constructor; instantiation exceptions fall to
				// the catch below and yield null.
				NetMessage req = (NetMessage)s.newInstance();
				if (req == null)
				{
					return null;
				}
				req.unSerialize(bs);
				req.setPkgHead(ph);
				return req;
			}

		} catch (Exception e) {
			logger.info("TID: " + threadId + " NET_SERIALIZE_ERROR: " + e.getLocalizedMessage());
			return null;
		}
		
		
	}
	
	/**
	 * Milliseconds since this object was constructed.
	 */
	public long getLiveTime() {
		return System.currentTimeMillis() - bornTime;
	}
	
}

/*
 * Runs on the server's thread pool and handles one frame body. It checks the STX and ETX markers,
 * reads the package head, ignores heartbeats and builds the request class registered for the
 * command. A request that has waited longer than its business's threshold since the read event is
 * dropped without a reply. Otherwise the business method is called, and the reply is framed the
 * same way C2CMessageEncoder frames messages and written straight to the channel. Queue time and
 * processing time go to server.netStat.
 */
package com.jalvadex.netframework.netio.coder.c2c;

import com.jalvadex.component.c2cplatform.BSPkgHead;
import com.jalvadex.core.logging.Logger;
import com.jalvadex.logicframework.common.logging.LoggerUtil;
import com.jalvadex.netframework.NetioNetServer;
import com.jalvadex.netframework.kernal.NetBusiness;
import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.netframework.kernal.ReqAndBusinessMap;
import com.jalvadex.util.io.ByteStream;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class MessageWriter implements Runnable {

	private Logger logger = LoggerUtil.getLogger();
	
	private NetioNetServer server;
	private SocketChannel socketChannel;
	private ByteBuffer bufferBody = null;
	/**
	 * Time in milliseconds at which the read event began; the queue time is measured from it.
	 */
	private long liveTime;
	
	public MessageWriter(NetioNetServer server,SocketChannel socketChannel, ByteBuffer bufferBody, long liveTime) {
		super();
		this.server = server;
		this.socketChannel = socketChannel;
		this.bufferBody = bufferBody;
		this.liveTime = liveTime;
	}

	public void run() {
		try {
			
			ByteStream bs = getBodyByteStream(bufferBody);
			BSPkgHead bsPkgHead = new BSPkgHead();
			bsPkgHead.UnSerialize(bs);
			// Heartbeats return before any time statistics are recorded.
			if (C2CProtocol.HEART_PULSE == bsPkgHead.getDwCommand()) {
				logger.log("netframework", "MessageWriter C2CProtocol.HEART_PULSE!");
				return ;
			}
			
			Class<?> s = ReqAndBusinessMap
					.getRequestClazz(bsPkgHead.getDwCommand());
			
			if (s == null) {
				logger.error("netframework","命令号： "
						+ Long.toHexString(bsPkgHead.getDwCommand())
						+ " 没有在服务器里注册!");
				return;
			}

			NetMessage req = (NetMessage) s.newInstance();

			if (req != null) {
				req.unSerialize(bs);
				req.setPkgHead(bsPkgHead);
			}
			
			// Covers the pool queue and the decoding. For example, liveTime 1000 and a current
			// time of 1250 give 250 ms; with a threshold of 200, the request is dropped below.
			long finshTime = (System.currentTimeMillis() - liveTime);
			
			server.netStat.addQueueTimeStat(finshTime);
			
			long proccessTime = System.currentTimeMillis();
			
			NetBusiness business = ReqAndBusinessMap.getRequestBusinessImpl(req.getCmdId());
			if (business==null) {
				logger.error("netframework","命令号： "
						+ Long.toHexString(bsPkgHead.getDwCommand())
						+ " 没有在服务器里注册!");
			} else {
			
				if (finshTime>business.getSnowslideThresold()) {
					logger.log("netframework", "[write][overload][liveTime>"+business.getSnowslideThresold()+"ms is:"+finshTime+"ms cmdid:"+req.getCmdId()+" ip:"+socketChannel.toString()+"]");
					return ;
				}
				
				// The business and method are looked up by the request's getCmdId, not by the
				// head's command.
				NetMessage response = (NetMessage)business.callMethod(ReqAndBusinessMap.getRequestMehodName(req.getCmdId()), ReqAndBusinessMap.getRequestClazz(req.getCmdId()), req);
				
				if (response==null) {
					logger.log("netframework", "NetMessage response is null!");
					return ;
				}
				
				// The reply reuses the request's head, so outPutMessage derives the reply command
				// from the request command, and the reply keeps the request's sequence number.
				response.setPkgHead(bsPkgHead);
				response.setNetSeqNo(req.getNetSeqNo());
				outPutMessage(response);
			}
			
			long delayTime = System.currentTimeMillis() - proccessTime;
			
			if (delayTime>1000) {
				logger.log("netframework", "[write][delayTime>1000ms is:"+delayTime+"ms cmdid:"+req.getCmdId()+" ip:"+socketChannel.toString()+"]");
			}
			
			server.netStat.addProcessTimeStat(delayTime);
			
		} catch (Exception e) {
			
				logger.error("netframework","!!", e );
		
		}
	}

	
	private ByteStream getBodyByteStream(ByteBuffer bufferBody) throws Exception{
		ByteStream bs = new ByteStream();
		// The stream's length leaves out the last byte, the ETX, so the body stops before it: a
		// limit of 130 gives a 129-byte stream, with ETX at index 129. Returns null when either
		// marker is wrong.
		bs.resetBuffer(bufferBody.array(), bufferBody.limit() - 1);
		byte PkgBodySTX = bs.popByte();

		if (PkgBodySTX != C2CProtocol.STX) {
			logger.error("netframework", "[write][TID: NET_DECODE_ERROR Invalid pkg recved:PkgBodySTX <0x"
					+ Long.toHexString(PkgBodySTX) + "> invalid");
			return null;
		}

		byte bETX = bufferBody.get(bufferBody.limit() - 1);
		if (bETX != C2CProtocol.ETX) {
			logger.error("netframework", "[write][TID: NET_DECODE_ERROR ETX not match:"
					+ Long.toHexString(bETX) + " vs "
					+ Long.toHexString(C2CProtocol.ETX));
			return null;
		}
		return bs;
	}
	
	
	private int outPutMessage(NetMessage message) throws Exception {
		
		ByteStream bsDummy = new ByteStream(null, 1024*1024);
		 bsDummy.setRealWrite(false);
		 
		 message.serialize(bsDummy);
		 
	    // 先不实际写入，只计算消息体长度
		 int dwBodyLen = bsDummy.getWrittenLength();
		 ByteStream bs = new ByteStream(); 
		 
		 
		 int bodyLength = 106 + dwBodyLen +1;
		 
		 byte[] send_recv_buffer = new byte[6+bodyLength];
		 
		 bs.resetBuffer(send_recv_buffer, 1024*1024);
		 
		 BSPkgHead ph = message.getPkgHead();
		 // Same rule as the encoder: 0x1234 becomes 0x8234.
		 ph.setDwCommand(ph.getDwCommand() & ~0xf000L | 0x8000L);
		 ph.setDwLength(bodyLength);
		 
		 
		 bs.pushShort(C2CProtocol.__STX__);
		 
		 bs.pushInt(bodyLength);
		 bs.pushByte(C2CProtocol.STX);

		 ph.Serialize(bs);
		 
		 message.serialize(bs);
	
		 bs.pushByte(C2CProtocol.ETX);
		 
		 ByteBuffer outMessage = ByteBuffer.allocate(6+bodyLength);
		 outMessage.put(send_recv_buffer);
		 outMessage.flip();
		 // The channel is non-blocking and may take only part of the frame per write. The lock keeps
		 // the frames of two replies on one channel from interleaving.
		 int ret = 0;
		 synchronized (socketChannel) {
			 while (outMessage.hasRemaining()) {
				 ret += socketChannel.write(outMessage);
			 }
		 }
		 // When the loop ends, this equals 6 plus bodyLength.
		 return ret;
	}

	
}

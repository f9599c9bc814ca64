/*
 * Turns a NetMessage into one outgoing frame. The message is serialized once into a measuring
 * stream to learn its length, the package head gets its command and length, and then __STX__, the
 * length, STX, the head, the body again and ETX are written into a buffer of exactly that size,
 * which is returned flipped and ready to write.
 */
package com.jalvadex.netframework.netio.coder.c2c;

import com.jalvadex.component.c2cplatform.BSPkgHead;
import com.jalvadex.netframework.itil.ItilHepler;
import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.netframework.netio.coder.ProtocolEncoder;
import com.jalvadex.util.io.ByteStream;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class C2CMessageEncoder implements ProtocolEncoder{
	
	private final int SEND_BUF_LEN = 1024*1024;
	
	private static Logger logger = Logger.getLogger("netframework");
	
	
	/*
	 * 编码
	 * (non-Javadoc)
	 * @see com.jalvadex.netframework.netio.coder.ProtocolEncoder#encode(com.jalvadex.netframework.kernal.NetMessage)
	 */
	public ByteBuffer encode( NetMessage message) throws Exception {
		
		BSPkgHead ph = new BSPkgHead();
		ByteBuffer buf = null;
		
		try {

				 // The measuring pass writes nothing, so the message must serialize to the same
				 // length on both passes for the frame to fill its buffer.
				 ByteStream bsDummy = new ByteStream(null, SEND_BUF_LEN);
				 bsDummy.setRealWrite(false);
				 
				 message.serialize(bsDummy);
				 
			    // 先不实际写入，只计算消息体长度
				 int dwBodyLen = bsDummy.getWrittenLength();
				 // For a 20-byte body this gives 127, and the buffer below is 133 bytes once the
				 // 6-byte prefix is added.
				 int dwPkgLength = 106 + dwBodyLen + 1;
				 
				 ph = message.getPkgHead();
				 // Clears bits 12 to 15 of the command and then sets bit 15, so 0x1234 becomes
				 // 0x8234.
				 ph.setDwCommand(message.getCmdId() & ~0xf000L | 0x8000L);
				 ph.setDwLength(dwPkgLength);
				
				 int byteBufferSize = 6 + dwPkgLength;
				 
				 ByteStream bs = new ByteStream(); 
				
				 byte[] send_recv_buffer = new byte[byteBufferSize];
				 bs.resetBuffer(send_recv_buffer, SEND_BUF_LEN);
				 bs.pushShort(C2CProtocol.__STX__);
				 
				 bs.pushInt(dwPkgLength);
				 bs.pushByte(C2CProtocol.STX);

				 ph.Serialize(bs);
				 
				 message.serialize(bs);
			
				 bs.pushByte(C2CProtocol.ETX);

				 buf = ByteBuffer.allocate(byteBufferSize);
				 buf.put(send_recv_buffer);
				 buf.flip();
			
		} catch (Exception e) {  //必须不让因发送出错影响到网络的正常编码
			ItilHepler.toNetErrorItilid(); 
			if (!(message instanceof NetMessage)) 
				throw new RuntimeException("发送过来的 "+ message+ "  必须继承 com.jalvadex.netframework.kernal.NetMessage", e);
			else
				logger.info(" C2CMessageEncoder  encode  Exception:"+ e.getLocalizedMessage());
		}
		
		ItilHepler.toSendItilid();		
		return buf;
	}
	
}

/*
 * Turns a NetMessage into one outbound frame: the short 0x55aa, a 4-byte package length, a 0x02
 * byte, the BSPkgHead, the message body and a 0x03 byte. The body is serialized twice, first into
 * a stream that does not write so its length can be measured, then into the real buffer. When the
 * message already has a head, its command is changed to reply form. An optional timing line is
 * then logged from a map that other stages stored on the session, under a key made from the remote
 * address, command and serial number; that attribute is removed at the end.
 */
package com.jalvadex.netframework.mina.coder.c2c;

import com.jalvadex.component.c2cplatform.BSPkgHead;
import com.jalvadex.netframework.itil.ItilHepler;
import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.netframework.mina.coder.common.MessageCoderTypes;
import com.jalvadex.netframework.util.TimeUtil;
import com.jalvadex.util.io.ByteStream;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class C2CMessageEncoder implements MessageEncoder {
	private final int SEND_BUF_LEN = 1024 * 1024;// 1M

	private static Logger logger = Logger.getLogger("netframework_error");

	private final short __STX__ = 0x55aa;

	private final byte STX = 0x02;

	private final byte ETX = 0x03;

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out)
			throws Exception {

		Long startSendTime = System.currentTimeMillis();

		long threadId = Thread.currentThread().getId();

		BSPkgHead ph = null;
		NetMessage msg = (NetMessage) message;
		long sendTime = 0L;
		String key = "";
		try {

			// 编码body
			ByteStream bsDummy = new ByteStream(null, SEND_BUF_LEN);
			// With real writes turned off, serialize only advances the written length, which gives
			// the body size without copying bytes.
			bsDummy.setRealWrite(false);
			msg.serialize(bsDummy);

			// 编码包头+stx/len+body
			int dwBodyLen = bsDummy.getWrittenLength();
			// For example, a 50-byte body gives dwPkgLength 157, and below, a 163-byte frame once
			// the 6 bytes of marker and length field are added.
			int dwPkgLength = 106 + dwBodyLen + 1;

			ph = msg.getPkgHead();
			if (ph != null) {
				// The key is built before the command is rewritten, so it uses the command as
				// received.
				key = session.getRemoteAddress().toString() + "|" + ph.getDwCommand() + "|" + ph.getDwSerialNo();
			}

			if (ph == null) {
				// A message without a head gets a new one carrying its own command id.
				ph = new BSPkgHead();
				ph.setDwCommand(msg.getCmdId());
				ph.setDwLength(dwPkgLength);
			} else {
				// 清除命令字高位后置上应答标志
				ph.setDwCommand((ph.getDwCommand() & ~0xf000L)
						| 0x8000L);
				ph.setDwLength(dwPkgLength);
			}

			// 总字节数(StX + len+ pphead + body +ETX)
			int byteBufferSize = 6 + dwPkgLength;
			ByteStream bs = new ByteStream();

			byte[] send_recv_buffer = new byte[byteBufferSize];
			bs.resetBuffer(send_recv_buffer, SEND_BUF_LEN);

			// 编码STX
			bs.pushShort(__STX__);
			bs.pushInt(dwPkgLength);

			// 编码包头
			bs.pushByte(STX);
			ph.Serialize(bs);

			// 编码body
			msg.serialize(bs);

			bs.pushByte(ETX);

			// The filled array is copied into a MINA buffer, which is flipped so the write starts
			// at offset 0.
			ByteBuffer buf = ByteBuffer.allocate(byteBufferSize);
			buf.put(send_recv_buffer);
			buf.flip();
			sendTime = System.currentTimeMillis();
			ItilHepler.toSendItilid();
			out.write(buf);

		} catch (Exception e) {
			// If any step above throws, no frame is written and sendTime stays 0.
			ItilHepler.toNetErrorItilid();

			logger.info("TID: " + threadId + "NET_ENCODE_ERROR: " + e.getLocalizedMessage());
			// 如果编码内容错误，直接断开连接。
			session.close();
		}

		// 是否需要打印时间
		if (ph != null && session.getAttribute("isNeedPackagePrefLog") != null) {

			int sessionKey = msg.getNetSeqNo();
			StringBuffer sb = new StringBuffer();
			sb.append("SK: ").append(sessionKey);
			sb.append(" TID: ").append(threadId).append(" ").append(session.getRemoteAddress().toString())
					.append(" NET_SENT: cmd[ 0x").append(Long.toHexString(ph.getDwCommand())).append(" ]seqNo[ ").append(ph.getDwSerialNo());
			sb.append(" ]RT[ ");
			// The map holds times stored under the same key; if it is absent, the interval fields
			// print -1.
			Map<String, Long> map = (Map<String, Long>) session.getAttribute(key);
			Long startDecodeTime = 0L;
			Long endDecodeTime = 0L;
			Long startWork = 0L;
			Long endWork = 0L;
			Long workCount = 0L;
			Long decodeThreadId = 0L;
			Long serviceThreadId = 0L;
			if (map != null) {
				startDecodeTime = map.get("STARTDECODETIME");
				endDecodeTime = map.get("ENDDECODETIME");
				startWork = map.get("STARTWAITEFORWORKTIME");
				endWork = map.get("ENDWAITEFORWORKTIME");
				decodeThreadId = (Long) session.getAttribute("DECODEWORKID");
				serviceThreadId = map.get("SERVICEWORKID");

				workCount = map.get("WAITEFORWORKCOUNT");

				sb.append(TimeUtil.getDateString(startDecodeTime)).append(" ]DC[ ");
				// The intervals are differences of the stored times: decode end minus decode
				// start, then work start minus decode end, work end minus work start, and this
				// encode's start minus work end.
				sb.append(endDecodeTime - startDecodeTime).append(" ]WQC[ ");
				sb.append(workCount).append(" ]WFW[ ");
				sb.append(startWork - endDecodeTime).append(" ]WC[ ");
				sb.append(endWork - startWork).append(" ]WFS[ ");
				sb.append(startSendTime - endWork);
			} else {
				sb.append(-1).append(" ]DC[ ");
				sb.append(-1).append(" ]WQC[ ");
				sb.append(workCount).append(" ]WFW[ ");
				sb.append(-1).append(" ]WC[ ");
				sb.append(-1).append(" ]WFS[ ");
				sb.append(-1);
			}
			sb.append(" ]EC[ ");
			// Time spent encoding, measured up to the point just before the buffer is handed to
			// out.write.
			sb.append(sendTime - startSendTime).append(" ]ST[ ");
			sb.append(TimeUtil.getDateString(sendTime)).append(" ]DTD[ ");
			sb.append(decodeThreadId).append(" ]STD[ ");
			sb.append(serviceThreadId).append(" ]ETD[ ");
			sb.append(threadId).append(" ]SRQC[ ");
			sb.append(session.getReadMessages()).append(" ]SWQC[ ");
			sb.append(session.getWrittenMessages());
			sb.append(" ]");

			logger.info(sb.toString());
		}

		// Runs on every path, including failed encodes; when the message had no head, key is still
		// "".
		session.removeAttribute(key);

	}

	public Set<Class<?>> getMessageTypes() {

		// Returns a read-only view of the shared type set, which cannot be changed through this
		// view.
		return Collections.unmodifiableSet(MessageCoderTypes.types);

	}

}

/*
 * Splits the incoming stream into frames and passes each body on as a SimpleRequest. Each frame
 * has a 6-byte header, the short 0x55aa followed by a 4-byte body length, and then the body.
 * decodable only peeks, using absolute reads that leave the buffer position unchanged; decode
 * checks the header again before it consumes the frame. A wrong marker or a non-positive length
 * closes the session and records a network error through ItilHepler.
 */
package com.jalvadex.netframework.mina.coder.c2c;

import com.jalvadex.netframework.common.SimpleRequest;
import com.jalvadex.netframework.itil.ItilHepler;

import java.util.logging.Logger;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class C2CMessageDecoder extends MessageDecoderAdapter {

	private static Logger logger = Logger.getLogger("netframework_error");

	private final short __STX__ = 0x55aa;

	private final long HEAD_LEAGTH = 6;

	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {

		try {
			if (in.remaining() < HEAD_LEAGTH) {
				return MessageDecoderResult.NEED_DATA;
			}

			// An absolute get does not move the position, so the same bytes are still there for
			// decode.
			short stx = in.getShort(in.position());
			if (stx != __STX__) {
				logger.info("TID: " + Thread.currentThread().getId() + " NET_DECODE_ERROR STX: head check __STX__ not match:"
						+ Long.toHexString(stx) + " vs " + Long.toHexString(__STX__));

				// 解析出的STX不正确，直接断开连接。
				session.close();

				ItilHepler.toNetErrorItilid();

				return MessageDecoderResult.NOT_OK;
			}
			// The length is read at offset 2, just after the two marker bytes, and does not
			// include the header.
			int bodyLen = in.getInt(in.position() + 2);
			if (bodyLen <= 0) {
				logger.info("TID: " + Thread.currentThread().getId() + " NET_DECODE_ERROR package length error dwRecvPkgLen: "
						+ bodyLen);

				session.close();

				ItilHepler.toNetErrorItilid();

				return MessageDecoderResult.NOT_OK;
			}
			// For example, bodyLen 100 needs 106 remaining bytes before OK is returned.
			long len = bodyLen + HEAD_LEAGTH;

			if (in.remaining() >= len) {
				return MessageDecoderResult.OK;
			} else {
				return MessageDecoderResult.NEED_DATA;
			}

		} catch (Exception e) {
			ItilHepler.toNetErrorItilid();
			logger.info("TID: " + Thread.currentThread().getId() + " NET_DECODE_ERROR PACKAGE ERROR:" + e.getLocalizedMessage());
			return MessageDecoderResult.NOT_OK;
		}
	}

	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out)
			throws Exception {

		long threadId = Thread.currentThread().getId();

		int dwRecvPkgLen = 0;
		short stx = in.getShort(in.position());
		if (stx != __STX__) {
			ItilHepler.toNetErrorItilid();
			logger.info("TID: " + threadId + " NET_DECODE_ERROR Not STX: " + stx);
			session.close();
			return MessageDecoderResult.NOT_OK;
		}

		dwRecvPkgLen = in.getInt(in.position() + 2);

		// Lengths larger than the bytes after the header are rejected, so the in.get below stays
		// inside the buffer.
		if (dwRecvPkgLen <= 0 || dwRecvPkgLen > in.remaining() - HEAD_LEAGTH) {
			ItilHepler.toNetErrorItilid();

			logger.info("TID: " + threadId + " NET_DECODE_ERROR package length error dwRecvPkgLen: "
					+ dwRecvPkgLen);
			session.close();
			return MessageDecoderResult.NOT_OK;
		}

		// Moves past the marker and length so that the position is at the first body byte.
		in.skip((int) HEAD_LEAGTH);

		SimpleRequest req = new SimpleRequest();

		// Sessions without this attribute get sequence number 0.
		Integer sessionKey = (Integer) session.getAttribute("NET_SESSION_KEY");
		if (sessionKey == null) {
			sessionKey = 0;
		}
		req.bodySize = dwRecvPkgLen;
		req.body = new byte[dwRecvPkgLen];
		req.netSeqNo = sessionKey;

		in.get(req.body);

		// The decoding thread id is stored on the session, and the encoder prints it in its timing
		// line.
		session.setAttribute("DECODEWORKID", threadId);

		ItilHepler.toReceiveItilid();

		out.write(req);
		return MessageDecoderResult.OK;
	}

}

package com.jalvadex.netframework.netio.coder.c2c;

import com.jalvadex.component.c2cplatform.BSPkgHead;
import com.jalvadex.netframework.itil.ItilHepler;
import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.netframework.kernal.ReqAndBusinessMap;
import com.jalvadex.netframework.netio.coder.ProtocolDecoder;
import com.jalvadex.netframework.netio.tcp.support.NetEvent;
import com.jalvadex.netframework.netio.tcp.support.NetSession;
import com.jalvadex.util.io.ByteStream;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Logger;

/**
 * Reads one frame per call: a 2-byte __STX__, a 4-byte length, then that many body bytes opened by
 * STX and closed by ETX. Returns 0 for a dispatched request, a heartbeat or a frame whose rest has
 * not arrived yet (its bytes are handed back to the session), and a negative code otherwise.
 */
public class C2CMessageDecoder implements ProtocolDecoder {

	private static Logger logger = Logger.getLogger("netframework");
	public static final int MAX_PKG_BODY_LEN = 2 * 1024 * 1024;

	public int decode(NetSession session) {

		long threadId = Thread.currentThread().getId();

		ByteStream bs = null;
		ByteBuffer requestHeader = null;
		ByteBuffer requestBody = null;

		/* 接收字节数 */
		int requestHeaderBytesRemaining = 6; // PkgHead Length
		requestHeader = ByteBuffer.allocate(requestHeaderBytesRemaining);
		// receive pkg head first

		short PkgHeadSTX = 0;
		int PkgLength = 0;
		int bc = 0;
		NetMessage req = null;

		SocketChannel socketChannel = session.getChannel();

		try {

			int readRet = 0;
			/* 防止粘包 */
			while (requestHeader.hasRemaining()
					&& (readRet = session.read(requestHeader)) > 0)
				/* 一直读，直至读完 ，注意，如果判断应用层协议 ，然后根据长度读取，此处会被阻塞，所以用非阻塞 */;

			/* readRet<0是客户端关闭此链接,或异常情况 */
			if (readRet < 0)
				return readRet;
			if (requestHeader.hasRemaining()) {
				session.unread(requestHeader.array(), requestHeader.position());
				return ProtocolDecoder.NO_DATA;
			}

			requestHeader.flip(); /* 在头部缓冲里设置读取模式 */

			// parse pkg head
			PkgHeadSTX = requestHeader.getShort();

			if (PkgHeadSTX != C2CProtocol.__STX__) {

				ItilHepler.toNetErrorItilid();
				logger.info("TID: " + threadId
						+ " NET_DECODE_ERROR Invalid pkg recved:PkgHeadSTX <0x"
						+ Long.toHexString(PkgHeadSTX) + "> invalid"
						+ ", from "
						+ socketChannel.socket().getInetAddress().getHostAddress());

				return ProtocolDecoder.ERROR_HEADER;
			}

			// PkgLength counts every byte after the 6-byte prefix, so bc is the index of the ETX
			// byte: a 12-byte body gives bc 11.
			PkgLength = requestHeader.getInt();
			// 包体最后一个字节的位置
			bc = PkgLength - 1;
			// The length is checked before allocating, so a corrupt length cannot request more
			// than 2 MiB.
			if (PkgLength <= 0 || PkgLength > MAX_PKG_BODY_LEN) {
				ItilHepler.toNetErrorItilid();
				logger.info("TID: " + threadId
						+ " NET_DECODE_ERROR Invalid pkg recved:iPkgLength<"
						+ PkgLength + "> invalid");
				return ProtocolDecoder.ERROR_BODY;
			}

			requestBody = ByteBuffer.allocate(PkgLength);

			readRet = 0;
			// PkgLength counts down the bytes still missing. A 0 from read means the rest has not
			// arrived, and a -1 that the peer closed; either ends the loop.
			while (PkgLength > 0
					&& (readRet = session.read(requestBody)) > 0)
				PkgLength -= readRet;

			if (readRet == 0 && PkgLength > 0) {
				session.unread(requestHeader.array(), requestHeaderBytesRemaining);
				session.unread(requestBody.array(), requestBody.position());
				return ProtocolDecoder.NO_DATA;
			}

			if (readRet < 0 || PkgLength > 0) {
				ItilHepler.toNetErrorItilid();
				return ProtocolDecoder.ERROR_BODY;
			}

			requestBody.flip(); /* 在身体缓冲里设置读取模式 */

			bs = new ByteStream();

			// The stream covers the whole body, ETX included.
			bs.resetBuffer(requestBody.array(), requestBody.limit());
			byte PkgBodySTX = bs.popByte();

			if (PkgBodySTX != C2CProtocol.STX) {
				ItilHepler.toNetErrorItilid();
				logger.info("TID: " + threadId
						+ " NET_DECODE_ERROR Invalid pkg recved:PkgBodySTX <0x"
						+ Long.toHexString(PkgBodySTX) + "> invalid");
				return ProtocolDecoder.ERROR_STX;
			}

			// This is an absolute get, so the stream's read position is left unchanged.
			byte bETX = requestBody.get(bc);
			if (bETX != C2CProtocol.ETX) {
				ItilHepler.toNetErrorItilid();
				logger.info("TID: " + threadId + " NET_DECODE_ERROR ETX not match:"
						+ Long.toHexString(bETX) + " vs "
						+ Long.toHexString(C2CProtocol.ETX));
				return ProtocolDecoder.ERROR_ETX;
			}

			BSPkgHead bsPkgHead = new BSPkgHead();
			bsPkgHead.UnSerialize(bs);

			// A heartbeat is read and checked but not dispatched.
			if (C2CProtocol.HEART_PULSE != bsPkgHead.getDwCommand()) {

				Class<?> s = ReqAndBusinessMap
						.getRequestClazz(bsPkgHead.getDwCommand());

				if (s == null) {
					throw new RuntimeException("命令号： "
							+ Long.toHexString(bsPkgHead.getDwCommand())
							+ "  没有在服务器里注册!");
				}

				// The registered class needs an accessible no-arg constructor.
				req = (NetMessage) s.newInstance();

				if (req != null) {
					req.unSerialize(bs);
					req.setPkgHead(bsPkgHead);
				}

				ItilHepler.toReceiveItilid();

				session.getServer().getBusinessWorker(req)
						.addEvent(new NetEvent(session, req));

			}

			return ProtocolDecoder.SUCESS;

		} catch (Exception e) {
			// Any exception ends here as ERROR_IO, including the one for an unregistered command.
			ItilHepler.toNetErrorItilid();
			logger.info("TID: " + threadId
					+ " NET_DECODE_ERROR  C2CMessageDecoder decode Exception "
					+ e.getLocalizedMessage());
			return ProtocolDecoder.ERROR_IO;
		} finally {
			// Runs on every return path.
			requestHeader.clear();
			if (requestBody != null) {
				requestBody.clear();
				requestBody = null;
			}

		}

	}

}

/*
 * Reads one BOSS frame from a NetSession: a fixed-length header, then a body whose length the
 * header gives. The body is deserialized into the request class registered for the header's
 * command id, given the package head, and queued on the business worker the server picks for it.
 * When only part of a frame has arrived, the bytes already read are pushed back with unread and
 * NO_DATA is returned, so a later call starts again from the header.
 */
package com.jalvadex.netframework.netio.coder.boss;

import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.netframework.kernal.ReqAndBusinessMap;
import com.jalvadex.netframework.mina.coder.boss.BOSSProtocolHeader;
import com.jalvadex.netframework.netio.coder.ProtocolDecoder;
import com.jalvadex.netframework.netio.tcp.support.NetEvent;
import com.jalvadex.netframework.netio.tcp.support.NetSession;
import com.jalvadex.util.io.ByteStream;

import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BOSSMessageDecoder implements ProtocolDecoder {
	private transient Log logger = LogFactory.getLog(getClass());

	@Override
	public int decode(NetSession session) {
		ByteBuffer requestHeader = null;
		ByteBuffer requestBody = null;
		try {
			requestHeader = ByteBuffer.allocate(BOSSProtocolHeader.LENGTH);
			int readRet = 0;
			// Reads until the header is full or a read returns zero or less.
			while (requestHeader.hasRemaining()
					&& (readRet = session.read(requestHeader)) > 0) {
			}
			// A negative read result is passed back to the caller unchanged.
			if (readRet < 0) {
				return readRet;
			}
			if (requestHeader.hasRemaining()) {
				session.unread(requestHeader.array(), requestHeader.position());
				return ProtocolDecoder.NO_DATA;
			}
			requestHeader.flip();

			ByteStream bs = new ByteStream();
			bs.resetBuffer(requestHeader.array(), BOSSProtocolHeader.LENGTH);

			BOSSProtocolHeader header = new BOSSProtocolHeader();
			header.unSerialize(bs);

			long bodyLen = header.getBodyLen();
			// Rejects lengths that cannot fit in an int before the cast below.
			if (bodyLen < 0 || bodyLen > Integer.MAX_VALUE) {
				return ProtocolDecoder.ERROR_BODY;
			}
			int bodyLength = (int) bodyLen;
			final int totalLength = bodyLength;

			// Starts at most at 8192 bytes and grows on demand; for a 20000-byte body the capacity
			// goes 8192, 16384, 20000.
			requestBody = ByteBuffer.allocate(Math.min(totalLength, 8192));
			readRet = 0;
			while (bodyLength > 0) {
				if (!requestBody.hasRemaining()) {
					requestBody = growBuffer(requestBody, totalLength);
				}
				readRet = session.read(requestBody);
				if (readRet <= 0) {
					break;
				}
				bodyLength -= readRet;
			}
			// The rest of the body has not arrived: the frame waits in the session for it.
			if (readRet == 0 && bodyLength > 0) {
				session.unread(requestHeader.array(), BOSSProtocolHeader.LENGTH);
				session.unread(requestBody.array(), requestBody.position());
				return ProtocolDecoder.NO_DATA;
			}
			// A body that is complete is dispatched; a negative read before completion ends up as
			// ERROR_BODY.
			if (readRet >= 0 && bodyLength <= 0) {
				requestBody.flip();
				bs.resetBuffer(requestBody.array(), requestBody.limit());

				Class<?> clazz = ReqAndBusinessMap.getRequestClazz(header
						.getCmdid());

				// An unregistered command id throws, which the catch below turns into ERROR_IO.
				if (clazz == null) {
					throw new Exception("命令号： "
							+ Long.toHexString(header.getCmdid())
							+ "  没有在服务器里注册!");
				}

				NetMessage req = (NetMessage) clazz.newInstance();

				if (req != null) {
					req.unSerialize(bs);
					req.setPkgHead(header.toPkgHead());
					session.getServer().getBusinessWorker(req)
							.addEvent(new NetEvent(session, req));
				}

			} else {
				return ProtocolDecoder.ERROR_BODY;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" C2CMessageDecoder decode Exception", e);
			return ProtocolDecoder.ERROR_IO;
		} finally {
			// Runs on every return path; requestHeader was allocated first inside the try, so it
			// is set before anything here uses it.
			requestHeader.clear();
			if (requestBody != null) {
				requestBody.clear();
				requestBody = null;
			}

		}
		return ProtocolDecoder.SUCESS;
	}

	private static ByteBuffer growBuffer(ByteBuffer buf, int total) {
		// Doubles the capacity but never beyond the body length, then copies the bytes already
		// read into the new buffer.
		int cap = (int) Math.min((long) buf.capacity() * 2, total);
		ByteBuffer grown = ByteBuffer.allocate(cap);
		buf.flip();
		grown.put(buf);
		return grown;
	}
}

package com.jalvadex.netframework.mina.coder.boss;

import com.jalvadex.component.c2cplatform.BSPkgHead;
import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.util.io.ByteStream;

/**
 * BOSS 协议头, 12 字节, 大端: 总长度(含包头, 无符号 int), 命令号(无符号 int), 保留(int).
 */
public class BOSSProtocolHeader {

	public static final int LENGTH = 12;

	private long totalLen;

	private long cmdid;

	public void unSerialize(ByteStream bs) {
		totalLen = bs.popInt() & 0xFFFFFFFFL;
		cmdid = bs.popInt() & 0xFFFFFFFFL;
		bs.popInt();
	}

	public long getTotalLen() {
		return totalLen;
	}

	/**
	 * Negative when the total is shorter than the header.
	 */
	public long getBodyLen() {
		return totalLen - LENGTH;
	}

	public long getCmdid() {
		return cmdid;
	}

	/**
	 * The package head a decoded request carries: its command id, which the handlers key and log by.
	 */
	public BSPkgHead toPkgHead() {
		BSPkgHead ph = new BSPkgHead();
		ph.setDwCommand(cmdid);
		return ph;
	}

	/**
	 * The whole BOSS frame of a message: the header with the message's command id, then its body.
	 */
	public static byte[] frame(NetMessage message) throws Exception {
		ByteStream counter = new ByteStream(null, Integer.MAX_VALUE);
		counter.setRealWrite(false);
		message.serialize(counter);
		byte[] frame = new byte[LENGTH + counter.getWrittenLength()];
		ByteStream bs = new ByteStream(frame, frame.length);
		bs.pushInt(frame.length);
		bs.pushInt((int) message.getCmdId());
		bs.pushInt(0);
		message.serialize(bs);
		return frame;
	}
}

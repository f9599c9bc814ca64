/*
 * Holds the two operands of an add request; unSerialize must pop them in the same order serialize
 * pushed them, a then b.
 */
package com.jalvadex.example.action;

import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.util.io.ByteStream;

/**
 * Body: two big-endian ints.
 */
public class AddRequest extends NetMessage {

	public static final long CMD = 0x1001;

	private int a;
	private int b;

	public long getCmdId() {
		return CMD;
	}

	public void serialize(ByteStream bs) {
		bs.pushInt(a);
		bs.pushInt(b);
	}

	public void unSerialize(ByteStream bs) {
		a = bs.popInt();
		b = bs.popInt();
	}

	public int getA() {
		return a;
	}

	public int getB() {
		return b;
	}
}

/*
 * The reply to an add request. The no-argument constructor leaves sum at 0 until unSerialize fills
 * it.
 */
package com.jalvadex.example.action;

import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.util.io.ByteStream;

/**
 * Body: the sum, one big-endian int.
 */
public class AddResponse extends NetMessage {

	private int sum;

	public AddResponse() {
	}

	public AddResponse(int sum) {
		this.sum = sum;
	}

	public long getCmdId() {
		// A fixed reply id, kept apart from the request's 0x1001.
		return 0x8001;
	}

	public void serialize(ByteStream bs) {
		bs.pushInt(sum);
	}

	public void unSerialize(ByteStream bs) {
		sum = bs.popInt();
	}
}

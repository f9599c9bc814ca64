/*
 * Defines the tests' request and reply messages and the handlers that answer them. A handler's
 * @Protocol cmdid selects it, its parameter type's unSerialize reads the body, and the message it
 * returns writes the reply body through serialize under its own getCmdId. Every request shares
 * AddReq's two-int layout and differs only in command id. Replies carry a single int, or a run of
 * ints for repeat.
 */
package com.jalvadex.netframework.testaction;

import com.jalvadex.netframework.kernal.NetAction;
import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.util.annotation.Protocol;
import com.jalvadex.util.io.ByteStream;

/**
 * The tests' business: 0x1001 adds two ints, 0x1003 divides them (a zero divisor throws), 0x1005
 * replies with a copies of b.
 */
public class CalcAction extends NetAction {

	@Protocol(cmdid = 0x1001)
	public AddResp add(AddReq req) {
		// Int addition wraps, so 2147483647 + 1 gives -2147483648.
		return new AddResp(req.a + req.b);
	}

	@Protocol(cmdid = 0x1003)
	public AddResp divide(DivReq req) {
		// Integer division truncates toward zero, so -7 / 2 gives -3.
		return new AddResp(req.a / req.b);
	}

	/** Declared as NetMessage, so only a call registers NegResp for the encoders. */
	@Protocol(cmdid = 0x1004)
	public NetMessage negate(NegReq req) {
		NegResp resp = new NegResp();
		resp.sum = -req.a;
		return resp;
	}

	@Protocol(cmdid = 0x1005)
	public ManyResp repeat(RepeatReq req) {
		ManyResp resp = new ManyResp();
		// a sets the count: 0 gives an empty reply body, and a negative a throws
		// NegativeArraySizeException.
		resp.values = new int[req.a];
		java.util.Arrays.fill(resp.values, req.b);
		return resp;
	}

	/**
	 * The body is a, then b, each pushed as one int. DivReq, RepeatReq, NegReq and
	 * LateAction.LateReq reuse this layout with their own command ids.
	 */
	public static class AddReq extends NetMessage {
		public int a;
		public int b;

		public long getCmdId() {
			return 0x1001;
		}

		public void serialize(ByteStream bs) {
			bs.pushInt(a);
			bs.pushInt(b);
		}

		public void unSerialize(ByteStream bs) {
			a = bs.popInt();
			b = bs.popInt();
		}
	}

	public static class DivReq extends AddReq {
		public long getCmdId() {
			return 0x1003;
		}
	}

	public static class RepeatReq extends AddReq {
		public long getCmdId() {
			return 0x1005;
		}
	}

	public static class ManyResp extends NetMessage {
		/**
		 * Package-private and set only by repeat. serialize writes the values in order with no
		 * count before them.
		 */
		int[] values;

		public long getCmdId() {
			return 0x8005;
		}

		public void serialize(ByteStream bs) {
			for (int value : values) {
				bs.pushInt(value);
			}
		}

		public void unSerialize(ByteStream bs) {
		}
	}

	public static class NegReq extends AddReq {
		public long getCmdId() {
			return 0x1004;
		}
	}

	/**
	 * Same one-int body as AddResp, under reply command 0x8004.
	 */
	public static class NegResp extends AddResp {
		public long getCmdId() {
			return 0x8004;
		}
	}

	public static class AddResp extends NetMessage {
		public int sum;

		public AddResp() {
		}

		/**
		 * Package-private; used by the handlers here and by LateAction in the same package.
		 */
		AddResp(int sum) {
			this.sum = sum;
		}

		public long getCmdId() {
			return 0x8001;
		}

		public void serialize(ByteStream bs) {
			bs.pushInt(sum);
		}

		public void unSerialize(ByteStream bs) {
			sum = bs.popInt();
		}
	}
}

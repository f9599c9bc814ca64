package com.jalvadex.util.io;

/**
 * Stand-in for the maker's ByteStream library (not served by any registry): a big-endian byte
 * stream over an array. With setRealWrite(false) it only counts what would be written.
 */
public class ByteStream {

	private byte[] buffer;
	private int limit;
	private int position;
	private boolean realWrite = true;

	public ByteStream() {
	}

	public ByteStream(byte[] buffer, int limit) {
		resetBuffer(buffer, limit);
	}

	/**
	 * Reads and writes start again at index 0; at most len bytes are read or written.
	 */
	public void resetBuffer(byte[] buffer, int len) {
		this.buffer = buffer;
		this.limit = len;
		this.position = 0;
	}

	public void setRealWrite(boolean realWrite) {
		this.realWrite = realWrite;
	}

	public int getWrittenLength() {
		return position;
	}

	private int advance(int n) {
		if (position + n > limit) {
			throw new IndexOutOfBoundsException("ByteStream: " + n + " bytes at " + position
					+ " pass its length " + limit);
		}
		int at = position;
		position += n;
		return at;
	}

	public void pushByte(byte b) {
		int at = advance(1);
		if (realWrite) {
			buffer[at] = b;
		}
	}

	public void pushShort(short s) {
		pushByte((byte) (s >> 8));
		pushByte((byte) s);
	}

	public void pushInt(int i) {
		pushShort((short) (i >> 16));
		pushShort((short) i);
	}

	public void pushBytes(byte[] bytes) {
		for (byte b : bytes) {
			pushByte(b);
		}
	}

	public byte popByte() {
		return buffer[advance(1)];
	}

	public short popShort() {
		return (short) ((popByte() & 0xFF) << 8 | (popByte() & 0xFF));
	}

	public int popInt() {
		return (popShort() & 0xFFFF) << 16 | (popShort() & 0xFFFF);
	}

	public byte[] popBytes(int n) {
		byte[] bytes = new byte[n];
		System.arraycopy(buffer, advance(n), bytes, 0, n);
		return bytes;
	}
}

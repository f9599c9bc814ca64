package com.jalvadex.component.c2cplatform;

import com.jalvadex.util.io.ByteStream;

/**
 * Stand-in for the maker's C2C platform package head (not served by any registry). The head is
 * 105 bytes: dwLength, dwSerialNo and dwCommand as unsigned 32-bit big-endian values, then 93
 * reserved bytes that are kept as read and written back unchanged.
 */
public class BSPkgHead {

	public static final int LENGTH = 105;

	private long dwLength;
	private long dwSerialNo;
	private long dwCommand;
	private byte[] reserved = new byte[LENGTH - 12];

	public void Serialize(ByteStream bs) {
		bs.pushInt((int) dwLength);
		bs.pushInt((int) dwSerialNo);
		bs.pushInt((int) dwCommand);
		bs.pushBytes(reserved);
	}

	public void UnSerialize(ByteStream bs) {
		dwLength = bs.popInt() & 0xFFFFFFFFL;
		dwSerialNo = bs.popInt() & 0xFFFFFFFFL;
		dwCommand = bs.popInt() & 0xFFFFFFFFL;
		reserved = bs.popBytes(LENGTH - 12);
	}

	public void setDwLength(long dwLength) {
		this.dwLength = dwLength;
	}

	public long getDwSerialNo() {
		return dwSerialNo;
	}

	public long getDwCommand() {
		return dwCommand;
	}

	public void setDwCommand(long dwCommand) {
		this.dwCommand = dwCommand;
	}
}

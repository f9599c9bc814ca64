package com.jalvadex.netframework.kernal;

import com.jalvadex.component.c2cplatform.BSPkgHead;
import com.jalvadex.util.io.ByteStream;

/**
 * 请求与应答消息的基类: 子类给出命令号并读写自己的包体
 */
public abstract class NetMessage {

	private BSPkgHead pkgHead;

	private int netSeqNo;

	private final long bornTime = System.currentTimeMillis();

	/**
	 * The message's own command id: a request's id finds its business, and a reply without a
	 * head is sent under its own id.
	 */
	public abstract long getCmdId();

	public abstract void serialize(ByteStream bs) throws Exception;

	public abstract void unSerialize(ByteStream bs) throws Exception;

	public BSPkgHead getPkgHead() {
		return pkgHead;
	}

	public void setPkgHead(BSPkgHead pkgHead) {
		this.pkgHead = pkgHead;
	}

	public int getNetSeqNo() {
		return netSeqNo;
	}

	public void setNetSeqNo(int netSeqNo) {
		this.netSeqNo = netSeqNo;
	}

	public long getBornTime() {
		return bornTime;
	}

	/**
	 * Milliseconds since this message was created.
	 */
	public long getLiveTime() {
		return System.currentTimeMillis() - bornTime;
	}
}

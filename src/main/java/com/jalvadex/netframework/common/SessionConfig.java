/*
 * Socket and codec settings for a session, as get/set pairs: codec factory, address reuse, buffer
 * sizes, traffic class, keep-alive, out-of-band inline, linger, no-delay and backlog. The socket
 * options carry the names of the standard java.net socket options; how the values are applied is
 * up to the implementing class.
 */
package com.jalvadex.netframework.common;

import com.jalvadex.netframework.netio.coder.ProtocolBaseCodecFactory;

/**
 *
 * Session配置接口
 * 
 */
public interface SessionConfig {

	ProtocolBaseCodecFactory getProtocolCodecFactory();

	void setProtocolCodecFactory(ProtocolBaseCodecFactory protocolCodecFactory);

	boolean isReuseAddress();

	void setReuseAddress(boolean reuseAddress);

	int getReceiveBufferSize();

	void setReceiveBufferSize(int receiveBufferSize);

	int getSendBufferSize();

	void setSendBufferSize(int sendBufferSize);

	int getTrafficClass();

	void setTrafficClass(int trafficClass);

	boolean isKeepAlive();

	void setKeepAlive(boolean keepAlive);

	boolean isOobInline();

	void setOobInline(boolean oobInline);

	int getSoLinger();

	void setSoLinger(int soLinger);

	boolean isTcpNoDelay();

	void setTcpNoDelay(boolean tcpNoDelay);

	int getBacklog();

	void setBacklog(int backlog);
}

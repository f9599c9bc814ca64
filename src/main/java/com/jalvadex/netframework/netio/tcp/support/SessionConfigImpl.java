/*
 * Holds each option as a plain mutable field with a default. NetSession's constructor applies the
 * receive and send buffer sizes, keep-alive, OOB, linger, no-delay and traffic class to every
 * socket it wraps.
 */
package com.jalvadex.netframework.netio.tcp.support;

import com.jalvadex.netframework.common.support.BaseSessionConfig;
import com.jalvadex.netframework.netio.coder.ProtocolBaseCodecFactory;

/**
 * The codec and socket options of the sessions a NetAcceptor accepts. A soLinger below 0 leaves
 * SO_LINGER off.
 */
public class SessionConfigImpl extends BaseSessionConfig {

	/**
	 * Has no default: it stays null until set, and NetSession.getProtocolCodecFactory returns
	 * whatever is stored here.
	 */
	private ProtocolBaseCodecFactory protocolCodecFactory;
	/**
	 * NetSession's constructor does not read this field; like backlog, it applies to the listening
	 * socket rather than to accepted ones.
	 */
	private boolean reuseAddress = false;
	/**
	 * 64 KiB each for receive and send; the socket takes these sizes as hints only.
	 */
	private int receiveBufferSize = 65536;
	private int sendBufferSize = 65536;
	/**
	 * With 0, NetSession skips setTrafficClass altogether and the platform default stays.
	 */
	private int trafficClass = 0;
	private boolean keepAlive = false;
	private boolean oobInline = false;
	/**
	 * 0 or above turns SO_LINGER on with that many seconds: 5 becomes setSoLinger(true, 5), and -1
	 * becomes setSoLinger(false, 0).
	 */
	private int soLinger = -1;
	private boolean tcpNoDelay = false;
	/**
	 * The queue length for pending connections; NetSession never reads it.
	 */
	private int backlog = 50;

	public ProtocolBaseCodecFactory getProtocolCodecFactory() {
		return protocolCodecFactory;
	}

	public void setProtocolCodecFactory(ProtocolBaseCodecFactory protocolCodecFactory) {
		this.protocolCodecFactory = protocolCodecFactory;
	}

	public boolean isReuseAddress() {
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass() {
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass) {
		this.trafficClass = trafficClass;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public boolean isOobInline() {
		return oobInline;
	}

	public void setOobInline(boolean oobInline) {
		this.oobInline = oobInline;
	}

	public int getSoLinger() {
		return soLinger;
	}

	public void setSoLinger(int soLinger) {
		this.soLinger = soLinger;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public int getBacklog() {
		return backlog;
	}

	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}
}

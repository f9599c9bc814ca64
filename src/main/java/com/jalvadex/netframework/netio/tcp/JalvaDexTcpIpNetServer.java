/*
 * Starts a non-blocking TCP listener on a single selector and keeps it up while a MessageReader
 * reads from that selector. startService copies the ITIL ids into ItilFigure and checks that
 * protocolType resolves to a codec factory. It then optionally takes the listen address from the
 * configuration-center route, binds the server channel and registers it for OP_ACCEPT, schedules
 * the periodic TimerModule, and calls processSelector. Once processSelector returns or anything
 * throws, the finally block cancels the timer and closes the selector and the server channel, so
 * both are usable only while startService runs.
 */
package com.jalvadex.netframework.netio.tcp;

import com.jalvadex.component.configcenter.api.app.SvcRoute;
import com.jalvadex.netframework.NetioNetServer;
import com.jalvadex.netframework.common.SessionConfig;
import com.jalvadex.netframework.itil.ItilFigure;
import com.jalvadex.netframework.netio.coder.ProtocolBaseCodecFactory;
import com.jalvadex.netframework.netio.coder.ProtocolCodecFactoryFacade;
import com.jalvadex.netframework.netio.coder.c2c.MessageReader;
import com.jalvadex.netframework.netio.tcp.support.SessionConfigImpl;
import com.jalvadex.netframework.netio.tcp.support.TimerModule;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.Timer;

public class JalvaDexTcpIpNetServer extends NetioNetServer {
	private Selector selector;

	private ServerSocketChannel server;

	/**
	 * Null until startService opens the selector, and closed once startService has returned.
	 */
	public Selector selector() {
		return this.selector;
	}

	@Override
	public void startService() throws Exception {
		// Runs before any socket is opened, so the ItilFigure ids are in place before the listener
		// exists.
		init();
		SessionConfig sessionConfig = new SessionConfigImpl();
		sessionConfig.setReuseAddress(true);
		sessionConfig.setTcpNoDelay(true);
		// 1048576 bytes is 1 MiB; of these settings only reuse-address and receive buffer size are
		// applied to the listening socket in this method.
		sessionConfig.setReceiveBufferSize(1048576);
		sessionConfig.setSendBufferSize(1048576);
		Class<ProtocolBaseCodecFactory> codecFacClazz = null;

		if (this.protocolType == null || this.protocolType.trim().length() == 0)
			throw new RuntimeException("请设置protocolType 属性！");
		try {
			// Resolving the factory here makes an unknown protocolType fail before anything is
			// bound; the ClassNotFoundException is rethrown with the offending value in the
			// message.
			codecFacClazz = ProtocolCodecFactoryFacade
					.getCodecFactoryClassPath(this.protocolType);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("没有找到你设定的protocolType "
					+ this.protocolType + " 参数 启动类，请确定是否正确! ");
		}
		Timer tModuleThread = null;
		try {
			InetSocketAddress addr = null;
			if (this.needConfigAgent) {
				if (this.configAgentServiceName == null) {
					throw new RuntimeException(
							"没有配置配置中心的服务名字，请设置configAgentServiceName属性！");
				}
				addr = SvcRoute.getSvcAddress(this.configAgentServiceName, 0);

				// A configured listenIP is kept, but listenPort is always replaced by the routed
				// port whenever needConfigAgent is set.
				if (this.listenIP == null || this.listenIP.trim().length() <= 0) {
					this.listenIP = addr.getAddress().getHostAddress();
				}

				this.listenPort = addr.getPort();
			}

			ini(this.beanName);

			this.server = ServerSocketChannel.open();
			this.selector = Selector.open();
			this.server.socket().setReuseAddress(sessionConfig.isReuseAddress());
			this.server.socket().setReceiveBufferSize(sessionConfig.getReceiveBufferSize());
			this.server.socket().bind(
					new InetSocketAddress(this.listenIP, this.listenPort));
			// Non-blocking mode must be set before register, which otherwise throws
			// IllegalBlockingModeException.
			this.server.configureBlocking(false);
			this.server.register(this.selector, SelectionKey.OP_ACCEPT);

			// The first run comes after startWorkThreadPrefLogDo ms, then repeats every
			// perWorkThreadPrefLogDo ms. new Timer() creates a non-daemon thread, cancelled when the
			// server stops.
			tModuleThread = new Timer();
			tModuleThread.schedule(new TimerModule(this),
					this.startWorkThreadPrefLogDo,
					this.perWorkThreadPrefLogDo);
			System.out
					.println(
							"\n NetServer：  "
								+ (this.beanName == null ? "" : this.beanName)
								+ "  IP： "
					+ this.listenIP + "  port： " + this.listenPort
							+ ". 已经成功启动！  ");
			MessageReader messageRader = new MessageReader(this, this.selector);

			// 单个线程读
			messageRader.processSelector();

		} catch (Exception ex) {
			// Failures inside the try, including the route lookup and the bind, reach the caller
			// wrapped in a RuntimeException after the finally block has released the timer,
			// selector and channel.
			throw new RuntimeException("运行时出错了  ：  ", ex);
		} finally {
			if (tModuleThread != null)
				tModuleThread.cancel();
			if ((this.selector != null) && (this.selector.isOpen()))
				this.selector.close();
			if ((this.server != null) && (this.server.isOpen()))
				this.server.close();
		}
	}

	/**
	 * The targets are static, so every server in the JVM shares them and the last one started
	 * overwrites the others' ids.
	 */
	private void init() {
		ItilFigure.sendItilid = this.sendItilid;
		ItilFigure.netErrorItilid = this.netErrorItilid;
		ItilFigure.receiveItilid = this.receiveItilid;
		ItilFigure.serviceErrorItilid = this.serviceErrorItilid;
	}

	public JalvaDexTcpIpNetServer() {
		// Only this constructor sets worksCount; the two-argument one leaves it at whatever
		// NetioNetServer initialises it to.
		this.worksCount = 2;
	}

	public JalvaDexTcpIpNetServer(String ip, int port) {
		this.listenIP = ip;

		this.listenPort = port;
	}

	public JalvaDexTcpIpNetServer(String ip, int port, int workscount) {
		this.listenIP = ip;

		this.listenPort = port;

		this.worksCount = workscount;
	}
}

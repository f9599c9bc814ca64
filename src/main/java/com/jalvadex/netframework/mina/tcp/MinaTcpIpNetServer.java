/*
 * Starts a MINA TCP acceptor for this NetServer's settings, whose fields are inherited because
 * none are declared here. startService first sets process-wide state in init, then builds the
 * filter chain in a fixed order: an optional log filter, the codec chosen by protocolType, and, in
 * executor mode, a thread-pool filter. It can take the listen address from the config center
 * before binding. The acceptor is bound to one of two handlers: ServiceHandler, which does the
 * work on the executor filter's threads, or TcpIpNetIoHandler, which queues each message to its
 * own worker threads. The periodic performance logs are daemon timers that call each handler's
 * logOutput.
 */
package com.jalvadex.netframework.mina.tcp;

import com.jalvadex.component.configcenter.api.app.SvcRoute;
import com.jalvadex.core.exception.JalvaDexException;
import com.jalvadex.netframework.NetServer;
import com.jalvadex.netframework.constant.Constants;
import com.jalvadex.netframework.itil.ItilFigure;
import com.jalvadex.netframework.log.JDKLogUtil;
import com.jalvadex.netframework.log.Log4jFilter;
import com.jalvadex.netframework.mina.coder.common.ProtocolCodecFactoryFacade;
import com.jalvadex.netframework.util.TimerLog;

import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class MinaTcpIpNetServer extends NetServer {

	/**
	 * Leaves the listen address as the superclass has it; only the worker count is fixed, at 2.
	 */
	public MinaTcpIpNetServer() {
		super();
		worksCount = 2;
	}

	public MinaTcpIpNetServer(String ip, int port, int workscount) {
		super();
		listenIP = ip;
		listenPort = port;
		worksCount = workscount;
	}

	public MinaTcpIpNetServer(String ip, int port) {
		super();
		listenIP = ip;
		listenPort = port;
		worksCount = 2;
	}

	@Override
	public void startService() {
		init();
		// Uses one I/O processor per CPU core plus one, e.g. 5 on a 4-core machine, each running
		// on the cached pool.
		SocketAcceptor acceptor = new SocketAcceptor(
				Runtime.getRuntime().availableProcessors() + 1,
				Executors.newCachedThreadPool());
		SocketAcceptorConfig cfg = new SocketAcceptorConfig();
		// With MANUAL, MINA adds no executor of its own, so the only thread hand-off is the
		// threadPool filter below or TcpIpNetIoHandler's workers.
		cfg.setThreadModel(ThreadModel.MANUAL);
		cfg.setReuseAddress(true);

		cfg.getSessionConfig().setReceiveBufferSize(receiveBufferSize);
		cfg.getSessionConfig().setSendBufferSize(sendBufferSize);

		if (isNeedPlatframePrefLog) {
			Log4jFilter log4jFilter = new Log4jFilter(
					Logger.getLogger(MinaTcpIpNetServer.class));
			cfg.getFilterChain().addLast("logger_dump", log4jFilter);
			// The daemon timer does not keep the JVM alive and logs the filter's figures after the
			// start delay, then once per period.
			Timer timer = new Timer(true);
			timer.schedule(new TimerLog(log4jFilter),
					this.startPlatframePrefLogDo,
					this.perPlatframePrefLogDo);
		}

		String codecFactory = protocolType;
		Class<DemuxingProtocolCodecFactory> codecFacClazz = null;
		// A null or blank protocolType stops startup before anything is bound.
		if (codecFactory == null || codecFactory.trim().length() == 0) {
			throw new JalvaDexException("请设置protocolType 属性！");
		} else {
			try {
				codecFacClazz = ProtocolCodecFactoryFacade
						.getCodecFactoryClassPath(codecFactory);
			} catch (ClassNotFoundException e) {
				throw new JalvaDexException("没有找到你设定的protocolType " + codecFactory
						+ " 参数 启动类，请确定是否正确! ");
			}
		}

		try {
			// The codec comes after logger_dump, so incoming events pass the log filter before
			// they are decoded.
			cfg.getFilterChain().addLast(
					"codec",
					new ProtocolCodecFilter(codecFacClazz.newInstance()));
			
			// Placed after the codec, this filter lets decoding run on the I/O threads while the
			// handler runs on the cached pool.
			if (distributType == Constants.WORK_EXECUTORS_EXTYPE) {
				cfg.getFilterChain().addLast(
						"threadPool",
						new ExecutorFilter(Executors.newCachedThreadPool()));
			}

			// This lookup runs before bind. It always replaces the port, but it replaces the IP
			// only when none was given.
			if (needConfigAgent) {
				if (configAgentServiceName == null)
					throw new JalvaDexException(
							"没有配置配置中心的服务名字，请设置configAgentServiceName属性！");
				InetSocketAddress addr = SvcRoute.getSvcAddress(
						configAgentServiceName, 0);
				if (listenIP == null || listenIP.trim().length() <= 0) {
					listenIP = addr.getAddress().getHostAddress();
				}
				listenPort = addr.getPort();
			}

			// The same distributType that added the threadPool filter picks the handler. Any other
			// value hands messages to TcpIpNetIoHandler, which passes distributType on to choose
			// its dispatch rule.
			if (distributType == Constants.WORK_EXECUTORS_EXTYPE) {
				ServiceHandler hander = new ServiceHandler(
						this.isNeedWorkThreadPrefLog,
						this.isNeedPackagePrefLog);
				acceptor.bind(new InetSocketAddress(listenIP, listenPort),
						hander, cfg);
				if (this.isNeedWorkThreadPrefLog) {
					Timer timer = new Timer(true);
					timer.schedule(new TimerLog(hander),
							this.startWorkThreadPrefLogDo,
							this.perWorkThreadPrefLogDo);
				}
			} else {
				TcpIpNetIoHandler hander = new TcpIpNetIoHandler(worksCount,
						this.isNeedWorkThreadPrefLog,
						this.isNeedPackagePrefLog, this.distributType);
				if (this.isNeedWorkThreadPrefLog) {
					Timer timer = new Timer(true);
					timer.schedule(new TimerLog(hander),
							this.startWorkThreadPrefLogDo,
							this.perWorkThreadPrefLogDo);
				}
				acceptor.bind(new InetSocketAddress(listenIP, listenPort),
						hander, cfg);
			}
		} catch (Exception e1) {
			// Any failure here, including config lookup and bind, surfaces as a JalvaDexException.
			throw new JalvaDexException("运行时出错了  ：  ", e1);
		}
		// Printed only when bind returned without throwing.
		System.out.println(" NetServer：  " + (beanName == null ? "" : beanName)
				+ "  监听ip： " + listenIP + "  端口： " + listenPort
				+ " 已经成功启动！  ");
	}

	/**
	 * Writes static ItilFigure fields and MINA's global buffer settings, so the last server
	 * started in a process sets them for all.
	 */
	private void init() {
		JDKLogUtil.initLog();
		ItilFigure.sendItilid = this.sendItilid;
		ItilFigure.netErrorItilid = this.netErrorItilid;
		ItilFigure.receiveItilid = this.receiveItilid;
		ItilFigure.serviceErrorItilid = this.serviceErrorItilid;
		// Makes MINA ByteBuffers heap-backed and served by the simple allocator across the whole
		// process.
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
	}
}

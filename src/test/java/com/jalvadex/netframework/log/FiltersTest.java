package com.jalvadex.netframework.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvadex.netframework.NetTestSupport;
import com.jalvadex.netframework.mina.coder.common.ProtocolCodecFactoryFacade;
import com.jalvadex.netframework.mina.tcp.ServiceHandler;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.mina.common.IoFilter.NextFilter;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.Test;

public class FiltersTest extends NetTestSupport {

	@Test
	public void log4jFilterWritesEachEventAtItsLevel() throws Exception {
		List<String> lines = log4jLines("filters.levels");
		Log4jFilter filter = new Log4jFilter(Logger.getLogger("filters.levels"));
		NextFilter next = (NextFilter) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { NextFilter.class }, (proxy, method, args) -> null);
		for (Level level : new Level[] { Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG }) {
			filter.setMessageReceivedLoglevel(level);
			filter.setSessionOpenedLoglevel(level);
			filter.messageReceived(next, null, "m");
			filter.sessionOpened(next, null);
		}
		assertEquals(Arrays.asList("ERROR RECEIVED: m", "ERROR OPENED", "WARN RECEIVED: m", "WARN OPENED",
				"INFO RECEIVED: m", "INFO OPENED"), lines);
	}

	@Test
	public void keyAndPrefFiltersLogTheExchange() throws Exception {
		List<String> lines = log4jLines(ServiceHandler.class.getName());
		SocketAcceptorConfig cfg = new SocketAcceptorConfig();
		cfg.setThreadModel(ThreadModel.MANUAL);
		cfg.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(ProtocolCodecFactoryFacade.getCodecFactory("boss")));
		cfg.getFilterChain().addLast("key", new KeyLogFilter());
		cfg.getFilterChain().addLast("pref", new PrefLogFilter());
		int port = freePort();
		new SocketAcceptor().bind(new InetSocketAddress("127.0.0.1", port), new ServiceHandler(false, true), cfg);
		try (Socket socket = connect(port)) {
			socket.getOutputStream().write(boss(0x1001, 1, 2));
			assertEquals(3, readBoss(socket)[1]);
		}
		await(() -> lines.stream().anyMatch(l -> l.contains("NET_SENT start:")));
		String all = lines.toString();
		assertTrue(all, all.contains("NET_SENT DECODE　OK 0x1001|0") && all.contains("RECEIVED: ")
				&& all.contains("SENT: "));
	}
}

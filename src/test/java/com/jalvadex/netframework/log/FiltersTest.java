/*
 * Tests the log filters in two settings. Log4jFilter is driven directly, with a reflective proxy
 * in place of the next filter. KeyLogFilter and PrefLogFilter are installed on a real MINA
 * SocketAcceptor behind the BOSS codec; after one add round trip the test checks their log lines
 * and the counts PrefLogFilter reports.
 */
package com.jalvadex.netframework.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvadex.netframework.NetTestSupport;
import com.jalvadex.netframework.mina.coder.common.ProtocolCodecFactoryFacade;
import com.jalvadex.netframework.mina.tcp.ServiceHandler;
import com.jalvadex.netframework.util.TimerLog;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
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
		List<Object> passedOn = new ArrayList<Object>();
		// The proxy records the last argument of every NextFilter call, the message or exception
		// being passed on, so the test can see that each event is forwarded.
		NextFilter next = (NextFilter) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { NextFilter.class }, (proxy, method, args) -> passedOn.add(args[args.length - 1]));
		// The expected list below has no DEBUG entries: events at debug level do not reach the
		// captured lines.
		for (Level level : new Level[] { Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG }) {
			filter.setMessageReceivedLoglevel(level);
			filter.setSessionOpenedLoglevel(level);
			// The session is null; the filter is expected to log without one.
			filter.messageReceived(next, null, "m");
			filter.sessionOpened(next, null);
		}
		assertEquals(Arrays.asList("ERROR RECEIVED: m", "ERROR OPENED", "WARN RECEIVED: m", "WARN OPENED",
				"INFO RECEIVED: m", "INFO OPENED"), lines);
		Exception cause = new IllegalStateException("boom");
		filter.setExceptionCaughtLoglevel(Level.ERROR);
		filter.exceptionCaught(next, null, cause);
		// Index 6 is the first line after the six level lines, and it holds "EXCEPTION:" with
		// nothing after it.
		assertEquals("ERROR EXCEPTION:", lines.get(6));
		assertEquals(cause, passedOn.get(passedOn.size() - 1));
	}

	@Test
	public void keyAndPrefFiltersLogTheExchange() throws Exception {
		List<String> lines = log4jLines(ServiceHandler.class.getName());
		SocketAcceptorConfig cfg = new SocketAcceptorConfig();
		// MANUAL adds no executor of its own, so filter and handler events run on the acceptor's
		// I/O threads.
		cfg.setThreadModel(ThreadModel.MANUAL);
		cfg.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(ProtocolCodecFactoryFacade.getCodecFactory("boss")));
		cfg.getFilterChain().addLast("key", new KeyLogFilter());
		PrefLogFilter pref = new PrefLogFilter();
		pref.retSetLogState();
		cfg.getFilterChain().addLast("pref", pref);
		int port = freePort();
		new SocketAcceptor().bind(new InetSocketAddress("127.0.0.1", port), new ServiceHandler(false, true), cfg);
		try (Socket socket = connect(port)) {
			socket.getOutputStream().write(boss(0x1001, 1, 2));
			assertEquals(3, readBoss(socket)[1]);
		}
		// The SENT line may come after the client has already read the reply, so the test polls
		// for it.
		await(() -> lines.stream().anyMatch(l -> l.contains("] SENT: ")));
		String all = lines.toString();
		// The expected text has a full-width space between DECODE and OK; it must match the logged
		// text exactly.
		assertTrue(all, all.contains("NET_SENT DECODE　OK 0x1001|0") && all.contains("NET_SENT start:") && all.contains("RECEIVED: ")
				&& all.contains("SENT: "));
		List<String> counts = log4jLines(PrefLogFilter.class.getName());
		// After one timer run and one logOutput, the first counts line shows 1 for each step of
		// the single round trip and the second shows 0, so counts are expected to start again from
		// zero once reported.
		new TimerLog(pref).run();
		pref.logOutput();
		assertTrue(counts.toString(), counts.get(0).startsWith("INFO pref :{created:[ 1 ]opened:[ 1 ]")
				&& counts.get(0).contains("received:[ 1 ]send:[ 1 ]}"));
		assertTrue(counts.toString(), counts.get(1).contains("created:[ 0 ]") && counts.get(1).contains("send:[ 0 ]"));
	}
}

/*
 * Checks small utilities: how AtomicCounter wraps, TrafficMask's set operations, the longToIP and
 * closeSocket helpers in NetUtil and ReactorNetUtil, and the text that TimeUtil.main prints.
 */
package com.jalvadex.netframework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalvadex.netframework.netio.tcp.support.TrafficMask;
import com.jalvadex.netframework.netio.util.NetUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;

public class HelpersTest {

	@Test
	public void atomicCounterWrapsAtItsTotal() {
		// With a total of 3, five reads give 0, 1 and 2, then wrap to 0 and 1.
		AtomicCounter counter = new AtomicCounter(3);
		int[] seen = new int[5];
		for (int i = 0; i < seen.length; i++) {
			seen[i] = counter.getCounter();
			counter.counterIncrement();
		}
		assertEquals("[0, 1, 2, 0, 1]", java.util.Arrays.toString(seen));
	}

	@Test
	public void trafficMaskOperationsKeepOnlyReadAndWrite() {
		assertSame(TrafficMask.WRITE, TrafficMask.READ.not());
		assertSame(TrafficMask.ALL, TrafficMask.NONE.not());
		assertSame(TrafficMask.WRITE, TrafficMask.ALL.xor(TrafficMask.READ));
		assertSame(TrafficMask.NONE, TrafficMask.READ.and(TrafficMask.WRITE));
		assertSame(TrafficMask.ALL, TrafficMask.READ.or(TrafficMask.WRITE));
		// getInstance(16) is expected to return the NONE instance itself.
		assertSame(TrafficMask.NONE, TrafficMask.getInstance(16));
		assertTrue(TrafficMask.ALL.isReadable() && TrafficMask.ALL.isWritable());
		assertFalse(TrafficMask.READ.isWritable());
	}

	@Test
	public void longToIpAndCloseSocket() throws Exception {
		// Each byte, from high to low, becomes one part: 0xC0 = 192, 0xA8 = 168, 0x01 = 1, 0x0A =
		// 10.
		assertEquals("192.168.1.10", NetUtil.longToIP(0xC0A8010AL));
		assertEquals("10.0.255.1", ReactorNetUtil.longToIP(0x0A00FF01L));
		try (ServerSocketChannel server = ServerSocketChannel.open()) {
			server.bind(new InetSocketAddress("127.0.0.1", 0));
			SocketChannel one = SocketChannel.open(server.getLocalAddress());
			SocketChannel two = SocketChannel.open(server.getLocalAddress());
			NetUtil.closeSocket(one);
			ReactorNetUtil.closeSocket(two);
			assertFalse(one.isOpen() || two.isOpen());
			// Both helpers must accept null without throwing.
			NetUtil.closeSocket(null);
			ReactorNetUtil.closeSocket(null);
		}
	}

	@Test
	public void timeUtilMainPrintsASampleWithMilliseconds() {
		// System.out is swapped for a buffer and restored in finally, so later output is not
		// captured even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			TimeUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The pattern fixes the seconds at 26 and the milliseconds at 078 but leaves the day, hour
		// and minute digits open.
		assertTrue(printed.toString(), printed.toString().trim().matches("2010-02-0\\d \\d\\d:\\d\\d:26 078"));
	}
}

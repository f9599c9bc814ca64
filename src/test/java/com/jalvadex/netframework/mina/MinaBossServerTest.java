/*
 * Sends BOSS add requests to MINA servers in each distribut type, 0 to 2, including two frames in
 * one write and one frame split across two writes. It also checks that an unregistered command
 * gets no reply.
 */
package com.jalvadex.netframework.mina;

import static org.junit.Assert.assertArrayEquals;

import com.jalvadex.netframework.NetTestSupport;
import com.jalvadex.netframework.mina.tcp.MinaTcpIpNetServer;

import java.net.Socket;

import org.junit.Test;

public class MinaBossServerTest extends NetTestSupport {

	@Test
	public void requestsOnOneConnectionAreEachAnsweredInEveryDistributType() throws Exception {
		for (int type = 0; type <= 2; type++) {
			MinaTcpIpNetServer server = startMina("boss", type);
			try (Socket socket = connect(server.getListenPort())) {
				socket.getOutputStream().write(boss(0x1001, 2, 3));
				assertArrayEquals(new long[] { 0x8001, 5 }, readBoss(socket));
				// 100 + -1 = 99 and 7 + 8 = 15: the sums differ, so after sorting each reply can
				// be matched to its request.
				byte[] first = boss(0x1001, 100, -1);
				byte[] second = boss(0x1001, 7, 8);
				byte[] both = java.util.Arrays.copyOf(first, first.length + second.length);
				System.arraycopy(second, 0, both, first.length, second.length);
				socket.getOutputStream().write(both);
				// the workers may answer the two in either order
				long[] sums = { readBoss(socket)[1], readBoss(socket)[1] };
				java.util.Arrays.sort(sums);
				assertArrayEquals(new long[] { 15, 99 }, sums);
			}
		}
	}

	@Test
	public void aRequestSentInPiecesIsAnsweredAndAnUnknownCommandIsNot() throws Exception {
		MinaTcpIpNetServer server = startMina("boss", 0);
		try (Socket socket = connect(server.getListenPort())) {
			byte[] frame = boss(0x1001, 40, 2);
			// 14 bytes: the full 12-byte header plus 2 of the 8 body bytes, so the server has to
			// keep a partial body.
			socket.getOutputStream().write(frame, 0, 14);
			socket.getOutputStream().flush();
			// The pause gives the server time to read the first piece on its own.
			Thread.sleep(100);
			socket.getOutputStream().write(frame, 14, frame.length - 14);
			assertArrayEquals(new long[] { 0x8001, 42 }, readBoss(socket));
			socket.getOutputStream().write(boss(0x1999, 1, 1));
			// The connection must stay open and silent for 300 ms, so the unknown command is
			// dropped without closing the session.
			assertNoReply(socket, 300);
		}
	}
}

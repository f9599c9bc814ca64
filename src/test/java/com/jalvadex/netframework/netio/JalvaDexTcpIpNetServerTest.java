/*
 * Drives the NIO JalvaDexTcpIpNetServer over loopback with one server that is started in class
 * setup, takes its port from the config-centre property, and serves every test. The tests cover
 * answered requests with their logged statistics, frames split across writes, requests that get no
 * reply, malformed frames that close the connection, replies of about a megabyte, and a reset
 * connection whose selection key must go. Because the server is shared, the test that counts
 * selector keys first waits for other sessions to be gone.
 */
package com.jalvadex.netframework.netio;

import static org.junit.Assert.assertEquals;

import com.jalvadex.netframework.NetTestSupport;
import com.jalvadex.netframework.netio.tcp.JalvaDexTcpIpNetServer;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class JalvaDexTcpIpNetServerTest extends NetTestSupport {

	/**
	 * The list is captured when the class loads, so it keeps every line logged while the shared
	 * server starts and runs.
	 */
	static final List<String> stats = log4jLines("netframework");
	static int port;
	static JalvaDexTcpIpNetServer server;

	/** One server for the class, its port taken from the config centre. */
	@BeforeClass
	public static void startServer() throws Exception {
		port = freePort();
		System.setProperty("test.netframework.netio", "127.0.0.1:" + port);
		// Port 1 is replaced by the port that SvcRoute reads from the property set above.
		server = new JalvaDexTcpIpNetServer("127.0.0.1", 1);
		server.setBeanName("netioTest");
		server.setProtocolType("c2c");
		server.setNeedConfigAgent(true);
		server.setConfigAgentServiceName("test.netframework.netio");
		server.setStartWorkThreadPrefLogDo(100);
		server.setPerWorkThreadPrefLogDo(100);
		// Setup does not wait for startService to return. It runs on a daemon thread, which does
		// not keep the JVM alive, and readiness is judged by a probe connection instead.
		Thread thread = new Thread(() -> {
			try {
				server.startService();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
		// Each probe opens and closes a session, and the key-count test waits for such sessions to
		// be gone.
		await(() -> {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals(port, server.getListenPort());
	}

	@Test
	public void requestsAreAnsweredAndStatisticsLogged() throws Exception {
		try (Socket socket = connect(port)) {
			assertC2CSum(socket, 1, 2, 3);
			assertC2CSum(socket, 2, -9, 4);
			// 2^30 + 2^30 = 2^31, which CalcAction.add's int sum wraps to -2147483648.
			assertC2CSum(socket, 3, 1 << 30, 1 << 30);
		}
		// This check passes only when a single line carries all four section markers.
		await(() -> stats.stream().anyMatch(l -> l.contains("*--SELECTOR*") && l.contains("*--QUEYE   *")
				&& l.contains("*--PROCES  *") && l.contains("*--THREAD  *")));
	}

	@Test
	public void aFrameInThreePiecesIsAnswered() throws Exception {
		try (Socket socket = connect(port)) {
			byte[] frame = c2c(0x1001, 4, 30, 12);
			OutputStream out = socket.getOutputStream();
			// The frame goes out in pieces of 4 bytes, 50 bytes and the rest, with pauses between
			// them. The server therefore sees a partial header, then a partial body, before the
			// frame is complete.
			out.write(frame, 0, 4);
			Thread.sleep(100);
			out.write(frame, 4, 50);
			Thread.sleep(100);
			out.write(frame, 54, frame.length - 54);
			long[] reply = readC2C(socket);
			assertEquals(42, reply[2]);
		}
	}

	@Test
	public void heartbeatAndLateRequestGetNoReplyAndTheConnectionStaysUsable() throws Exception {
		try (Socket socket = connect(port)) {
			// Command 0xF0000000 carries no body ints and must get no reply.
			socket.getOutputStream().write(c2c(0xF0000000L, 5));
			assertNoReply(socket, 300);
			// LateAction handles 0x1002, and its threshold of -1 drops any request that waited, so
			// no reply comes. The next request on the same socket must still be answered.
			socket.getOutputStream().write(c2c(0x1002, 6, 1, 1));
			assertNoReply(socket, 300);
			assertC2CSum(socket, 7, 5, 5);
		}
	}

	@Test
	public void aWrongMagicOrABodyUnderTenBytesClosesTheConnection() throws Exception {
		byte[] wrongMagic = c2c(0x1001, 8, 1, 1);
		wrongMagic[1] = 0;
		// The announced length of 5 covers a 5-byte body that starts with byte 2 and ends with
		// byte 3, which is under ten bytes.
		byte[] shortBody = { 0x55, (byte) 0xAA, 0, 0, 0, 5, 2, 0, 0, 0, 3 };
		for (byte[] frame : new byte[][] { wrongMagic, shortBody }) {
			try (Socket socket = connect(port)) {
				socket.getOutputStream().write(frame);
				assertClosed(socket);
			}
		}
	}

	@Test
	public void repliesLargerThanTheSocketTakesAtOnceArriveWhole() throws Exception {
		try (Socket socket = connect(port)) {
			for (int seq = 1; seq <= 6; seq++) {
				// Command 0x1005 makes CalcAction.repeat return 250000 copies of seq, a payload of
				// 1,000,000 bytes per reply. Six such replies are more than the socket takes at
				// once.
				socket.getOutputStream().write(c2c(0x1005, seq, 250000, seq));
			}
			// nothing is read for a while, so the server's writes fill the socket
			Thread.sleep(300);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			for (int i = 0; i < 6; i++) {
				assertEquals(0x55AA, in.readUnsignedShort());
				byte[] frame = new byte[in.readInt()];
				// 107 + 4 × 250000 = 1,000,107 bytes follow the 2-byte magic and the 4-byte
				// length.
				assertEquals(107 + 4 * 250000, frame.length);
				in.readFully(frame);
				ByteBuffer reply = ByteBuffer.wrap(frame);
				// The packet head follows the body's first byte. Offset 1 is therefore its
				// dwLength, which must equal the body length, and offset 5 is dwSerialNo, which
				// must equal the last repeated int, seq.
				assertEquals(frame.length, reply.getInt(1));
				assertEquals(reply.getInt(5), reply.getInt(frame.length - 5));
				assertEquals(3, frame[frame.length - 1]);
			}
		}
	}

	@Test
	public void aConnectionResetByThePeerIsClosed() throws Exception {
		// Waits until the selector holds a single key, so the later counts of 2 and 1 reflect only
		// this socket.
		await(() -> server.selector().keys().size() == 1);
		Socket socket = connect(port);
		// Only the first 20 bytes are sent, so the frame stays incomplete and no reply is due.
		socket.getOutputStream().write(c2c(0x1001, 9, 1, 1), 0, 20);
		await(() -> server.selector().keys().size() == 2);
		// A linger time of 0 makes close send a TCP reset instead of a normal close, and the
		// server must still drop the session's key.
		socket.setSoLinger(true, 0);
		socket.close();
		await(() -> server.selector().keys().size() == 1);
	}
}

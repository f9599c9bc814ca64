/*
 * Tests NetAcceptor directly on one static server that is initialised once for the class. For each
 * call, bind builds a session config holding the named protocol's codec factory, binds a new
 * acceptor with the given processor count on a free port, and installs it on the server. The tests
 * cover c2c and boss requests on one or more sessions, frames that arrive in pieces while a single
 * processor serves two sessions, binding a port already in use, and bad frames that close the
 * connection.
 */
package com.jalvadex.netframework.netio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvadex.netframework.NetTestSupport;
import com.jalvadex.netframework.netio.coder.ProtocolCodecFactoryFacade;
import com.jalvadex.netframework.netio.tcp.JalvaDexTcpIpNetServer;
import com.jalvadex.netframework.netio.tcp.support.NetAcceptor;
import com.jalvadex.netframework.netio.tcp.support.SessionConfigImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class NetAcceptorTest extends NetTestSupport {

	static JalvaDexTcpIpNetServer server = new JalvaDexTcpIpNetServer();

	@BeforeClass
	public static void iniServer() {
		server.setBeanName("acceptorTest");
		server.ini("acceptorTest");
	}

	static int bind(String protocol) throws Exception {
		// Two processors unless a test asks for another count.
		return bind(protocol, 2);
	}

	static int bind(String protocol, int processors) throws Exception {
		int port = freePort();
		SessionConfigImpl config = new SessionConfigImpl();
		config.setProtocolCodecFactory(ProtocolCodecFactoryFacade.getCodecFactory(protocol));
		NetAcceptor acceptor = new NetAcceptor(server, processors);
		acceptor.bind(new InetSocketAddress("127.0.0.1", port), config);
		// Installs the new acceptor on the shared server; the session statistics checked below are
		// read through the server.
		server.acceptor = acceptor;
		return port;
	}

	@Test
	public void c2cRequestsOnTwoConnectionsAreAnswered() throws Exception {
		int port = bind("c2c");
		try (Socket one = connect(port); Socket two = connect(port)) {
			assertC2CSum(one, 1, 1, 2);
			assertC2CSum(two, 2, 30, 40);
			assertC2CSum(one, 3, -5, 5);
		}
		Thread.sleep(100);
		// each processor took one of the two sessions
		String stat = server.getSessionStat();
		// The pattern expects processor 1 with two reads and two writes (requests 1 and 3 on
		// socket one) and processor 2 with one of each (request 2 on socket two).
		assertTrue(stat, stat.matches("PID:1 [^|]*R:2, W:2 [^|]*\\| PID:2 [^|]*R:1, W:1 .*"));
	}

	@Test
	public void framesArrivingInPiecesAreAnsweredWithoutHoldingUpAnotherSession() throws Exception {
		for (String protocol : new String[] { "c2c", "boss" }) {
			boolean c2c = protocol.equals("c2c");
			byte[] frame = c2c ? c2c(0x1001, 1, 30, 12) : boss(0x1001, 30, 12);
			// One processor serves both sessions, so the other session is answered only if the
			// paused session's partial frame does not hold that processor.
			int port = bind(protocol, 1);
			try (Socket paused = connect(port); Socket other = connect(port)) {
				OutputStream out = paused.getOutputStream();
				// The frame is sent as bytes 0 to 2, then 3 to 16, then 17 onward, with pauses
				// between the writes.
				out.write(frame, 0, 3);
				Thread.sleep(100);
				// the rest of the header and part of the body
				out.write(frame, 3, 14);
				Thread.sleep(100);
				other.getOutputStream().write(c2c ? c2c(0x1001, 2, 1, 2) : boss(0x1001, 1, 2));
				// 1 + 2 = 3 must arrive from the other session while the paused frame is still
				// incomplete.
				assertEquals(3, c2c ? readC2C(other)[2] : readBoss(other)[1]);
				out.write(frame, 17, frame.length - 17);
				assertEquals(42, c2c ? readC2C(paused)[2] : readBoss(paused)[1]);
			}
		}
	}

	@Test(expected = IOException.class)
	public void bindingAPortInUseFails() throws Exception {
		// Port 0 with a backlog of 1 on loopback takes a free port, and the acceptor's bind to
		// that same port must then throw IOException.
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new NetAcceptor(server, 1).bind(new InetSocketAddress("127.0.0.1", taken.getLocalPort()),
					new SessionConfigImpl());
		}
	}

	@Test
	public void aServerWithMoreWorkersLeavesAnotherServersDispatchAlone() throws Exception {
		JalvaDexTcpIpNetServer larger = new JalvaDexTcpIpNetServer();
		// A second server initialised with 20 workers must not change how the shared server
		// dispatches, so all 12 requests on the shared server must be answered.
		larger.setWorksCount(20);
		larger.ini("largerServer");
		try (Socket socket = connect(bind("c2c"))) {
			for (int seq = 1; seq <= 12; seq++) {
				assertC2CSum(socket, seq, seq, 1);
			}
		}
	}

	@Test
	public void bossRequestsAreAnswered() throws Exception {
		int port = bind("boss");
		try (Socket socket = connect(port)) {
			socket.getOutputStream().write(boss(0x1001, 8, 9));
			// 8 + 9 = 17, returned under reply command 0x8001.
			assertArrayEquals(new long[] { 0x8001, 17 }, readBoss(socket));
			socket.getOutputStream().write(boss(0x1001, 1000, 1));
			assertArrayEquals(new long[] { 0x8001, 1001 }, readBoss(socket));
		}
	}

	@Test
	public void badFramesCloseTheConnection() throws Exception {
		byte[] wrongMagic = c2c(0x1001, 1, 1, 1);
		wrongMagic[0] = 0;
		byte[] badLength = c2c(0x1001, 1, 1, 1);
		// Setting byte 2, the length's top byte, to 0x80 makes the length at least 0x80000000,
		// which is negative when read as a signed int.
		badLength[2] = (byte) 0x80;
		int c2cPort = bind("c2c");
		for (byte[] frame : new byte[][] { wrongMagic, badLength, c2c(0x1999, 1, 1, 1) }) {
			try (Socket socket = connect(c2cPort)) {
				socket.getOutputStream().write(frame);
				assertClosed(socket);
			}
		}
		byte[] shortTotal = boss(0x1001, 1, 1);
		// Byte 3 of the boss frame is overwritten with 4, and the connection is expected to close.
		shortTotal[3] = 4;
		try (Socket socket = connect(bind("boss"))) {
			socket.getOutputStream().write(shortTotal);
			assertClosed(socket);
		}
	}
}

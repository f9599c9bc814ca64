package com.jalvadex.netframework.netio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.jalvadex.netframework.NetTestSupport;
import com.jalvadex.netframework.netio.coder.ProtocolCodecFactoryFacade;
import com.jalvadex.netframework.netio.tcp.JalvaDexTcpIpNetServer;
import com.jalvadex.netframework.netio.tcp.support.NetAcceptor;
import com.jalvadex.netframework.netio.tcp.support.SessionConfigImpl;

import java.net.InetSocketAddress;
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
		int port = freePort();
		SessionConfigImpl config = new SessionConfigImpl();
		config.setProtocolCodecFactory(ProtocolCodecFactoryFacade.getCodecFactory(protocol));
		NetAcceptor acceptor = new NetAcceptor(server, 2);
		acceptor.bind(new InetSocketAddress("127.0.0.1", port), config);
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
		String stat = server.getSessionStat();
		assertTrue(stat, stat.contains("PID:1 ") && stat.contains("PID:2 ") && stat.contains("R:3, W:3"));
	}

	@Test
	public void bossRequestsAreAnswered() throws Exception {
		int port = bind("boss");
		try (Socket socket = connect(port)) {
			socket.getOutputStream().write(boss(0x1001, 8, 9));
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
		badLength[2] = (byte) 0x80;
		int c2cPort = bind("c2c");
		for (byte[] frame : new byte[][] { wrongMagic, badLength, c2c(0x1999, 1, 1, 1) }) {
			try (Socket socket = connect(c2cPort)) {
				socket.getOutputStream().write(frame);
				assertClosed(socket);
			}
		}
		byte[] shortTotal = boss(0x1001, 1, 1);
		shortTotal[3] = 4;
		try (Socket socket = connect(bind("boss"))) {
			socket.getOutputStream().write(shortTotal);
			assertClosed(socket);
		}
	}
}

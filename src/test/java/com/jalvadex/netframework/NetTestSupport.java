/*
 * Static helpers build request frames, parse reply frames, start MINA servers on free ports and
 * capture log output. The @BeforeClass registration must run before any server dispatches a
 * command. Readers parse with DataInputStream, so every int is big-endian and a frame that ends
 * early throws EOFException. Each socket from connect has a 5-second read timeout, so a missing
 * reply fails the test instead of hanging it.
 */
package com.jalvadex.netframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvadex.core.context.IocContext;
import com.jalvadex.netframework.kernal.ReqAndBusinessMap;
import com.jalvadex.netframework.mina.tcp.MinaTcpIpNetServer;
import com.jalvadex.netframework.testaction.CalcAction;
import com.jalvadex.netframework.testaction.LateAction;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;

/**
 * Registers the test businesses and speaks C2C and BOSS as a client on loopback.
 */
public abstract class NetTestSupport {

	@BeforeClass
	public static void registerBusinesses() {
		ReqAndBusinessMap.registeBusiness(CalcAction.class);
		ReqAndBusinessMap.registeBusiness(LateAction.class);
		// The helper maps the name "lateAction" to a new LateAction and every other name to a new
		// CalcAction.
		IocContext.setHelper(name -> name.equals("lateAction") ? new LateAction() : new CalcAction());
	}

	public static int freePort() throws IOException {
		// Binding port 0 lets the OS choose a free port, which try-with-resources closes again
		// before the server binds to it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static MinaTcpIpNetServer startMina(String protocol, int distributType) throws Exception {
		MinaTcpIpNetServer server = new MinaTcpIpNetServer("127.0.0.1", freePort());
		server.setProtocolType(protocol);
		server.setDistributType(distributType);
		server.startService();
		return server;
	}

	public static Socket connect(int port) throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		return socket;
	}

	/** A C2C frame: 0x55AA, length, STX, the 105-byte head (length, serial, command), body, ETX. */
	public static byte[] c2c(long cmd, int seq, int... ints) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		// The length counts STX, the 105-byte head, the body and ETX; two body ints give 1 + 105 +
		// 8 + 1 = 115.
		int length = 1 + 105 + 4 * ints.length + 1;
		data.writeShort(0x55AA);
		data.writeInt(length);
		data.writeByte(2);
		// The head starts with the same length, then the serial and the command; those 12 bytes
		// plus 93 zero bytes make up the 105.
		data.writeInt(length);
		data.writeInt(seq);
		data.writeInt((int) cmd);
		data.write(new byte[93]);
		for (int i : ints) {
			data.writeInt(i);
		}
		data.writeByte(3);
		return out.toByteArray();
	}

	/** Reads one C2C frame, whose head gives its length too: {command, serial, body ints...}. */
	public static long[] readC2C(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		assertEquals(0x55AA, in.readUnsignedShort());
		int length = in.readInt();
		assertEquals(2, in.readByte());
		assertEquals(length, in.readInt());
		// The mask makes serials and commands above 0x7FFFFFFF compare as positive longs.
		long seq = in.readInt() & 0xFFFFFFFFL;
		long cmd = in.readInt() & 0xFFFFFFFFL;
		in.readFully(new byte[93]);
		// Body ints = (length - 107) / 4, after taking off STX, head and ETX; a length of 111
		// gives one body int, so reply has three slots.
		long[] reply = new long[2 + (length - 107) / 4];
		reply[0] = cmd;
		reply[1] = seq;
		for (int i = 2; i < reply.length; i++) {
			reply[i] = in.readInt();
		}
		assertEquals(3, in.readByte());
		return reply;
	}

	/** A BOSS frame: total length, command, reserved, body. */
	public static byte[] boss(long cmd, int... ints) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		// The total includes the 12-byte header: two body ints give 20.
		data.writeInt(12 + 4 * ints.length);
		data.writeInt((int) cmd);
		data.writeInt(0);
		for (int i : ints) {
			data.writeInt(i);
		}
		return out.toByteArray();
	}

	/** Reads one BOSS frame: {command, body ints...}. */
	public static long[] readBoss(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int total = in.readInt();
		// One slot for the command plus (total - 12) / 4 body ints; a total of 16 gives {command,
		// one int}.
		long[] reply = new long[1 + (total - 12) / 4];
		reply[0] = in.readInt() & 0xFFFFFFFFL;
		// Skips the reserved word.
		in.readInt();
		for (int i = 1; i < reply.length; i++) {
			reply[i] = in.readInt();
		}
		return reply;
	}

	/** Sends a request and checks the reply's command, serial and sum. */
	public static void assertC2CSum(Socket socket, int seq, int a, int b) throws IOException {
		socket.getOutputStream().write(c2c(0x1001, seq, a, b));
		long[] reply = readC2C(socket);
		assertEquals(0x8001, reply[0]);
		assertEquals(seq, reply[1]);
		// a + b is int arithmetic and reply[2] holds the signed int read back, so an overflowing
		// sum is compared as its wrapped value.
		assertEquals(a + b, reply[2]);
	}

	/** The peer closes the connection without a reply. */
	public static void assertClosed(Socket socket) {
		try {
			// -1 means an orderly close; a reset shows up instead as an IOException, and its
			// message must contain "reset".
			assertEquals(-1, socket.getInputStream().read());
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("reset"));
		}
	}

	/** Nothing arrives within the given time and the connection stays open. */
	public static void assertNoReply(Socket socket, int millis) throws IOException {
		socket.setSoTimeout(millis);
		try {
			// Any result of read fails the test, even -1 from a close; only a read timeout passes.
			fail("unexpected byte " + socket.getInputStream().read());
		} catch (java.net.SocketTimeoutException expected) {
		} finally {
			// Puts back the 5-second timeout from connect, even when fail has thrown.
			socket.setSoTimeout(5000);
		}
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails with "timed out" once 5 seconds have gone by.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The messages written from now on to the named log4j logger. */
	public static List<String> log4jLines(String name) {
		final List<String> lines = new CopyOnWriteArrayList<String>();
		// The appender is never removed, so each call adds another one, and it keeps collecting
		// for as long as the logger lives.
		org.apache.log4j.Logger.getLogger(name).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				// Each line is the level and then the rendered message, e.g. "INFO [calc] adding
				// (netAction)".
				lines.add(event.getLevel() + " " + event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		return lines;
	}

	/**
	 * java.util.logging holds its loggers only weakly, so this list keeps each logger and its
	 * added handler alive.
	 */
	private static final List<java.util.logging.Logger> JUL_LOGGERS = new CopyOnWriteArrayList<java.util.logging.Logger>();

	/** The messages written from now on to the named java.util.logging logger. */
	public static List<String> julLines(String name) {
		final List<String> lines = new CopyOnWriteArrayList<String>();
		java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
		JUL_LOGGERS.add(logger);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				// Stores the raw message, with no level and no parameter formatting.
				lines.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		return lines;
	}
}

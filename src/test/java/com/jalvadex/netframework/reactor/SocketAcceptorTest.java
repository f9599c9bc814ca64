/*
 * Tests the reactor SocketAcceptor through the listeners registered with Dispatcher's notifier.
 * One listener records every event and answers each packet with its body reversed; the other
 * throws on every read. A single test starts an acceptor on a free port and checks four things:
 * the event order for a good packet, that a wrong magic closes the connection after only accept
 * and accepted, that a header split in two is awaited, and that a body cut short by the peer is
 * not read as a request.
 */
package com.jalvadex.netframework.reactor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalvadex.netframework.NetTestSupport;
import com.jalvadex.netframework.reactor.common.Request;
import com.jalvadex.netframework.reactor.common.Response;
import com.jalvadex.netframework.reactor.event.IoServiceListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.Test;

public class SocketAcceptorTest extends NetTestSupport {

	/**
	 * Listener callbacks write this list and the test thread reads it, so a thread-safe list is
	 * used.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();

	/** Answers each packet with its body reversed. */
	final IoServiceListener reverser = new IoServiceListener() {
		public void onError(String error) {
			events.add("error " + error);
		}

		public void onAccept() {
			events.add("accept");
		}

		public void onAccepted(Request request) {
			events.add("accepted");
		}

		public void onRead(Request request) {
			events.add("read");
		}

		public void onWrite(Request request, Response response) throws Exception {
			events.add("write");
			// The body is cloned so that reversing it in place leaves the request's own bytes
			// unchanged.
			byte[] body = request.getDataInput().clone();
			// Swapping pairs from both ends up to the middle reverses the body, so "abcdef"
			// becomes "fedcba"; for an odd length the middle byte stays put.
			for (int i = 0; i < body.length / 2; i++) {
				byte b = body[i];
				body[i] = body[body.length - 1 - i];
				body[body.length - 1 - i] = b;
			}
			response.send(body);
		}

		public void onClosed(Request request) {
			events.add("closed");
		}
	};

	/** Fails on every read; its error reaches the listeners' onError. */
	final IoServiceListener failing = new IoServiceListener() {
		public void onError(String error) {
		}

		public void onAccept() {
		}

		public void onAccepted(Request request) {
		}

		public void onRead(Request request) {
			throw new IllegalStateException("cannot read");
		}

		public void onWrite(Request request, Response response) {
		}

		public void onClosed(Request request) {
		}
	};

	/** A reactor frame: the magic, the body's length, the body. */
	static byte[] frame(int magic, byte[] body) throws Exception {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(frame);
		// DataOutputStream writes the magic as two bytes and the length as four, both big-endian;
		// magic 0x55AA with "abcdef" gives a 12-byte frame.
		out.writeShort(magic);
		out.writeInt(body.length);
		out.write(body);
		return frame.toByteArray();
	}

	static void send(Socket socket, int magic, byte[] body) throws Exception {
		socket.getOutputStream().write(frame(magic, body));
	}

	@Test
	public void aListenerAnswersAPacketAndHearsEveryStep() throws Exception {
		// Sets the reactor's listen address to loopback before the acceptor is created.
		System.setProperty("reactor.listenIP", "127.0.0.1");
		int port = freePort();
		Dispatcher.getNotifier().addListener(reverser);
		// The expected event list below has reverser's "read" before the error that failing's
		// exception produces.
		Dispatcher.getNotifier().addListener(failing);
		try {
			new SocketAcceptor(Executors.newCachedThreadPool(), port).startupWorker();
			try (Socket socket = connect(port)) {
				send(socket, 0x55AA, "abcdef".getBytes("UTF-8"));
				InputStream in = socket.getInputStream();
				byte[] reply = new byte[6];
				// The reply is the bare reversed body, with no magic or length. Exactly 6 bytes
				// are read, in a loop because one read may return fewer.
				for (int n = 0; n < 6;) {
					n += in.read(reply, n, 6 - n);
				}
				assertEquals("fedcba", new String(reply, "UTF-8"));
				// -1 means the server closed the connection after its single reply.
				assertEquals(-1, in.read());
			}
			await(() -> events.size() >= 6);
			assertEquals(Arrays.asList("accept", "accepted", "read",
					"error onRead: java.lang.IllegalStateException: cannot read", "write", "closed"), events);

			events.clear();
			try (Socket socket = connect(port)) {
				// Magic 0x1234 is not 0x55AA, so the connection must close before any read event.
				send(socket, 0x1234, new byte[] { 1, 2, 3 });
				assertClosed(socket);
			}
			assertArrayEquals(new Object[] { "accept", "accepted" }, events.toArray());

			// a header that arrives in two pieces is awaited
			try (Socket socket = connect(port)) {
				byte[] frame = frame(0x55AA, "xyz".getBytes("UTF-8"));
				// These three bytes carry the two-byte magic and the first byte of the length.
				socket.getOutputStream().write(frame, 0, 3);
				Thread.sleep(100);
				socket.getOutputStream().write(frame, 3, frame.length - 3);
				byte[] reply = new byte[3];
				new DataInputStream(socket.getInputStream()).readFully(reply);
				assertEquals("zyx", new String(reply, "UTF-8"));
			}

			// a body cut short by the peer's close is not read as a request
			await(() -> events.contains("closed"));
			events.clear();
			try (Socket socket = connect(port)) {
				// Sends 9 of the 16 bytes (the 6-byte header and 3 of the 10 body bytes), then
				// shuts down output so the server reads end of stream.
				socket.getOutputStream().write(frame(0x55AA, new byte[10]), 0, 9);
				socket.shutdownOutput();
				assertClosed(socket);
			}
			assertArrayEquals(new Object[] { "accept", "accepted" }, events.toArray());
		} finally {
			// The listeners are removed in finally because the notifier is reached through a
			// static accessor and would otherwise keep them.
			Dispatcher.getNotifier().removeListener(reverser);
			Dispatcher.getNotifier().removeListener(failing);
		}
	}
}

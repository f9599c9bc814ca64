/*
 * Runs the MINA-based TCP server end to end over loopback sockets. Each test configures a
 * MinaTcpIpNetServer (protocol c2c, worker count, distribut type, config-centre lookup, ITIL ids
 * or performance logging), starts it, writes c2c frames and checks the replies or that the
 * connection closes. The CalcAction handlers supply the answers, such as 0x1001 adding two ints.
 * Side effects are read back from captured log lines, from a system property that SvcRoute
 * resolves as host:port, and from the error log file.
 */
package com.jalvadex.netframework.mina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvadex.core.exception.JalvaDexException;
import com.jalvadex.netframework.NetTestSupport;
import com.jalvadex.netframework.mina.tcp.MinaTcpIpNetServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class MinaC2CServerTest extends NetTestSupport {

	@Test
	public void everyDistributTypeAnswersEachRequest() throws Exception {
		// Each of the values 0, 1 and 2 is passed to startMina as its second argument, and every
		// resulting server must answer all three requests on one connection.
		for (int type = 0; type <= 2; type++) {
			MinaTcpIpNetServer server = startMina("c2c", type);
			try (Socket socket = connect(server.getListenPort())) {
				assertC2CSum(socket, 7, 2, 3);
				assertC2CSum(socket, 8, -40, 1000);
				// CalcAction.add sums in int, so 2147483647 + 1 wraps to -2147483648; this pair
				// checks the reply at that edge.
				assertC2CSum(socket, 9, Integer.MAX_VALUE, 1);
			}
		}
	}

	@Test
	public void aServerWithMoreWorkersLeavesAnotherServersRoundRobinAlone() throws Exception {
		MinaTcpIpNetServer twoWorkers = startMina("c2c", 0);
		// A second server with five workers is started beside the first and never used. The five
		// requests that follow go to the first server, and each must still be answered.
		MinaTcpIpNetServer fiveWorkers = new MinaTcpIpNetServer("127.0.0.1", freePort(), 5);
		fiveWorkers.setProtocolType("c2c");
		fiveWorkers.startService();
		try (Socket socket = connect(twoWorkers.getListenPort())) {
			for (int seq = 1; seq <= 5; seq++) {
				assertC2CSum(socket, seq, seq, 10);
			}
		}
	}

	@Test
	public void twoFramesOfDifferentLengthsInOneWriteAreBothAnswered() throws Exception {
		MinaTcpIpNetServer server = startMina("c2c", 0);
		try (Socket socket = connect(server.getListenPort())) {
			ByteArrayOutputStream both = new ByteArrayOutputStream();
			// The extra int 99 makes this frame four bytes longer than the next one.
			// AddReq.unSerialize pops only a and b, so the sums are 5 + 6 = 11 here and 7 + 8 = 15
			// for the second frame.
			both.write(c2c(0x1001, 1, 5, 6, 99));
			both.write(c2c(0x1001, 2, 7, 8));
			socket.getOutputStream().write(both.toByteArray());
			// the workers may answer the two in either order
			long[] sums = { readC2C(socket)[2], readC2C(socket)[2] };
			// Sorting takes the reply order out of the check, leaving {11, 15}.
			java.util.Arrays.sort(sums);
			org.junit.Assert.assertArrayEquals(new long[] { 11, 15 }, sums);
		}
	}

	@Test
	public void badFramesAndUnknownCommandsCloseTheConnection() throws Exception {
		MinaTcpIpNetServer server = startMina("c2c", 0);
		byte[] wrongMagic = c2c(0x1001, 1, 1, 1);
		// Bytes 0 and 1 hold the magic, which the netio tests read as 0x55AA, so changing byte 0
		// breaks it.
		wrongMagic[0] = 0x12;
		byte[] zeroLength = c2c(0x1001, 1, 1, 1);
		// Bytes 2 to 5 are the 32-bit frame length; zeroing them announces an empty frame.
		zeroLength[2] = zeroLength[3] = zeroLength[4] = zeroLength[5] = 0;
		byte[] noEtx = c2c(0x1001, 1, 1, 1);
		noEtx[noEtx.length - 1] = 0;
		// Command 0x1999 is well formed, but no @Protocol handler in the test actions takes it;
		// they cover only 0x1001 to 0x1005.
		for (byte[] frame : new byte[][] { wrongMagic, zeroLength, noEtx, c2c(0x1999, 1, 1, 1) }) {
			try (Socket socket = connect(server.getListenPort())) {
				socket.getOutputStream().write(frame);
				assertClosed(socket);
			}
		}
	}

	@Test
	public void configCentreGivesThePort() throws Exception {
		int port = freePort();
		System.setProperty("test.netframework.add", "127.0.0.1:" + port);
		// The port of 1 given here is replaced by the config centre's port, as the assertion after
		// startService checks.
		MinaTcpIpNetServer server = new MinaTcpIpNetServer("127.0.0.1", 1);
		server.setProtocolType("c2c");
		server.setNeedConfigAgent(true);
		server.setConfigAgentServiceName("test.netframework.add");
		server.startService();
		assertEquals(port, server.getListenPort());
		try (Socket socket = connect(port)) {
			assertC2CSum(socket, 1, 20, 22);
		}

		MinaTcpIpNetServer unnamed = new MinaTcpIpNetServer("127.0.0.1", freePort());
		unnamed.setProtocolType("c2c");
		unnamed.setNeedConfigAgent(true);
		// The config agent is required but no service name is set, so startService must fail with
		// a JalvaDexException whose cause names configAgentServiceName.
		try {
			unnamed.startService();
			fail("started without a service name");
		} catch (JalvaDexException e) {
			assertTrue(e.getCause().getMessage().contains("configAgentServiceName"));
		}
	}

	@Test
	public void itilCountsReceiveSendAndErrors() throws Exception {
		// ItilReporter logs each report to the "itil" logger as "ITIL attr <id> +<value> total
		// <total>", so each captured line is one report.
		List<String> reports = julLines("itil");
		MinaTcpIpNetServer server = new MinaTcpIpNetServer("127.0.0.1", freePort());
		server.setProtocolType("c2c");
		// Each counter gets its own id so it can be told apart in the log: receive 901, send 902,
		// network error 903 and service error 904.
		server.setReceiveItilid(901);
		server.setSendItilid(902);
		server.setNetErrorItilid(903);
		server.setServiceErrorItilid(904);
		server.startService();
		try (Socket socket = connect(server.getListenPort())) {
			assertC2CSum(socket, 1, 1, 2);
			// Command 0x1003 with b = 0 makes CalcAction.divide throw ArithmeticException. The
			// test expects this to give the one service-error report and a closed connection, and
			// this request also adds the second receive report.
			socket.getOutputStream().write(c2c(0x1003, 2, 1, 0));
			assertClosed(socket);
		}
		try (Socket socket = connect(server.getListenPort())) {
			// Six bytes that do not form a c2c frame are expected to produce the single
			// network-error report.
			socket.getOutputStream().write(new byte[] { 1, 2, 3, 4, 5, 6 });
			assertClosed(socket);
		}
		// The expected reports total five lines: two receives, one send, one network error and one
		// service error.
		await(() -> reports.size() >= 5);
		// The trailing space stops "attr 901 " from matching a longer id such as 9010.
		assertEquals(2, count(reports, "attr 901 "));
		assertEquals(1, count(reports, "attr 902 "));
		assertEquals(1, count(reports, "attr 903 "));
		assertEquals(1, count(reports, "attr 904 "));

		// startMina sets no ITIL ids, so this server must add no reports; the list is emptied
		// first so only its lines could appear.
		reports.clear();
		MinaTcpIpNetServer quiet = startMina("c2c", 0);
		try (Socket socket = connect(quiet.getListenPort())) {
			assertC2CSum(socket, 1, 1, 2);
		}
		assertEquals(0, reports.size());
	}

	@Test
	public void performanceLogsAreWritten() throws Exception {
		List<String> platform = log4jLines(MinaTcpIpNetServer.class.getName());
		List<String> poolPerf = julLines("netframework");
		MinaTcpIpNetServer server = new MinaTcpIpNetServer("127.0.0.1", freePort());
		server.setProtocolType("c2c");
		server.setDistributType(2);
		server.setIsNeedPlatframePrefLog(true);
		server.setIsNeedWorkThreadPrefLog(true);
		server.setStartPlatframePrefLogDo(300);
		server.setPerPlatframePrefLogDo(300);
		server.setStartWorkThreadPrefLogDo(300);
		server.setPerWorkThreadPrefLogDo(300);
		server.startService();
		// Masking with 0x7FFFFFFF keeps seq a non-negative int that differs between runs, so a
		// line that another run left in the error log is unlikely to match the search below.
		int seq = (int) (System.nanoTime() & 0x7FFFFFFF);
		try (Socket socket = connect(server.getListenPort())) {
			assertC2CSum(socket, seq, 3, 4);
		}
		await(() -> platform.stream().anyMatch(l -> l.contains("pref :{created:[")));
		await(() -> poolPerf.stream().anyMatch(l -> l.contains("NET_PREF {REC: 1 ")));
		await(() -> poolPerf.stream().anyMatch(l -> l.contains("NET_PREF") && l.contains(" SND: 1 ")));
		// The error log is in the directory named by runlog.dir, or in the working directory when
		// that property is unset.
		File errorLog = new File(System.getProperty("runlog.dir", "."), "netframework_error0.log");
		// 0x8001 is AddResp's command id, the reply to the 0x1001 add.
		await(() -> read(errorLog).contains("NET_SENT: cmd[ 0x8001 ]seqNo[ " + seq + " ]"));
	}

	/**
	 * Any failure, such as the file not existing yet, returns an empty string, so await keeps
	 * polling instead of failing.
	 */
	static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Counts matching lines, not occurrences, so a line that contains the text twice counts once.
	 */
	static int count(List<String> lines, String part) {
		int n = 0;
		for (String line : lines) {
			n += line.contains(part) ? 1 : 0;
		}
		return n;
	}
}

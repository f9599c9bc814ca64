/*
 * Checks encoding and dispatch for types and commands registered by direct calls rather than found
 * through annotations, and checks the trace helpers an action inherits from NetAction, as seen in
 * the captured log4j lines.
 */
package com.jalvadex.netframework.kernal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalvadex.netframework.NetTestSupport;
import com.jalvadex.netframework.mina.tcp.MinaTcpIpNetServer;
import com.jalvadex.netframework.testaction.CalcAction;

import java.net.Socket;
import java.util.List;

import org.junit.Test;

public class RegistrationTest extends NetTestSupport {

	@Test
	public void aReplyTypeRegisteredByCallIsEncoded() throws Exception {
		// Registers NegResp as encodable before the server starts; the test then expects command
		// 0x1004 with operands 12 and 0 to come back as 0x8004 with body -12.
		com.jalvadex.netframework.common.NetMessageEncoderFacade.addCanEncodeType(CalcAction.NegResp.class);
		MinaTcpIpNetServer server = startMina("c2c", 0);
		try (Socket socket = connect(server.getListenPort())) {
			socket.getOutputStream().write(c2c(0x1004, 3, 12, 0));
			long[] reply = readC2C(socket);
			assertEquals(0x8004, reply[0]);
			assertEquals(-12, reply[2]);
		}
	}

	@Test
	public void registrationByCallKeysOnLongCommandIds() throws Exception {
		// Registers 0x2001 fully, with business, method and request class, but 0x2002 with its
		// request class only.
		ReqAndBusinessMap.registeBusiness(0x2001, CalcAction.class, "add", CalcAction.AddReq.class);
		ReqAndBusinessMap.registeReq(0x2002, CalcAction.DivReq.class);
		assertEquals("add", ReqAndBusinessMap.getRequestMehodName(0x2001));
		assertSame(CalcAction.AddReq.class, ReqAndBusinessMap.getRequestClazz(0x2001));
		assertTrue(ReqAndBusinessMap.getRequestImpl(0x2002) instanceof CalcAction.DivReq);
		assertTrue(ReqAndBusinessMap.getRequestBusinessImpl(Long.valueOf(0x2001)) instanceof CalcAction);
		// The business lookup is keyed by Long: the same number boxed as an Integer finds nothing.
		assertNull(ReqAndBusinessMap.getRequestBusinessImpl(Integer.valueOf(0x2001)));
		// A registration of the request class alone leaves no method name.
		assertNull(ReqAndBusinessMap.getRequestMehodName(0x2002));
		// An unregistered id gives null instead of throwing.
		assertNull(ReqAndBusinessMap.getRequestImpl(0x2999));
	}

	@Test
	public void actionLoggingNamesTheModule() {
		List<String> lines = log4jLines("jalvadex");
		CalcAction action = new CalcAction();
		assertEquals("testaction", action.getBusiModule());
		action.debugTrace("debugging");
		action.infoTrace("calc", "adding");
		action.errorTrace(1001, "bad input");
		action.errorTrace("failed", new IllegalStateException());
		// Debug and error traces are tagged with the module "testaction", the info trace with its
		// own tag and a "(netAction)" suffix, and the exception form logs only its message.
		assertEquals("[DEBUG [testaction] debugging, INFO [calc] adding (netAction), "
				+ "ERROR [testaction] 1001 bad input, ERROR failed]", lines.toString());
	}
}

/*
 * Starts a web application context the way a servlet container would, then runs
 * NetServerStartupListener on the same event. The context's only bean is a NetServerConfiguration
 * that names the test action package and one c2c MINA server. The listener must register beans for
 * both actions in that package and start the server so that an add request is answered. Afterwards
 * the context is destroyed to close what it holds.
 */
package com.jalvadex.netframework.startup;

import static com.jalvadex.netframework.NetTestSupport.assertC2CSum;
import static com.jalvadex.netframework.NetTestSupport.connect;
import static com.jalvadex.netframework.NetTestSupport.freePort;
import static org.junit.Assert.assertTrue;

import com.jalvadex.netframework.NetServerInterface;
import com.jalvadex.netframework.mina.tcp.MinaTcpIpNetServer;

import java.net.Socket;
import java.util.Collections;

import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.GenericWebApplicationContext;

public class NetServerStartupListenerTest {

	@Test
	public void startupScansTheActionsAndStartsTheServers() throws Exception {
		MinaTcpIpNetServer server = new MinaTcpIpNetServer("127.0.0.1", freePort());
		server.setProtocolType("c2c");
		NetServerConfiguration configuration = new NetServerConfiguration();
		configuration.setActionPackages("com.jalvadex.netframework.testaction");
		configuration.setServerList(Collections.<NetServerInterface> singletonList(server));
		GenericWebApplicationContext context = new GenericWebApplicationContext();
		// The supplier returns the configuration built above, so the context hands out this exact
		// server instance.
		context.registerBean("netServerConfiguration", NetServerConfiguration.class, () -> configuration);

		ServletContextEvent event = new ServletContextEvent(new MockServletContext());
		ContextLoaderListener spring = new ContextLoaderListener(context);
		// Initialising the ContextLoaderListener makes this the current web application context,
		// the one SpringContextLoader returns, before the startup listener runs.
		spring.contextInitialized(event);
		try {
			new NetServerStartupListener().contextInitialized(event);
			assertTrue(context.containsBean("calcAction") && context.containsBean("lateAction"));
			try (Socket socket = connect(server.getListenPort())) {
				// 19 + 23 = 42, computed by CalcAction.add.
				assertC2CSum(socket, 11, 19, 23);
			}
		} finally {
			spring.contextDestroyed(event);
		}
	}
}

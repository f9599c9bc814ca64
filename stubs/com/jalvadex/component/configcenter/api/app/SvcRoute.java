package com.jalvadex.component.configcenter.api.app;

import java.net.InetSocketAddress;

/**
 * Stand-in for the configuration centre's service routing (not served by any registry). A
 * service's address is the system property named after the service, as "host:port", so a run
 * points it at this machine.
 */
public class SvcRoute {

	public static InetSocketAddress getSvcAddress(String serviceName, int index) {
		String address = System.getProperty(serviceName);
		int colon = address == null ? -1 : address.lastIndexOf(':');
		if (colon < 0) {
			throw new IllegalArgumentException("config centre: no address \"host:port\" for service "
					+ serviceName + " (index " + index + ")");
		}
		return new InetSocketAddress(address.substring(0, colon),
				Integer.parseInt(address.substring(colon + 1).trim()));
	}
}

package com.jalvadex.component.configcenter.itil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Stand-in for the monitoring agent's ITIL reporter (not served by any registry): it keeps a
 * total per attribute id in this process and logs each report to the "itil" logger.
 */
public class ItilReporter {

	private static final Logger logger = Logger.getLogger("itil");
	private static final Map<Integer, Long> totals = new HashMap<Integer, Long>();

	public static synchronized void attrApi(int attrId, int value) {
		Long total = totals.get(attrId);
		total = (total == null ? 0 : total) + value;
		totals.put(attrId, total);
		logger.info("ITIL attr " + attrId + " +" + value + " total " + total);
	}
}

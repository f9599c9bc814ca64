/*
 * Timer task that, on each run, makes the log acceptor write its output and then calls
 * retSetLogState.
 */
package com.jalvadex.netframework.util;

import com.jalvadex.netframework.log.IPrefLogAccept;

import java.util.TimerTask;

public class TimerLog extends TimerTask {

	private IPrefLogAccept logAccept;

	public TimerLog(IPrefLogAccept logAccept) {
		this.logAccept = logAccept;
	}

	@Override
	public void run() {
		logAccept.logOutput();
		logAccept.retSetLogState();
	}
}

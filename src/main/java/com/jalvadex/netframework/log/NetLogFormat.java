package com.jalvadex.netframework.log;

import com.jalvadex.netframework.util.TimeUtil;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each record of the netframework logs on one line: time, level, message.
 */
public class NetLogFormat extends Formatter {

	@Override
	public String format(LogRecord record) {
		return TimeUtil.getDateString(record.getMillis()) + " " + record.getLevel() + " "
				+ formatMessage(record) + System.lineSeparator();
	}
}

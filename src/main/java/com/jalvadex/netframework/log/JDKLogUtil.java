/*
 * Configures two java.util.logging loggers, netframework and netframework_error, once per JVM.
 * Each writes rotating files in the directory named by the runlog.dir system property. File size
 * and count come from system properties with fallbacks, and net.logType decides whether the
 * loggers log at INFO or are switched off.
 */
package com.jalvadex.netframework.log;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class JDKLogUtil {
	private static Logger netLogger = Logger.getLogger("netframework");
	private static Logger netErrorLogger = Logger.getLogger("netframework_error");
	/**
	 * Guarded by the class lock in initLog; once set, later calls skip all setup.
	 */
	private static boolean logInit = false;

	public static synchronized boolean initLog() {
		if (logInit == false) {
			Properties prop = new Properties(System.getProperties());
			String filePath = System.getProperty("runlog.dir", "./");
			FileHandler fh = null;
			FileHandler fh2 = null;

			// Defaults: 200*1024*1024 = 209715200 bytes per file and 50 files in rotation.
			int fileSize = 200 * 1024 * 1024;
			int fileRollSize = 50;

			// A non-numeric value falls back to the same default instead of failing.
			try {
				fileSize = Integer.parseInt(prop.getProperty("net.maxlogsize",
						"209715200"));
			} catch (Exception ex) {
				fileSize = 200 * 1024 * 1024;
			}

			try {
				fileRollSize = Integer.parseInt(prop.getProperty(
						"net.maxlogrollsize", "50"));
			} catch (Exception ex) {
				fileRollSize = 50;
			}

			String logType = prop.getProperty("net.logType", "ON");
			try {

				// %g becomes the generation number, giving netframework0.log up to
				// netframework49.log with the default count; true appends to existing files.
				fh = new FileHandler(filePath + File.separator
						+ "netframework%g.log", fileSize, fileRollSize, true);

				fh2 = new FileHandler(filePath + File.separator
						+ "netframework_error%g.log", fileSize, fileRollSize,
						true);

				fh2.setFormatter(new NetLogFormat());
				fh.setFormatter(new NetLogFormat());

				netLogger.addHandler(fh);
				netErrorLogger.addHandler(fh2);

				if (logType.equalsIgnoreCase("ON")) {
					netLogger.setLevel(Level.INFO);
					netErrorLogger.setLevel(Level.INFO);
				} else {
					netLogger.setLevel(Level.OFF);
					netErrorLogger.setLevel(Level.OFF);
				}
			} catch (IOException e) {
				netLogger.setLevel(Level.OFF);
				netErrorLogger.setLevel(Level.OFF);
				e.printStackTrace();
			}
			logInit = true;
		}

		return logInit;
	}

}

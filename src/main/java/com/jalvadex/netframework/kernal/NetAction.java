/*
 * Gives network business subclasses logging helpers that forward to a framework logger. Several
 * helpers first derive a business module name from the runtime class name. When LoggerUtil returns
 * the class name unchanged they log without a module tag; otherwise they pass the module as the
 * first argument.
 */
package com.jalvadex.netframework.kernal;

import com.jalvadex.core.logging.Logger;
import com.jalvadex.logicframework.common.logging.LoggerUtil;

public abstract class NetAction extends NetBusiness {

	/**
	 * Instance field, so each object fetches its logger from LoggerUtil when it is constructed.
	 */
	protected Logger logger = LoggerUtil.getLogger();

	public void debugTrace(String DBG) {
		String packageAndClass = this.getClass().getName();
		String busiModule = LoggerUtil.getBusiModuleInPackage(packageAndClass, logger);
		// Equality with the full class name means no separate module was found, so the untagged
		// logger call is used.
		if (busiModule.equals(packageAndClass)) {
			logger.debugTrace(DBG);
		} else {
			logger.debugTrace(busiModule, DBG);
		}
	}
	
	public void infoTrace(int uin, String RIP, int port, String busiName, String CHR) {
		logger.infoTrace( uin, RIP, port, busiName, CHR );
	}
	
	public void infoTrace(String businessName, String logContent) {
		// Tags the entry with the fixed source label netAction.
		logger.infoTrace(businessName, logContent, "netAction");
	}

	public void errorTrace(String message) {
		logger.errorTrace(message);
	}

	public void errorTrace(String message, Throwable t) {
		logger.errorTrace(message, t);
	}

	/**
	 * Converts the numeric code to its decimal string before logging; for example, 404 becomes
	 * "404".
	 */
	public void errorTrace(long errorCode, String errorDesc) {
		String packageAndClass = this.getClass().getName();
		String busiModule = LoggerUtil.getBusiModuleInPackage(packageAndClass, logger);
		if (busiModule.equals(packageAndClass)) {
			logger.errorTrace(String.valueOf(errorCode), errorDesc);
		} else {
			logger.errorTrace(busiModule, String.valueOf(errorCode),
					errorDesc);
		}
	}

	public void errorTrace(long errorCode, String errorDesc, Throwable t) {
		String packageAndClass = this.getClass().getName();
		String busiModule = LoggerUtil.getBusiModuleInPackage(packageAndClass, logger);
		if (busiModule.equals(packageAndClass)) {
			logger.errorTrace(String.valueOf(errorCode), errorDesc, t);
		} else {
			logger.errorTrace(busiModule, String.valueOf(errorCode), errorDesc, t);
		}
	}
	
	public String getBusiModule() {
		String packageAndClass = this.getClass().getName();
		return LoggerUtil.getBusiModuleInPackage(packageAndClass, logger);
	}
}

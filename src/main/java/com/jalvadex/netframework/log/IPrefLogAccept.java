/*
 * Contract for collecting statistics: one method writes the gathered counts to a log, the other
 * resets them.
 */
package com.jalvadex.netframework.log;

public interface IPrefLogAccept {
	void logOutput();
	void retSetLogState();
}

package com.jalvadex.netframework.reactor.common;

/**
 * Runs a worker under the given thread name and gives the thread its old name back afterwards.
 */
public class NamePreservingRunnable implements Runnable {

	private final Runnable runnable;

	private final String newName;

	public NamePreservingRunnable(Runnable runnable, String newName) {
		this.runnable = runnable;
		this.newName = newName;
	}

	public void run() {
		Thread currentThread = Thread.currentThread();
		String oldName = currentThread.getName();
		currentThread.setName(newName);
		try {
			runnable.run();
		} finally {
			currentThread.setName(oldName);
		}
	}
}

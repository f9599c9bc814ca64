/*
 * Thread-safe counter that cycles from 0 to total minus 1 and then wraps: with total 3, increments
 * give 1, 2, 0. Each increment retries compare-and-set until it succeeds.
 */
package com.jalvadex.netframework.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class AtomicCounter {

	private AtomicInteger counter = new AtomicInteger(0);

	private int total = 1;

	public AtomicCounter(int total) {
		this.total = total;
	}

	public int getCounter() {
		return counter.get();
	}

	public void counterIncrement() {

		int current;
		int next;
		do {
			current = counter.get();
			next = (current + 1) % total;
		} while (!counter.compareAndSet(current, next));
		
	}
}

package com.talvolor.util;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Becomes due a fixed delay after it is made or last reset.
 */
public class DelayToken implements Delayed {

	private final long delayMillis;
	private volatile long dueMillis;

	public DelayToken(long delayMillis) {
		this.delayMillis = delayMillis;
		reset();
	}

	/**
	 * Starts the delay again from now.
	 */
	public void reset() {
		dueMillis = System.currentTimeMillis() + delayMillis;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		return unit.convert(dueMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	@Override
	public int compareTo(Delayed other) {
		return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
	}
}

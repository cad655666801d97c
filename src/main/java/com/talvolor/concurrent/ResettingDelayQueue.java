package com.talvolor.concurrent;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;

/**
 * A delay queue in which queueing an element equal to one that waits already merges the new one
 * into it and restarts its delay, instead of queueing both.
 */
public class ResettingDelayQueue<E extends Delayed> extends DelayQueue<E> {

	@Override
	public synchronized boolean offer(E e) {
		if (e instanceof ResettableDelayed) {
			for (E queued : this) {
				if (queued.equals(e) && queued instanceof ResettableDelayed && remove(queued)) {
					ResettableDelayed existing = (ResettableDelayed) queued;
					existing.update((ResettableDelayed) e);
					existing.reset();
					return super.offer(queued);
				}
			}
		}
		return super.offer(e);
	}
}

/*
 * Tracks outstanding work units per description string. willWork adds to a count, worked subtracts
 * from it, and an entry is dropped once it reaches zero or below. The monitor is busy while any
 * entry remains.
 */
package com.talvolor.bliss.platform2;

import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MapMaker;

import java.util.Map;

import org.apache.log4j.Logger;

public class MutableInMemoryProgressMonitor implements WriteableProgressMonitor {

	private static final Logger LOG = Logger.getLogger(MutableInMemoryProgressMonitor.class);

	/**
	 * MapMaker().makeMap() gives a concurrent map, so isBusy and getRemainingWork can read without
	 * the lock, while each update holds synchronized(work) to keep its read-then-write atomic.
	 */
	private final Map<String, Integer> work = new MapMaker().makeMap();

	@Override
	public void willWork(final int size, final String description) {
		if (description == null) {
			throw new NullPointerException("description is required");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(hashCode() + " Will work: " + size + " on " + description);
		}
		// Work for the same description accumulates; for example, willWork(5, "scan") followed by
		// willWork(3, "scan") stores 8.
		int existingWork = 0;
		synchronized (work) {
			final Integer currentWorkForTask = currentWork(description);
			if (currentWorkForTask != null) {
				existingWork = currentWorkForTask;
			}
			work.put(description, new Integer(size + existingWork));
		}
	}

	private Integer currentWork(final String description) {
		return work.get(description);
	}

	@Override
	public void worked(final int size, final String description) {
		if (description == null) {
			throw new NullPointerException("description is required");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(hashCode() + " Worked: " + size + " on " + description);
		}
		synchronized (work) {
			final Integer currentWorkForTask = currentWork(description);
			if (currentWorkForTask != null) {
				// Continuing that example, worked(3) leaves 5, worked(5) then reaches 0 and
				// removes the entry, and any larger amount goes negative, is warned about and also
				// removes it.
				final int newWorkLeft = currentWorkForTask - size;
				if (newWorkLeft > 0) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Work left for " + description + ": " + newWorkLeft);
					}
					work.put(description, newWorkLeft);
				} else if (newWorkLeft == 0) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Completed work for " + description);
					}
					work.remove(description);
				} else {
					LOG.warn("Received a notification of work for '" + description
							+ "' but there was more completed than expected. Removing from work list.");
					work.remove(description);
				}
			} else {
				// Work reported for an unknown description only logs a warning; no entry is
				// created.
				LOG.warn("Received a notification of work (" + size + ") for '" + description + "' but there was no record of this work ongoing");
			}
		}
	}

	@Override
	public boolean isBusy() {
		final boolean isBusy = !work.isEmpty();
		if (LOG.isDebugEnabled()) {
			LOG.debug(hashCode() + " Is busy: " + isBusy);
		}
		return isBusy;
	}

	@Override
	public Map<String, Integer> getRemainingWork() {
		// Returns a snapshot, so later updates do not show in the returned map.
		return ImmutableMap.copyOf(work);
	}

}

/*
 * Tracks outstanding work in memory as a count per task description. willWork adds to a
 * description's count, and worked subtracts from it, dropping the entry once the count reaches
 * zero or below. The monitor is busy while any entry remains. Both updates hold the map's lock
 * across their read and write, so concurrent callers cannot lose each other's changes.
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
     * Maps each description to its remaining units. Guava's MapMaker yields a concurrent map, so
     * isBusy and getRemainingWork read it without taking the lock.
     */
    private final Map<String, Integer> work = new MapMaker().makeMap();

    /**
     * Adds to any existing count instead of replacing it: willWork(10, "scan") then willWork(5,
     * "scan") leaves 15. A size of zero on a new description still creates an entry, so the
     * monitor stays busy until worked is called for that description.
     */
    @Override
    public void willWork(int size, String description) {
        if (null == description) {
            throw new NullPointerException("description is required");
        }

        if (LOG.isDebugEnabled())
            LOG.debug(hashCode() + " Will work: " + size + " on " + description);
        int existingWork = 0;
        synchronized (work) {
            Integer currentWorkForTask = currentWork(description);
            if (null != currentWorkForTask)
                existingWork = currentWorkForTask;
            work.put(description, new Integer(size + existingWork));
        }
    }

    private Integer currentWork(String description) {
        return work.get(description);

    }

    /**
     * For example, with 15 remaining, worked(4) leaves 11 and worked(11) then removes the entry.
     * With 15 remaining, worked(20) also removes the entry but logs a warning. A description with
     * no entry only logs a warning and changes nothing.
     */
    @Override
    public void worked(int size, String description) {
        if (null == description) {
            throw new NullPointerException("description is required");
        }

        if (LOG.isDebugEnabled())
            LOG.debug(hashCode() + " Worked: " + size + " on " + description);
        synchronized (work) {
            Integer currentWorkForTask = currentWork(description);

            if (null != currentWorkForTask) {
                int newWorkLeft = currentWorkForTask - size;

                if (newWorkLeft > 0) {
                    if (LOG.isDebugEnabled())
                        LOG.debug("Work left for " + description + ": " + newWorkLeft);
                    work.put(description, newWorkLeft);
                } else if (newWorkLeft == 0) {
                    if (LOG.isDebugEnabled())
                        LOG.debug("Completed work for " + description);
                    work.remove(description);
                } else {
                    LOG.warn("Received a notification of work for '" + description
                            + "' but there was more completed than expected. Removing from work list.");
                    work.remove(description);
                }
            } else {
                LOG.warn("Received a notification of work (" + size + ") for '" + description
                        + "' but there was no record of this work ongoing");
            }
        }
    }

    @Override
    public boolean isBusy() {
        boolean isBusy = !work.isEmpty();
        if (LOG.isDebugEnabled())
            LOG.debug(hashCode() + " Is busy: " + isBusy);
        return isBusy;
    }

    @Override
    public Map<String, Integer> getRemainingWork() {
        return ImmutableMap.copyOf(work);
    }

}

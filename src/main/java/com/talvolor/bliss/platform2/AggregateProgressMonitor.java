/*
 * Reads each monitor afresh on every call, so the aggregate reflects the monitors' current state
 * rather than a snapshot.
 */
package com.talvolor.bliss.platform2;

import com.talvolor.bliss.platform.model.ProgressMonitor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Progress of several monitors seen as one: busy while any is busy, and the remaining work of all,
 * summed per description.
 */
public class AggregateProgressMonitor implements ProgressMonitor {

    private final Iterable<? extends ProgressMonitor> monitors;

    public AggregateProgressMonitor(ProgressMonitor... monitors) {
        // The varargs array is copied into an immutable list, so later changes to the array don't
        // alter which monitors are read.
        this(ImmutableList.copyOf(monitors));
    }

    public AggregateProgressMonitor(Iterable<? extends ProgressMonitor> monitors) {
        // The iterable is kept as given and walked anew on each call.
        this.monitors = monitors;
    }

    @Override
    public boolean isBusy() {
        for (ProgressMonitor monitor : monitors) {
            if (monitor.isBusy()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<String, Integer> getRemainingWork() {
        Map<String, Integer> work = new HashMap<>();
        for (ProgressMonitor monitor : monitors) {
            for (Map.Entry<String, Integer> entry : monitor.getRemainingWork().entrySet()) {
                // Counts with the same description are added together: {scan=3} and {scan=2,
                // tag=1} give {scan=5, tag=1}.
                work.merge(entry.getKey(), entry.getValue(), Integer::sum);
            }
        }
        return ImmutableMap.copyOf(work);
    }
}

/*
 * Passes each call on to a fixed list of buses given at construction. It merges their progress
 * monitors into one and reports pending work if any bus has some. Locking and unlocking go to
 * every bus in list order.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.model.ProgressMonitor;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.storage.model.StorageNotificationPredicate;
import com.talvolor.bliss.platform2.AggregateProgressMonitor;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

/**
 * Used to chain buses together.
 */
public class AggregatedStorageNotificationBus extends StorageNotificationBusWithListeners {
    /**
     * Copied from the varargs array, so later changes to the caller's array do not reach it;
     * ImmutableList.copyOf rejects null elements.
     */
    private final ImmutableList<StorageNotificationBusNotifiable> buses;
    private final ProgressMonitor progressMonitor;

    @Override
    public ProgressMonitor getProgressMonitor() {
        return this.progressMonitor;
    }


    public AggregatedStorageNotificationBus(StorageNotificationBusNotifiable... buses) {
        super();
        this.buses = ImmutableList.copyOf(buses);
        // Combines each bus's own monitor in bus order, passing AggregateProgressMonitor a
        // transformed view of the list.
        this.progressMonitor = new AggregateProgressMonitor(Collections2.transform(this.buses, new Function<StorageNotificationBusNotifiable, ProgressMonitor>() {
            @Override
            public ProgressMonitor apply(StorageNotificationBusNotifiable input) {
                return input.getProgressMonitor();
            }
        }));
    }

    public boolean hasPendingWork() {
        // Iterables.any stops at the first bus with work; with no buses the result is false.
        return Iterables.any(buses, new Predicate<StorageNotificationBusNotifiable>() {
            @Override
            public boolean apply(StorageNotificationBusNotifiable input) {
                return input.hasPendingWork();
            }
        });
    }

    public void lockUpdates(StorageNotificationPredicate... predicates) {
        // Each bus gets the same predicates, in list order.
        for (StorageNotificationBusNotifiable bus : buses) {
            bus.lockUpdates(predicates);
        }
    }

    public void unlockUpdates(StorageNotificationPredicate... predicates) throws InterruptedException {
        // Unlocks in the same order as lockUpdates; an InterruptedException from one bus
        // propagates at once, and later buses are not called.
        for (StorageNotificationBusNotifiable bus : buses) {
            bus.unlockUpdates(predicates);
        }
    }
}

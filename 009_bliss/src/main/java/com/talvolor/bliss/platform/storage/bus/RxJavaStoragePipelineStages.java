/*
 * Reusable FlowableTransformer stages that storage-scan pipelines plug in with compose. One stage
 * turns each event into its array of storage nodes. Another keeps only nodes the file-info
 * database reports as changed. A third gathers events into time windows and removes duplicates.
 * The opening and closing stages bracket a scan on a shared notifiable: willWork runs when the
 * stream is subscribed, and worked runs when it completes or fails.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.storage.FlowableStorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.storage.FlowableStorageNotificationBusNotifiable.StorageNodeEvents;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.file.util.FileInfoDb;
import com.google.common.collect.ImmutableList;

import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Scheduler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class RxJavaStoragePipelineStages {
    private final static Logger LOG = Logger.getLogger(RxJavaStoragePipelineStages.class);
    /**
     * RxJava's map does not allow null, so an event whose storageNodes() is null makes the stream
     * fail with a NullPointerException.
     */
    public static final FlowableTransformer<StorageNodeEvents, StorageNode[]> FLATTEN_TO_STORAGE_NODES = f ->
            f.map(event -> event.storageNodes());

    public static FlowableTransformer<StorageNodeEvents, StorageNodeEvents> openingScanningMessage(FlowableStorageNotificationBusNotifiable fsFlowable, String msg) {
        // The message is sent on every subscription, before any item flows, so each resubscribe
        // starts a new unit of work.
        return flowable -> flowable.doOnSubscribe((s) -> fsFlowable.willWork(msg));
    }

    public static final FlowableTransformer<StorageNode[], StorageNode[]> onlyForwardChangedStorageNodes(FileInfoDb fileInfoDb) {
        // One instance is created per call and shared by every stream this transformer is applied
        // to, so any state it keeps spans all of those streams.
        ForwardChangedStorageNodesStorageNotificationBusNotifiable forwardChanged =
                new ForwardChangedStorageNodesStorageNotificationBusNotifiable(fileInfoDb);

        return f -> f.map(forwardChanged);
    }

    public static final FlowableTransformer<StorageNodeEvents, List<StorageNodeEvents>> bufferUniqueStorageNodes(Scheduler scheduler, long millis) {
        // For example, with millis 100, events a, b and a that arrive in one window leave as a
        // two-element list in no fixed order. Deduplication goes through HashSet, which relies on
        // equals and hashCode of StorageNodeEvents. When downstream has not requested more, whole
        // windows are dropped and logged.
        return flowable -> flowable
                .buffer(millis, TimeUnit.MILLISECONDS, scheduler)
                .onBackpressureDrop(dropped -> LOG.warn("Backpressure, dropping " + Arrays.asList(dropped)))
                .filter(sns -> !sns.isEmpty())
                .map(sns -> ImmutableList.copyOf(new HashSet<>(sns)));
    }

    static <I> FlowableTransformer<I, I> closingScanningMessage(FlowableStorageNotificationBusNotifiable fsFlowable, String msg) {
        // Cancelling the stream triggers neither callback; only error or completion sends
        // worked(msg).
        return f -> f
                .doOnError(error -> fsFlowable.worked(msg))
                .doOnComplete(() -> fsFlowable.worked(msg));
    }
}

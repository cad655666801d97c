/*
 * Delivers storage node events from file system observers and rescans as RxJava flowables. The
 * public constructor wires a hot bus that drops on backpressure, observers bound to that bus, a
 * consumer that records file info, a supplier of a fresh bus for each rescan, and a checker chosen
 * by `onlyChanged`. `start` builds the live event pipeline on the hot bus and then starts the
 * observers. The rescan methods stream each observer's existing nodes through a fresh bus, in
 * batches, as lists. `fileInfoDb` is shared with any bus made by `restartForFilesystem`, which
 * first stops this bus's observers.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.client.MusicLibrary;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.FileSystemObserverProvider;
import com.talvolor.bliss.platform.RxJavaSchedulers;
import com.talvolor.bliss.platform.storage.FlowableStorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.storage.FlowableStorageNotificationBusNotifiable.StorageNodeEvents;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.file.util.FileInfoDb;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserver;
import com.talvolor.bliss.platform.storage.model.StorageBus;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBus;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.talvolor.log4j.Log4JFunctions;
import com.talvolor.rxjava.RxJavaPipelineStages;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.functions.Consumer;
import io.vavr.API;
import io.vavr.CheckedFunction1;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * StorageBus that delivers storage node events from file system observers and rescans as RxJava flowables.
 */

public class RxJavaStorageBus implements StorageBus {

    /**
     * Rescans split each node array into chunks of at most this size.
     */
    final static int MAX_SN_BATCH_SIZE = 500;
    /**
     * Default time window passed to `bufferUniqueStorageNodes` in `start`.
     */
    final static long DEFAULT_BUFFER_TIMESPAN_MILLIS = 1000;
    final static Logger LOG = Logger.getLogger(RxJavaStorageBus.class);
    final static String PROGRESS_MSG_SCANNING = "Scanning files";

    private final Collection<FileSystemObserver> fsObservers;
    private final FlowableStorageNotificationBusNotifiable hotBus;
    private final FileInfoDb fileInfoDb;
    /**
     * Receives arrays of updated nodes: in `start` after their caches are flushed, and in folder
     * rescans through `consumeStorageNodes`.
     */
    private final Consumer<StorageNode[]> updatedSnsConsumer;
    private final Supplier<FlowableStorageNotificationBusNotifiable> rescanBusSupplier;
    private final RxJavaSchedulers schedulers;
    /**
     * Maps `onlyChanged` to the transformer applied to each batch during a full rescan.
     */
    private final Function<Boolean, FlowableTransformer<StorageNode[], StorageNode[]>> fileInfoChecker;
    private long bufferTimespan;

    public RxJavaStorageBus(TaggedModel taggedModel, FileInfoDb fileInfoDb,
                            FileSystemObserverProvider provider, RxJavaSchedulers schedulers) {
        // Each `Flowable.create` uses `DROP`, so events emitted faster than downstream requests
        // are discarded instead of queued.
        this(fileInfoDb,
                new FlowableStorageNotificationBusNotifiable(
                        onSubscribe -> Flowable.create(onSubscribe, BackpressureStrategy.DROP)),
                bus -> Lists.newArrayList(provider.forBus(bus)),
                new RecordFileInfoStorageNotificationBusNotifiable(fileInfoDb)::update,
                () -> new FlowableStorageNotificationBusNotifiable(
                        onSubscribe -> Flowable.create(onSubscribe, BackpressureStrategy.DROP)),
                onlyChanged -> {
                    FlowableTransformer<StorageNode[], StorageNode[]> transformer;
                    // True forwards only the nodes that `onlyForwardChangedStorageNodes` reports
                    // as changed against `fileInfoDb`. False passes every node through
                    // `consumeStorageNodes` with a recorder that updates `fileInfoDb`.
                    if (onlyChanged) {
                        transformer = RxJavaStoragePipelineStages.onlyForwardChangedStorageNodes(fileInfoDb);
                    } else {
                        transformer = RxJavaPipelineStages.consumeStorageNodes(
                                new RecordFileInfoStorageNotificationBusNotifiable(fileInfoDb)::update);
                    }
                    return transformer;
                },
                DEFAULT_BUFFER_TIMESPAN_MILLIS, schedulers);
    }

    protected RxJavaStorageBus(FileInfoDb fileInfoDb, FlowableStorageNotificationBusNotifiable hotBus,
                               Function<StorageNotificationBusNotifiable, Collection<FileSystemObserver>> fsObservers,
                               Consumer<StorageNode[]> updatedSnsConsumer,
                               Supplier<FlowableStorageNotificationBusNotifiable> rescanBusSupplier,
                               Function<Boolean, FlowableTransformer<StorageNode[], StorageNode[]>> fileInfoChecker,
                               long bufferTimespanMillis,
                               RxJavaSchedulers schedulers) {
        this.hotBus = hotBus;
        this.fileInfoDb = fileInfoDb;
        // The observers are built from `this.hotBus`, so `hotBus` must be assigned before this
        // line or they would be bound to null.
        this.fsObservers = fsObservers.apply(this.hotBus);
        this.updatedSnsConsumer = updatedSnsConsumer;
        this.rescanBusSupplier = rescanBusSupplier;
        this.fileInfoChecker = fileInfoChecker;
        this.bufferTimespan = bufferTimespanMillis;
        this.schedulers = schedulers;
    }

    @Override
    public Flowable<StorageNodeEvents> start() {

        // Events pass through these stages in order: drop on backpressure, wait until stable on
        // the single IO scheduler, buffer unique nodes over `bufferTimespan` on the computation
        // scheduler, then flatten the buffered lists back into single events.
        final FlowableTransformer<StorageNodeEvents, StorageNodeEvents> filterDuplicatesAndUnstableStorageNodeUpdates = events ->
                events
                        .doOnSubscribe(Log4JFunctions.consumer(LOG, Level.DEBUG, s -> "Listening for file events")::accept)
                        .onBackpressureDrop(events2 -> LOG.warn("Backpressure, dropping " + Arrays.asList(events2)))
                        .compose(StableFileStorageNotificationBusNotifiable.waitForStable(schedulers.singleIO()))
                        .compose(RxJavaStoragePipelineStages.bufferUniqueStorageNodes(schedulers.computation(), bufferTimespan))
                        .flatMapIterable(sneList -> sneList)
                        .doOnNext(evs -> Flowable.just(evs)
                                .filter(sne -> sne.eventType() == StorageNodeEvents.Event.UPDATE)
                                .map(StorageNodeEvents::storageNodes)
                                .doOnNext(sns -> {
                                    // Only UPDATE events reach this loop. Each node's cache is
                                    // flushed before the array goes to `updatedSnsConsumer` on the
                                    // single IO scheduler. This inner flowable has its own
                                    // subscription, so a consumer error is only logged and does
                                    // not end the outer stream.
                                    for (StorageNode sn : sns) {
                                        sn.flushCache();
                                    }
                                })
                                .observeOn(schedulers.singleIO())
                                .subscribe(updatedSnsConsumer,
                                        t -> LOG.error("onError when subscriber received updated SNs", t))
                        );

        // Each event is passed through `hotBus.waitForUnlocked()` before it is emitted.
        Flowable<StorageNodeEvents> filtered =
                filterDuplicatesAndUnstableStorageNodeUpdates.apply(hotBus.observable())
                        .flatMap(hotBus.waitForUnlocked());

        // Observers are started on each call, after the pipeline is assembled but before the
        // caller subscribes to it.
        for (FileSystemObserver fsObs : fsObservers) {
            fsObs.start();
        }
        return filtered;
    }

    @Override
    public Flowable<List<StorageNode>> rescan(boolean onlyChanged) throws InterruptedException {
        // A full rescan covers every observer; `onlyChanged` only selects the batch checker.
        return rescan(Flowable.fromIterable(fsObservers),
                fsFlowable -> rescanFlowableWithFileInfoChecker(fsFlowable, fileInfoChecker.apply(onlyChanged)));
    }

    private FlowableTransformer<StorageNodeEvents, List<StorageNode>> rescanFlowableWithFileInfoChecker(
            FlowableStorageNotificationBusNotifiable fsFlowable,
            FlowableTransformer<StorageNode[], StorageNode[]> fileInfoChecker) {
        // Stages: open the scanning message, flatten to node arrays, batch, check file info, drop
        // empty arrays, convert each array to an immutable list, then close the scanning message.
        return f -> f.compose(RxJavaStoragePipelineStages.openingScanningMessage(fsFlowable, PROGRESS_MSG_SCANNING))
                .compose(RxJavaStoragePipelineStages.FLATTEN_TO_STORAGE_NODES)
                .flatMap(nodes -> {
                    // split into batches of at most MAX_SN_BATCH_SIZE nodes
                    ImmutableList.Builder<StorageNode[]> builder = ImmutableList.builder();
                    // For example, 1203 nodes give batches of 500, 500 and 203.
                    int partitionSize = MAX_SN_BATCH_SIZE;
                    for (int i = 0; i < nodes.length; i += partitionSize) {
                        builder.add(Arrays.copyOfRange(nodes, i, Math.min(nodes.length, i + partitionSize)));
                    }
                    // `flatMap` with `maxConcurrency` 1 and prefetch 1 handles these batches one
                    // at a time in order.
                    StorageNode[][] array = builder.build().toArray(new StorageNode[0][0]);
                    return Flowable.fromArray(array);
                }, false, 1, 1).compose(fileInfoChecker)
                .compose(RxJavaPipelineStages.removeEmpty())
                .compose(RxJavaPipelineStages.arrayTo(ImmutableList::copyOf))
                .compose(RxJavaStoragePipelineStages.closingScanningMessage(fsFlowable, PROGRESS_MSG_SCANNING));
    }

    private FlowableStorageNotificationBusNotifiable defaultRescanBus() {
        return rescanBusSupplier.get();
    }

    private Flowable<List<StorageNode>> rescan(Flowable<FileSystemObserver> observersToScan,
                                               Function<FlowableStorageNotificationBusNotifiable, FlowableTransformer<StorageNodeEvents, List<StorageNode>>> flowableMutator)
            throws InterruptedException {
        Function<FileSystemObserver, Flowable<StorageNode[]>> op = storageNodesForFsObserver(
                (CheckedFunction1<FileSystemObserver, Stream<StorageNode[]>> & Serializable) fsObs -> fsObs.existingStorageNodes());
        return subscribeToFsObserverOp(observersToScan, flowableMutator, op);
    }

    protected Flowable<List<StorageNode>> subscribeToFsObserverOp(Flowable<FileSystemObserver> observersToScan,
                                                                  Function<FlowableStorageNotificationBusNotifiable, FlowableTransformer<StorageNodeEvents, List<StorageNode>>> flowableMutator,
                                                                  Function<FileSystemObserver, Flowable<StorageNode[]>> op) {
        // Each rescan gets its own bus from the supplier; `flowableMutator` uses it for the
        // opening and closing messages.
        FlowableStorageNotificationBusNotifiable flowableBus = defaultRescanBus();
        // Each node array is wrapped as an UPDATE event, and the subscription to the observers
        // runs on the single IO scheduler.
        return observerOperation(observersToScan, op)
                .map(StorageNodeEvents::updated)
                .subscribeOn(schedulers.singleIO())
                .compose(flowableMutator.apply(flowableBus));
    }

    protected <O> Flowable<O> observerOperation(Flowable<FileSystemObserver> observersToScan,
                                                Function<FileSystemObserver, Flowable<O>> op) {
        // `flatMap` merges the observers' outputs, so arrays from different observers may
        // interleave.
        return observersToScan.flatMap(fsObs -> op.apply(fsObs));
    }

    @Override
    public boolean supportsFilesystemEvents() {
        // True if at least one observer can observe; with no observers it is false.
        return Iterables.any(fsObservers, new Predicate<FileSystemObserver>() {

            @Override
            public boolean apply(FileSystemObserver arg0) {
                return arg0.canObserve();
            }
        });
    }

    @Override
    public StorageNotificationBus getStorageNotificationBus() {
        return hotBus;
    }

    @Override
    public void stopFsObservers() {
        for (FileSystemObserver fsObs : fsObservers) {
            fsObs.stop();
        }
    }

    @Override
    public void shutdown() throws InterruptedException {
        // Observers are not stopped here; `stopFsObservers` or `restartForFilesystem` stop them.
        hotBus.shutdown();
        fileInfoDb.shutdown();
    }

    @Override
    public Flowable<List<StorageNode>> rescan(Iterable<? extends StorageNode> foldersToScan)
            throws InterruptedException {
        // Builds one pipeline per folder, limited to observers whose root equals the folder's
        // library path. Nodes go through `consumeStorageNodes(updatedSnsConsumer)` instead of the
        // checker that `onlyChanged` selects.
        List<Flowable<List<StorageNode>>> folderFlowables = StreamSupport.stream(foldersToScan.spliterator(), false).map(folder -> {
            Function<FileSystemObserver, Flowable<StorageNode[]>> op = storageNodesForFsObserver(
                    (CheckedFunction1<FileSystemObserver, Stream<StorageNode[]>> & Serializable) fsObs -> fsObs
                            .existingStorageNodes(folder));
            return this.subscribeToFsObserverOp(fsObserversForRootFolders(ImmutableList.of(folder)),
                    fsFlowable -> rescanFlowableWithFileInfoChecker(fsFlowable, RxJavaPipelineStages.consumeStorageNodes(updatedSnsConsumer)), op
            );
        }).collect(Collectors.toList());

        // Folder results interleave. An empty folder list gives a flowable that completes at once.
        return Flowable.merge(folderFlowables);
    }

    protected Flowable<FileSystemObserver> fsObserversForRootFolders(Iterable<? extends StorageNode> foldersToScan) {
        return Flowable.fromIterable(fsObservers)
                .filter(fsObs -> {
                    // Matching needs exact `File` equality between the observer root and the
                    // folder's library path.
                    File root = fsObs.getRoot();
                    return Iterables.tryFind(foldersToScan, f -> f.getLibraryPath().equals(root)).isPresent();
                });
    }

    private Function<FileSystemObserver, Flowable<StorageNode[]>> storageNodesForFsObserver(
            CheckedFunction1<FileSystemObserver, Stream<StorageNode[]>> snSupplier) {
        // `API.unchecked` lets checked exceptions from the node supplier propagate through a plain
        // `java.util.function.Function`.
        return API.unchecked((CheckedFunction1<FileSystemObserver, Flowable<StorageNode[]>> & Serializable) fsObs ->
                Flowable.fromStream(snSupplier.apply(fsObs)));
    }

    @Override
    public Iterable<? extends StorageNode> findChildren(StorageNode parent) throws InterruptedException {

        Function<FileSystemObserver, Flowable<StorageNode[]>> op = storageNodesForFsObserver(
                (CheckedFunction1<FileSystemObserver, Stream<StorageNode[]>> & Serializable) fsObs -> fsObs
                        .existingStorageNodes(parent));

        // If no observer root matches `parent`, the result is empty.
        Flowable<StorageNode[]> throwableObserverOperation = this.observerOperation(this.fsObserversForRootFolders(ImmutableList.of(parent)), op);

        // `blockingIterable` makes the caller block while iterating until the observers emit.
        return throwableObserverOperation
                .flatMapIterable(ImmutableList::copyOf).blockingIterable();
    }

    @Override
    public RxJavaStorageBus restartForFilesystem(FileSystemObserverProvider provider, TaggedModel taggedModel) {
        // All existing observers are stopped. The new bus shares this fileInfoDb and gets its
        // observers from the provider, bound to its own hot bus.
        for (FileSystemObserver fileSystemObserver : fsObservers) {
            fileSystemObserver.stop();
        }
        // The new bus reuses this bus's schedulers.
        return new RxJavaStorageBus(taggedModel, fileInfoDb, provider, schedulers);
    }

    @Override
    public Collection<MusicLibrary> getMusicLibraries() {
        // Produces one `MusicLibrary` per observer, from its root path.
        return fsObservers
                .stream()
                .map(
                        fso ->
                                MusicLibrary.forFilesystemLibrary(fso.getRoot().toPath()))
                .collect(Collectors.toList());
    }

}

/*
 * Turns storage-node events into music-model events by passing them through a tag index, an
 * untagged-node suggestion listener and a tagged model before writing a music model. Live events
 * come from storageBus.start() and rescans from storageBus.rescan. Both are converted to
 * StorageNodeEvents and sent through writeStorageNodesToTagIndexAndMusicModel, which writes the
 * tag index first, forks untagged detection onto the computation scheduler, builds TaggedUpdates,
 * and then applies a model-writing transformer. The tag index, tagged model and music model are
 * fixed per instance. The storage bus field and the isStarted flag change as start, stop, shutdown
 * and setLibraryRoot are called.
 */
package com.talvolor.bliss.platform2;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.client.MusicLibrary;
import com.talvolor.bliss.music.conceptual.MusicModelFactories;
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.tagged.mapper.TaggedModelFactory;
import com.talvolor.bliss.music.tagged.mapper.model.StorageNodeUpdateToTaggedTransformer;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.FileSystemObserverProvider;
import com.talvolor.bliss.platform.RxJavaSchedulers;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.model.StorageSubsystem;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.FlowableStorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.bus.MusicModelEvent;
import com.talvolor.bliss.platform.storage.bus.RxJavaFlowables;
import com.talvolor.bliss.platform.storage.bus.RxJavaStorageBus;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerBasedFactory;
import com.talvolor.bliss.platform.storage.file.util.FileInfoDb;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.storage.model.StorageBus;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBus;
import com.talvolor.bliss.platform.tagindex.TagIndexFactories;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.untagged.UntaggedSuggestionStorageNotificationListener;
import com.talvolor.mapdb.MapDbExecutor;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class RxJavaStorageSubsystem extends DisabledStorageSubsystem {

    private static final Logger LOG = Logger.getLogger(RxJavaStorageSubsystem.class);

    private final TaggedModel taggedModel;
    private final WriteableMusicModel musicModel;
    private final TagIndex tagIndex;
    private final Consumer<StorageNode[]> untaggedConsumer;
    //not final: replaced on restart in setLibraryRoot
    private StorageBus storageBus;

    /**
     * Set to true by start() and reset to false by stopFsObservers, which both stop() and
     * shutdown() reach.
     */
    private boolean isStarted;

    /**
     * Builds the tag index, then a tagged model backed by it, then a MapDB music model. Whether
     * both mapDbExecutor.get() calls yield the same executor is up to the supplier. The tag index
     * is created before the try, so the catch can release it if music-model creation throws.
     */
    public static RxJavaStorageSubsystem fromScratch(StorageNodeFactory snFactory, FileSystemObserverProvider provider,
                                                  Client client, WriteableProgressMonitor monitor, WorkingFiles workingFiles,
                                                  Supplier<FileInfoDb> fileInfoDbSupplier,
                                                     Supplier<MapDbExecutor> mapDbExecutor) throws MusicModelInitialisationException, InterruptedException {
        final TagIndex tagIndex = TagIndexFactories.newXodusTagIndex().newTagStore(snFactory, workingFiles, mapDbExecutor.get());

        try {
            final TaggedModel taggedModel = TaggedModelFactory.newMusicModelFactory(client.getActivityStream(), client.getUntaggedRecognitionStrategy())
                    .backedByTagStore(tagIndex);

            final WriteableMusicModel musicModel = MusicModelFactories.mapDb().createMusicModelFromTagModel(monitor,
                    workingFiles, mapDbExecutor.get());

            return new RxJavaStorageSubsystem(snFactory, monitor,
                    tagIndex, taggedModel, musicModel,
                    client, fileInfoDbSupplier.get(), provider);
        } catch (MusicModelInitialisationException e) {
            // No subsystem will own the new tag index after this failure, so it is closed before
            // rethrowing.
            tagIndex.shutdown();
            throw e;
        }
    }

    public RxJavaStorageSubsystem(StorageNodeFactory snFactory, WriteableProgressMonitor monitor,
                                  TagIndex tagIndex, TaggedModel taggedModel, WriteableMusicModel musicModel,
                                  Client client, FileInfoDb fileInfoDb, FileSystemObserverProvider provider) {
        // The bus is built from the same tagged model this subsystem holds and runs on the bliss
        // schedulers.
        this(snFactory, monitor, client, taggedModel, musicModel, tagIndex,
                new RxJavaStorageBus(taggedModel, fileInfoDb, provider, RxJavaSchedulers.blissSchedulers()));
    }

    public RxJavaStorageSubsystem(StorageNodeFactory snFactory, WriteableProgressMonitor monitor,
                                  Client client, TaggedModel taggedModel, WriteableMusicModel musicModel,
                                  TagIndex ti, StorageBus rxJavaStorageBus) {
        // The untagged consumer is backed by a listener built from the client's untagged
        // recognition strategy.
        this(snFactory, monitor, client, taggedModel, musicModel, ti, rxJavaStorageBus,
                untaggedConsumerFor(new UntaggedSuggestionStorageNotificationListener(client.getUntaggedRecognitionStrategy())));
    }

    public RxJavaStorageSubsystem(StorageNodeFactory snFactory, WriteableProgressMonitor monitor,
                                  Client client, TaggedModel taggedModel, WriteableMusicModel musicModel,
                                  TagIndex ti, StorageBus rxJavaStorageBus, Consumer<StorageNode[]> untaggedConsumer) {
        // The parent keeps the node factory, monitor and client; getMonitor() and getClient()
        // later read them back.
        super(snFactory, monitor, client);
        this.taggedModel = taggedModel;
        this.tagIndex = ti;
        this.musicModel = musicModel;
        this.storageBus = rxJavaStorageBus;
        this.untaggedConsumer = untaggedConsumer;
    }

    // one listener instance shared by every notification
    private static Consumer<StorageNode[]> untaggedConsumerFor(UntaggedSuggestionStorageNotificationListener listener) {
        // Every node array emitted by the untagged stage is forwarded unchanged to the same
        // listener's nodeUpdated.
        return nodes -> listener.nodeUpdated(nodes);
    }



    @Override
    public Flowable<MusicModelEvent> start() {
        // The flag is raised before the bus is started. Live events use the buffered music-model
        // writer, while both rescan paths use writeToMusicModel.
        isStarted = true;
        Flowable<FlowableStorageNotificationBusNotifiable.StorageNodeEvents> snFlowable = storageBus.start();

        return doFlowableOp(snFlowable, RxJavaFlowables.writeToMusicModelBuffered(musicModel, taggedModel));
    }



    @Override
    public Flowable<MusicModelEvent> rescan(boolean onlyChanged) throws InterruptedException {
        // storageBus.rescan runs here, eagerly, and the supplier only hands back the Flowable it
        // already produced.
        Flowable<List<StorageNode>> rescanFlowable = storageBus.rescan(onlyChanged);
        return rescanOp(()->rescanFlowable);
    }

    @Override
    public Flowable<MusicModelEvent> rescan(Iterable<? extends StorageNode> foldersToScan) throws InterruptedException {
        Flowable<List<StorageNode>> rescanFlowable = storageBus.rescan(foldersToScan);
        return rescanOp(()->rescanFlowable);
    }

    protected Flowable<MusicModelEvent> rescanOp(Supplier<Flowable<List<StorageNode>>> rescanOp) throws InterruptedException {
        final Flowable<List<StorageNode>> snFlowable = rescanOp.get();

        // Each emitted list becomes one "updated" StorageNodeEvents; for example, a list of three
        // nodes gives an array of length three, and an empty list gives a zero-length array.
        return doFlowableOp(snFlowable.map(nodes -> FlowableStorageNotificationBusNotifiable.StorageNodeEvents.updated(nodes.toArray(new StorageNode[0]))), RxJavaFlowables.writeToMusicModel(musicModel, taggedModel));
    }

    private Flowable<MusicModelEvent> doFlowableOp(Flowable<FlowableStorageNotificationBusNotifiable.StorageNodeEvents> snFlowable, final FlowableTransformer<StorageNodeUpdateToTaggedTransformer.TaggedUpdates, MusicModelEvent> updateModelFromTagUpdates) {

        return snFlowable.compose(writeStorageNodesToTagIndexAndMusicModel(updateModelFromTagUpdates));
    }

    private FlowableTransformer<FlowableStorageNotificationBusNotifiable.StorageNodeEvents, MusicModelEvent> writeStorageNodesToTagIndexAndMusicModel(final FlowableTransformer<StorageNodeUpdateToTaggedTransformer.TaggedUpdates, MusicModelEvent> modelEventFromTagUpdates) {
        // Order matters: nodes reach the tag index before the untagged check and the tagged
        // conversion see them. The doOnNext starts a separate one-item Flowable on the computation
        // scheduler with prefetch 1, so the main stream goes on without waiting for the untagged
        // consumer.
        return f -> f.compose(RxJavaFlowables.writeToTagIndex(getMonitor(), tagIndex))
                .doOnNext(events -> Flowable.just(events)
                        .observeOn(Schedulers.computation(), false, 1)
                        .compose(RxJavaFlowables.untaggedStorageNodes())
                        .subscribe(untaggedConsumer))
                .map(updates -> new StorageNodeUpdateToTaggedTransformer(taggedModel, updates)
                        .createTagged())
                .compose(modelEventFromTagUpdates);
    }

    @Override
    public Iterable<? extends StorageNode> findChildren(StorageNode parent) throws InterruptedException {
        // Delegates to whichever bus the field currently holds.
        return storageBus.findChildren(parent);
    }

    @Override
    public StorageSubsystem setLibraryRoot(WorkingFiles workingFiles, WriteableProgressMonitor progressMonitor,
                                       FileSystemObserverProvider provider,
                                       Supplier<FileInfoDb> fileInfoDbSupplier,
                                       Supplier<MapDbExecutor> mapDbExecutor
                                       ) throws MusicModelInitialisationException, InterruptedException {
        // The current tag index, bus and music model are all shut down before the bus is
        // restarted, and the restarted bus replaces the field.
        tagIndex.shutdown();
        storageBus.shutdown();
        musicModel.shutdown();
        storageBus = storageBus.restartForFilesystem(provider, taggedModel);
        try {
            // The replacement subsystem always uses a JaudioTaggerBasedFactory rather than this
            // instance's node factory, and its constructor builds its own RxJavaStorageBus.
            final StorageSubsystem subsystem = fromScratch(new JaudioTaggerBasedFactory(),
                    provider, getClient(), progressMonitor, workingFiles,
                    fileInfoDbSupplier, mapDbExecutor);
            // After a successful build, the restarted bus on this now-retired instance is shut
            // down, since only the returned subsystem is used from here on.
            storageBus.shutdown();
            return subsystem;
        } catch (MusicModelInitialisationException e) {
            //creating the new subsystem failed - shut down the bus and music model
            if(null != storageBus) {
                storageBus.shutdown();
            }
            if(null != musicModel) {
                musicModel.shutdown();
            }

            throw e;

        }
    }

    @Override
    public void shutdown() throws InterruptedException {
        // Teardown runs in this order: tag index, bus, music model, then the bus's filesystem
        // observers and the started flag.
        tagIndex.shutdown();
        storageBus.shutdown();
        musicModel.shutdown();
        stopFsObservers();
    }

    private void stopFsObservers() {
        storageBus.stopFsObservers();
        isStarted = false;
    }

    @Override
    public void stop() throws InterruptedException {
        // Unlike shutdown, this leaves the tag index, bus and music model open, so start() can be
        // called again on the same components.
        stopFsObservers();
        super.stop();
    }

    @Override
    public StorageNotificationBus getStorageNotificationBus() {
        // Follows the current bus, so after setLibraryRoot it reports the restarted bus's
        // notification bus.
        return storageBus.getStorageNotificationBus();
    }

    @Override
    public boolean isStarted() {
        // Reflects only start and stop calls made on this instance, not the state of the bus
        // itself.
        return isStarted;
    }

    @Override
    public WriteableMusicModel getMusicModelFromSubsystem() {
        return musicModel;
    }

    @Override
    public TaggedModel getTaggedModel() {
        return taggedModel;
    }

    @Override
    public TagIndex getTagIndex() {
        return tagIndex;
    }

    @Override
    public boolean supportsFilesystemEvents() {
        // Answered by the current bus, since filesystem event support depends on the observer
        // provider it was built with.
        return storageBus.supportsFilesystemEvents();
    }

    @Override
    public Collection<MusicLibrary> getMusicLibraries() {
        // The library list comes from the current bus and changes when setLibraryRoot replaces it.
        return storageBus.getMusicLibraries();
    }
}

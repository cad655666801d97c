/*
 * Platform built from three given parts (storage subsystem, tagged model, lookup service), with
 * the rest fixed: the null client, album mapper, storage node mapper and response broker, and the
 * development version. INSTANCE uses the null storage subsystem and lookup service plus one
 * NullTaggedModel. Each with method copies the other two parts into a new platform and leaves the
 * receiver unchanged.
 */
package com.talvolor.bliss.platform.model;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.client.NullClient;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.music.conceptual.model.NullAlbumMapper;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.policy.NullResponseBroker;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.tagged.mapper.model.NullTaggedModel;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.lookup.WriteableLookupService;
import com.talvolor.bliss.platform.lookup.common.NullAlbumLookupService;

/**
 * Platform assembled from the parts it is given; INSTANCE has inert parts, and each with* returns a new
 * platform with that part replaced. Music model operations run at once on the calling thread.
 */
public final class StubPlatform implements Platform {

    /**
     * Built once when the class loads; its NullTaggedModel is shared by every platform derived
     * from INSTANCE that does not replace the tagged model.
     */
    public static final StubPlatform INSTANCE = new StubPlatform(NullStorageSubsystem.INSTANCE, new NullTaggedModel(),
            NullAlbumLookupService.INSTANCE);

    private final StorageSubsystem storageSubsystem;
    private final TaggedModel taggedModel;
    private final WriteableLookupService<ReleaseDescription, ? extends AlbumInfo> lookupService;

    private StubPlatform(final StorageSubsystem storageSubsystem, final TaggedModel taggedModel,
            final WriteableLookupService<ReleaseDescription, ? extends AlbumInfo> lookupService) {
        this.storageSubsystem = storageSubsystem;
        this.taggedModel = taggedModel;
        this.lookupService = lookupService;
    }

    /**
     * Example: INSTANCE.withStorageSubsystem(s).withTaggedModel(m) yields a platform with s, m and
     * the null lookup service, while INSTANCE itself keeps all three defaults.
     */
    public StubPlatform withStorageSubsystem(final StorageSubsystem storageSubsystem) {
        return new StubPlatform(storageSubsystem, taggedModel, lookupService);
    }

    public StubPlatform withTaggedModel(final TaggedModel taggedModel) {
        return new StubPlatform(storageSubsystem, taggedModel, lookupService);
    }

    public StubPlatform withLookupService(
            final WriteableLookupService<ReleaseDescription, ? extends AlbumInfo> lookupService) {
        return new StubPlatform(storageSubsystem, taggedModel, lookupService);
    }

    @Override
    public Client getClient() {
        return NullClient.INSTANCE;
    }

    @Override
    public StorageSubsystem getStorageSubsystem() {
        return storageSubsystem;
    }

    @Override
    public TaggedModel getTaggedModel() {
        return taggedModel;
    }

    @Override
    public AlbumMapper getAlbumMapper() {
        return NullAlbumMapper.INSTANCE;
    }

    @Override
    public void runMusicModelOp(final Runnable runnable) {
        // The operation runs synchronously, with no locking or queueing, so any exception it
        // throws reaches the caller directly.
        runnable.run();
    }

    @Override
    public StorageNodeMapper getStorageNodeMapper() {
        return NullStorageNodeMapper.INSTANCE;
    }

    @Override
    public Version getVersion() {
        // DEVELOPMENT is a FixedVersion whose earlierThan always returns false.
        return Version.DEVELOPMENT;
    }

    @Override
    public ResponseBroker getResponseBroker() {
        return NullResponseBroker.INSTANCE;
    }

    @Override
    public WriteableLookupService<ReleaseDescription, ? extends AlbumInfo> getLookupService() {
        return lookupService;
    }
}

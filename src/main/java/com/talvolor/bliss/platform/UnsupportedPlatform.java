/*
 * Implements Platform so that every method throws UnsupportedOperationException, including
 * runMusicModelOp, which therefore never runs its argument. It fails on any use, in contrast to
 * NullPlatform, which returns inert collaborators. It has no private constructor, so callers can
 * create as many instances as they need.
 */
package com.talvolor.bliss.platform;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.lookup.WriteableLookupService;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.model.StorageNodeMapper;
import com.talvolor.bliss.platform.model.StorageSubsystem;
import com.talvolor.bliss.platform.model.Version;

public class UnsupportedPlatform implements Platform {

    @Override
    public Client getClient() {
        throw new UnsupportedOperationException();
    }

    @Override
    public StorageSubsystem getStorageSubsystem() {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaggedModel getTaggedModel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public AlbumMapper getAlbumMapper() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws before the runnable is touched, so the caller's work is neither run nor queued.
     */
    @Override
    public void runMusicModelOp(Runnable runnable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public StorageNodeMapper getStorageNodeMapper() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Version getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ResponseBroker getResponseBroker() {
        throw new UnsupportedOperationException();
    }

    @Override
    public WriteableLookupService<ReleaseDescription, ? extends AlbumInfo> getLookupService() {
        throw new UnsupportedOperationException();
    }

}

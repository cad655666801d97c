/*
 * Provides a do-nothing Platform singleton in which most accessors return a shared null-object
 * implementation of the requested collaborator. Callers therefore receive inert objects rather
 * than null. runMusicModelOp discards its runnable, and getVersion reports Version.FAILED_TO_READ.
 */
package com.talvolor.bliss.platform;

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
import com.talvolor.bliss.platform.model.NullStorageNodeMapper;
import com.talvolor.bliss.platform.model.NullStorageSubsystem;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.model.StorageNodeMapper;
import com.talvolor.bliss.platform.model.StorageSubsystem;
import com.talvolor.bliss.platform.model.Version;

public class NullPlatform implements Platform {

    /**
     * Shared instance; the private constructor keeps it the only one.
     */
    public static final Platform INSTANCE = new NullPlatform();

    private NullPlatform() {
    }

    @Override
    public Client getClient() {
        return NullClient.INSTANCE;
    }

    @Override
    public StorageSubsystem getStorageSubsystem() {
        return NullStorageSubsystem.INSTANCE;
    }

    @Override
    public TaggedModel getTaggedModel() {
        // Unlike the other accessors, this creates a new NullTaggedModel on each call, so two
        // calls do not return the same object.
        return new NullTaggedModel();
    }

    @Override
    public AlbumMapper getAlbumMapper() {
        return NullAlbumMapper.INSTANCE;
    }

    /**
     * The runnable is dropped, not executed, so any work it wraps never happens on this platform.
     */
    @Override
    public void runMusicModelOp(Runnable runnable) {
        // no-op
    }

    @Override
    public StorageNodeMapper getStorageNodeMapper() {
        return NullStorageNodeMapper.INSTANCE;
    }

    @Override
    public Version getVersion() {
        return Version.FAILED_TO_READ;
    }

    @Override
    public ResponseBroker getResponseBroker() {
        return NullResponseBroker.INSTANCE;
    }

    @Override
    public WriteableLookupService<ReleaseDescription, ? extends AlbumInfo> getLookupService() {
        return NullAlbumLookupService.INSTANCE;
    }

}

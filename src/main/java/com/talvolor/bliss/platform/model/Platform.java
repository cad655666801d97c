package com.talvolor.bliss.platform.model;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.lookup.WriteableLookupService;

/**
 * The context handed to policies, responses and the UI: the running client with its storage
 * subsystem, models, mappers and lookup service.
 */
public interface Platform {

    Client getClient();

    StorageSubsystem getStorageSubsystem();

    TaggedModel getTaggedModel();

    AlbumMapper getAlbumMapper();

    /**
     * Runs the given operation on the music model.
     */
    void runMusicModelOp(Runnable runnable);

    StorageNodeMapper getStorageNodeMapper();

    Version getVersion();

    ResponseBroker getResponseBroker();

    WriteableLookupService<ReleaseDescription, ? extends AlbumInfo> getLookupService();
}

/*
 * Represents a track with a name, an optional model and at most one storage node. Its artists are
 * fetched through the model's artist mapper for that node on every call, with nothing cached. in()
 * produces a copy bound to another node.
 */
package com.talvolor.bliss.music.tagged.mapper.musicimpl;

import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.TaggedTrack;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * represents a track not backed by storage
 *
 */
public class ImmutableTrack extends MusicModelNamedImpl implements TaggedTrack {
    static private final Logger LOG = Logger.getLogger(ImmutableTrack.class);

    /**
     * Leaves the model and node null; getArtists and getAlbums then have no mapper to reach.
     */
    public ImmutableTrack(String name) {
        this(null, name, null);
    }

    public ImmutableTrack(TaggedModel model, String name, StorageNode sn) {
        super(model, name, sn);
    }

    @Override
    public Collection<TaggedArtist> getArtists() {
        // Queries the artist mapper on each call rather than holding the result.
        return getMusicModel().getArtistMapper().retrieve(getSingletonStorageNode());
    }

    public ImmutableTrack in(StorageNode sn) {
        return new ImmutableTrack(getMusicModel(), getName(), sn);
    }

    @Override
    public Tag getTag() {
        return CommonTags.TRACK_NAME;
    }
}

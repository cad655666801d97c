/*
 * Read-only Track view over a TaggedTrack within a TaggedModel. The name comes from the tagged
 * track, and the storage nodes are looked up through the model's track mapper on every call. The
 * number, raw number, artists, tag properties, CD offset and duration always report empty or zero
 * values. Most setters ignore their argument and return this facade, while moveTo and setDuration
 * throw UnsupportedOperationException.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.tagged.TaggedTrack;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.MusicFileFormat;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

class TrackTagStoreFacade implements Track, Serializable {

    /**
     * Pairs the model with the tagged track so the mapper can be reached from both getters.
     */
    private final TagStoreFacadeData<TaggedTrack> tagStoreData;

    public TrackTagStoreFacade(TaggedModel model, TaggedTrack tagged) {
        this.tagStoreData = new TagStoreFacadeData<TaggedTrack>(model, tagged);
    }

    public Option<String> getName() {
        String name = tagStoreData.getTagged().getName();
        // A null name from the tagged track becomes none.
        return name == null ? Option.<String>none() : Option.some(name);
    }

    public Collection<? extends StorageNode> getStorageNodes() {
        // Not cached: toString and is each trigger a fresh mapper lookup.
        return tagStoreData.getTaggedModel().getTrackMapper().getAllStorageNodesForTagged(tagStoreData.getTagged());
    }

    public Option<Integer> getTrackNumber() {
        return Option.none();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append(getName())
                .append(getStorageNodes()).toString();
    }

    @Override
    public Track moveTo(FileSystemAccess access, StorageNode storageNode) throws StorageNodeStoreException, IOException {
        throw new UnsupportedOperationException("Not implemented, use TrackImpl instead");
    }

    public Option<String> getRawTrackNumber() throws IOException {
        return Option.none();
    }

    public Collection<Artist> getTrackArtist() throws IOException {
        return ImmutableList.of();
    }

    public Iterable<String> getProperties(Tag tag) {
        return ImmutableSet.of();
    }

    /**
     * Only the first storage node is checked: a node whose library-relative name is song.flac
     * passes flac to hasExtension, and a track with no nodes is never any format.
     */
    public boolean is(MusicFileFormat format) {
        Collection<? extends StorageNode> storageNodes = getStorageNodes();
        if (!storageNodes.isEmpty()) {
            return format.hasExtension(FilenameUtils.getExtension(storageNodes.iterator().next().getLibraryRelativePath().getName()));
        }
        return false;
    }

    public Option<Long> getCdOffset() {
        return Option.none();
    }

    /**
     * Accepts and drops the new value, returning this facade so chained calls continue.
     */
    public Track setName(String newName) {
        return this;
    }

    public Track setRawTrackNumber(String rawTrackNumber) {
        return this;
    }

    public Track setTrackNumber(int trackNumber) {
        return this;
    }

    public Track setTrackArtists(Collection<Artist> trackArtist) {
        return this;
    }

    /**
     * Duration is always reported as zero, whatever the underlying files hold.
     */
    public long getDuration() {
        return 0L;
    }

    /**
     * Unlike the other setters, this one does not silently ignore its argument.
     */
    public Track setDuration(long duration) {
        throw new UnsupportedOperationException("Not implemented");
    }

}

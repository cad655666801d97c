/*
 * Read-only Track view over a TaggedTrack and its TaggedModel, held together in a
 * TagStoreFacadeData. The name comes from the tagged track, and the storage nodes come from the
 * model's track mapper on each call. The other getters return empty values or zero. The setters
 * return this unchanged, and moveTo and setDuration throw UnsupportedOperationException.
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
import org.apache.commons.lang.builder.ToStringBuilder;

class TrackTagStoreFacade implements Track, Serializable {

    private final TagStoreFacadeData<TaggedTrack> tagStoreData;

    public TrackTagStoreFacade(final TaggedModel model, final TaggedTrack tagged) {
        tagStoreData = new TagStoreFacadeData<TaggedTrack>(model, tagged);
    }

    @Override
    public Option<String> getName() {
        final String name = tagStoreData.getTagged().getName();

        // A null name becomes none.
        return name == null ? Option.<String> none() : Option.some(name);
    }

    @Override
    public Collection<? extends StorageNode> getStorageNodes() {
        // Asked of the track mapper on each call and not cached, so it reflects the mapper's
        // current state.
        return tagStoreData.getTaggedModel().getTrackMapper().getAllStorageNodesForTagged(tagStoreData.getTagged());
    }

    @Override
    public Option<Integer> getTrackNumber() {
        return Option.none();
    }

    @Override
    public String toString() {
        // Goes through getStorageNodes, so it also queries the mapper.
        return new ToStringBuilder(this).append(getName()).append(getStorageNodes()).toString();
    }

    @Override
    public Track moveTo(FileSystemAccess fs, StorageNode storageNode) throws StorageNodeStoreException, IOException {
        throw new UnsupportedOperationException("Not implemented, use TrackImpl instead");
    }

    public Option<Long> getCdOffset() {
        return Option.none();
    }

    public Track setRawTrackNumber(String rawTrackNumber) {
        // The argument is ignored and this same object is returned, so chained setter calls change
        // nothing.
        return this;
    }

    public Track setTrackNumber(int trackNumber) {
        return this;
    }

    public Track setTrackArtists(Collection<Artist> artists) {
        return this;
    }

    @Override
    public Collection<Artist> getTrackArtist() throws IOException {
        return ImmutableList.of();
    }

    public Option<String> getRawTrackNumber() throws IOException {
        return Option.none();
    }

    @Override
    public Iterable<String> getProperties(Tag tag) {
        return ImmutableSet.of();
    }

    public boolean is(final MusicFileFormat format) {
        final Collection<? extends StorageNode> storageNodes = getStorageNodes();
        // Checks only the first node's file extension. For "song.flac" it passes "flac" to
        // hasExtension, and an empty node collection gives false.
        return !storageNodes.isEmpty() && format.hasExtension(FilenameUtils.getExtension(storageNodes.iterator().next().getLibraryRelativePath().getName()));
    }

    public long getDuration() {
        // Always zero, because the view holds no duration.
        return 0;
    }

    @Override
    public Track setDuration(long duration) {
        throw new UnsupportedOperationException("Not implemented");
    }
}

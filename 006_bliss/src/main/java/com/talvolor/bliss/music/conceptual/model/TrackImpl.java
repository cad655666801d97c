package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.tagged.MusicTagUtils;
import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.MusicFileFormat;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.file.util.NullMovementListener;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.util.Option;
import com.talvolor.util.Tuple;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

public class TrackImpl implements Track, Serializable {

    private static final Logger LOG = Logger.getLogger(TrackImpl.class);

    private final Option<String> trackName;
    private Collection<? extends StorageNode> storageNodes;
    private Album album;

    public TrackImpl(String name) {
        this(name, Collections.<StorageNode>emptyList());
    }
    
    public TrackImpl(String name, Collection<? extends StorageNode> storageNodes) {
        // A null name is stored as none, so getName never returns null.
        this.trackName = name == null ? Option.<String> none() : Option.<String> some(name);
        this.storageNodes = storageNodes;
    }

    /**
     * ImmutableList.copyOf throws on a null node.
     */
    public TrackImpl(String name, StorageNode... storageNodes) {
        this(name, ImmutableList.copyOf(storageNodes));
    }
    
    /**
     * The proxy carries name and nodes but not the album; MutableAlbum's proxy restores that link
     * after reading.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new TrackImplSerialisationProxy(trackName.getOrElse((String) null), this.storageNodes, this.album);
    }
    
    protected static final class TrackImplSerialisationProxy implements Serializable {

        private final String trackName;
        private final Collection<? extends StorageNode> storageNodes; 
        
        public TrackImplSerialisationProxy(String trackName, Collection<? extends StorageNode> storageNodes, Album album) {
            this.trackName = trackName;
            this.storageNodes = storageNodes;
        }
        
        private Object readResolve() throws ObjectStreamException {
            return new TrackImpl(trackName, storageNodes);
        }
        
    }

    @Override
    public Option<String> getName() {
        return this.trackName;
    }

    /**
     * The storage node the track is represented in
     */
    @Override
    public Collection<? extends StorageNode> getStorageNodes() {
        return this.storageNodes;
    }

    /**
     * <p>
     * whereas in the album context a track says they may have multiple storage
     * nodes associated, it suggests similar quality tracks and maybe the album
     * wasn't neat enough to say they were in the same storage node, i.e may be
     * one on each disk.
     * </p>
     * 
     * <p>
     * This context of a track in a storage node specifies only 1, i.e. the
     * track in the library is it
     * </p>
     */
    public TrackImpl in(StorageNode... sn) {
        // The new track has no album and is backed by the given array through Arrays.asList.
        return new TrackImpl(this.trackName.get(), Arrays.asList(sn));
    }

    /**
     * <p>
     * referenced to the album, i.e. its parent
     * </p>
     */
    public void setAlbum(Album album) {
        this.album = album;
    }

    @Override
    public Album getAlbum() {
        return this.album;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TrackImpl)) {
            return false;
        }

        // really would prefer not to compare the nodes over concerns relating
        // to tag matching on copies of tracks
        // this means we might not be comparing the same track
        // ideally, we'd compare the references
        // the issue here is there are clones out and about (which have the 
        // same collections of storage nodes) which were created    
        TrackImpl compare = (TrackImpl) obj;
        return new EqualsBuilder().append(trackName, compare.trackName).append(album, compare.album).isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. Because album is mutable, calling setAlbum while the
        // track sits in a hash-based collection changes its hash and breaks lookup.
        return new HashCodeBuilder().append(trackName).append(album).toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("name", getName()).append("nodes",
                getStorageNodes()).toString();
    }

    @Override
    public Option<Integer> getTrackNumber() throws IOException {

        // No raw tag, or one that doesn't parse, gives none.
        return getRawTrackNumber().flatMap(new Option.Function<String, Option<Integer>>() {

            @Override
            public Option<Integer> run(String contained) {
                return MusicTagUtils.parseTrackNumber(contained);
            }

        });

    }

    public Option<String> getRawTrackNumber() throws IOException {

        // A track with no nodes has no number. Otherwise only the first node's tag is read.
        if (this.storageNodes.isEmpty()) {
            return Option.none();
        }

        StorageNode sn = getFirstStorageNode();

        try {
            String trackNumber = sn.getProperty(CommonTags.TRACK_NUMBER);
            return trackNumber != null ? Option.some(trackNumber) : Option.<String> none();
        } catch (UnsupportedPropertyRetrievalException e) {

            // An unsupported tag format counts as no number rather than an error; an IOException
            // still propagates.
            if (LOG.isInfoEnabled()) {
                LOG.info("Couldn't retrive tracknumber because it was unsupported in the underlying tag", e);
            }

            return Option.none();
        }
    }

    private StorageNode getFirstStorageNode() {
        return this.storageNodes.iterator().next();
    }

    @Override
    public synchronized void moveTo(FileSystemAccess access, StorageNode storageNode) throws StorageNodeStoreException, IOException {
        
        for (StorageNode currentNode : getStorageNodes()) {
            access.move(NullMovementListener.INSTANCE, new Tuple<StorageNode, StorageNode>(currentNode, storageNode));
        }
        
        this.storageNodes = Collections.singleton(storageNode);
    }

    @Override
    public Collection<? extends Artist> getTrackArtist() throws IOException {
        // Only the first node is read; a missing or unsupported artist tag gives an empty list.
        if (this.storageNodes.isEmpty()) {
            return ImmutableList.of();
        }
        StorageNode sn = getFirstStorageNode();

        try {
            String artist = sn.getProperty(CommonTags.ARTIST);
            return artist != null ? ImmutableList.of(new ArtistImpl(artist)) : ImmutableList.<Artist>of();
        } catch (UnsupportedPropertyRetrievalException e) {

            if (LOG.isInfoEnabled()) {
                LOG.info("Couldn't retrive artist because it was unsupported in the underlying tag", e);
            }

            return ImmutableList.of();
        }
    }

    public boolean is(MusicFileFormat format) {
        // Compares the extension of the first node's library-relative name, for example "Song.mp3"
        // gives "mp3".
        return !this.storageNodes.isEmpty() && format.hasExtension(FilenameUtils.getExtension(getFirstStorageNode().getLibraryRelativePath().getName()));
    }

    /**
     * Always none for this track type.
     */
    public Option<Long> getCdOffset() {
        return Option.none();
    }

}

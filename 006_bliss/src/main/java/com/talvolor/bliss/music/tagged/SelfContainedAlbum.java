/*
 * An album value that carries its own name, album artist, artist, storage nodes, tracks and
 * sibling albums instead of looking them up. Every field is final, and each builder method
 * (albumArtist, artist, in, with, siblings) returns a new instance with one part replaced, so
 * calls can be chained from the public name-only constructor. Years and genres are always empty
 * and the tag is always the album-name tag.
 */
package com.talvolor.bliss.music.tagged;

import com.talvolor.bliss.music.tagged.mapper.musicimpl.NamedImpl;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.util.Option;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.builder.ToStringBuilder;

public class SelfContainedAlbum extends NamedImpl implements TaggedAlbum {

    private final TaggedArtist albumArtist;
    private final TaggedArtist artist;
    private final Collection<TaggedTrack> tracks;

    private final Collection<TaggedAlbum> siblings;

    public SelfContainedAlbum(String name) {
        // A fresh album has no artists, nodes or tracks, and its empty sibling set makes it its
        // own only sibling.
        this(name, null, null, Collections.<StorageNode> emptySet(), Collections.<TaggedTrack> emptySet(), Collections
                .<TaggedAlbum> emptySet());
    }

    private SelfContainedAlbum(String name, TaggedArtist albumArtist, TaggedArtist artist,
            Collection<StorageNode> nodes, Collection<TaggedTrack> tracks, Collection<TaggedAlbum> siblings) {
        // The nodes collection must be non-null; it is copied into an array for the superclass,
        // and getStorageNodes later supplies it to each copy.
        super(name, nodes.toArray(new StorageNode[nodes.size()]));
        this.artist = artist;
        this.albumArtist = albumArtist;

        this.tracks = tracks;
        // An empty siblings collection makes this instance its only sibling. A non-empty one is
        // kept as given and passed into every copy, except that an album that is only its own
        // sibling hands its copies an empty set, so each copy becomes its own sibling.
        this.siblings = siblings.isEmpty() ? Collections.<TaggedAlbum> singleton(this) : siblings;
    }

    /**
     * Reference identity is checked, so a set holding one other album is still passed on
     * unchanged. Without this, a copy would inherit a set naming the old instance instead of
     * itself.
     */
    private Collection<TaggedAlbum> siblingsForCopy() {
        return siblings.size() == 1 && siblings.iterator().next() == this ? Collections.<TaggedAlbum> emptySet()
                : siblings;
    }

    @Override
    public TaggedArtist deduceArtist() {
        // Prefers the album artist and falls back to the track artist; returns null when neither
        // was set.
        return albumArtist != null ? albumArtist : artist;
    }

    @Override
    public Collection<TaggedTrack> getTracks() {
        return tracks;
    }

    /**
     * Cover art can't be updated on this type; every call throws.
     */
    public void updateCoverArt(DownloadAndStoreStrategy coverArtStrategy) {
        throw new UnsupportedOperationException();
    }

    public SelfContainedAlbum albumArtist(TaggedArtist immutableArtist) {
        return new SelfContainedAlbum(getName(), immutableArtist, artist, getStorageNodes(), tracks, siblingsForCopy());
    }

    public SelfContainedAlbum artist(TaggedArtist immutableArtist) {
        return new SelfContainedAlbum(getName(), albumArtist, immutableArtist, getStorageNodes(), tracks, siblingsForCopy());
    }

    public SelfContainedAlbum siblings(Collection<TaggedAlbum> siblings) {
        // The given collection is used as is, so passing an empty one makes the copy its own
        // sibling.
        return new SelfContainedAlbum(getName(), albumArtist, artist, getStorageNodes(), tracks, siblings);
    }

    public SelfContainedAlbum in(StorageNode... nodes) {
        return new SelfContainedAlbum(getName(), albumArtist, artist, Arrays.asList(nodes), tracks, siblingsForCopy());
    }

    public SelfContainedAlbum in(Collection<StorageNode> nodes) {
        return new SelfContainedAlbum(getName(), albumArtist, artist, nodes, tracks, siblingsForCopy());
    }

    @Override
    public Collection<TaggedArtist> getAlbumArtists() {
        return albumArtist != null ? Collections.singleton(albumArtist) : Collections.<TaggedArtist> emptySet();
    }

    @Override
    public Collection<StorageNode> getAllStorageNodes() {
        return getStorageNodes();
    }

    public SelfContainedAlbum with(TaggedTrack... tracks) {
        // Replaces the track list rather than appending to it.
        return new SelfContainedAlbum(getName(), albumArtist, artist, getStorageNodes(), Arrays.asList(tracks), siblingsForCopy());
    }

    @Override
    public Collection<TaggedTrack> getAllConceptualTracks() {
        // Conceptual tracks are the same collection as getTracks, since nothing is looked up
        // beyond what was set.
        return tracks;
    }

    @Override
    public Tag getTag() {
        return CommonTags.ALBUM_NAME;
    }

    @Override
    public Collection<TaggedAlbum> getInclusiveSiblingAlbums() {
        return siblings;
    }

    @Override
    public Collection<TaggedArtist> getArtists() {
        // The cast gives the singleton Set and the empty List branches one common Collection type.
        return artist != null ? (Collection<TaggedArtist>) Collections.singleton(artist) : Collections
                .<TaggedArtist> emptyList();
    }

    @Override
    public Collection<TaggedAlbum> getSiblingAlbums() {
        return siblings;
    }

    @Override
    public Collection<TaggedYear> getYear() {
        return Collections.emptyList();
    }

    @Override
    public Option<? extends TaggedAlbum> getTaggedAlbum() {
        // The album is its own tagged album, so this is never empty.
        return Option.some((TaggedAlbum) this);
    }

    @Override
    public Collection<TaggedGenre> getGenre() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append(getName()).append("album artist", albumArtist).append("artist", artist)
                .append(getStorageNodes()).toString();
    }

}

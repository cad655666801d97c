/*
 * Holds an album's name, storage nodes, album artist, artist, tracks, conceptual tracks and
 * sibling albums in memory, and answers every TaggedAlbum query from these fields without lookups.
 * All fields are final, so each builder-style method (albumArtist, artist, in, with,
 * withConceptualTracks, siblings) returns a new album that copies the other fields and replaces
 * one. Copies mostly pass through siblingsForCopy, so an album that is only its own sibling does
 * not hand that self-reference to the copy. Year and genre are always empty, and cover-art updates
 * are not supported.
 */
package com.talvolor.bliss.music.tagged;

import com.talvolor.bliss.music.tagged.mapper.musicimpl.NamedImpl;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * This is one of the album types specified in {@link TaggedAlbum}.
 *
 * It contains or is the contained {@link TaggedAlbum} which contain all data required to provide the required {@link TaggedAlbum} services.
 *
 * No I/O, persistence access or periodic calculation required.
 *
 */
public class SelfContainedAlbum extends NamedImpl implements TaggedAlbum {

    /**
     * Both artist fields may be null. The one-argument constructor leaves them null, and the
     * artist getters then return empty collections.
     */
    private final TaggedArtist albumArtist;
    private final TaggedArtist artist;
    private final Collection<TaggedTrack> tracks;
    private final Collection<TaggedTrack> conceptualTracks;
    private final Collection<TaggedAlbum> siblings;

    /**
     * Starts an album with no artists, nodes, tracks or conceptual tracks. The empty sibling set
     * makes it its own sibling.
     */
    public SelfContainedAlbum(String name) {
        this(name, null, null, Collections.<StorageNode>emptySet(), Collections.<TaggedTrack>emptySet(), Collections.<TaggedTrack>emptySet(), Collections.<TaggedAlbum>emptySet());
    }

    private SelfContainedAlbum(String name, TaggedArtist albumArtist, TaggedArtist artist, Collection<StorageNode> nodes, Collection<TaggedTrack> tracks, Collection<TaggedTrack> conceptualTracks, Collection<TaggedAlbum> siblings) {
        // The node collection is copied into an array for the superclass, so it must not be null.
        // An empty collection gives an album with no nodes.
        super(name, nodes.toArray(new StorageNode[nodes.size()]));
        this.artist = artist;
        this.albumArtist = albumArtist;
        this.tracks = tracks;
        this.conceptualTracks = conceptualTracks;
        // An empty sibling collection is replaced by a singleton holding this instance, so the
        // album always counts as its own sibling. An album that is only its own sibling hands its
        // copies an empty collection, so each copy becomes its own sibling.
        this.siblings = siblings.isEmpty() ? Collections.singleton((TaggedAlbum)this) : siblings;
    }

    /**
     * Uses identity, not equals, to spot the self-only case. For album A with siblings {A}, a copy
     * B receives an empty set and so gets {B}. Any other set, such as {A, C}, is passed on
     * unchanged, so the copy shares it without being a member.
     */
    private Collection<TaggedAlbum> siblingsForCopy() {
        return siblings.size() == 1 && siblings.iterator().next() == this ? Collections.<TaggedAlbum>emptySet() : siblings;
    }

    @Override
    public TaggedArtist deduceArtist() {
        // Prefers the album artist and falls back to the track-level artist. Returns null when
        // neither is set.
        return albumArtist != null ? albumArtist : artist;
    }

    @Override
    public Collection<TaggedTrack> getTracks() {
        return tracks;
    }

    /**
     * Always throws UnsupportedOperationException, so callers must not invoke it on this type.
     */
    public void updateCoverArt(DownloadAndStoreStrategy coverArtStrategy) {
        throw new UnsupportedOperationException();
    }

    public SelfContainedAlbum albumArtist(TaggedArtist immutableArtist) {
        return new SelfContainedAlbum(getName(), immutableArtist, artist, getStorageNodes(), tracks, conceptualTracks, siblingsForCopy());
    }

    public SelfContainedAlbum artist(TaggedArtist immutableArtist) {
        return new SelfContainedAlbum(getName(), albumArtist, immutableArtist, getStorageNodes(), tracks, conceptualTracks, siblingsForCopy());
    }

    public SelfContainedAlbum siblings(Collection<TaggedAlbum> siblings) {
        // Takes the caller's collection as it is rather than going through siblingsForCopy.
        // Passing an empty collection makes the new album its own only sibling.
        return new SelfContainedAlbum(getName(), albumArtist, artist, getStorageNodes(), tracks, conceptualTracks, siblings);
    }

    public SelfContainedAlbum in(StorageNode...nodes) {
        return new SelfContainedAlbum(getName(), albumArtist, artist, Arrays.asList(nodes), tracks, conceptualTracks, siblingsForCopy());
    }

    public SelfContainedAlbum in(Collection<StorageNode> nodes) {
        return new SelfContainedAlbum(getName(), albumArtist, artist, nodes, tracks, conceptualTracks, siblingsForCopy());
    }

    @Override
    public Collection<TaggedArtist> getAlbumArtists() {
        return albumArtist != null ? Collections.singleton(albumArtist) : Collections.<TaggedArtist>emptySet();
    }

    @Override
    public Collection<StorageNode> getAllStorageNodes() {
        return getStorageNodes();
    }

    public SelfContainedAlbum with(TaggedTrack...tracks) {
        // Replaces the track list rather than adding to it. The list is a fixed-size view over the
        // varargs array.
        return new SelfContainedAlbum(getName(), albumArtist, artist, getStorageNodes(), Arrays.asList(tracks), conceptualTracks, siblingsForCopy());
    }

    public SelfContainedAlbum withConceptualTracks(TaggedTrack... conceptualTracks) {
        return new SelfContainedAlbum(getName(), albumArtist, artist, getStorageNodes(), tracks, Arrays.asList(conceptualTracks), siblingsForCopy());
    }

    @Override
    public Collection<TaggedTrack> getAllConceptualTracks() {
        return conceptualTracks;
    }

    @Override
    public Tag getTag() {
        return CommonTags.ALBUM_NAME;
    }

    @Override
    public Collection<TaggedAlbum> getInclusiveSiblingAlbums() {
        // Returns the same collection as getSiblingAlbums, which contains this album when it is
        // its own sibling.
        return siblings;
    }

    @Override
    public Collection<TaggedArtist> getArtists() {
        return artist != null ? Collections.singleton(artist) : Collections.<TaggedArtist>emptyList();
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
        return Option.some(this);
    }

    @Override
    public Collection<TaggedGenre> getGenre() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append(getName())
                .append("album artist", albumArtist)
                .append("artist", artist)
                .append(getStorageNodes())
                .toString();
    }

}

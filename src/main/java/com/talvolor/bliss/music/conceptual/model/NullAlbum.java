/*
 * Null-object Album: each query yields an empty collection, Option.none() or null, and each setter
 * or track operation returns this same instance unchanged. Callers that reassign an album from
 * such calls, as MoveAlbumCallable does with movedTrack and addedTrack, keep holding this object
 * and never see a storage node added.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumIdentifier;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeCommand;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.Collection;

public class NullAlbum implements Album, Serializable {

    /**
     * Shared instance, also what NullMusicModel.lookupAlbum returns for any album.
     */
    public static final NullAlbum INSTANCE = new NullAlbum();

    @Override
    public Iterable<Artist> getArtists() {
        return ImmutableList.of();
    }

    @Override
    public CoverArtLocation getCoverArt() {
        // Cover art and name (below) are null rather than empty values, so callers that format or
        // compare them must check for null first.
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public Collection<StorageNode> getStorageNodes() {
        // Empty and immutable, so a contains check is false for every node and any attempt to add
        // throws UnsupportedOperationException.
        return ImmutableList.of();
    }

    @Override
    public Collection<Track> getTracks() {
        return ImmutableList.of();
    }

    /**
     * The command is never invoked because there are no storage nodes to run it on.
     */
    public void executeOnStorageNodes(StorageNodeCommand storageNodeCommand) {
    }

    @Override
    public Collection<String> getYear() {
        return ImmutableList.of();
    }


    @Override
    public Collection<String> getGenre() {
        return ImmutableList.of();
    }

    public Collection<Artist> getTrackArtists() {
        return ImmutableList.of();
    }

    @Override
    public Option<String> getDiscNumber() {
        return Option.none();
    }

    @Override
    public Option<String> getDiscMaxNumber() {
        return Option.none();
    }

    public Option<Long> getCdLeadoutTrackOffset() {
        return Option.none();
    }

    public Option<AlbumIdentifier> getIdentifier(AlbumIdentifier.Type type) {
        return Option.none();
    }

    /**
     * Mutators record nothing and return this, so chained calls such as setName then setYears end
     * on the same empty album.
     */
    public Album addTrack(Track track) {
        return this;
    }

    @Override
    public Album setDiscNumber(String discNumber) {
        return this;
    }

    @Override
    public Album setDiscMaxNumber(String discNumber) {
        return this;
    }

    @Override
    public Album setYears(Collection<String> years) {
        return this;
    }

    @Override
    public Album setGenres(Collection<String> genres) {
        return this;
    }

    @Override
    public Album setCoverArt(CoverArtLocation savedCoverArt) {
        return this;
    }

    @Override
    public Album movedTrack(StorageNode from, StorageNode to) {
        return this;
    }

    @Override
    public Album addedTrack(StorageNode storageNode) {
        return this;
    }

    public Album setName(String name) {
        return this;
    }

    public Album setArtists(Iterable<? extends Artist> artists) {
        return this;
    }

    @Override
    public Album setTracks(Iterable<? extends Track> tracks) {
        return this;
    }

    public Iterable<String> getProperties(Tag tag) {
        return ImmutableSet.of();
    }

    @Override
    public Album setStorageNodes(Iterable<? extends StorageNode> storageNodes) {
        return this;
    }
}

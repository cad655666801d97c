/*
 * Decides which albums in a writeable music model should be deleted after a tagged album, whose
 * album artist has already been deduced, has changed or lost tracks. decideUpdates looks up the
 * model albums with the tagged album's name once, then runs four checks against that list. The
 * checks cover albums by the deduced artist with no remaining tags, albums by a differing track
 * artist, a Various Artists album sharing the tagged album's first storage node, and albums whose
 * storage nodes are all deleted. Each match adds a delete update keyed by album name and artist
 * names.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates.DeleteMusicModelLiteral;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates.DeleteMusicModelLiteralBecauseSnsDeleted;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates.ModelUpdate;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.music.tagged.mapper.musicimpl.CacheingTaggedAlbum;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds the inputs for one decision; all four fields are set in the constructor and only read
 * afterwards by decideUpdates.
 */
public class DefaultMusicModelDeletionStrategy {

    private static final Logger LOG = Logger.getLogger(GroupedDefaultMusicModelDeletionStrategy.class);

    private TaggedAlbum taggedAlbum;

    private TaggedModel taggedModel;

    private WriteableMusicModel musicModel;

    private TaggedArtist deducedArtist;

    /**
     * Only deducedArtist is checked for null; the other arguments are stored as given, so a null
     * one only fails once decideUpdates dereferences it.
     */
    public DefaultMusicModelDeletionStrategy(TaggedAlbum taggedAlbum, TaggedArtist deducedArtist,
            TaggedModel taggedModel, WriteableMusicModel musicModel) {
        if (deducedArtist == null) {
            throw new IllegalArgumentException("Deduced artist cannot be null");
        }
        this.taggedAlbum = taggedAlbum;
        this.taggedModel = taggedModel;
        this.musicModel = musicModel;
        this.deducedArtist = deducedArtist;
    }

    /**
     * Returns a HashMap keyed by AlbumArtistPair, empty when no check matches. Since put replaces,
     * a model album matched by several checks keeps the update from the last matching one. For
     * example, an album with no extant tags whose nodes are all deleted ends with
     * DeleteMusicModelLiteralBecauseSnsDeleted.
     */
    public Map<AlbumArtistPair, ModelUpdate> decideUpdates() {
        Map<AlbumArtistPair, ModelUpdate> updates = Maps.newHashMap();
        // This single lookup is the candidate pool for every check below, so no album with a
        // different name is ever marked for deletion.
        List<Compliancy<Album>> existingAlbumsWithSameName = findMusicModelAlbumByName(taggedAlbum.getName());
        Iterable<Compliancy<Album>> albumsWithSameNameAndByArtist = Iterables.filter(existingAlbumsWithSameName,
                CompliancyPredicates.albumHasArtistName(deducedArtist.getName()));
        for (Compliancy<Album> compliancy : albumsWithSameNameAndByArtist) {
            // If there are no extant tagged albums for this existing name + artist, then it's time to delete the
            // album from the music model
            Album album = compliancy.getElement();
            // retrieveExtantTaggedAlbums reads only the name of this wrapper and asks the album
            // mapper for tagged albums by the deduced artist with that name. An empty result means
            // nothing tagged still backs the model album.
            if (retrieveExtantTaggedAlbums(new CacheingTaggedAlbum(taggedModel, album.getName(),
                    Iterables.toArray(album.getStorageNodes(), StorageNode.class)), deducedArtist).isEmpty()) {
                LOG.debug(new StringBuilder("Adding a ").append(DeleteMusicModelLiteral.class.getSimpleName())
                        .append(" because no tags point to ").append(ModelUtils.getAlbumByArtistString(album))
                        .append(" anymore").toString());
                // The key is built from the model album's own artists rather than deducedArtist,
                // so it names the album as it is stored.
                updates.put(new AlbumArtistPair(album.getName(), Artists.artistIterableName(album.getArtists())),
                        new DeleteMusicModelLiteral(musicModel, album));
            }
        }

        // If this track has an artist that's not the album artist, and the deleted track was the only one by that
        // artist, then we need to delete any albums/artists (by that artist) that this track 'blew away'
        final Collection<TaggedArtist> trackArtists = taggedAlbum.getArtists();
        // The guard only controls logging; with no track artists the loop below simply does
        // nothing.
        if (trackArtists.isEmpty() && LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("No track artists for deleted album ").append(taggedAlbum.getName())
                    .append(" so won't attempt speculative deletion of old albums").toString());
        }
        for (TaggedArtist trackArtist : trackArtists) {
            // Names are compared with case-sensitive equals. Skipping the deduced artist leaves
            // that artist to the first check, which also requires that no tags remain.
            if (trackArtist.getName().equals(deducedArtist.getName())) {
                continue;
            }
            // We've got a track artist distinct from the album artist, so now must see if we find an album in the
            // music model named the same as the tagged album and have the track artist. 
            // NOTE: This is different from the check above of an album with both the same name AND album artist
            final Iterable<Compliancy<Album>> albumsWithSameNameAndByTrackArtist = Iterables.filter(
                    existingAlbumsWithSameName, CompliancyPredicates.albumHasArtistName(trackArtist.getName()));
            // Unlike the first loop, there is no extant-tag test here, so every same-name album by
            // a differing track artist is marked.
            for (Compliancy<Album> compliancy : albumsWithSameNameAndByTrackArtist) {
                LOG.debug(new StringBuilder("Adding a ").append(DeleteMusicModelLiteral.class.getSimpleName())
                        .append(" because track artist differs from album artist and an album by the track"
                                + " artist exists: ").append(ModelUtils.getAlbumByArtistString(compliancy.getElement())).toString());
                updates.put(new AlbumArtistPair(compliancy.getElement().getName(),
                        Artists.artistIterableName(compliancy.getElement().getArtists())),
                        new DeleteMusicModelLiteral(musicModel, compliancy.getElement()));
            }
        }

        // Only the first storage node of the tagged album is matched, so the tagged album must
        // have at least one node; iterator().next() on an empty collection throws
        // NoSuchElementException.
        final Iterable<Compliancy<Album>> albumsWithSameNameAndTrackAndByVariousArtist = Iterables.filter(
                existingAlbumsWithSameName,
                Predicates.and(
                        CompliancyPredicates.albumHasArtistName(CommonArtists.VARIOUS_ARTISTS.getName()),
                        CompliancyPredicates.albumHasStorageNode(taggedAlbum.getStorageNodes().iterator().next())));
        // Deletion also requires every tagged node to still exist and none to carry Various
        // Artists as its ARTIST tag. One deleted node or one node tagged Various Artists keeps the
        // album.
        if (!Iterables.isEmpty(albumsWithSameNameAndTrackAndByVariousArtist)) {
            /*
             * Now if this track is not 'Various Artists', then the 'Various Artists' album with the same name in the
             * music model is invalid now
             */
            if (Iterables.all(taggedAlbum.getStorageNodes(),
                    Predicates.and(CompliancyPredicates.SN_EXISTS, Predicates.not(StorageNodePredicates.propertyIs(
                            CommonTags.ARTIST, CommonArtists.VARIOUS_ARTISTS.getName()))))) {
                for (Compliancy<Album> compliancy : albumsWithSameNameAndTrackAndByVariousArtist) {
                    LOG.debug(new StringBuilder("Adding a ").append(DeleteMusicModelLiteral.class.getSimpleName())
                            .append(" a VA album with the same name exists in the MM but this track is not VA: ")
                            .append(ModelUtils.getAlbumByArtistString(compliancy.getElement())).toString());
                    updates.put(new AlbumArtistPair(compliancy.getElement().getName(),
                            Artists.artistIterableName(compliancy.getElement().getArtists())),
                            new DeleteMusicModelLiteral(musicModel, compliancy.getElement()));
                }
            }
        }

        // If every one of the storage nodes on this album is deleted, then we need to delete any albums pointing to
        // those deleted storage nodes
        if (Iterables.all(taggedAlbum.getStorageNodes(), CompliancyPredicates.SN_DOESNT_EXIST)) {
            // Reached only when every tagged node is gone. Candidates must hold the tagged album's
            // nodes and have all of their own nodes deleted. They get the SnsDeleted variant,
            // which replaces any plain delete already stored under the same key.
            final Iterable<Compliancy<Album>> albumsWithSameNameWithAllDeletedSns = Iterables.filter(
                    existingAlbumsWithSameName, Predicates.and(
                            CompliancyPredicates.albumHasStorageNodes(taggedAlbum.getStorageNodes()),
                            CompliancyPredicates.albumHasAllDeletedStorageNodes()));
            for (Compliancy<Album> compliancy : albumsWithSameNameWithAllDeletedSns) {
                LOG.debug(new StringBuilder("Adding a ").append(
                        DeleteMusicModelLiteralBecauseSnsDeleted.class.getSimpleName()).append(
                        " because all the storage nodes for it are deleted: ").append(
                        ModelUtils.getAlbumByArtistString(compliancy.getElement())).toString());
                updates.put(new AlbumArtistPair(compliancy.getElement().getName(),
                        Artists.artistIterableName(compliancy.getElement().getArtists())),
                        new DeleteMusicModelLiteralBecauseSnsDeleted(musicModel, compliancy.getElement()));
            }
            return updates;
        }
        return updates;
    }

    /**
     * Delegates to the model and returns its Compliancy wrappers as they are, so each album is
     * read through getElement.
     */
    private List<Compliancy<Album>> findMusicModelAlbumByName(String name) {
        return musicModel.findByName(name);
    }

    private Collection<TaggedAlbum> retrieveExtantTaggedAlbums(TaggedAlbum taggedAlbum, TaggedArtist taggedArtist) {
        // The hash set removes duplicate tagged albums returned by the mapper. The parameter
        // taggedAlbum shadows the field, so the name looked up is the argument's, not the field's.
        Collection<TaggedAlbum> extantTaggedAlbums = Sets.newHashSet();
        extantTaggedAlbums.addAll(taggedModel.getAlbumMapper().retrieveAlbums(taggedArtist, taggedAlbum.getName()));
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("Extant album tags for same album: ").append(extantTaggedAlbums).toString());
        }
        return extantTaggedAlbums;
    }
}

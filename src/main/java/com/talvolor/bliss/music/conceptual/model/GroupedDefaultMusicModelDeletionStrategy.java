package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.music.tagged.mapper.musicimpl.CacheingTaggedAlbum;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Decides which music model albums to delete when tagged albums are deleted.
 */
public class GroupedDefaultMusicModelDeletionStrategy {

    private static final Logger LOG = Logger.getLogger(DefaultMusicModelDeletionStrategy.class);
    private final TaggedModel taggedModel;
    private final WriteableMusicModel musicModel;
    private final Iterable<Tuple<TaggedAlbum, TaggedArtist>> albums;

    /**
     * The albums iterable is stored as given and only read when the update built in decideUpdates
     * is traversed, so it must still be iterable at that point.
     */
    public GroupedDefaultMusicModelDeletionStrategy(Iterable<Tuple<TaggedAlbum, TaggedArtist>> albums,
                                                    TaggedModel taggedModel, WriteableMusicModel musicModel) {
        this.albums = albums;
        this.taggedModel = taggedModel;
        this.musicModel = musicModel;
    }

    /**
     * Determine which albums need a {@link com.talvolor.bliss.music.conceptual.model.ModelUpdates.DeleteMusicModelLiteral}
     * and create the appropriate update.
     *
     * @return an update deleting the affected albums from the music model
     */
    public ModelUpdates.ModelUpdate decideUpdates()  {
        Maps.newHashMap();

        // Iterables.transform and concat build a lazy view. The function below runs, and the music
        // model is queried, each time the result is traversed, not when this method returns.
        Iterable<Album> albumsToDelete = Iterables.concat(Iterables.transform(albums,
                new Function<Tuple<TaggedAlbum, TaggedArtist>, Iterable<Album>>() {
                    @Override
                    public Iterable<Album> apply(Tuple<TaggedAlbum, TaggedArtist> albumAndArtist) {

                        TaggedAlbum taggedAlbum = albumAndArtist.a;
                        TaggedArtist deducedArtist = albumAndArtist.b;

                        // This is a list, not a set. One album can be added by several of the
                        // checks below, and again for another tagged album, so duplicates reach
                        // the update.
                        Collection<Album> albumsToDelete = Lists.newArrayListWithExpectedSize(2);

                        // Given the tagged album deleted, and any intuited properties, let's see what
                        // albums in the MM would be affected.
                        List<Compliancy<Album>> existingAlbumsWithSameName = findMusicModelAlbumByName(taggedAlbum.getName());
                        // The name lookup runs once per tagged album. Each check below filters the
                        // same result.
                        Iterable<Compliancy<Album>> albumsWithSameNameAndByArtist = Iterables.filter(existingAlbumsWithSameName,
                                CompliancyPredicates.albumHasArtistName(deducedArtist.getName()));

                        // Was the only tag the one deleted?
                        for (Compliancy<Album> compliancy : albumsWithSameNameAndByArtist) {
                            Album album = compliancy.getElement();
                            // The album is rebuilt from the model album's name and storage nodes
                            // to ask the tagged model which tags remain for that name by the
                            // deduced artist. The album is deleted only when none remain.
                            Collection<TaggedAlbum> extantTaggedAlbums = retrieveExtantTaggedAlbums(new CacheingTaggedAlbum(taggedModel, album.getName(),
                                    Iterables.toArray(album.getStorageNodes(), StorageNode.class)),
                                    deducedArtist);
                            if (extantTaggedAlbums.isEmpty()) {
                                LOG.debug("Adding a " + ModelUpdates.DeleteMusicModelLiteral.class.getSimpleName() +
                                        " because no tags point to " + ModelUtils.getAlbumByArtistString(album) + " anymore");
                                albumsToDelete.add(album);
                            }
                        }

                        Collection<TaggedArtist> trackArtists = taggedAlbum.getArtists();
                        //check for speculative album deletion - when a track artist of the deleted album is different
                        //to the deduced artist
                        if (trackArtists.isEmpty() && LOG.isDebugEnabled()) {
                            LOG.debug("No track artists for deleted album " + taggedAlbum.getName() + " so won't attempt speculative deletion of old albums");
                        }
                        for (TaggedArtist trackArtist : trackArtists) {
                            // Names are compared exactly. A track artist equal to the deduced
                            // artist is skipped because the first check already covered that
                            // artist.
                            if (!trackArtist.getName().equals(deducedArtist.getName())) {
                                Iterable<Compliancy<Album>> albumsWithSameNameAndByTrackArtist = Iterables.filter(existingAlbumsWithSameName,
                                        CompliancyPredicates.albumHasArtistName(trackArtist.getName()));
                                for (Compliancy<Album> compliancy : albumsWithSameNameAndByTrackArtist) {
                                    LOG.debug("Adding a " + ModelUpdates.DeleteMusicModelLiteral.class.getSimpleName() +
                                            " because track artist differs from album artist and an album by the track artist exists: "
                                            + ModelUtils.getAlbumByArtistString(compliancy.getElement()));
                                    albumsToDelete.add(compliancy.getElement());
                                }
                            }
                        }

                        // Examine whether an album by Various Artists shares the name and the first node of the tagged album.
                        Iterable<Compliancy<Album>> albumsWithSameNameAndTrackAndByVariousArtist = Iterables.filter(existingAlbumsWithSameName,
                                Predicates.and(
                                        CompliancyPredicates.albumHasArtistName(CommonArtists.VARIOUS_ARTISTS.getName()),
                                        CompliancyPredicates.albumHasStorageNode(taggedAlbum.getStorageNodes().iterator().next()))
                        );

                        // The filter above takes the first storage node eagerly, so taggedAlbum
                        // must have at least one node, or next() throws NoSuchElementException.
                        // This filtered view is traversed twice: once for isEmpty and once by the
                        // loop.
                        if ((!Iterables.isEmpty(albumsWithSameNameAndTrackAndByVariousArtist)) &&
                                // If any node has a VA artist don't disturb the album
                                Iterables.all(taggedAlbum.getStorageNodes(),
                                        Predicates.and(
                                                // Every node must still exist
                                                CompliancyPredicates.SN_EXISTS,
                                                Predicates.not(StorageNodePredicates.propertyIs(CommonTags.ARTIST,
                                                        CommonArtists.VARIOUS_ARTISTS.getName()))))) {
                            for (Compliancy<Album> compliancy : albumsWithSameNameAndTrackAndByVariousArtist) {
                                LOG.debug("Adding a " + ModelUpdates.DeleteMusicModelLiteral.class.getSimpleName() +
                                        " a VA album with the same name exists in the MM but this track is not VA: "
                                        + ModelUtils.getAlbumByArtistString(compliancy.getElement()));

                                albumsToDelete.add(compliancy.getElement());
                            }
                        }

                        // If none of the storage nodes of the deleted album exist any more, clean up albums
                        // with the same name that reference them and whose storage nodes are all deleted.
                        if (Iterables.all(taggedAlbum.getStorageNodes(), CompliancyPredicates.SN_DOESNT_EXIST)) {
                            // This is reached only when every node of the deleted tagged album is
                            // gone. A same-named album must reference those nodes and have all its
                            // own nodes deleted.
                            Iterable<Compliancy<Album>> albumsWithSameNameWithAllDeletedSns = Iterables.filter(existingAlbumsWithSameName,
                                    Predicates.and(
                                            CompliancyPredicates.albumHasStorageNodes(taggedAlbum.getStorageNodes()),
                                            CompliancyPredicates.albumHasAllDeletedStorageNodes())
                            );

                            for (Compliancy<Album> compliancy : albumsWithSameNameWithAllDeletedSns) {
                                LOG.debug("Adding a " + ModelUpdates.DeleteMusicModelLiteralBecauseSnsDeleted.class.getSimpleName() +
                                        " because all the storage nodes for it are deleted: "
                                        + ModelUtils.getAlbumByArtistString(compliancy.getElement()));
                                albumsToDelete.add(compliancy.getElement());
                            }
                        }

                        return albumsToDelete;
                    }
                }));

        // The update receives the lazy iterable. Each traversal repeats every query above.
        return new ModelUpdates.GroupedDeleteAlbum(musicModel, albumsToDelete);
    }

    private List<Compliancy<Album>> findMusicModelAlbumByName(String name) {
        return musicModel.findByName(name);
    }

    /**
     * If there are multiple tagged albums referencing the same album (ie sn's from same directory)
     * then try to fetch them.
     *
     * @param taggedAlbum tagged album whose name is looked up
     * @param taggedArtist deduced artist
     * @return a collection of extant tagged albums for the tagged album, given the deduced artist
     */
    private Collection<TaggedAlbum> retrieveExtantTaggedAlbums(TaggedAlbum taggedAlbum, TaggedArtist taggedArtist) {
        Collection<TaggedAlbum> extantTaggedAlbums = Sets.newHashSet();

        extantTaggedAlbums.addAll(taggedModel.getAlbumMapper().retrieveAlbums(taggedArtist, taggedAlbum.getName()));

        if (LOG.isDebugEnabled()) {
            LOG.debug("Extant album tags for same album: " + extantTaggedAlbums);
        }

        return extantTaggedAlbums;
    }
}

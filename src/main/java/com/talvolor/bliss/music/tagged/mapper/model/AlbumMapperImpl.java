/*
 * Looks up album-related values in the tag index through the TagStoreBackedMapper helpers; each
 * query names a tag and the storage nodes to search. Most methods read one tag from an album's own
 * nodes. retrieveTracksForConceptualAlbum instead gathers the nodes of albums with the same name
 * and keeps those that belong together by location, compilation flag or artist. It then reads the
 * track names in the kept nodes.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.TaggedGenre;
import com.talvolor.bliss.music.tagged.TaggedTrack;
import com.talvolor.bliss.music.tagged.TaggedYear;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * An AlbumMapper retrieves TaggedAlbums with their immediate children, and artist.
 */
public class AlbumMapperImpl extends TagStoreBackedMapper<TaggedAlbum> implements AlbumMapper {

    private static final Logger LOG = Logger.getLogger(AlbumMapperImpl.class);

    public AlbumMapperImpl(TaggedModel model, TagIndex tagStore) {
        super(model, tagStore);
    }

    @Override
    public Collection<TaggedArtist> retrieveAlbumArtistFor(TaggedAlbum album) {
        // Reads the album-artist tag from the album's own storage nodes. retrieveTracksFor,
        // retrieveYear and retrieveGenre do the same with their own tags.
        return getTaggedInStorageNode(CommonTags.ALBUM_ARTIST, album.getStorageNodes());
    }

    @Override
    public Collection<TaggedTrack> retrieveTracksFor(TaggedAlbum album) {
        return getTaggedInStorageNode(CommonTags.TRACK_NAME, album.getStorageNodes());
    }

    @Override
    public Collection<TaggedTrack> retrieveTracksForConceptualAlbum(TaggedAlbum album) {

        // The artists used for comparison join every track's artists with the album's own artists.
        // The HashSet drops duplicates.
        Collection<TaggedArtist> trackArtists = new HashSet<TaggedArtist>();
        Collection<TaggedTrack> trackTags = album.getTracks();
        for (TaggedTrack track : trackTags) {
            trackArtists.addAll(track.getArtists());
        }
        trackArtists.addAll(album.getArtists());

        if (LOG.isDebugEnabled()) {
            LOG.debug("trackArtists for " + album + ": " + trackArtists);
        }

        Collection<StorageNode> actualNodes = new HashSet<StorageNode>();

        Collection<StorageNode> storageNodesForAlbumsWithSameName = getAllStorageNodesForTagged(album);
        if (LOG.isDebugEnabled()) {
            LOG.debug("storageNodesForAlbumsWithSameName: " + storageNodesForAlbumsWithSameName);
        }
        // Fewer than two nodes only logs a warning. The loop still runs and may return that one
        // node's tracks.
        if (storageNodesForAlbumsWithSameName.size() < 2) {
            LOG.warn("Found less than two SNs for album " + album + ": " + storageNodesForAlbumsWithSameName + " this might not be a problem for odd tracks.");
        }
        NEXT_KEY: for (StorageNode storageNode : storageNodesForAlbumsWithSameName) {

            // include all siblings of the album.  This will be the base set.
            if (storageNode.sharesParentWith(album.getStorageNodes().toArray(new StorageNode[0]))) {
                actualNodes.add(storageNode);
                continue NEXT_KEY;
            }

            Collection<Tagged> compilationTag =
                getTaggedInStorageNode(CommonTags.COMPILATION, Collections.singleton(storageNode));

            Collection<Tagged> albumArtist = getTaggedInStorageNode(CommonTags.ALBUM_ARTIST, Collections.singleton(storageNode));

            // Only the first compilation value is checked, and it must be the string "1". Album
            // artists must match as sets, ignoring order and duplicates. A compilation node that
            // fails this check still falls through to the artist comparison below.
            if (!compilationTag.isEmpty() && compilationTag.iterator().next().getName().equals("1")) {
                // if it's part of a compilation and has no album artist or it is specified but equals
                // the album we are operating on, include it in the set.
                if (albumArtist.isEmpty() ||
                        ImmutableSet.copyOf(albumArtist).equals(ImmutableSet.copyOf(album.getAlbumArtists()))) {
                    actualNodes.add(storageNode);
                    continue NEXT_KEY;
                }
            }

            // find all track artists for the storagenode
            Collection<Tagged> trackArtistsInSnsForSameAlbum =
                getTaggedInStorageNode(CommonTags.ARTIST, Collections.singleton(storageNode));

            boolean sameArtist;
            // Example: the album has album artists {X} but the node has none, so track artists {A,
            // B} are compared with the node's artists {A}, which matches. With album artists on
            // both sides, {X} against {Y} fails and the node is dropped.
            if (album.getAlbumArtists().isEmpty() || albumArtist.isEmpty()) {
                // if no album artist defined, we need to compare with the track artist.
                sameArtist = compareArtistCollectionsByName(trackArtists, trackArtistsInSnsForSameAlbum);
            } else {
                // if they are specified, check against album artist
                sameArtist = compareArtistCollectionsByName(album.getAlbumArtists(), albumArtist);
            }

            if (sameArtist) {
                actualNodes.add(storageNode);
            }

        }

        // Track names are read from all accepted nodes in one query. With no accepted node, the
        // result is an empty set and no query runs.
        if (!actualNodes.isEmpty()) {
            return getTaggedInStorageNode(CommonTags.TRACK_NAME, actualNodes);
        }

        return Collections.emptySet();
    }

    /**
     * Compares by name only. Names match when every name in the second collection appears in the
     * first, so order and count don't matter. An empty second collection matches only an empty
     * first one.
     */
    private static boolean compareArtistCollectionsByName(Collection<TaggedArtist> artists, Collection<Tagged> taggeds) {

        // The commons-collections Transformer is untyped, so each element is cast to Tagged. Both
        // collections must hold only Tagged values.
        class TaggedTransformer implements Transformer {

            @Override
            public Object transform(Object arg0) {
                return ((Tagged)arg0).getName();
            }

        }

        TaggedTransformer transformer = new TaggedTransformer();

        Collection<String> names1 = CollectionUtils.collect(artists, transformer);
        Collection<String> names2 = CollectionUtils.collect(taggeds, transformer);

        // Example: artists {A, B} against {B} gives true, against {C} gives false, and {A} against
        // an empty collection gives false.
        return names2.isEmpty() ? names1.isEmpty() : names1.containsAll(names2);
    }

    @Override
    protected Tag[] getTagTypes() {
        return new Tag[]{CommonTags.ALBUM_NAME};
    }

    @Override
    public Collection<TaggedAlbum> retrieveAlbumsInStorageNodeParent(Collection<? extends StorageNode> collection) {
        return getTaggedInStorageNodeParent(CommonTags.ALBUM_NAME, collection);
    }

    @Override
    public Collection<TaggedAlbum> retrieveAlbums(TaggedArtist deduceArtist, String name) {
        // Searches for the given name under the album-name tag together with the artist's name
        // under whichever tag that artist reports.
        return getTaggedWithSiblings(name, new Tag[]{CommonTags.ALBUM_NAME}, deduceArtist.getName(), new Tag[]{deduceArtist.getTag()});
    }

    @Override
    public Collection<TaggedYear> retrieveYear(TaggedAlbum album) {
        return getTaggedInStorageNode(CommonTags.YEAR, album.getStorageNodes());
    }

    @Override
    public Collection<TaggedGenre> retrieveGenre(TaggedAlbum album) {
        return getTaggedInStorageNode(CommonTags.GENRE, album.getStorageNodes());
    }

}

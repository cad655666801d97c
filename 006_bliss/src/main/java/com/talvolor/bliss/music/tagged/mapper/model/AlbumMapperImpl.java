/*
 * A tag-index mapper that finds albums, and the tracks, artists, years and genres tied to them, by
 * querying tags on the album's storage nodes. Most methods are one query on the album's own nodes.
 * retrieveTracksForConceptualAlbum widens that: it takes every node that
 * getAllStorageNodesForTagged returns for the album and keeps those that share a parent folder
 * with the album, look like a matching compilation, or have matching artists, then returns the
 * track names on the nodes it kept.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.TaggedGenre;
import com.talvolor.bliss.music.tagged.TaggedTrack;
import com.talvolor.bliss.music.tagged.TaggedYear;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

public class AlbumMapperImpl extends TagStoreBackedMapper<TaggedAlbum> implements AlbumMapper {

    private static final Logger LOG = Logger.getLogger(AlbumMapperImpl.class);

    public AlbumMapperImpl(final TaggedModel model, final TagIndex tagStore) {
        super(model, tagStore);
    }

    @Override
    public Collection<TaggedArtist> retrieveAlbumArtistFor(TaggedAlbum album) {
        return getTaggedInStorageNode(CommonTags.ALBUM_ARTIST, album.getStorageNodes());
    }

    @Override
    public Collection<TaggedTrack> retrieveTracksFor(TaggedAlbum album) {
        return getTaggedInStorageNode(CommonTags.TRACK_NAME, album.getStorageNodes());
    }

    @Override
    public Collection<TaggedTrack> retrieveTracksForConceptualAlbum(final TaggedAlbum album) {

        // A HashSet, so an artist shared by several tracks is counted once.
        Collection<TaggedArtist> trackArtists = new HashSet<TaggedArtist>();
        Collection<TaggedTrack> trackTags = album.getTracks();
        for (TaggedTrack track : trackTags) {
            trackArtists.addAll(track.getArtists());
        }
        // The album's own artists join the track artists, giving the set later compared with the
        // track artists of other nodes.
        trackArtists.addAll(album.getArtists());

        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("trackArtists for ").append(album).append(": ").append(trackArtists).toString());
        }

        Collection<StorageNode> actualNodes = new HashSet<StorageNode>();
        Collection<StorageNode> storageNodesForAlbumsWithSameName = getAllStorageNodesForTagged(album);

        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("storageNodesForAlbumsWithSameName: ").append(storageNodesForAlbumsWithSameName).toString());
        }

        // Only a log warning; the method goes on and can still return tracks from the single node.
        if (storageNodesForAlbumsWithSameName.size() < 2) {
            LOG.warn(new StringBuilder("Found less than two SNs for album ").append(album).append(": ").append(storageNodesForAlbumsWithSameName).append(" this might not be a problem for odd tracks.").toString());
        }

        for (StorageNode storageNode : storageNodesForAlbumsWithSameName) {

            // Nodes next to the album's own nodes are always taken, without any tag checks.
            if (storageNode.sharesParentWith(album.getStorageNodes().toArray(new StorageNode[0]))) {
                actualNodes.add(storageNode);
            } else {
                Collection<Tagged> compilationTag = getTaggedInStorageNode(CommonTags.COMPILATION, Collections.singleton(storageNode));
                Collection<Tagged> albumArtist = getTaggedInStorageNode(CommonTags.ALBUM_ARTIST, Collections.singleton(storageNode));

                // Only the first compilation value is read and must be exactly "1". Copying both
                // sides into ImmutableSets makes the album-artist check ignore order, so {A, B}
                // equals {B, A}; a node with no album artist passes the check.
                if (!compilationTag.isEmpty() && compilationTag.iterator().next().getName().equals("1") && (albumArtist.isEmpty() || ImmutableSet.copyOf(albumArtist).equals(ImmutableSet.copyOf(album.getAlbumArtists())))) {
                    actualNodes.add(storageNode);
                } else {
                    Collection<Tagged> trackArtistsInSnsForSameAlbum = getTaggedInStorageNode(CommonTags.ARTIST, Collections.singleton(storageNode));

                    boolean sameArtist;
                    // Album artists are compared only when both sides have one; otherwise track
                    // artists decide. Example: album artist {X} and node album artist {X} keeps
                    // the node even if its track artists differ.
                    if (!album.getAlbumArtists().isEmpty() && !albumArtist.isEmpty()) {
                        sameArtist = compareArtistCollectionsByName(album.getAlbumArtists(), albumArtist);
                    } else {
                        sameArtist = compareArtistCollectionsByName(trackArtists, trackArtistsInSnsForSameAlbum);
                    }
                    if (sameArtist) {
                        actualNodes.add(storageNode);
                    }
                }
            }
        }

        // An empty result skips the track query entirely and returns an empty set.
        if (!actualNodes.isEmpty()) {
            return getTaggedInStorageNode(CommonTags.TRACK_NAME, actualNodes);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Names match when every name in the second collection appears in the first, so order and
     * count don't matter. An empty second collection matches only an empty first one.
     */
    private static boolean compareArtistCollectionsByName(Collection<TaggedArtist> collec1, Collection<Tagged> collec2) {
        // Maps each Tagged to its name, so the comparison below works on names and not on object
        // equality.
        class TaggedTransformer implements Transformer {
            @Override
            public Object transform(Object object) {
                return ((Tagged) object).getName();
            }
        }
        ;
        TaggedTransformer transformer = new TaggedTransformer();
        Collection<String> names1 = CollectionUtils.collect(collec1, transformer);
        Collection<String> names2 = CollectionUtils.collect(collec2, transformer);

        // Example: names {A, B} against {A} gives true; against {C} gives false; against an empty
        // collection gives false.
        return names2.isEmpty() ? names1.isEmpty() : names1.containsAll(names2);
    }

    @Override
    protected Tag[] getTagTypes() {
        // Albums are indexed under the album-name tag alone.
        return new Tag[] { CommonTags.ALBUM_NAME };
    }

    @Override
    public Collection<TaggedAlbum> retrieveAlbumsInStorageNodeParent(Collection<? extends StorageNode> storageNodes) {
        return getTaggedInStorageNodeParent(CommonTags.ALBUM_NAME, storageNodes);
    }

    @Override
    public Collection<TaggedAlbum> retrieveAlbums(TaggedArtist deduceArtist, String name) {
        // The artist's own tag is used, so an album artist restricts by album-artist tags and a
        // track artist by artist tags.
        return getTaggedWithSiblings(name, new Tag[] { CommonTags.ALBUM_NAME }, deduceArtist.getName(),
                new Tag[] { deduceArtist.getTag() });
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

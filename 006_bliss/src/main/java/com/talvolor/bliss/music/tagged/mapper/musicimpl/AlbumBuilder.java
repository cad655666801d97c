/*
 * Builds TaggedAlbum objects from a storage node update and one album value, attaching whichever
 * album-artist and artist tags the update supplies. For a current value it builds caching albums
 * from the update's extant artist values and keeps them briefly per update. For a deleted value it
 * builds self-contained albums, preferring removed artist values per kind. Both paths pass their
 * artist lists to buildWithArtists, which falls back to removed tags when both lists are empty and
 * picks one of four Factory methods.
 */
package com.talvolor.bliss.music.tagged.mapper.musicimpl;

import com.talvolor.bliss.music.tagged.SelfContainedAlbum;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValue;
import com.google.common.collect.Iterables;
import com.google.common.collect.MapMaker;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AlbumBuilder extends TaggedElementBuilder<TaggedAlbum> {

    /**
     * Values are held softly and expire 5 seconds after being written, so an entry can vanish at
     * any time; lookups rely on StorageNodeUpdate's equals and hashCode.
     */
    protected final Map<StorageNodeUpdate, TaggedAlbum> cache = new MapMaker().softValues().expiration(5,
        TimeUnit.SECONDS).makeMap();

    public AlbumBuilder(TaggedModel model) {
        super(model);
    }

    public static TaggedElementBuilder<TaggedAlbum> newAlbumBuilder(TaggedModel model) {
        return new AlbumBuilder(model);
    }

    @Override
    protected TaggedAlbum forCurrentValue(final StorageNodeUpdate update, final TagStoreValue value) {
        // The key is the update alone, so a repeat call with an equal update inside the expiry
        // window returns the stored album whatever value is passed.
        TaggedAlbum album = cache.get(update);
        if (album == null) {
        // Each Factory case builds a CacheingTaggedAlbum, passing null for the absent kind of
        // artist, and uses the shorter constructor when neither kind exists.
        album = buildWithArtists(update, createAlbumArtists(update, findExtantTagStoreValuesByTag(
            update, CommonTags.ALBUM_ARTIST)), createArtists(update, findExtantTagStoreValuesByTag(
            update, CommonTags.ARTIST)), value, new Factory() {

            @Override
            public TaggedAlbum withAlbumAndTrackArtists(Iterable<? extends TaggedArtist> albumArtist,
                Iterable<? extends TaggedArtist> artist) {
                return new CacheingTaggedAlbum(model, value.value(), albumArtist, artist, update
                    .storageNode());
            }

            @Override
            public TaggedAlbum withAlbumArtists(Iterable<? extends TaggedArtist> albumArtist) {
                return new CacheingTaggedAlbum(model, value.value(), albumArtist, null, update
                    .storageNode());
            }

            @Override
            public TaggedAlbum withTrackArtists(Iterable<? extends TaggedArtist> trackArtists) {
                return new CacheingTaggedAlbum(model, value.value(), null, trackArtists, update
                    .storageNode());
            }

            @Override
            public TaggedAlbum noArtists() {
                return new CacheingTaggedAlbum(model, value.value(), update.storageNode());
            }
        });
        // Stored only after a successful build; an exception from building leaves the cache
        // unchanged.
        cache.put(update, album);
        }
        return album;
    }

    /**
     * Builds the album from the given artists, falling back to the removed artist tags
     * when neither album artists nor track artists are available.
     */
    private TaggedAlbum buildWithArtists(final StorageNodeUpdate update,
        Iterable<? extends TaggedArtist> albumArtist, Iterable<? extends TaggedArtist> artist,
        final TagStoreValue value, Factory factory) {

        boolean anyAlbumArtists = !Iterables.isEmpty(albumArtist);
        boolean anyArtists = !Iterables.isEmpty(artist);

        // Falls back to removed tags only when both kinds are empty; if either kind exists,
        // removed values are ignored. Example: with no extant artists and one removed ARTIST
        // value, artist becomes non-empty and withTrackArtists is chosen.
        if (!anyAlbumArtists && !anyArtists) {
            albumArtist = createAlbumArtists(update, findRemovedTagStoreValuesByTag(update,
                CommonTags.ALBUM_ARTIST));
            artist = createArtists(update, findRemovedTagStoreValuesByTag(update, CommonTags.ARTIST));
            anyAlbumArtists = !Iterables.isEmpty(albumArtist);
            anyArtists = !Iterables.isEmpty(artist);
        }

        // The four branches cover every combination, so each Factory method only ever receives
        // non-empty iterables.
        if (anyAlbumArtists && anyArtists) {
            return factory.withAlbumAndTrackArtists(albumArtist, artist);
        } else if (anyAlbumArtists) {
            return factory.withAlbumArtists(albumArtist);
        } else if (anyArtists) {
            return factory.withTrackArtists(artist);
        } else {
            return factory.noArtists();
        }
    }

    @Override
    protected TaggedAlbum forDeletedValue(final StorageNodeUpdate update, final TagStoreValue value) {
        Iterable<? extends TagStoreValue> removedAlbumArtists = findRemovedTagStoreValuesByTag(update,
            CommonTags.ALBUM_ARTIST);
        Iterable<? extends TagStoreValue> removedArtists = findRemovedTagStoreValuesByTag(update,
            CommonTags.ARTIST);

        // Chosen per kind: removed values if there are any, otherwise extant ones. A removed album
        // artist and an unchanged artist can therefore both appear on the deleted album.
        Iterable<? extends TagStoreValue> albumArtists = !Iterables.isEmpty(removedAlbumArtists) ? removedAlbumArtists
            : findExtantTagStoreValuesByTag(update, CommonTags.ALBUM_ARTIST);
        Iterable<? extends TagStoreValue> artists = !Iterables.isEmpty(removedArtists) ? removedArtists
            : findExtantTagStoreValuesByTag(update, CommonTags.ARTIST);

        return buildWithArtists(update, createAlbumArtists(update, albumArtists), createArtists(update,
            artists), value, new Factory() {

            @Override
            public TaggedAlbum withAlbumAndTrackArtists(Iterable<? extends TaggedArtist> albumArtist,
                Iterable<? extends TaggedArtist> artist) {
                // Only the first artist of each kind is attached. iterator().next() cannot fail
                // here because buildWithArtists calls this only with non-empty iterables.
                return new SelfContainedAlbum(value.value()).albumArtist(albumArtist.iterator().next())
                    .artist(artist.iterator().next()).in(update.storageNode());
            }

            @Override
            public TaggedAlbum withAlbumArtists(Iterable<? extends TaggedArtist> albumArtist) {
                return new SelfContainedAlbum(value.value()).albumArtist(albumArtist.iterator().next())
                    .in(update.storageNode());
            }

            @Override
            public TaggedAlbum withTrackArtists(Iterable<? extends TaggedArtist> trackArtists) {
                return new SelfContainedAlbum(value.value()).artist(trackArtists.iterator().next()).in(
                    update.storageNode());
            }

            @Override
            public TaggedAlbum noArtists() {
                return new SelfContainedAlbum(value.value()).in(update.storageNode());
            }
        });

    }

    /**
     * Creates the album for whichever kinds of artist are available.
     */
    private interface Factory {

        /**
         * buildWithArtists calls exactly one of these per album and never passes an empty
         * iterable.
         */
        TaggedAlbum withAlbumAndTrackArtists(Iterable<? extends TaggedArtist> albumArtist,
            Iterable<? extends TaggedArtist> artist);

        TaggedAlbum withAlbumArtists(Iterable<? extends TaggedArtist> albumArtist);

        TaggedAlbum withTrackArtists(Iterable<? extends TaggedArtist> trackArtists);

        TaggedAlbum noArtists();

    }

}

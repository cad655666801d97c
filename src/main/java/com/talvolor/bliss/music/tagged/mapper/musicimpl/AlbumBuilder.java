/*
 * Turns a storage-node update plus an album tag value into a TaggedAlbum. Values still present go
 * through a short-lived cache keyed by the update and yield CacheingTaggedAlbum instances that
 * load further data lazily. Deleted values yield SelfContainedAlbum snapshots instead. Both paths
 * hand their artists to buildWithArtists, which picks one of the four Factory methods by whether
 * album artists and track artists are present, falling back to removed tag values when neither
 * list has any.
 */
package com.talvolor.bliss.music.tagged.mapper.musicimpl;

import com.talvolor.bliss.music.tagged.SelfContainedAlbum;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValue;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * builds an {@link TaggedAlbum}, retains a map for quick reference when handling multiple constituents of an album
 *
 */
public class AlbumBuilder extends TaggedElementBuilder<TaggedAlbum> {
    /**
     * Entries expire five seconds after being written and values are held softly, so a repeated
     * update inside that window reuses the same album, while an expired or collected entry makes
     * get return null and the album is simply rebuilt; lookups rely on StorageNodeUpdate equality.
     */
    protected final Map<StorageNodeUpdate, TaggedAlbum> cache = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.SECONDS).softValues().<StorageNodeUpdate, TaggedAlbum>build().asMap();

    public AlbumBuilder(TaggedModel model) {
        super(model);
    }

    public static TaggedElementBuilder<TaggedAlbum> newAlbumBuilder(TaggedModel model) {
        return new AlbumBuilder(model);
    }

    @Override
    protected TaggedAlbum forCurrentValue(final StorageNodeUpdate update, final TagStoreValue value) {
        // On a miss the album artists and track artists come from the update's extant ALBUM_ARTIST
        // and ARTIST values, and each Factory method pre-seeds whichever of them is present, so
        // those getters on the album need no mapper lookup.
        TaggedAlbum album = cache.get(update);
        if (null == album) {
            album = buildWithArtists(update,
                    createAlbumArtists(update, findExtantTagStoreValuesByTag(update, CommonTags.ALBUM_ARTIST)),
                    createArtists(update, findExtantTagStoreValuesByTag(update, CommonTags.ARTIST)),
                    value,
                    new Factory() {
                        @Override
                        public TaggedAlbum withAlbumAndTrackArtists(Iterable<? extends TaggedArtist> albumArtists, Iterable<? extends TaggedArtist> artists) {
                            return new CacheingTaggedAlbum(model, value.value(), albumArtists, artists, update.storageNode());
                        }

                        @Override
                        public TaggedAlbum withAlbumArtists(Iterable<? extends TaggedArtist> albumArtists) {
                            // Passing null rather than an empty iterable leaves the track artists
                            // unseeded, so CacheingTaggedAlbum.getArtists queries the artist
                            // mapper on first use.
                            return new CacheingTaggedAlbum(model, value.value(), albumArtists, null, update.storageNode());
                        }

                        @Override
                        public TaggedAlbum withTrackArtists(Iterable<? extends TaggedArtist> trackArtists) {
                            return new CacheingTaggedAlbum(model, value.value(), null, trackArtists, update.storageNode());
                        }

                        @Override
                        public TaggedAlbum noArtists() {
                            // With no artists at all, nothing is pre-seeded and both artist
                            // getters load from the model later.
                            return new CacheingTaggedAlbum(model, value.value(), update.storageNode());
                        }
                    });
            // Only albums built from current values are cached; forDeletedValue builds a fresh
            // snapshot on every call.
            cache.put(update, album);
        }
        return album;

    }

    /**
     * Separates the choice of case, made in buildWithArtists, from the concrete album type, which
     * each caller supplies.
     */
    private interface Factory {
        TaggedAlbum withAlbumAndTrackArtists(Iterable<? extends TaggedArtist> albumArtists, Iterable<? extends TaggedArtist> artists);

        TaggedAlbum withAlbumArtists(Iterable<? extends TaggedArtist> albumArtists);

        TaggedAlbum withTrackArtists(Iterable<? extends TaggedArtist> trackArtists);

        TaggedAlbum noArtists();
    }

    /**
     * Falls back to removed tag values only when both lists are empty. For example, with no extant
     * artists but a removed ARTIST value "X", anyArtists becomes true after the fallback and
     * withTrackArtists is chosen. If only album artists exist, the missing track artists are not
     * looked for among removed values.
     */
    private TaggedAlbum buildWithArtists(StorageNodeUpdate update, Iterable<? extends TaggedArtist> albumArtists, Iterable<? extends TaggedArtist> artists, TagStoreValue value, Factory factory) {
        boolean anyAlbumArtists = !Iterables.isEmpty(albumArtists);
        boolean anyArtists = !Iterables.isEmpty(artists);
        if (!anyAlbumArtists && !anyArtists) {
            albumArtists = createAlbumArtists(update, findRemovedTagStoreValuesByTag(update, CommonTags.ALBUM_ARTIST));
            artists = createArtists(update, findRemovedTagStoreValuesByTag(update, CommonTags.ARTIST));
            anyAlbumArtists = !Iterables.isEmpty(albumArtists);
            anyArtists = !Iterables.isEmpty(artists);
        }
        if (anyAlbumArtists && anyArtists) {
            return factory.withAlbumAndTrackArtists(albumArtists, artists);
        } else if (anyAlbumArtists) {
            return factory.withAlbumArtists(albumArtists);
        } else if (anyArtists) {
            return factory.withTrackArtists(artists);
        } else {
            return factory.noArtists();
        }
    }

    /**
     * Chooses removed or extant values for each tag independently. For example, a removed
     * ALBUM_ARTIST "A", no removed ARTIST and an extant ARTIST "B" lead to
     * withAlbumAndTrackArtists with A and B.
     */
    @Override
    protected TaggedAlbum forDeletedValue(final StorageNodeUpdate update, final TagStoreValue value) {
        Iterable<? extends TagStoreValue> removedAlbumArtists = findRemovedTagStoreValuesByTag(update, CommonTags.ALBUM_ARTIST);
        Iterable<? extends TagStoreValue> removedArtists = findRemovedTagStoreValuesByTag(update, CommonTags.ARTIST);
        Iterable<? extends TagStoreValue> albumArtists = !Iterables.isEmpty(removedAlbumArtists) ? removedAlbumArtists : findExtantTagStoreValuesByTag(update, CommonTags.ALBUM_ARTIST);
        Iterable<? extends TagStoreValue> artists = !Iterables.isEmpty(removedArtists) ? removedArtists : findExtantTagStoreValuesByTag(update, CommonTags.ARTIST);
        return buildWithArtists(update, createAlbumArtists(update, albumArtists), createArtists(update, artists), value, new Factory() {
            @Override
            public TaggedAlbum withAlbumAndTrackArtists(Iterable<? extends TaggedArtist> albumArtists, Iterable<? extends TaggedArtist> artists) {
                // SelfContainedAlbum keeps only the first artist of each iterable, in the order
                // the create methods produced them.
                return new SelfContainedAlbum(value.value()).albumArtist(albumArtists.iterator().next()).artist(artists.iterator().next()).in(update.storageNode());
            }

            @Override
            public TaggedAlbum withAlbumArtists(Iterable<? extends TaggedArtist> albumArtists) {
                return new SelfContainedAlbum(value.value()).albumArtist(albumArtists.iterator().next()).in(update.storageNode());
            }

            @Override
            public TaggedAlbum withTrackArtists(Iterable<? extends TaggedArtist> trackArtists) {
                return new SelfContainedAlbum(value.value()).artist(trackArtists.iterator().next()).in(update.storageNode());
            }

            @Override
            public TaggedAlbum noArtists() {
                return new SelfContainedAlbum(value.value()).in(update.storageNode());
            }
        });
    }
}

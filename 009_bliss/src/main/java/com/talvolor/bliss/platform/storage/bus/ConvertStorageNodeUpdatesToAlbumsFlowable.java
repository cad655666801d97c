/*
 * Turns streams of `Set<Tagged>` updates into streams of `Album`. `taggedAlbum` expands each set
 * into its distinct sibling `TaggedAlbum`s and drops any with no storage nodes, logging a warning
 * for each. `snUpdatesToAlbums` infers albums from those straight away.
 * `snUpdatesToAlbumsBuffered` first cuts them into windows on the given scheduler, drops whole
 * windows under backpressure, and removes duplicates inside each window by album name, artist
 * names and storage node container. Both paths end in `inferAlbumIgnoreErrors`, which flattens the
 * albums from `Albums.infer` and hands a logging handler to `RxJavaPipelineStages.onErrorIgnore`.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.music.conceptual.model.AlbumArtistPair;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.conceptual.model.TagStoreAlbumLoader;
import com.talvolor.bliss.music.conceptual.model.TagStoreFacadeData;
import com.talvolor.bliss.music.conceptual.model.TaggedUtils;
import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.rxjava.RxJavaPipelineStages;
import com.google.common.collect.Iterables;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Scheduler;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

class ConvertStorageNodeUpdatesToAlbumsFlowable {

    /**
     * Largest number of `TaggedAlbum`s in one window before that window closes early.
     */
    private static final int TAGGED_BATCH_SIZE = 5;
    private static final Logger LOG = Logger.getLogger(ConvertStorageNodeUpdatesToAlbumsFlowable.class);
    /**
     * Window timespan in milliseconds for the buffered path.
     */
    public static final int DEFAULT_BUFFER_DELAY = 2000;

    private static FlowableTransformer<Set<Tagged>, TaggedAlbum> taggedAlbum() {
        return snUpdatesFlowable ->
                snUpdatesFlowable.flatMapIterable(TaggedUtils::getDistinctSiblingAlbums).doOnNext(ta -> {
                    // The warning here and the filter below both test for empty storage nodes. The
                    // filter is what keeps later key building working, because `valueOf` calls
                    // `iterator().next()` on the storage nodes.
                    if (ta.getStorageNodes().isEmpty()) {
                        LOG.warn("storage nodes are empty for " + ta);
                    }
                }).filter(ta -> !ta.getStorageNodes().isEmpty());
    }

    /**
     * Transform Sets of Tagged into a stream of Albums, windowing the TaggedAlbums and removing duplicates within
     * each window by album name, artist name and storage node container.
     */
    @SuppressWarnings("unchecked")
    public static FlowableTransformer<Set<Tagged>, Album> snUpdatesToAlbumsBuffered(TaggedModel taggedModel, Scheduler scheduler) {
        return snUpdatesFlowable -> {
            Flowable<TaggedAlbum> parFlowable = snUpdatesFlowable.compose(taggedAlbum());
            // A window closes after 2000 ms or at 5 items, whichever comes first. Passing
            // `restart=false` means closing on count does not reset the timer. For example, 12
            // albums arriving at once give windows of 5, 5 and 2.
            return parFlowable
                    .window(DEFAULT_BUFFER_DELAY, TimeUnit.MILLISECONDS, scheduler, TAGGED_BATCH_SIZE, false)
                    .onBackpressureDrop(dropped -> {
                        // A dropped window is counted, and logged, once that window completes.
                        dropped.count().subscribe(count -> LOG.warn("Backpressure, dropping "
                                + count + " " + TaggedAlbum.class.getSimpleName() + "s"),
                                t -> LOG.warn(t.getMessage(), t));
                    }).flatMap(windowFlowable -> windowFlowable
                            .distinct(ta -> {
                                // The key loads artists from the tag store once for each
                                // `TaggedAlbum`. Because `distinct` runs inside `flatMap`,
                                // duplicates are removed only within one window, and repeats in
                                // later windows still pass.
                                Iterable<? extends Artist> artist = TagStoreAlbumLoader
                                        .fromTagStore(new TagStoreFacadeData(taggedModel, ta))
                                        .loadArtists();
                                // An album with no artists gets the name "no artist", so all such
                                // albums with the same name and container share one key.
                                AlbumArtistPair albumArtistPair = new AlbumArtistPair(ta.getName(),
                                        !Iterables.isEmpty(artist) ? Artists.artistIterableName(artist) : "no artist");
                                return StorageNodeContainerAndAlbumAndArtistKey.valueOf(albumArtistPair, ta);
                            })).compose(inferAlbumIgnoreErrors());

        };
    }

    /**
     * Unbuffered variant: every non-empty sibling album goes to inference, with no windowing and
     * no duplicate removal.
     */
    public static FlowableTransformer<Set<Tagged>, Album> snUpdatesToAlbums() {
        return snUpdatesFlowable ->
                snUpdatesFlowable.compose(taggedAlbum()).compose(inferAlbumIgnoreErrors());
    }

    private static FlowableTransformer<TaggedAlbum, Album> inferAlbumIgnoreErrors() {
        return RxJavaPipelineStages.onErrorIgnore(taggedAlbumFlowable ->
                taggedAlbumFlowable.flatMapIterable(ta -> Albums.infer(ta)), t -> LOG.error(t.getMessage(), t));
    }

    /**
     * Key that treats updates for the same album and artist within the same storage node container as equal.
     */
    private static class StorageNodeContainerAndAlbumAndArtistKey {

        private final String artistName;
        final public String albumName;
        /**
         * Parent of the album's first storage node; other storage nodes do not affect the key.
         */
        protected final StorageNode snContainer;

        public StorageNodeContainerAndAlbumAndArtistKey(String albumName, String artistName,
                                                        StorageNode snContainer) {
            this.albumName = albumName;
            this.snContainer = snContainer;
            this.artistName = artistName;
        }

        /**
         * Precondition: the `TaggedAlbum` has at least one storage node. The filter in
         * `taggedAlbum` guarantees this; an empty set would make `next()` throw.
         */
        public static StorageNodeContainerAndAlbumAndArtistKey valueOf(AlbumArtistPair album, TaggedAlbum taggedAlbum) {
            return new StorageNodeContainerAndAlbumAndArtistKey(album.getAlbumName(), album.getArtistName(),
                    taggedAlbum.getStorageNodes().iterator().next().getParent());
        }

        /**
         * Built from the same three fields that `equals` compares, so `distinct`'s hash-based
         * lookup stays consistent with equality.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(albumName)
                    .append(artistName).append(snContainer)
                    .toHashCode();
        }

        /**
         * `EqualsBuilder` compares nulls without throwing, so two keys with null names or
         * container are equal when the other fields match.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof StorageNodeContainerAndAlbumAndArtistKey))
                return false;
            StorageNodeContainerAndAlbumAndArtistKey compare = (StorageNodeContainerAndAlbumAndArtistKey) obj;
            boolean equals = new EqualsBuilder().append(albumName, compare.albumName).append(artistName, compare.artistName).isEquals();
            boolean snContainerEquals = new EqualsBuilder().append(snContainer, compare.snContainer).isEquals();
            return equals && snContainerEquals;
        }

        @Override
        public String toString() {
            return albumName + " by " + artistName + " in " + snContainer;
        }
    }

}

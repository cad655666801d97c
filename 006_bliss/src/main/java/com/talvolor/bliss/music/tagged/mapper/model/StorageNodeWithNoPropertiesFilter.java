/*
 * Splits each batch of storage node updates between two listeners. Updates with no unchanged,
 * updated or removed values are dropped first. Of the rest, an update is held back when its node
 * lacks an album or any artist tag, or when its album or artist value is "Unknown Album", "Unknown
 * Artist" or the empty string. Surviving updates go to the wrapped listener with those placeholder
 * values stripped from their removed sets. Held-back or empty updates whose node identifier is a
 * regular file on disk go to the untagged listener as storage nodes.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.bliss.platform.storage.model.StorageNotificationListener;
import com.talvolor.bliss.platform.tagindex.model.ImmutableStorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdateFunctions;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValue;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValueListener;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValuePredicates;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Splits storage node updates into two groups. Updates with usable tags are passed on to the
 * wrapped <code>TagStoreValueListener</code>. Updates for existing files without usable tags
 * are reported to the untagged <code>StorageNotificationListener</code>.
 */
public class StorageNodeWithNoPropertiesFilter implements TagStoreValueListener {

    /**
     * Matches an update when any unchanged or updated value is the given album string on the
     * album-name tag, or the given artist string on the artist tag, compared ignoring case;
     * removed values are never examined.
     */
    private final static class WellKnownTagUntaggedPredicate implements Predicate<StorageNodeUpdate> {

        /**
         * Not static, and read directly by updates() to strip placeholder values from removed
         * sets, so they must stay reachable from the outer class.
         */
        private final Predicate<TagStoreValue> IS_ALBUM_UNKNOWN;
        private final Predicate<TagStoreValue> IS_ARTIST_UNKNOWN;

        public WellKnownTagUntaggedPredicate(String unknownAlbum, String unknownArtist) {
            IS_ALBUM_UNKNOWN = Predicates.and(TagStoreValuePredicates.tag(CommonTags.ALBUM_NAME),
                TagStoreValuePredicates.valueIgnoreCase(unknownAlbum));
            IS_ARTIST_UNKNOWN = Predicates.and(TagStoreValuePredicates.tag(CommonTags.ARTIST), TagStoreValuePredicates
                .valueIgnoreCase(unknownArtist));
        }

        @Override
        public boolean apply(StorageNodeUpdate input) {
            // The negated conjunction is true when either concatenation is non-empty. Example:
            // updated holds ARTIST "unknown artist" and no album value, so the album side is
            // empty, the artist side is not, and the result is true.
            return !(Iterables.isEmpty(Iterables.concat(Iterables.filter(input.unchanged(), IS_ALBUM_UNKNOWN), Iterables.filter(
                input.updated(), IS_ALBUM_UNKNOWN)))
                    && Iterables.isEmpty(Iterables.concat(Iterables.filter(input.unchanged(), IS_ARTIST_UNKNOWN),
                        Iterables.filter(input.updated(), IS_ARTIST_UNKNOWN))));
        }
    }
    
    /**
     * Shared stateless predicates; updates() holds back an update that matches any one of the
     * three.
     */
    private static final class UntaggedPredicates {
        private static final WellKnownTagUntaggedPredicate IS_VORTEXBOX_UNKNOWN_SN_UPDATE =
            new WellKnownTagUntaggedPredicate("Unknown Album", "Unknown Artist");
        
        /**
         * The same check with empty strings, so an album or artist tag whose value is the empty
         * string marks the update as untagged.
         */
        private static final Predicate<StorageNodeUpdate> ZERO_LENGTH_TAG =
            new WellKnownTagUntaggedPredicate("", "");
        
        /**
         * Applied to the update's storage node through StorageNodeUpdateFunctions.SN: true when
         * the node exists and either has no album name or has neither an artist nor an
         * album-artist tag. A node with an album and only an album artist counts as tagged.
         */
        private static final Predicate<StorageNodeUpdate> NO_TAG_BUT_EXISTS = Predicates.compose(
            Predicates.and(StorageNodePredicates.EXISTS, Predicates.or(StorageNodePredicates.hasNo(CommonTags.ALBUM_NAME),
                Predicates.not(Predicates.or(StorageNodePredicates.has(CommonTags.ARTIST),
                    StorageNodePredicates.has(CommonTags.ALBUM_ARTIST))))), StorageNodeUpdateFunctions.SN);
    }

    private static final Logger LOG =
        Logger.getLogger(StorageNodeWithNoPropertiesFilter.class);

    private final TagStoreValueListener wrapped;

    private final StorageNotificationListener untaggedStorageNodeListener;

    public StorageNodeWithNoPropertiesFilter(ActivityStream activityStream,
        TagStoreValueListener wrapped, StorageNotificationListener untaggedStorageNodeListener) {
        this.wrapped = wrapped;
        this.untaggedStorageNodeListener = untaggedStorageNodeListener;
    }

    /**
     * Filters out the untagged events and sends them to the untagged listener.  The filtered
     * tagged events are then sent on to the wrapped <code>TagStoreValueListener</code>.
     */
    @Override
    public void updates(List<? extends StorageNodeUpdate> snDiffs) {
        // Empty updates never reach the wrapped listener, but they can still be reported as
        // untagged below, because getUntaggedExtant compares against the original snDiffs rather
        // than this list.
        List<? extends StorageNodeUpdate> taggedSns = Lists.newArrayList(Iterables.filter(snDiffs,
            new Predicate<StorageNodeUpdate>() {

                @Override
                public boolean apply(StorageNodeUpdate arg0) {
                    if (arg0.unchanged().isEmpty() && arg0.updated().isEmpty()
                        && arg0.removed().isEmpty()) {
                        return false;
                    }
                    return true;
                }
            }));

        // An update survives only if none of the three untagged predicates matches it.
        ImmutableList<StorageNodeUpdate> notUntaggedUpdates = ImmutableList.copyOf(Iterables.filter(taggedSns,
            Predicates.not(Predicates.or(UntaggedPredicates.NO_TAG_BUT_EXISTS,
                UntaggedPredicates.IS_VORTEXBOX_UNKNOWN_SN_UPDATE,
                UntaggedPredicates.ZERO_LENGTH_TAG))));

        // Drop removed "unknown" album and artist values from the updates passed on
        List<StorageNodeUpdate> notUnknown =
            ImmutableList.copyOf(Lists.transform(notUntaggedUpdates, new Function<StorageNodeUpdate, StorageNodeUpdate>() {

                @Override
                public StorageNodeUpdate apply(StorageNodeUpdate arg0) {
                    // Rebuilds each update with the same node and the same updated and unchanged
                    // values, but with a removed set that has no placeholder album or artist
                    // values, so the wrapped listener never receives removal of a placeholder.
                    return new ImmutableStorageNodeUpdate(arg0.storageNode()).updated(arg0.updated())
                        .unchanged(arg0.unchanged()).removed(ImmutableSet.copyOf(Collections2.filter(arg0.removed(),
                            Predicates.not(Predicates.or(UntaggedPredicates.IS_VORTEXBOX_UNKNOWN_SN_UPDATE.IS_ALBUM_UNKNOWN,
                                UntaggedPredicates.IS_VORTEXBOX_UNKNOWN_SN_UPDATE.IS_ARTIST_UNKNOWN))))

                        );
                }
            }));
        
        

        // Existing files whose updates were filtered out as untagged
        List<StorageNodeUpdate> untagged = getUntaggedExtant(snDiffs, notUntaggedUpdates);
        
        // Comma-separated library-relative paths, used only for the debug log; an empty string
        // means nothing was reported as untagged.
        String untaggedExistingFilePaths = Joiner.on(", ").join(Iterables.transform(untagged, new Function<StorageNodeUpdate,
            String>() {

            @Override
            public String apply(StorageNodeUpdate arg0) {
                return arg0.storageNode().getLibraryRelativePath().getPath();
            }
        }));

        // The full snDiffs list is logged with the paths to show which differences led to the
        // untagged report.
        if (LOG.isDebugEnabled() && untaggedExistingFilePaths.length() > 0) {
            LOG.debug(new StringBuilder("Untagged existing files: ")
                .append(untaggedExistingFilePaths).toString());
            LOG.debug(new StringBuilder("Differences that caused the untagged event: ")
                .append(snDiffs).toString());
        }

        // The untagged listener is called only when at least one node qualifies, and gets one
        // array of all their storage nodes in input order.
        if (!untagged.isEmpty()) {
            untaggedStorageNodeListener.nodeUpdated(Iterables.toArray(Iterables.transform(untagged,
                StorageNodeUpdateFunctions.SN), StorageNode.class));
        }

        // Called for every batch, even when notUnknown is empty.
        wrapped.updates(notUnknown);
    }

    /**
     * Returns the updates in snDiffs that are not in taggedSns and whose node identifier names a
     * regular file according to java.io.File.isFile. Removal uses equals; the kept updates are the
     * same objects taken from snDiffs, so each one is removed.
     */
    private static List<StorageNodeUpdate> getUntaggedExtant(List<? extends StorageNodeUpdate> snDiffs,
        List<? extends StorageNodeUpdate> taggedSns) {
        List<StorageNodeUpdate> untagged = Lists.newArrayList(snDiffs);

        Iterables.removeAll(untagged, taggedSns);
        
        return ImmutableList.copyOf(Iterables.filter(untagged, new Predicate<StorageNodeUpdate>() {
            
            @Override
            public boolean apply(StorageNodeUpdate arg0) {
                return new File(arg0.storageNode().getIdentifer()).isFile();
            }
        }));
    }
}

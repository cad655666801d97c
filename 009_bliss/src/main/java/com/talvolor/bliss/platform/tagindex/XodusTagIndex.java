/*
 * Keeps the tags of storage nodes in a Xodus entity store, with one entity per node identified by
 * its library path and library-relative path. Every stored tag value goes into a serialized "tags"
 * blob on that entity, and indexable tags are also written as searchable properties. Album names
 * also get a collation-key property. store() compares each node's incoming properties with the
 * blob, turns each tag into an op, runs the property ops, and then writes the blob once from all
 * blob ops merged together. It returns StorageNodeUpdates that list updated, removed and unchanged
 * values for tags in NOTIFIABLE_TAGS. delete() removes a node and the nodes below it, queries run
 * through XodusTagIndexContents in read-only transactions, and dump() writes JSON or zips the
 * store files.
 */
package com.talvolor.bliss.platform.tagindex;

import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.tagindex.model.DefaultTaggedCommandFactory;
import com.talvolor.bliss.platform.tagindex.model.ImmutableStorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeRecord;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.TagFieldRecord;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.platform.tagindex.model.TagIndexContents;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQuery;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQueryResults;
import com.talvolor.bliss.platform.tagindex.model.TagStoreStorageException;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValue;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValues;
import com.talvolor.bliss.platform.tagindex.model.TaggedRecord;
import com.talvolor.bliss.xodus.Xodus;
import com.talvolor.util.ImmutableTuple;
import com.talvolor.util.Tuple;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONComposer;
import com.fasterxml.jackson.jr.ob.comp.ArrayComposer;
import com.fasterxml.jackson.jr.ob.comp.ObjectComposer;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jetbrains.exodus.bindings.ComparableBinding;
import jetbrains.exodus.entitystore.DummyBlobVault;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreConfig;
import jetbrains.exodus.entitystore.PersistentEntityStores;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.util.ByteArraySizedInputStream;
import jetbrains.exodus.util.LightOutputStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;

import static com.talvolor.bliss.platform.storage.CommonTags.ALBUM_NAME;
import static com.talvolor.bliss.platform.tagindex.XodusTagIndex.EntityNaming.BLOB_STORAGE_NODE_TAGS;
import static com.talvolor.bliss.platform.tagindex.XodusTagIndex.EntityNaming.ENTITY_TAG;
import static com.talvolor.bliss.platform.tagindex.XodusTagIndex.EntityNaming.PROPERTY_STORAGE_NODE_PATH_LIB;
import static com.talvolor.bliss.platform.tagindex.XodusTagIndex.EntityNaming.PROPERTY_STORAGE_NODE_PATH_RELATIVE;
import static com.talvolor.bliss.platform.tagindex.model.DefaultTaggedCommandFactory.INDEXABLE_TAGS;
import static com.talvolor.bliss.platform.tagindex.model.DefaultTaggedCommandFactory.NOTIFIABLE_TAGS;
import static com.talvolor.bliss.platform.tagindex.model.DefaultTaggedCommandFactory.TI_STORE_VALUE;
import static com.google.common.collect.ImmutableList.of;
import static java.util.stream.Collectors.toMap;

/**
 * A TagIndex backed by one PersistentEntityStore, opened on disk or in memory by the constructor
 * used. Every read and write goes through that store's transactions.
 */
public class XodusTagIndex implements TagIndex {



    /**
     * Entity type and property names the store is written with. Renaming any of them means
     * entities already stored under the old names are no longer found by the finds in this class.
     */
    static class EntityNaming {
        /**
         * Node entities are typed by the simple name of the StorageNode class, so that name is
         * part of the stored data.
         */
        static final String ENTITY_STORAGE_NODE = StorageNode.class.getSimpleName();
        static final String PROPERTY_STORAGE_NODE_PATH_RELATIVE = "path";
        static final String PROPERTY_STORAGE_NODE_PATH_LIB = "lib";
        static final String BLOB_STORAGE_NODE_TAGS = "tags";

        static final String ENTITY_TAG = "Tag";
        static final String PROPERTY_TAG_NAME = "name";

    }

    /**
     * Shared collator for album-name collation keys. The same instance and strength are used when
     * a key is stored and when one is looked up, so equal keys mean collation-equal names.
     */
    private static final Collator COLLATOR = Collator.getInstance();

    static {
        // At PRIMARY strength, differences of case and accent are typically ignored, so for a
        // typical English locale "Cafe" and "café" produce the same key.
        COLLATOR.setStrength(Collator.PRIMARY);
    }

    private static final Logger LOG = Logger.getLogger(XodusTagIndex.class);



    /**
     * Serializes the tag map into the blob in NonIndexableTagOp.run and reads it back in
     * tagsFromBlob. Both sides must use a compatible configuration or existing blobs cannot be
     * read.
     */
    static FSTConfiguration conf = FSTConfiguration.createDefaultConfiguration();

    /**
     * Rebuilds StorageNode objects from the library and relative path strings stored on an entity.
     */
    private final StorageNodeFactory snFactory;

    /**
     * Directory holding the on-disk store; it is null when the index lives in memory.
     */
    private final File tagIndexFile;
    private final PersistentEntityStore entityStore;


    /**
     * Creates the store directory if it is missing, then opens a store named after this class. The
     * store keeps a cache of up to 100 entity iterables.
     */
    public XodusTagIndex(StorageNodeFactory snFactory, WorkingFiles workingFiles) {
        this.snFactory = snFactory;
        tagIndexFile = workingFiles.tagIndexFile();

        if (!tagIndexFile.isDirectory()) {
            tagIndexFile.mkdirs();
        }
        entityStore = PersistentEntityStores.newInstance(new PersistentEntityStoreConfig().setEntityIterableCacheSize(100),
                Xodus.newEnvironment(tagIndexFile), getClass().getSimpleName());
    }

    /**
     * In-memory variant: it passes a DummyBlobVault built from the same config in place of a
     * file-backed blob vault, since there is no directory to hold blob files.
     */
    public XodusTagIndex(StorageNodeFactory snFactory) {
        this.snFactory = snFactory;
        tagIndexFile = null;
        PersistentEntityStoreConfig config = new PersistentEntityStoreConfig().setEntityIterableCacheSize(100);
        entityStore = PersistentEntityStores.newInstance(config,
                Xodus.newInMemoryEnvironment(), new DummyBlobVault(config), getClass().getSimpleName());
    }

    /**
     * Wraps the bytes of a collation key so they can be stored as an indexed, comparable entity
     * property. Its order is not lexicographic: length decides first, then signed bytes. For
     * example, [1,2] sorts before [1,2,3] because it is shorter, and (byte)0x80 sorts before 0x7F
     * because -128 - 127 is negative.
     */
    private static class ByteArrayComparable implements Comparable<ByteArrayComparable> {
        private byte [] byteArray;

        public ByteArrayComparable(byte [] byteArray) {
            this.byteArray = byteArray;
        }

        @Override
        public int compareTo(ByteArrayComparable o) {
            // Arrays of different length never compare equal, so equals agrees with compareTo.
            // hashCode uses Arrays.hashCode, which fits because equal means same length and same
            // bytes.
            int lengthDiff = byteArray.length - o.byteArray.length;
            if (lengthDiff != 0) return lengthDiff;
            for(int i = 0; i < byteArray.length; i++) {
                int byteDiff = byteArray[i] - o.byteArray[i];
                if (byteDiff != 0)
                    return byteDiff;
            }
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ByteArrayComparable))
                return false;
            return compareTo((ByteArrayComparable) obj) == 0;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(byteArray);
        }

        @Override
        public String toString() {
            return Bytes.asList(byteArray) + "";
        }
    }

    /**
     * Tells Xodus how to persist ByteArrayComparable. It writes the raw bytes with no length
     * prefix, and reading takes every remaining byte of the stream as the value.
     */
    static final class ByteArrayComparableBinding extends ComparableBinding {
        @Override
        public ByteArrayComparable readObject(@NotNull ByteArrayInputStream stream) {
            try {
                // ByteStreams.toByteArray reads to the end of the stream, which relies on the
                // stream holding exactly one value's bytes.
                ByteArrayComparable byteArrayComparable = new ByteArrayComparable(ByteStreams.toByteArray(stream));
                return byteArrayComparable;
            } catch (IOException e) {
                throw new RuntimeException("Failed to deserialize byte array", e);
            }
        }

        /**
         * Only ByteArrayComparable values are written with this binding, so the cast holds as long
         * as it is registered only for that class.
         */
        public void writeObject(@NotNull LightOutputStream output, @NotNull Comparable object) {
            ByteArrayComparable byteArrayComparableBytes = (ByteArrayComparable) object;
            output.write(byteArrayComparableBytes.byteArray);
        }
    }

    /**
     * Gathers, for one node inside store(), one op per tag. propertyUpdates holds ops only for
     * indexable tags, while blobUpdates holds an op for every tag that stays in or leaves the
     * blob. Keying both maps by tag means a second call for the same tag replaces the first op.
     * This keeps one op per tag, which the ImmutableMap builds in
     * AggregatedNonIndexableTagOp.combine need, since duplicate keys there would throw.
     */
    static class TagUpdates {
        private final Entity entitySn;
        private final StorageNode sn;
        private final Map<Tag, IndexableTagOp> propertyUpdates = new HashMap<>();
        private final Map<Tag, NonIndexableTagOp> blobUpdates = new HashMap<>();

        public TagUpdates(StorageNode sn, Entity entitySn) {
            this.sn = sn;
            this.entitySn = entitySn;
        }

        public static TagUpdates in(StorageNode sn, Entity entitySn) {
            return new TagUpdates(sn, entitySn);
        }

        /**
         * An indexable tag gets a property op that reports the change, plus a justStoreTag blob
         * op. That blob op carries the new value into the blob without reporting it a second time.
         */
        void changed(Tag tag, String oldValue, String newValue) {
            if (INDEXABLE_TAGS.contains(tag)) {
                propertyUpdates.put(tag, IndexableTagOp.change(tag, oldValue, newValue));
                blobUpdates.put(tag, NonIndexableTagOp.justStoreTag(tag, newValue));
            } else {
                blobUpdates.put(tag, NonIndexableTagOp.change(tag, oldValue, newValue));
            }
        }

        void deleted(Tag tag, String oldValue) {
            if (INDEXABLE_TAGS.contains(tag)) {
                propertyUpdates.put(tag, IndexableTagOp.delete(tag, oldValue));
                // For an indexable tag the blob op is a delete as well, so the tag is left out of
                // the rewritten blob. Its removal is reported by the property op alone.
                blobUpdates.put(tag, new NonIndexableTagOp.DeletedNonIndexableTagOp(tag, oldValue) {
                    @Override
                    Map<Tag, String> removes() {
                        return ImmutableMap.of();
                    }
                });
            } else {
                blobUpdates.put(tag, NonIndexableTagOp.delete(tag, oldValue));
            }
        }

        /**
         * The blob is rewritten whole from the merged ops, so even an unchanged value needs a blob
         * op. Without one, the tag would be dropped from the stored blob.
         */
        void unchanged(Tag tag, String oldValue) {
            if (INDEXABLE_TAGS.contains(tag)) {
                propertyUpdates.put(tag, IndexableTagOp.unchanged(tag, oldValue));
                blobUpdates.put(tag, NonIndexableTagOp.justStoreTag(tag, oldValue));
            } else {
                blobUpdates.put(tag, NonIndexableTagOp.unchanged(tag, oldValue));
            }
        }

        /**
         * Same split as changed(): the property op reports the creation, and the blob op only
         * stores the value.
         */
        void created(Tag tag, String value) {
            if (INDEXABLE_TAGS.contains(tag)) {
                propertyUpdates.put(tag, IndexableTagOp.created(tag, value));
                blobUpdates.put(tag, NonIndexableTagOp.justStoreTag(tag, value));
            } else {
                blobUpdates.put(tag, NonIndexableTagOp.created(tag, value));
            }
        }

        /**
         * Runs every property op first, each writing its entity property and returning its own
         * update. All blob ops are then reduced into one, so the blob is written once with the
         * union of their maps. If there is only one blob op, reduce returns it unchanged and its
         * own updateBuilder decides what is reported. If there are no ops at all, the blob is left
         * alone and an empty update for the node comes back.
         */
        StorageNodeUpdate runUpdates() {
            ImmutableList.Builder<StorageNodeUpdate> snuUpdates = ImmutableList.builder();
            propertyUpdates.forEach((tag, op) -> snuUpdates.add(op.run(sn, entitySn)));
            Optional<NonIndexableTagOp> blobTagOp = blobUpdates.values().stream().reduce(NonIndexableTagOp::accumulate);
            Optional<StorageNodeUpdate> snUpdatesForNonIndexable = blobTagOp.map(op -> op.run(sn, entitySn));
            snUpdatesForNonIndexable.ifPresent(snuUpdates::add);

            ImmutableList<StorageNodeUpdate> separateSnus = snuUpdates.build();
            // Starts from an empty update for the node and appends each partial update's updated,
            // removed and unchanged lists in turn. The result is one StorageNodeUpdate per node.
            return separateSnus.stream().reduce(ImmutableStorageNodeUpdate.builder(sn).build(),
                    (snu, snu2) -> {
                        return ImmutableStorageNodeUpdate.builder(snu)
                                .addUpdated(snu2.updated())
                                .addRemoved(snu2.removed())
                                .addUnchanged(snu2.unchanged())
                                .build();
                    });

        }

    }


    /**
     * Default update building for ops that stand for a single tag. Ops that implement this use
     * getTag() to choose between reporting and staying silent.
     */
    private interface IndividualUpdateBuilder extends UpdateBuilder {
        /**
         * Ignores the filling function and yields an update for the node with nothing in its
         * lists.
         */
        BiFunction<StorageNode, Function<ImmutableStorageNodeUpdate.Builder, ImmutableStorageNodeUpdate.Builder>, ImmutableStorageNodeUpdate> NULL_UPDATE_BUILDER =
                (sn, func) -> {
                    return ImmutableStorageNodeUpdate.builder(sn).build();
                };

        /**
         * Applies the op's filling function to a fresh builder for the node.
         */
        BiFunction<StorageNode, Function<ImmutableStorageNodeUpdate.Builder, ImmutableStorageNodeUpdate.Builder>, ImmutableStorageNodeUpdate> DEFAULT_UPDATE_BUILDER =
                (sn, func) -> {
                    return func.apply(ImmutableStorageNodeUpdate.builder(sn)).build();
                };
        /**
         * A tag outside NOTIFIABLE_TAGS gets the empty update. run() has already written the
         * entity by the time this is called, so the choice only affects reporting, never what is
         * stored.
         */
        default StorageNodeUpdate updateBuilder(StorageNode sn, Function<ImmutableStorageNodeUpdate.Builder, ImmutableStorageNodeUpdate.Builder> builder) {
            BiFunction<StorageNode, Function<ImmutableStorageNodeUpdate.Builder, ImmutableStorageNodeUpdate.Builder>, ImmutableStorageNodeUpdate> updateBuilder =
                    NOTIFIABLE_TAGS.contains(getTag()) ? DEFAULT_UPDATE_BUILDER : NULL_UPDATE_BUILDER;
            return updateBuilder.apply(sn, builder);
        }

        Tag getTag();
    }

    /**
     * Base of all tag ops. run applies the op's writes to the node's entity inside the current
     * transaction and returns what the op reports.
     */
    static abstract class TagOp {
        protected abstract StorageNodeUpdate run(StorageNode sn, Entity entitySn);


    }

    /**
     * Ops on indexable tags. They write an entity property named by tag.name(), and for ALBUM_NAME
     * they also keep the collation-key property in step with it.
     */
    static abstract class IndexableTagOp extends TagOp implements IndividualUpdateBuilder {

        protected final Tag tag;

        public IndexableTagOp(Tag tag) {
            this.tag = tag;
        }

        public static IndexableTagOp created(Tag tag, String value) {
            return new CreatedIndexableTagOp(tag, value);
        }

        public static IndexableTagOp change(Tag tag, String oldValue, String newValue) {
            return new ChangedIndexableTagOp(tag, oldValue, newValue);
        }

        public static IndexableTagOp unchanged(Tag tag, String oldValue) {
            return new UnchangedIndexableTagOp(tag, oldValue);
        }

        public static IndexableTagOp delete(Tag tag, String oldValue) {
            return new DeletedIndexableTagOp(tag, oldValue);
        }

        @Override
        public Tag getTag() {
            return tag;
        }


        static class CreatedIndexableTagOp extends IndexableTagOp {
            private final String value;

            public CreatedIndexableTagOp(Tag tag, String value) {
                super(tag);
                this.value = value;
            }


            @Override
            protected StorageNodeUpdate run(StorageNode sn, Entity entitySn) {
                // The property lets txn.find match this value directly. The album collation key
                // lets lookupByCollation match names that are equal under the collator.
                entitySn.setProperty(tag.name(), value);
                if (getTag().equals(ALBUM_NAME)) {
                    setCollationKeyProperty(entitySn, tag, value);
                }
                return updateBuilder(sn, b -> b.updated(
                        of(TagStoreValues
                                .createTagStoreValue(sn, (String) value, tag))));
            }

        }

        static class ChangedIndexableTagOp extends IndexableTagOp {
            private final String oldValue;
            private final String newValue;

            public ChangedIndexableTagOp(Tag tag, String oldValue, String newValue) {
                super(tag);
                this.oldValue = oldValue;
                this.newValue = newValue;
            }


            @Override
            protected StorageNodeUpdate run(StorageNode sn, Entity entitySn) {
                // Overwrites the property. The new value is reported as updated and the old one as
                // removed, so a listener sees a change as a remove plus an add.
                entitySn.setProperty(tag.name(), newValue);
                if (getTag().equals(ALBUM_NAME)) {
                    setCollationKeyProperty(entitySn, tag, newValue);
                }
                return updateBuilder(sn, b -> b.updated(
                        of(TagStoreValues
                                .createTagStoreValue(sn, newValue, tag)))
                        .removed(of(TagStoreValues
                                .createTagStoreValue(sn, oldValue, tag))));
            }

        }

        static class UnchangedIndexableTagOp extends IndexableTagOp {
            private final String oldValue;

            public UnchangedIndexableTagOp(Tag tag, String oldValue) {
                super(tag);
                this.oldValue = oldValue;
            }


            @Override
            protected StorageNodeUpdate run(StorageNode sn, Entity entitySn) {
                // Writes nothing, because the property already holds this value; it only reports
                // the value as unchanged.
                return updateBuilder(sn, b -> b.unchanged(
                        of(TagStoreValues
                                .createTagStoreValue(sn, oldValue, tag))));
            }


        }

        static class DeletedIndexableTagOp extends IndexableTagOp {
            private final String oldValue;

            public DeletedIndexableTagOp(Tag tag, String oldValue) {
                super(tag);
                this.oldValue = oldValue;
            }


            @Override
            protected StorageNodeUpdate run(StorageNode sn, Entity entitySn) {
                // Removes the property, and for album names its collation key too, so neither
                // exact nor collation lookups find the node under the old value any more.
                entitySn.deleteProperty(tag.name());
                if (getTag().equals(ALBUM_NAME)) {
                    entitySn.deleteProperty(collationKeyProperty(tag));
                }
                return updateBuilder(sn, b -> b.removed(
                        of(TagStoreValues
                                .createTagStoreValue(sn, oldValue, tag))));
            }

        }
    }

    /**
     * Ops on the serialized blob of all stored tag values. run serializes getAsMap() and
     * overwrites the whole blob, so the map written must hold every tag that should remain stored.
     * What gets reported comes from updates(), removes() and unchanged(), which are empty unless a
     * subclass overrides them.
     */
    static abstract class NonIndexableTagOp extends TagOp implements UpdateBuilder {


        public static NonIndexableTagOp created(Tag tag, String value) {
            return new CreatedNonIndexableTagOp(tag, value);
        }

        public static NonIndexableTagOp justStoreTag(Tag tag, String value) {
            return new JustStoreNonIndexableTagOp(tag, value);
        }

        public static NonIndexableTagOp change(Tag tag, String oldValue, String newValue) {
            return new ChangedNonIndexableTagOp(tag, oldValue, newValue);
        }

        public static NonIndexableTagOp unchanged(Tag tag, String oldValue) {
            return new UnchangedNonIndexableTagOp(tag, oldValue);
        }

        public static NonIndexableTagOp delete(Tag tag, String oldValue) {
            return new DeletedNonIndexableTagOp(tag, oldValue);
        }

        public NonIndexableTagOp() {

        }

        /**
         * Merges two ops into one AggregatedNonIndexableTagOp. This op's entries are added after
         * those of the argument, and since each op covers a different tag, the order does not
         * change the merged content.
         */
        NonIndexableTagOp accumulate(NonIndexableTagOp combine) {
            return AggregatedNonIndexableTagOp.combine(combine, this);

        }

        Map<Tag, String> updates() {
            return ImmutableMap.of();
        }
        Map<Tag, String> removes() {
            return ImmutableMap.of();
        }
        Map<Tag, String> unchanged() {
            return ImmutableMap.of();
        }

        /**
         * The tag-to-value entries this op contributes to the rewritten blob.
         */
        abstract Map<Tag, String> getAsMap();

        /**
         * The blob is replaced, not patched. If serializing or writing throws, the exception is
         * logged and the update below is still built and returned.
         */
        @Override
        protected StorageNodeUpdate run(StorageNode sn, Entity entitySn) {
            try {
                entitySn.setBlob(BLOB_STORAGE_NODE_TAGS, new ByteArraySizedInputStream(conf.asByteArray(getAsMap())));
            } catch (Exception e) {
                LOG.error("Failed to write tags for " + entitySn.getId(), e);
            }

            return updateBuilder(sn,
                    builder -> builder.updated(createTagStoreValuesForUpdates(sn, updates()))
                        .removed(createTagStoreValuesForUpdates(sn, removes()))
                        .unchanged(createTagStoreValuesForUpdates(sn, unchanged())));
        }


        /**
         * Turns a tag map into TagStoreValues, keeping only tags in NOTIFIABLE_TAGS. This filter
         * still applies when an aggregated op uses the reporting builder for every tag.
         */
        private List<TagStoreValue> createTagStoreValuesForUpdates(StorageNode sn, Map<Tag, String> updates) {
            return updates.entrySet().stream()
                            .filter(entry -> NOTIFIABLE_TAGS.contains(entry.getKey()))
                            .map(entry -> TagStoreValues
                                    .createTagStoreValue(sn, entry.getValue(), entry.getKey())).collect(Collectors.toList());
        }



        /**
         * Blob ops whose tag map holds values that stay in the blob. By default they report those
         * same values as updated.
         */
        abstract static class ExtantNonIndexableTagOp extends NonIndexableTagOp {

            protected final Map<Tag, String> tags;

            public ExtantNonIndexableTagOp(Map<Tag, String> tags) {
                this.tags = tags;
            }

            @Override
            Map<Tag, String> updates() {
                return tags;
            }

            @Override
            Map<Tag, String> getAsMap() {
                return tags;
            }

            /**
             * Returns the first key, which for the single-entry maps built by these subclasses is
             * the op's only tag.
             */
            public Tag getTag() {
                return tags.keySet().iterator().next();
            }

        }


        /**
         * Stores a new value in the blob and reports it as updated, through the inherited
         * updates().
         */
        static class CreatedNonIndexableTagOp extends ExtantNonIndexableTagOp implements IndividualUpdateBuilder {



            public CreatedNonIndexableTagOp(Tag tag, String value) {
                super(ImmutableMap.of(tag, value));
            }


        }

        /**
         * The blob keeps the new value and the new value is reported as updated, while removes()
         * reports the old value.
         */
        static class ChangedNonIndexableTagOp extends ExtantNonIndexableTagOp implements IndividualUpdateBuilder {
            private final String oldValue;

            public ChangedNonIndexableTagOp(Tag tag, String oldValue, String newValue) {
                super(ImmutableMap.of(tag, newValue));
                this.oldValue = oldValue;
            }
            @Override
            Map<Tag, String> removes() {
                return ImmutableMap.of(tags.keySet().iterator().next(), oldValue);
            }


        }

        /**
         * Keeps the value in the blob and reports it under unchanged rather than updated.
         */
        static class UnchangedNonIndexableTagOp extends ExtantNonIndexableTagOp implements IndividualUpdateBuilder {


            public UnchangedNonIndexableTagOp(Tag tag, String oldValue) {
                super(ImmutableMap.of(tag, oldValue));
            }
            @Override
            Map<Tag, String> updates() {
                return ImmutableMap.of();
            }

            @Override
            Map<Tag, String> unchanged() {
                return tags;
            }

        }

        /**
         * Contributes nothing to the blob map, so the tag is absent once the blob is rewritten. It
         * reports the old value as removed.
         */
        static class DeletedNonIndexableTagOp extends NonIndexableTagOp implements IndividualUpdateBuilder {
            private Tag tag;
            private String oldValue;

            public DeletedNonIndexableTagOp(Tag tag, String oldValue) {
                this.tag = tag;
                this.oldValue = oldValue;
            }
            @Override
            Map<Tag, String> removes() {
                return ImmutableMap.of(tag, oldValue);
            }

            @Override
            Map<Tag, String> getAsMap() {
                return ImmutableMap.of();
            }

            @Override
            public Tag getTag() {
                return tag;
            }


        }

        /**
         * Carries an indexable tag's value into the blob while its IndexableTagOp does the
         * reporting. All three report maps are empty and the update is the empty one.
         */
        static class JustStoreNonIndexableTagOp extends ExtantNonIndexableTagOp {


            public JustStoreNonIndexableTagOp(Tag tag, String value) {
                super(ImmutableMap.of(tag, value));
            }

            @Override
            Map<Tag, String> updates() {
                return ImmutableMap.of();
            }

            @Override
            Map<Tag, String> removes() {
                return ImmutableMap.of();
            }

            @Override
            Map<Tag, String> unchanged() {
                return ImmutableMap.of();
            }

            // don't create separate update when combining this tag op with others. It is WRITE ONLY.
            @Override
            public StorageNodeUpdate updateBuilder(StorageNode sn, Function<ImmutableStorageNodeUpdate.Builder, ImmutableStorageNodeUpdate.Builder> builder) {
                return IndividualUpdateBuilder.NULL_UPDATE_BUILDER.apply(sn, builder);
            }

        }


        /**
         * Union of several blob ops. The blob map and each of the three report maps are the merged
         * maps of every op folded in, so the merged op writes and reports what its parts would
         * have together.
         */
        static class AggregatedNonIndexableTagOp extends ExtantNonIndexableTagOp {


            private final Map<Tag, String> updates;
            private final Map<Tag, String> removes;
            private final Map<Tag, String> unchanged;

            public AggregatedNonIndexableTagOp(Map<Tag, String> combinedTags, Map<Tag, String> updates, Map<Tag, String> removes, Map<Tag, String> unchanged) {
                super(combinedTags);
                this.updates = updates;
                this.removes = removes;
                this.unchanged = unchanged;
            }

            @Override
            Map<Tag, String> updates() {
                return updates;
            }

            @Override
            Map<Tag, String> removes() {
                return removes;
            }

            @Override
            Map<Tag, String> unchanged() {
                return unchanged;
            }

            /**
             * For example, combining a created op for tag A with value "x" and a deleted op for
             * tag B with old value "y" gives blob map {A=x}, updates {A=x}, removes {B=y} and
             * unchanged {}.
             */
            static NonIndexableTagOp combine(NonIndexableTagOp combine, NonIndexableTagOp toAdd) {
                Map<Tag, String> combinedMap = ImmutableMap.<Tag, String>builder().putAll(combine.getAsMap()).putAll(toAdd.getAsMap()).build();

                Map<Tag, String> updates = mergeUpdateMap(combine, toAdd, NonIndexableTagOp::updates);
                Map<Tag, String> removes = mergeUpdateMap(combine, toAdd, NonIndexableTagOp::removes);
                Map<Tag, String> unchanged = mergeUpdateMap(combine, toAdd, NonIndexableTagOp::unchanged);
                return new AggregatedNonIndexableTagOp(combinedMap, updates, removes, unchanged);
            }

            /**
             * Guava's ImmutableMap builder throws on a repeated key. TagUpdates holding at most
             * one op per tag keeps these merges free of repeats.
             */
            private static Map<Tag, String> mergeUpdateMap(NonIndexableTagOp combine, NonIndexableTagOp toAdd, Function<NonIndexableTagOp, Map<Tag, String>> func) {
                return ImmutableMap.<Tag, String>builder().putAll(func.apply(combine)).putAll(func.apply(toAdd)).build();
            }

            @Override
            public StorageNodeUpdate updateBuilder(StorageNode sn, Function<ImmutableStorageNodeUpdate.Builder, ImmutableStorageNodeUpdate.Builder> builder) {
                return IndividualUpdateBuilder.DEFAULT_UPDATE_BUILDER.apply(sn, builder);
            }

        }
    }


    /**
     * Saves all given nodes in one transaction. For each node it finds or creates the entity and
     * reads the tag values already stored in its blob. It then sorts each incoming value into
     * unchanged, deleted, changed or created, marks stored tags that no longer appear in the
     * node's properties as deleted, and runs the ops. The result holds one StorageNodeUpdate per
     * node processed without an IOException.
     */
    @Override
    public List<StorageNodeUpdate> store(StorageNode... storageNode)
            throws TagStoreStorageException, InterruptedException {
        ImmutableList.Builder<StorageNodeUpdate> snuUpdates = ImmutableList.builder();

        entityStore.executeInTransaction(txn -> {
            // The ByteArrayComparable type must be registered before any collation-key property is
            // set in this transaction, so it is registered at the start of every store.
            entityStore.registerCustomPropertyType(txn, ByteArrayComparable.class, new ByteArrayComparableBinding());
            for (StorageNode sn : storageNode) {
                // findAny picks one arbitrary entity if several share the same library and
                // relative path.
                Optional<Entity> existingEntitySn = findEntityStorageNode(txn, sn).findAny();

                // A new entity gets both path properties, which findEntityStorageNode and delete
                // use to find it again.
                Entity entitySn = existingEntitySn.orElseGet(() -> {
                    Entity newEntitySn = txn.newEntity(EntityNaming.ENTITY_STORAGE_NODE);
                    newEntitySn.setProperty(PROPERTY_STORAGE_NODE_PATH_RELATIVE, sn.getLibraryRelativePath().getPath());
                    newEntitySn.setProperty(PROPERTY_STORAGE_NODE_PATH_LIB, sn.getLibraryPath().getPath());
                    return newEntitySn;
                });

                // A node with no entity yet has no known values, so every non-null incoming value
                // becomes a created op.
                Map<Tag, String> knownTagToEntityTagValue = existingEntitySn.map(XodusTagIndex::tagsForSn).orElseGet(ImmutableMap::of);

                try {

                    TagUpdates tagUpdates = TagUpdates.in(sn, entitySn);
                    sn.visitEntityProperties((tag, value) -> {
                        // Tags outside TI_STORE_VALUE are not stored at all; they are only
                        // recorded as names so that allTags lists them.
                        if (!TI_STORE_VALUE.contains(tag)) {
                            addTagIfUnknown(txn, tag);
                            return;
                        }
                        // Drops one trailing NUL, so "Jazz\0" is compared and stored as "Jazz".
                        if (null != value && value.endsWith("\0")) {
                            value = StringUtils.chop(value);
                        }
                        Optional<String> optKnownEntityTagValues = Optional.ofNullable(knownTagToEntityTagValue.get(tag));
                        // A stored empty string counts as absent. For example, stored "" with
                        // incoming "x" becomes a created op, not a changed one.
                        if (optKnownEntityTagValues.isPresent() && !optKnownEntityTagValues.get().isEmpty()) {
                            String existingValue = optKnownEntityTagValues.get();
                            // existingValue is never null here, so a null incoming value fails
                            // this equals and reaches the null check below.
                            if (existingValue.equals(value)) {
                                tagUpdates.unchanged(tag, existingValue);
                            } else if (null == value) {
                                tagUpdates.deleted(tag, existingValue);
                            } else {
                                tagUpdates.changed(tag, existingValue, value);
                            }
                        } else if (value != null) {
                            // Records the tag name before creating the value, so allTags includes
                            // every tag that has ever been created.
                            addTagIfUnknown(txn, tag);
                            tagUpdates.created(tag, value);
                        }
                    });
                    Map<String, String> newProperties = sn.getProperties();


                    // Stored tags whose name is not a key of the node's properties are deleted.
                    // The match is on tag.name() against the property key strings.
                    knownTagToEntityTagValue.entrySet().stream()
                            .filter(entry -> !newProperties.containsKey(entry.getKey().name()))
                            .forEach(entry -> {
                                tagUpdates.deleted(entry.getKey(), entry.getValue());
                            });
                    snuUpdates.add(tagUpdates.runUpdates());

                } catch (IOException e) {
                    LOG.error("Failed to save tag index for " + sn, e);
                }

            }
        });
        return snuUpdates.build();

    }

    /**
     * Creates a Tag entity for this name only when none exists yet, which keeps Tag entities
     * unique by name when they are made through this method.
     */
    private void addTagIfUnknown(@NotNull StoreTransaction txn, Tag tag) {
        Optional<Entity> optTag = StreamSupport.stream(txn.find(EntityNaming.ENTITY_TAG,
                EntityNaming.PROPERTY_TAG_NAME, tag.name()).spliterator(), false)
                .findAny();
        if (!optTag.isPresent()) {
            Entity newEntityTag = txn.newEntity(EntityNaming.ENTITY_TAG);
            newEntityTag.setProperty(EntityNaming.PROPERTY_TAG_NAME, tag.name());
        }
    }

    /**
     * Maps one tag entry to zero or one TagStoreValue, keeping only tags in NOTIFIABLE_TAGS, and
     * hands each one to the consumer through peek. peek runs only if the stream is consumed, which
     * is why delete ends its use with a forEach that does nothing.
     */
    private <T> Function<? super Map.Entry<Tag, String>, Stream<? extends TagStoreValue>> addTo(StorageNode sn,
            Consumer<TagStoreValue> addTo) {
        return tagToString -> Stream.of(tagToString)
                                    .filter(entry -> NOTIFIABLE_TAGS.contains(entry.getKey()))
                                    .map(entry -> TagStoreValues
                                            .createTagStoreValue(sn, entry.getValue(), entry.getKey())).peek(addTo);
    }

    /**
     * Returns an immutable copy of the tags held in the node's blob.
     */
    private static Map<Tag, String> tagsForSn(Entity entitySn) {
        return ImmutableMap.<Tag, String>builder().putAll(tagsFromBlob(entitySn))
                .build();
    }

    /**
     * Reads the FST-serialized tag map from the node's blob. A node without a blob yields an empty
     * HashMap. A failure to read becomes a RuntimeException, which propagates out of the
     * surrounding transaction.
     */
    private static Map<Tag, String> tagsFromBlob(Entity entitySn) {
        Optional<InputStream> optBlob = Optional.ofNullable(entitySn.getBlob(EntityNaming.BLOB_STORAGE_NODE_TAGS));
        return optBlob.map(blob -> {
            try {
                FSTObjectInput fstObjectInput = conf.getObjectInput(blob);
                Map<Tag, String> tags = (Map<Tag, String>) fstObjectInput.readObject(Map.class);
                return tags;
            } catch (Exception e) {
                throw new RuntimeException("Failed to read tags for " + entitySn.getId(), e);
            }
        }).orElseGet(HashMap::new);
    }

    /**
     * Same as reading the blob, but keeps only the entries whose tag is among the given tags.
     * Asking for no tags gives an empty map.
     */
    private static Map<Tag, String> tagsForSn(Entity entitySn, Tag... properties) {
        Map<Tag, String> tags = tagsFromBlob(entitySn).entrySet().stream()
                .filter(entry -> ArrayUtils.contains(properties, entry.getKey()))
                .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
        return tags;
    }

    /**
     * The store is searched by relative path, and the results are then narrowed to the node's
     * library. So the same relative path in two libraries maps to two separate entities.
     */
    private Stream<Entity> findEntityStorageNode(@NotNull StoreTransaction txn, StorageNode sn) {
        return Xodus.toStream(txn.find(EntityNaming.ENTITY_STORAGE_NODE, PROPERTY_STORAGE_NODE_PATH_RELATIVE, sn.getLibraryRelativePath().getPath()))
                .filter(e -> e.getProperty(PROPERTY_STORAGE_NODE_PATH_LIB).equals(sn.getLibraryPath().getPath()));
    }

    private static Tag entityTagNamePropertyToTag(Entity entityTag) {
        // Converts a stored tag name back into a Tag with Tag.valueOf.
        return Tag.valueOf((String) entityTag.getProperty(EntityNaming.PROPERTY_TAG_NAME));
    }

    /**
     * Rebuilds a StorageNode from the entity's stored library path and relative path through the
     * factory.
     */
    StorageNode entityStorageNodeToStorageNode(Entity entitySn) {
        String libPath = (String) entitySn.getProperty(EntityNaming.PROPERTY_STORAGE_NODE_PATH_LIB);
        String relPath = (String) entitySn.getProperty(EntityNaming.PROPERTY_STORAGE_NODE_PATH_RELATIVE);
        StorageNode sn = snFactory.createNode(new File(libPath), new File(relPath));
        return sn;
    }

    /**
     * Stores the collator's key bytes, so names that compare equal at primary strength share the
     * same property value and an exact find on it works as a collation-equal lookup.
     */
    private static void setCollationKeyProperty(Entity entitySn, Tag tag, String value) {
        entitySn.setProperty(collationKeyProperty(tag),
                new ByteArrayComparable(COLLATOR.getCollationKey(value).toByteArray()));
    }

    @NotNull
    private static String collationKeyProperty(Tag tag) {
        // A tag named X gets its collation key stored under the property "X_ck".
        return tag.name() + "_ck";
    }

    @Override
    public <Element> TagStoreQueryResults<Element> retrieve(TagStoreQuery<Element> query) throws InterruptedException {
        // Each call on the contents view opens its own read-only transaction, so the separate
        // calls a query makes may see different snapshots.
        return query.execute(createTagIndexContents());
    }

    private TagIndexContents createTagIndexContents() {
        return new XodusTagIndexContents();
    }

    @Override
    public List<StorageNodeUpdate> delete(StorageNode ... storageNode) throws InterruptedException {
        ImmutableList.Builder<StorageNodeUpdate> snuUpdates = ImmutableList.builder();
        entityStore.executeInTransaction(txn -> {
            for (StorageNode sn : storageNode) {
                // Holds the removed values of one entity at a time. recordRemovedTags fills it and
                // addRemovedStorageNodeUpdate empties it after each entity.
                List<TagStoreValue> removedValues = new ArrayList<>();

                // Reads the blob before the entity is deleted, since its tags cannot be read
                // afterwards.
                Consumer<? super Entity> recordRemovedTags = entitySn -> {
                    Map<Tag, String> knownTagToEntityTagValue = tagsForSn(entitySn);
                    knownTagToEntityTagValue.entrySet().stream()
                            .flatMap(addTo(entityStorageNodeToStorageNode(entitySn), t-> removedValues.add(t)))
                            .forEach(tsv -> {});
                };

                Function<? super Entity, StorageNode> deleteSnAndTagValues = entitySn -> {
                    // The StorageNode is rebuilt from the entity's path properties before
                    // deletion, while those properties are still readable.
                    StorageNode deletedSn = entityStorageNodeToStorageNode(entitySn);
                    entitySn.delete();
                    return deletedSn;
                };
                Consumer<? super StorageNode> addRemovedStorageNodeUpdate = deletedSn -> {
                        // The list is copied before it is cleared, so the update keeps its values.
                        snuUpdates.add(ImmutableStorageNodeUpdate.builder(deletedSn)
                        .removed(ImmutableList.copyOf(removedValues))
                        .build());
                        removedValues.clear();
                };

                Optional<Entity> existingEntitySn = findEntityStorageNode(txn, sn).findAny();
                // stream, delete, and record results
                Stream<Entity> entitySnStream = existingEntitySn.map(Stream::of).orElseGet(Stream::of);
                // findStartingWith is a plain string prefix match on the relative path alone. It
                // matches across every library, and "a/b" also matches "a/bc" as well as "a/b/c",
                // so the results are narrowed to the node's library and to the path or paths below it.
                String snPath = sn.getLibraryRelativePath().getPath();
                Stream<Entity> entityChildSnsStream = StreamSupport.stream(
                                                    txn.findStartingWith(EntityNaming.ENTITY_STORAGE_NODE,
                                                            EntityNaming.PROPERTY_STORAGE_NODE_PATH_RELATIVE,
                                                            sn.getLibraryRelativePath().getPath())
                                                        .spliterator(), false)
                        .filter(e -> sn.getLibraryPath().getPath().equals(e.getProperty(PROPERTY_STORAGE_NODE_PATH_LIB)))
                        .filter(e -> {
                            String childPath = (String) e.getProperty(PROPERTY_STORAGE_NODE_PATH_RELATIVE);
                            // For example, with snPath "a/b" and "/" as separator, "a/b" and
                            // "a/b/c" are kept and "a/bc" is dropped. An empty snPath keeps every
                            // node in the library.
                            return snPath.isEmpty() || childPath.equals(snPath) || childPath.startsWith(snPath + File.separator);
                        });
                // The stream is sequential, so each entity goes through peek, map and forEach
                // before the next one starts. That keeps removedValues holding exactly one
                // entity's values when its update is built.
                Stream.concat(entitySnStream, entityChildSnsStream)
                        .distinct() // ignore duplicates if sn is also child
                        .peek(recordRemovedTags)
                        .map(deleteSnAndTagValues)
                        .forEach(addRemovedStorageNodeUpdate);

            }
        });
        return snuUpdates.build();

    }


    /**
     * Writes every node as a pretty-printed JSON array of objects, each shaped like {"lib": ...,
     * "rel": ..., "tags": {name: value}}. AUTO_CLOSE_TARGET is disabled, so the writer stays open
     * for the caller. An IOException cannot leave the transaction lambda, so it is kept in failure
     * and rethrown once the transaction ends.
     */
    public void dump(Writer writer) throws IOException {
        IOException[] failure = new IOException[1];
        entityStore.executeInReadonlyTransaction(txn -> {
            EntityIterable allEntityStorageNodes = txn.getAll(EntityNaming.ENTITY_STORAGE_NODE);
            try {
                JSONComposer<OutputStream> composer = JSON.std
                        .with(JSON.std.getStreamingFactory()
                                .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET))
                        .with(JSON.Feature.PRETTY_PRINT_OUTPUT).composeTo(writer);
                ArrayComposer<JSONComposer<OutputStream>> arrayComposer = composer.startArray();
                for (Entity entitySn : allEntityStorageNodes) {
                    ObjectComposer<ArrayComposer<JSONComposer<OutputStream>>> objComposer = arrayComposer.startObject()
                        .put("lib", entitySn.getProperty(PROPERTY_STORAGE_NODE_PATH_LIB).toString())
                            .put("rel", entitySn.getProperty(PROPERTY_STORAGE_NODE_PATH_RELATIVE).toString());
                    ObjectComposer<ObjectComposer<ArrayComposer<JSONComposer<OutputStream>>>> tagComposer = objComposer.startObjectField("tags");
                    for(Map.Entry<Tag, String> tag : tagsFromBlob(entitySn).entrySet()) {
                        tagComposer.put(tag.getKey().name(), tag.getValue());
                    }
                    tagComposer.end();
                    objComposer.end();
                }
                arrayComposer.end();
                composer.finish();
            } catch (IOException e) {
                LOG.error("Failed to continue writing to tagindex dump. Giving up.", e);
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Zips every regular file under the store's location, with entry names relative to that
     * directory, while a read-only transaction is open. Closing the ZipOutputStream in
     * try-with-resources also closes outputStream. Any IOException from the walk is rethrown after
     * the transaction.
     */
    public void dump(OutputStream outputStream) throws IOException {
        IOException[] failure = new IOException[1];
        try (ZipOutputStream zs = new ZipOutputStream(outputStream)) {
            entityStore.executeInReadonlyTransaction(txn -> {
                Path pp = Paths.get(txn.getStore().getLocation());
                try (Stream<Path> walk = Files.walk(pp)) {
                    Iterable<Path> paths = walk
                            .filter(path1 -> !Files.isDirectory(path1))::iterator;
                    for(Path path : paths) {
                        ZipEntry zipEntry = new ZipEntry(pp.relativize(path).toString());
                        zs.putNextEntry(zipEntry);
                        Files.copy(path, zs);
                        zs.closeEntry();
                    }
                } catch (IOException e) {
                    LOG.error("Failed to write entry to dumped tag index", e);
                    failure[0] = e;
                }
            });
            if (failure[0] != null) {
                throw failure[0];
            }
        }
    }

    /**
     * Returns true when no node entity has a library path property equal to snRoot.
     */
    public boolean empty(String snRoot) throws InterruptedException {
        return entityStore.computeInReadonlyTransaction(txn -> {
            EntityIterable allEntitySnsInSnRoot = txn.find(EntityNaming.ENTITY_STORAGE_NODE, EntityNaming.PROPERTY_STORAGE_NODE_PATH_LIB, snRoot);
            return allEntitySnsInSnRoot.isEmpty();
        });
    }

    @Override
    public void clear() throws InterruptedException {
        // Empties the entity store of all node and tag entities.
        entityStore.clear();
    }


    @Override
    public void shutdown() throws InterruptedException {
        // Closes the store first and then its environment. The lock and the isOpen check stop two
        // callers that lock on the same environment object from both closing it.
        entityStore.close();
        Environment environment = entityStore.getEnvironment();
        synchronized (environment) {
            if (environment.isOpen()) {
                environment.close();
            }
        }

    }

    /**
     * Read side of the index, given to queries by retrieve. Each method runs in its own read-only
     * transaction and turns entities into TaggedRecords or StorageNodeRecords.
     */
    private class XodusTagIndexContents implements TagIndexContents {

        /**
         * Flattens a node paired with a tag map into one TaggedRecord for each tag entry.
         */
        private Function<? super ImmutableTuple<StorageNode, Map<Tag, String>>, ? extends Stream<? extends TaggedRecord>> snWithTagsToTaggedRecord =
            snToTags -> snToTags.b().entrySet().stream()
                .map(tagToString -> new TaggedRecord(new TagFieldRecord(snToTags.a(), tagToString.getKey()), tagToString.getValue()));

        public Collection<TaggedRecord> lookup(StorageNode sn) throws InterruptedException {
            // Returns every tag value stored in the node's blob, one record per tag.
            return lookupTaggedRecordsForSn(sn, entitySn -> tagsForSn(entitySn));
        }

        /**
         * The stream reads entities lazily, so it is collected inside the transaction; after the
         * transaction ends, the entities could no longer be read.
         */
        private Collection<TaggedRecord> lookupTaggedRecordsForSn(StorageNode sn, Function<Entity, Map<Tag, String>> propertiesForSn) {
            return (Collection<TaggedRecord>) entityStore
                    .computeInReadonlyTransaction(txn ->
                        findEntityStorageNode(txn, sn)
                        .map(propertiesForSn)
                        .flatMap(tagToValue -> tagToValue.entrySet().stream())
                        .map(e -> new TaggedRecord(new TagFieldRecord(sn, e.getKey()), e.getValue()))
                        .collect(Collectors.toList())
                    );
        }

        public Collection<TaggedRecord> lookup(StorageNode sn, Tag... tags) {
            // Like lookup(sn), but only for the given tags; asking for none gives an empty result.
            return lookupTaggedRecordsForSn(sn, entitySn -> tagsForSn(entitySn, tags));
        }

        public Collection<TaggedRecord> lookup(Tag tag) throws InterruptedException {
            throw new UnsupportedOperationException();
        }

        public Collection<TaggedRecord> lookup(Tag tag, String namedExactly) throws InterruptedException {
            // TERTIARY strength is used for exact lookups, so case and accent differences count as
            // different.
            return lookup(tag, namedExactly, Collator.TERTIARY);
        }

        /**
         * Candidates come from an exact-match find on the property named tag.name(), which only
         * indexable tags have. Each value is then compared with a new Collator at the given
         * strength and kept only if the comparison returns 0.
         */
        public Collection<TaggedRecord> lookup(Tag tag, String named, int collatorStrength)
                throws InterruptedException {
            return lookup(txn -> txn.find(EntityNaming.ENTITY_STORAGE_NODE, tag.name(), named),
                    entitySn -> Stream.of((String) entitySn.getProperty(tag.name()))
                            .flatMap(value -> {
                                Collator collator = Collator.getInstance();
                                collator.setStrength(collatorStrength);
                                int comparison = collator.compare(named, value);
                                return comparison == 0 ? Stream.of(value) : Stream.<String>empty();
                            })
                            .map(propValue -> ImmutableMap.of(tag, propValue)));
        }

        @Override
        public Collection<TaggedRecord> lookupByCollation(Tag tag, String equivalentAlbumName) throws InterruptedException {
            if (!tag.equals(ALBUM_NAME)) {
                throw new IllegalArgumentException("Lookup by collation is only supported for " + ALBUM_NAME);
            }
            return lookup(txn -> txn.find(EntityNaming.ENTITY_STORAGE_NODE,
                    collationKeyProperty(tag),
                    new ByteArrayComparable(COLLATOR.getCollationKey(equivalentAlbumName).toByteArray())),
                    entitySn -> Stream.of((String) entitySn.getProperty(tag.name())).map(propValue -> ImmutableMap.of(tag, propValue)));
        }

        /**
         * Pairs the node rebuilt from an entity with each tag map produced for that entity.
         */
        private Function<? super Entity, ? extends Stream<? extends ImmutableTuple<StorageNode, Map<Tag, String>>>> entitySnToSnWithTags(
                Function<Entity, Stream<Map<Tag, String>>> entitySnToProperties) {

            return entitySn -> {
                StorageNode sn = entityStorageNodeToStorageNode(entitySn);
                Stream<ImmutableTuple<StorageNode, Map<Tag, String>>> map = Stream.of(entitySn)
                    .flatMap(entitySnToProperties)
                    .map(tags -> Tuple.create(sn, tags));

                return map;
            };
        }

        /**
         * Shared pipeline: select entities, rebuild each node, pair it with its tag maps and
         * flatten into records. Everything is collected inside the read-only transaction.
         */
        private Collection<TaggedRecord> lookup(
                Function<StoreTransaction, EntityIterable> txnToEntityIterable,
                Function<Entity, Stream<Map<Tag, String>>> entitySnToProperties) {

            return entityStore.computeInReadonlyTransaction(txn ->
                    Xodus.toStream(txnToEntityIterable.apply(txn))
                    .flatMap(entitySnToSnWithTags(entitySnToProperties))
                    .flatMap(snWithTagsToTaggedRecord)
                    .collect(Collectors.toList())
            );
        }

        /**
         * Scans every node entity and every tag in its blob, then applies the predicate in memory
         * after the transaction. The cost grows with the total number of stored tag values.
         */
        public Collection<TaggedRecord> findTaggedRecords(Predicate<TaggedRecord> p)
                throws InterruptedException {
            return lookup(txn -> txn.getAll(EntityNaming.ENTITY_STORAGE_NODE),
                    entitySn -> Stream.of(tagsForSn(entitySn))
            ).stream().filter(p::apply).collect(Collectors.toList());
        }

        @Override
        public long findStorageNodeRecordsLength() throws InterruptedException {
            // getRoughSize gives an estimate from Xodus, which may differ from the exact number of
            // node entities.
            return entityStore.computeInReadonlyTransaction(txn ->
                txn.getAll(EntityNaming.ENTITY_STORAGE_NODE).getRoughSize());
        }

        @Override
        public Collection<StorageNodeRecord> findStorageNodeRecords(String lib, String path)
                throws InterruptedException {
            // Finds by relative path, then keeps only the entities in the given library.
            return entitySnsToStorageNodeRecords(txn -> Xodus.toStream(txn.find(EntityNaming.ENTITY_STORAGE_NODE,
                    PROPERTY_STORAGE_NODE_PATH_RELATIVE, path))
                    .filter(e -> e.getProperty(PROPERTY_STORAGE_NODE_PATH_RELATIVE).equals(path))
                    .filter(e -> e.getProperty(PROPERTY_STORAGE_NODE_PATH_LIB).equals(lib)));
        }

        public Collection<StorageNodeRecord> findStorageNodeRecords() throws InterruptedException {
            return entitySnsToStorageNodeRecords(txn -> Xodus.toStream(txn.getAll(EntityNaming.ENTITY_STORAGE_NODE)));
        }

        /**
         * The records are collected into a list inside the transaction and an iterator over that
         * list is returned, so iterating needs no open transaction.
         */
        public Iterator<StorageNodeRecord> findStorageNodeRecords(int start)
                throws InterruptedException {
            return entitySnsToStorageNodeRecords(txn ->
                    Xodus.toStream(txn.getAll(EntityNaming.ENTITY_STORAGE_NODE).skip(start))
            ).iterator();
        }

        /**
         * A page of records, starting at position start and holding at most length entries, in the
         * order getAll returns node entities.
         */
        public Collection<StorageNodeRecord> findStorageNodeRecords(int start, int length)
                throws InterruptedException {
            return entitySnsToStorageNodeRecords(txn ->
                Xodus.toStream(txn.getAll(EntityNaming.ENTITY_STORAGE_NODE).skip(start).take(length))
            );
        }

        @Override
        public Collection<TaggedRecord> findImmediateChildTaggedRecords(StorageNode parent, Tag... tags)
                throws InterruptedException {
            // Keeps prefix matches by how many path segments they have. For parent "a/b" (2
            // segments), "a/b" and "a/b/c" are kept but "a/b/c/d" is not. An empty parent path
            // splits into one segment, so it keeps paths of up to two segments.
            return entityStore.computeInReadonlyTransaction(txn -> {
                String relativePathToParent = parent.getLibraryRelativePath().getPath();
                Splitter pathSplitter = Splitter.on(File.separator);
                int levels = pathSplitter.splitToList(relativePathToParent).size();

                EntityIterable findDescendentsStartingWithSnPath = txn.findStartingWith(EntityNaming.ENTITY_STORAGE_NODE, EntityNaming.PROPERTY_STORAGE_NODE_PATH_RELATIVE, relativePathToParent);
                return Xodus.toStream(findDescendentsStartingWithSnPath).filter(entity -> {
                    String relativePath = (String) entity.getProperty(EntityNaming.PROPERTY_STORAGE_NODE_PATH_RELATIVE);
                    int levelsForThisSn = pathSplitter.splitToList(relativePath).size();
                    return levelsForThisSn <= levels + 1;
                }).flatMap(entitySnToSnWithTags(entitySn -> Stream.of(tagsForSn(entitySn, tags))))
                        .flatMap(snWithTagsToTaggedRecord)
                        .collect(Collectors.toList());
            });
        }

        @Override
        public Collection<StorageNodeRecord> findChildStorageNodeRecords(StorageNode parent) throws InterruptedException {
            // Returns every entity whose relative path starts with the parent's path, at any depth
            // and including the parent itself. No library filter is applied.
            return entitySnsToStorageNodeRecords(txn -> Xodus.toStream(txn.findStartingWith(EntityNaming.ENTITY_STORAGE_NODE,
                    PROPERTY_STORAGE_NODE_PATH_RELATIVE,
                    parent.getLibraryRelativePath().getPath())));
        }

        private Collection<StorageNodeRecord> entitySnsToStorageNodeRecords(
                Function<StoreTransaction, Stream<Entity>> entityIterable) {
            // Collects the records into a list while the transaction is still open.
            return withEntitySnStream(entityIterable, stream -> stream.collect(Collectors.toList()));
        }

        /**
         * The function must consume the stream before returning, because entities are mapped
         * lazily and can only be read inside this transaction.
         */
        private <R> R withEntitySnStream(Function<StoreTransaction, Stream<Entity>> entityIterable, Function<Stream<StorageNodeRecord>, R> op) {
            return entityStore.computeInReadonlyTransaction(txn ->
                    op.apply(entityIterable.apply(txn)
                            .map(XodusTagIndex.this::entityStorageNodeToStorageNode).map(StorageNodeRecord::new))
            );
        }

        public Collection<Tag> allTags() throws InterruptedException {
            // Lists every Tag entity created by addTagIfUnknown, including tags that store()
            // records but does not keep values for.
            return entityStore.computeInReadonlyTransaction(txn ->
                    StreamSupport.stream(txn.getAll(ENTITY_TAG).spliterator(), false)
                        .map(XodusTagIndex::entityTagNamePropertyToTag)
                        .collect(Collectors.toList())
            );
        }

        private static Stream<ImmutableMap<Tag, String>> storageNodeTagValues(Tag tag, Entity entitySn) {
            // Wraps the entity's property value for the tag in a single-entry map.
            return Stream.of((String) entitySn.getProperty(tag.name()))
                    .map(propValue -> ImmutableMap.of(tag, propValue));
        }

        private static EntityIterable entitiesWithTagProperty(Tag tag, StoreTransaction txn) {
            // Selects node entities that have a property for this tag, which only indexable tags
            // get.
            return txn.findWithProp(EntityNaming.ENTITY_STORAGE_NODE, tag.name());
        }
    }

    /**
     * Hook each op uses to build its StorageNodeUpdate from the node and a function that fills a
     * builder.
     */
    private interface UpdateBuilder {

        StorageNodeUpdate updateBuilder(StorageNode sn, Function<ImmutableStorageNodeUpdate.Builder, ImmutableStorageNodeUpdate.Builder> builder);
    }

}

/*
 * Stores a tag index in a MapDB file as nine named sorted string maps. Library roots, tag names
 * and storage nodes are each given random UUID ids, and each tagged value is stored as an encoded
 * key with an empty value. A node is keyed by its library id and relative path. A tagged value is
 * written as up to three keys ordered tagId:snId:value, tagId:value:snId and snId:tagId:value, so
 * each lookup is a prefix scan from tailMap in one of these trees. Reads and writes take
 * interruptLock, which callers can also hold across calls through interruptBegin and interruptEnd.
 * Changes are committed after 25 counted modifications, in postModification, close, clone and
 * clear, and otherwise by a delayed commit scheduled ten seconds ahead.
 */
package com.talvolor.bliss.platform.tagindex;

import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.model.Version;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.tagindex.model.AbstractTabledTagIndexData;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeRecord;
import com.talvolor.bliss.platform.tagindex.model.TabledTagIndex;
import com.talvolor.bliss.platform.tagindex.model.TabledTagIndexData;
import com.talvolor.bliss.platform.tagindex.model.TagFieldRecord;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.platform.tagindex.model.TagIndexContents;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQuery;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQueryResults;
import com.talvolor.bliss.platform.tagindex.model.TaggedRecord;
import com.talvolor.bliss.platform.tagindex.model.UpdateInMemoryTagstoreWithStorageNodeCommandFactory;
import com.talvolor.bliss.platform2.WorkingFilesBuilder;
import com.talvolor.mapdb.MapDbUtils;
import com.talvolor.util.CatchThrowableRunnable;
import com.talvolor.util.LangUtils;
import com.talvolor.util.ThreadFactories;
import com.google.common.base.Predicate;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Turns the table operations of TabledTagIndex into reads and writes of MapDB trees. Writes made
 * between commits sit in the database until one of the commit paths below runs.
 */
public class MapDbTagIndex extends TabledTagIndex {
	/**
	 * Backslash that encodeKey doubles and puts before each separator inside a part, so a part
	 * holding ':' stays one part when decoded.
	 */
	private static final String ESCAPE_CHAR = "\\";
	private static final Logger LOG = Logger.getLogger(MapDbTagIndex.class);

	/**
	 * Tree names. The four storage-node trees and the two tag-name trees pair a value with a UUID
	 * id in both directions. taggedRecords, tagValueToTaggedRecords and snToTaggedRecords hold
	 * encoded tagged-record keys whose values are empty strings.
	 */
	private static final String RECORD_SN_ROOT_TO_INDEX = "snRootToIndex";
	private static final String RECORD_INDEX_TO_SN_ROOT = "indexToSnRoot";
	private static final String RECORD_SN_PATH_TO_ID = "storageNodeIds";
	private static final String RECORD_SN_ID_TO_PATH = "storageNodes";
	private static final String RECORD_TAGGED_RECORDS = "taggedRecords";
	private static final String RECORD_TAG_VALUE_TO_TAGGED_RECORDS = "tagValueToTaggedRecords";
	private static final String RECORD_SN_TO_TAGGED_RECORDS = "snToTaggedRecords";
	private static final String RECORD_TAG_NAME_TO_INDEX = "tagToIndex";
	private static final String RECORD_INDEX_TO_TAG_NAME = "indexToTag";

	/**
	 * Joins the parts of an encoded key; decodeKey splits only on separators that encodeKey did
	 * not escape.
	 */
	private static final String KEY_SEPARATOR = ":";
	/**
	 * Count of uncommitted modifications at which duringModification commits at once; the
	 * treeCache concurrency level reuses the same number.
	 */
	private static final int MODIFICATIONS_BEFORE_COMMIT = 25;

	/**
	 * Modifications since the last counted commit. duringModification adds to it, the commit paths
	 * reset it to zero, and the delayed committer skips its commit while it is zero.
	 */
	private int modificationCount = 0;

	private final DB db;

	private final StorageNodeFactory snFactory;

	/**
	 * Open trees by name, held with soft values, so a tree can be dropped under memory pressure
	 * and reopened by getTree or getIndex.
	 */
	private Map<String, BTreeMap> treeCache = new MapMaker().concurrencyLevel(MODIFICATIONS_BEFORE_COMMIT).softValues().initialCapacity(4).makeMap();
	private final File dbFile;
	/**
	 * Set by close so that the final commit and db.close run only once, even if close is called
	 * again.
	 */
	private boolean isClosed;

	/**
	 * Opens the file database with MapDB's weak-reference record cache; clone uses the other
	 * constructor to open its copy with the cache disabled.
	 */
	private MapDbTagIndex(File dbFile, UpdateInMemoryTagstoreWithStorageNodeCommandFactory commandFactory, StorageNodeFactory snFactory) {
		this(dbFile, commandFactory, snFactory, DBMaker.newFileDB(dbFile).cacheWeakRefEnable());
	}
	private MapDbTagIndex(File dbFile, UpdateInMemoryTagstoreWithStorageNodeCommandFactory commandFactory, StorageNodeFactory snFactory, DBMaker dbMaker) {
		super(commandFactory);
		this.snFactory = snFactory;
		this.dbFile = dbFile;
		// The database is closed on JVM shutdown and uses memory-mapped files where the platform
		// supports them. This class's loader is given to MapDB for deserialisation.
		db = dbMaker.
				closeOnJvmShutdown().
				mmapFileEnableIfSupported().
				classLoader(this.getClass().getClassLoader()).
				make();
	}

	/**
	 * Opens, or creates, the index at the tag index file of the given working files.
	 */
	public static MapDbTagIndex create(WorkingFiles workingFiles, UpdateInMemoryTagstoreWithStorageNodeCommandFactory commandFactory, StorageNodeFactory snFactory) {
		return new MapDbTagIndex(workingFiles.tagIndexFile(), commandFactory, snFactory);
	}

	/**
	 * Builds unique working files for the version, so the index starts in a file that no other
	 * index has used.
	 */
	public static MapDbTagIndex createFresh(UpdateInMemoryTagstoreWithStorageNodeCommandFactory commandFactory, StorageNodeFactory snFactory, Version version) {
		return create(new WorkingFilesBuilder().forVersion(version).ensureUnique().build(), commandFactory, snFactory);
	}

	/**
	 * Registers a storage node. First it gets or creates the UUID of the node's library root, then
	 * the UUID of its libId:relativePath key. A node that is already known keeps its id, but its
	 * id-to-path entry is written again.
	 */
	@Override
	protected void add(StorageNodeRecord snr) throws IOException {
		final StorageNode storageNode = snr.getStorageNode();

		LibRootIndexKey indexKeys;
		interruptLock.lock();
		try {
			// Both root-id trees are held, so the existence check and createIndexId run as one
			// step for the library path.
			synchronized (syncBlock(RECORD_SN_ROOT_TO_INDEX)) {
				synchronized (syncBlock(RECORD_INDEX_TO_SN_ROOT)) {
					if (getIndex(RECORD_SN_ROOT_TO_INDEX).get(storageNode.getLibraryPath().toString()) == null) {
						indexKeys = new LibRootIndexKey(createIndexId(getIndex(RECORD_SN_ROOT_TO_INDEX), getIndex(RECORD_INDEX_TO_SN_ROOT), storageNode.getLibraryPath().toString()));
					} else {
						indexKeys = lookupLibraryRootIndexKeys(storageNode);
					}
				}
			}
		} finally {
			interruptLock.unlock();
		}

		// Null only when the else branch finds no root id on its second lookup; the node is then
		// not added.
		if (indexKeys == null) {
			LOG.warn("Couldn't create " + LibRootIndexKey.class.getSimpleName() + " for " + snr + ". Will give up adding.");
			return;
		}

		// A relative path of /a/b.mp3 loses its leading slash, and the key becomes
		// <libId>:a/b.mp3.
		final String snPathKey = encodeKey(indexKeys.libKey, removeLeadingSlash(storageNode.getLibraryRelativePath().getPath()));
		interruptLock.lock();
		try {
			String value = getIndex(RECORD_SN_PATH_TO_ID).get(snPathKey);
			synchronized (syncBlock(RECORD_SN_PATH_TO_ID)) {
				synchronized (syncBlock(RECORD_SN_ID_TO_PATH)) {
					// A new node gets a fresh UUID in storageNodeIds. An existing node reuses the
					// id it already has.
					if (value == null) {
						value = UUID.randomUUID().toString();
						getIndex(RECORD_SN_PATH_TO_ID).put(snPathKey, value);
						if (value.length() != 36) {
							LOG.error("Inserting incorrect length snId: " + value);
						}
						if (LOG.isDebugEnabled()) {
							LOG.debug("Inserted " + RECORD_SN_PATH_TO_ID + " " + snPathKey + ":" + value);
						}
					}
					// Written on every call, so the reverse entry is restored even for a node that
					// was already known.
					getIndex(RECORD_SN_ID_TO_PATH).put(value, snPathKey);
					if (LOG.isDebugEnabled()) {
						LOG.debug("Inserted " + RECORD_SN_ID_TO_PATH + " " + value + ":" + snPathKey);
					}
				}
			}
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Returns the named tree, opening it on first use. Opened trees are cached
	 * with soft values, so they may be reclaimed under memory pressure and
	 * reopened later.
	 *
	 * @param id name of the tree
	 * @return the requested BTreeMap
	 */
	private BTreeMap<String, String> getTree(String id) {
		if( treeCache.containsKey(id)) {
			return treeCache.get(id);
		} else {
			// Checks again inside the lock, so two threads asking for the same name at once open
			// the tree only once.
			synchronized( treeCache) {
				// Some concurrent thread may have beaten us here
				if( treeCache.containsKey(id)) {
					return treeCache.get(id);
				}
				BTreeMap tree = db.createTreeMap(id).makeOrGet();
				treeCache.put(id, tree);
				return tree;
			}
		}
	}

	/**
	 * Same as getTree, except that a tree first opened here is created with a size counter. Both
	 * methods share treeCache, so a name already opened by either one is returned as it was
	 * opened.
	 */
	@SuppressWarnings("unchecked")
	private BTreeMap<String, String> getIndex(String id) {
		if( treeCache.containsKey(id)) {
			return treeCache.get(id);
		} else {
			synchronized( treeCache) {
				// Some concurrent thread may have beaten us here
				if( treeCache.containsKey(id)) {
					return treeCache.get(id);
				}
				BTreeMap tree = db.createTreeMap(id).counterEnable().makeOrGet();
				treeCache.put(id, tree);
				return tree;
			}
		}
	}

	/**
	 * Table operations of the base class are carried out by the inner class defined below, which
	 * writes straight to this index's trees.
	 */
	@Override
	protected TabledTagIndexData createTagIndexData( ) {
		return new MapDbTagStoreDataImpl();
	}

	/**
	 * Deletes the tagId:snId:value key from taggedRecords. It returns the stored value, an empty
	 * string, when the key was present, and null when the key was missing, when the tag has no id,
	 * or when the tree rejects the key with IllegalArgumentException. removeMultiDirectional uses
	 * a non-null result to count a deletion.
	 */
	private Serializable removeFromTaggedRecords(TagFieldRecord tfr, TaggedRecord record) throws IOException {
		StorageNode sn = tfr.getStorageNode();
		TaggedRecordIndexKeys indexKeys = lookupIndexKeys(record);
		if (indexKeys == null) {
			LOG.warn("Didn't find " + TaggedRecordIndexKeys.class.getSimpleName() + " for " + record + ". Will not remove.");
			return null;
		}
		// lookupIndexKeys for the node fails with NullPointerException if the node has no id. For
		// tag T, node N and value rock, the key is T:N:rock.
		SnIndexKey snIndexKeys = lookupIndexKeys(sn);
		String encodeKey = encodeKey(indexKeys.tagKey, snIndexKeys.snKey, record.getTagValue());
		interruptLock.lock();
		try {
			synchronized (syncBlock(RECORD_TAGGED_RECORDS)) {
				try {
					Serializable removed = getTree(RECORD_TAGGED_RECORDS).remove(encodeKey);
					if (removed == null) {
						LOG.warn("Didn't find " + RECORD_TAGGED_RECORDS + " with " + encodeKey);
					} else {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Removed " + RECORD_TAGGED_RECORDS + " with " + encodeKey + ": " + removed);
						}
					}
					return removed;
				} catch (IllegalArgumentException iae) {
					LOG.info("IAE when removing '" + encodeKey + "' from " + RECORD_TAGGED_RECORDS);
					return null;
				}
			}
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Holds a library root id, which may not be null. getLibValue maps the id back to the library
	 * path through indexToSnRoot, and returns null if the id is unknown.
	 */
	private abstract class BaseIndexKey {
		final String libKey;
		public BaseIndexKey(String libKey) {
			if (libKey == null) {
				throw new NullPointerException("Null libKey is not allowed");
			}
			this.libKey = libKey;
		}
		public String getLibValue() throws IOException {
			interruptLock.lock();
			try {
				return getIndex(RECORD_INDEX_TO_SN_ROOT).get(libKey);
			} finally {
				interruptLock.unlock();
			}
		}
	}

	/**
	 * Pairs a tag id with a library id; getTagValue maps the tag id back to the tag name through
	 * indexToTag.
	 */
	private class TaggedIndexKeys extends BaseIndexKey {
		final String tagKey;
		public TaggedIndexKeys(String tagKey, String libKey) {
			super(libKey);
			if (tagKey == null) {
				throw new NullPointerException("Null tagKey is not allowed");
			}
			this.tagKey = tagKey;
		}
		public String getTagValue() throws IOException {
			interruptLock.lock();
			try {
				return getIndex(RECORD_INDEX_TO_TAG_NAME).get(tagKey);
			} finally {
				interruptLock.unlock();
			}
		}
	}

	/**
	 * Holds a storage node UUID and resolves it through storageNodes back to the
	 * libId:relativePath key it was created for.
	 */
	private class StorageNodeIndexKeys {
		final String snKey;
		public StorageNodeIndexKeys(String snKey) {
			if (snKey == null) {
				throw new NullPointerException("Null snKey is not allowed");
			}
			this.snKey = snKey;
		}

		public String getLibValue() throws IOException {
			interruptLock.lock();
			try {
				// Splits the stored path key and resolves part 0, the library id, to the library
				// path. Key L:a/b.mp3 gives the path stored for L.
				return new LibRootIndexKey(decodeKey(getIndex(RECORD_SN_ID_TO_PATH).get(snKey))[0]).getLibValue();
			} finally {
				interruptLock.unlock();
			}
		}

		/**
		 * Part 1 of the decoded path key; for L:a/b.mp3 this is a/b.mp3, with no leading slash.
		 */
		public String getSnRelativePathValue() throws IOException {
			interruptLock.lock();
			try {
				return decodeKey(getIndex(RECORD_SN_ID_TO_PATH).get(snKey))[1];
			} finally {
				interruptLock.unlock();
			}
		}
	}

	/**
	 * Node id plus tag id. This is the shape that query callbacks rebuild from decoded
	 * tagged-record keys before turning them back into a TaggedRecord.
	 */
	private class TaggedRecordIndexKeys extends StorageNodeIndexKeys {
		final String tagKey;
		public TaggedRecordIndexKeys(String tagKey, String snKey) {
			super(snKey);
			if (tagKey == null) {
				throw new NullPointerException("Null tagKey is not allowed");
			}
			this.tagKey = tagKey;
		}
		public String getTagValue() throws IOException {
			interruptLock.lock();
			try {
				return getIndex(RECORD_INDEX_TO_TAG_NAME).get(tagKey);
			} finally {
				interruptLock.unlock();
			}
		}
	}

	/**
	 * Library id alone, used for node-path prefixes and to resolve split[0] of storageNodeIds
	 * keys.
	 */
	private class LibRootIndexKey extends BaseIndexKey {
		public LibRootIndexKey(String libKey) {
			super(libKey);
		}
	}

	/**
	 * Library id plus node id, as found by lookupIndexKeys(StorageNode); neither may be null.
	 */
	private class SnIndexKey extends BaseIndexKey {
		final String snKey;
		public SnIndexKey(String snKey, String libKey) {
			super(libKey);
			if (snKey == null) {
				throw new NullPointerException("Null snKey is not allowed");
			}
			this.snKey = snKey;
		}
	}

	/**
	 * Tag id for tag.toString(), or null when this tag has never been given one by
	 * createTagIndexIdIfReqd.
	 */
	private String lookupKeyForTag(Tag tag) throws IOException {
		String key = getIndexId(getIndex(RECORD_TAG_NAME_TO_INDEX), getIndex(RECORD_INDEX_TO_TAG_NAME), tag.toString());
		return key;
	}

	private TaggedRecordIndexKeys lookupIndexKeys(TaggedRecord record) throws IOException { return lookupIndexKeys(record.getTagFieldRecord()); }

	/**
	 * Resolves the library id, the tag id and the node id for the record's node. It returns null
	 * when the tag has no id. A node with no id makes StorageNodeIndexKeys throw
	 * NullPointerException.
	 */
	private TaggedRecordIndexKeys lookupIndexKeys(TagFieldRecord record) throws IOException {
		StorageNode sn = record.getStorageNode();
		String libKey = getIndexId(getIndex(RECORD_SN_ROOT_TO_INDEX), getIndex(RECORD_INDEX_TO_SN_ROOT), sn.getLibraryPath().toString());
		String tagKey = lookupKeyForTag(record.getTag());
		if (tagKey != null) {
			return new TaggedRecordIndexKeys(tagKey,
					getIndexId(getIndex(RECORD_SN_PATH_TO_ID), getIndex(RECORD_SN_ID_TO_PATH), encodeKey(
							libKey, removeLeadingSlash(sn.getLibraryRelativePath().getPath()))));
		}
		return null;
	}

	/**
	 * Null when the node's library path has never been added.
	 */
	private LibRootIndexKey lookupLibraryRootIndexKeys(StorageNode sn) throws IOException {
		String libKey = getIndexId(getIndex(RECORD_SN_ROOT_TO_INDEX), getIndex(RECORD_INDEX_TO_SN_ROOT), sn.getLibraryPath().toString());
		return libKey != null ? new LibRootIndexKey(libKey) : null;
	}

	/**
	 * Resolves the node's library id, then the id of its libId:relativePath key. It is not
	 * null-tolerant: an unknown root or node ends in NullPointerException, which is why several
	 * callers check isSnKnown first.
	 */
	private SnIndexKey lookupIndexKeys(StorageNode sn) throws IOException {
		String libKey = getIndexId(getIndex(RECORD_SN_ROOT_TO_INDEX), getIndex(RECORD_INDEX_TO_SN_ROOT), sn.getLibraryPath().toString());
		return new SnIndexKey(getIndexId(getIndex(RECORD_SN_PATH_TO_ID), getIndex(RECORD_SN_ID_TO_PATH), encodeKey(libKey, removeLeadingSlash(sn.getLibraryRelativePath().getPath()))), libKey);
	}

	/**
	 * The query runs against a MapDbTagIndexContents, which reads the live trees on each call.
	 */
	@Override
	public <Element> TagStoreQueryResults<Element> retrieve(
			TagStoreQuery<Element> query) {
		return query.execute(createTagStoreSnapshot());
	}

	/**
	 * Joins the parts with ':' after doubling each backslash and escaping each colon, in that
	 * order. Example: parts a:b and c give a\:b:c. A null part throws NullPointerException from
	 * toString.
	 */
	private String encodeKey(Object... parts) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			Object object = parts[i];
			if (i > 0) {
				buffer.append(KEY_SEPARATOR);
			}
			buffer.append(object.toString().replace(ESCAPE_CHAR, ESCAPE_CHAR + ESCAPE_CHAR).replace(KEY_SEPARATOR, ESCAPE_CHAR + KEY_SEPARATOR));
		}
		return buffer.toString();
	}

	/**
	 * A plain read of valueToIndex under interruptLock; it returns null if the value has no id and
	 * never creates one.
	 */
	private String getIndexId(BTreeMap<String, String> valueToIndex, BTreeMap<String, String> indexToValue, String value) throws IOException {
		interruptLock.lock();
		try {
			String valueToIndexId = valueToIndex.get(value);
			return valueToIndexId;
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Get-or-create. A missing value gets a new UUID, written to valueToIndex and indexToValue
	 * under interruptLock. An existing id is returned unchanged, so repeated calls with one value
	 * give one id.
	 */
	private String createIndexId(BTreeMap<String, String> valueToIndex, BTreeMap<String, String> indexToValue, String value) throws IOException {
		interruptLock.lock();
		try {
			String valueToIndexId = valueToIndex.get(value);
			if (valueToIndexId == null) {
				valueToIndexId = UUID.randomUUID().toString();
				valueToIndex.put(value, valueToIndexId);
				if (LOG.isDebugEnabled()) {
					LOG.debug("Inserted index ID " + value + ":" + valueToIndexId);
				}
				indexToValue.put(valueToIndexId, value);
				if (LOG.isDebugEnabled()) {
					LOG.debug("Inserted index ID " + valueToIndexId + ":" + value);
				}
			}
			return valueToIndexId;
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Matches a colon that follows zero to ten escaped backslash pairs and no further backslash,
	 * so an escaped \: is not taken as a separator.
	 */
	private final Pattern KEY_SEPARATOR_PATTERN = Pattern.compile("(?<="+"(?<!"+ Pattern.quote(ESCAPE_CHAR)+")"+"(?:" + Pattern.quote(ESCAPE_CHAR) + Pattern.quote(ESCAPE_CHAR)+"){0,10}"+")" + Pattern.quote(KEY_SEPARATOR));

	/**
	 * Splits a key with the pattern, then undoes the escapes in each part. In x\\:y the colon
	 * follows one escaped pair, so the result is x\ and y. Pattern.split drops trailing empty
	 * parts, so T:N: gives only two parts.
	 */
	private String[] decodeKey(String key) {
		String[] split = KEY_SEPARATOR_PATTERN.split(key);
		return Iterables.toArray(Lists.transform(Lists.newArrayList(split), new com.google.common.base.Function<String, String>() {
			@Override
			public String apply(String from) {
				return StringUtils.replace(StringUtils.replace(from, ESCAPE_CHAR + ESCAPE_CHAR, ESCAPE_CHAR), ESCAPE_CHAR + KEY_SEPARATOR, KEY_SEPARATOR);
			}
		}), String.class);
	}

	/**
	 * Forgets a storage node by deleting both of its path-id entries; library root ids and
	 * tagged-record keys stay in place. An unknown node is ignored.
	 */
	@Override
	protected void remove(StorageNodeRecord snr) {
		final StorageNode storageNode = snr.getStorageNode();
		interruptLock.lock();
		try {
			synchronized (syncBlock(RECORD_SN_ID_TO_PATH)) {
				synchronized (syncBlock(RECORD_SN_PATH_TO_ID)) {
					try {
						if (!isSnKnown(storageNode)) {
							return;
						}
						// The node id is a UUID with no ':' or '\', so encoding it leaves it
						// unchanged.
						String snKey = encodeKey(lookupIndexKeys(storageNode).snKey);
						if (getIndex(RECORD_SN_ID_TO_PATH).get(snKey) != null) {
							String snPath = getIndex(RECORD_SN_ID_TO_PATH).remove(snKey);
							if (snPath != null) {
								if (LOG.isDebugEnabled()) {
									LOG.debug("Removed from " + RECORD_SN_ID_TO_PATH + " " + snKey);
								}
							}
							// The path key returned by the first removal is the key under which
							// storageNodeIds holds the same id.
							if (snPath != null) {
								if (getIndex(RECORD_SN_PATH_TO_ID).remove(snPath) != null) {
									if (LOG.isDebugEnabled()) {
										LOG.debug("Removed from " + RECORD_SN_PATH_TO_ID + " " + snPath);
									}
								}
							}
						} else {
							LOG.warn("Removing " + storageNode  + " but had no record of it");
						}
					} catch (IOException e) {
						throw new RuntimeException("Failed to remove " + snr.getStorageNode());
					}
				}
			}
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Deletes the tagId:value:snId key; for tag T, value rock and node N this is T:rock:N. Returns
	 * the stored empty string, or null when the key or tag id is missing.
	 */
	private Serializable removeFromTaggedValueToTaggedRecords(TagFieldRecord tfr, TaggedRecord record) throws IOException {
		TaggedRecordIndexKeys trIndexKeys = lookupIndexKeys(record);
		if (trIndexKeys == null) {
			LOG.warn("Didn't find " + TaggedRecordIndexKeys.class.getSimpleName() + " for " + record + ". Will not remove.");
			return null;
		}
		String value = encodeKey(trIndexKeys.tagKey, record.getTagValue(), trIndexKeys.snKey);
		interruptLock.lock();
		try {
			synchronized (syncBlock(RECORD_TAG_VALUE_TO_TAGGED_RECORDS)) {
				Serializable removed = getTree(RECORD_TAG_VALUE_TO_TAGGED_RECORDS).remove(value);
				if (removed == null) {
					LOG.warn("Didn't find " + RECORD_TAG_VALUE_TO_TAGGED_RECORDS + " with " + value);
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Removed " + RECORD_TAG_VALUE_TO_TAGGED_RECORDS + " with " + value + ": " + removed);
					}
				}
				return removed;
			}
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Deletes the snId:tagId:value key. A missing key is logged and nothing else happens.
	 */
	private void removeFromStorageNodeToTaggedRecords(TaggedRecord record) throws IOException {
		TagFieldRecord tfr = record.getTagFieldRecord();
		TaggedRecordIndexKeys indexKeys = lookupIndexKeys(record);
		if (indexKeys == null) {
			LOG.warn("Didn't find " + TaggedRecordIndexKeys.class.getSimpleName() + " for " + record + ". Will not remove.");
			return;
		}
		// Both lookups resolve the same node, so the first part equals indexKeys.snKey.
		String value = encodeKey(lookupIndexKeys(tfr.getStorageNode()).snKey, indexKeys.tagKey, record.getTagValue());
		interruptLock.lock();
		try {
			synchronized( syncBlock(RECORD_SN_TO_TAGGED_RECORDS)){
				Object removed = getTree(RECORD_SN_TO_TAGGED_RECORDS).remove(value);
				if (removed == null) {
					LOG.warn("Didn't find " + RECORD_SN_TO_TAGGED_RECORDS + " with " + value);
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Removed " + RECORD_SN_TO_TAGGED_RECORDS + " with " + value + ": " + removed);
					}
				}
			}
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Base-class table hooks. Multi-directional records get all three tagged-record keys and are
	 * reachable by tag, by tag and value, and by node. Uni-directional records get only the
	 * node-ordered key in snToTaggedRecords.
	 */
	class MapDbTagStoreDataImpl extends AbstractTabledTagIndexData {

		@Override
		public TagFieldRecord addTagFieldRecord(StorageNodeRecord storageNodeRecord, Tag tag) {
			TagFieldRecord rtn = new TagFieldRecord( storageNodeRecord.getStorageNode(), tag);
			return rtn;
		}

		@Override
		protected void deleteMultiDirectionalRecords(TagFieldRecord tfr, TaggedRecord record) {
			try {
				removeFromTaggedRecords(tfr, record);
				removeFromTaggedValueToTaggedRecords(tfr, record);
				removeFromStorageNodeToTaggedRecords(record);
			} catch (IOException e) {
				throw new RuntimeException("Failed to remove " + record, e);
			}
		}

		@Override
		protected void deleteUniDirectionalRecords(TagFieldRecord tfr, TaggedRecord record) {
			try {
				removeFromStorageNodeToTaggedRecords(record);
			} catch (IOException e) {
				throw new RuntimeException("Failed to remove " + record, e);
			}
		}

		@Override
		protected void addMultiDirectionalTagRecords(TagFieldRecord tfr, TaggedRecord record) {
			try {
				createTagIndexIdIfReqd(tfr, tfr.getTag());
				StorageNode sn = tfr.getStorageNode();

				final TaggedRecordIndexKeys indexKeys = lookupIndexKeys(record);
				final SnIndexKey snIndexKeys = lookupIndexKeys(sn);
				String tagRecordKey = encodeKey(indexKeys.tagKey, snIndexKeys.snKey, record.getTagValue());
				interruptLock.lock();
				try {
					// Values are empty strings, because every field of a tagged record is held in
					// its key.
					getTree(RECORD_TAGGED_RECORDS).put(	tagRecordKey, "");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Inserted into " + RECORD_TAGGED_RECORDS + " " + tagRecordKey);
					}
					String tagValueKey = encodeKey(indexKeys.tagKey, record.getTagValue(), snIndexKeys.snKey);
					getTree(RECORD_TAG_VALUE_TO_TAGGED_RECORDS).put(tagValueKey, "");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Inserted into " + RECORD_TAG_VALUE_TO_TAGGED_RECORDS + " " + tagValueKey);
					}
				} finally {
					interruptLock.unlock();
				}

				// Runs after interruptLock is released; interruptLock is not held around this
				// third key.
				addStorageToTagRecord(record, indexKeys, snIndexKeys);
			} catch (IOException e) {
				throw new RuntimeException("Failed to add " + record, e);
			}
		}

		@Override
		protected void addUniDirectionalTagRecords(TagFieldRecord tfr, TaggedRecord record) {
			try {
				createTagIndexIdIfReqd(tfr, tfr.getTag());
				addStorageToTagRecord(record, lookupIndexKeys(record), lookupIndexKeys(tfr.getStorageNode()));
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup index keys for " + record, e);
			}
		}

		/**
		 * Creates the tag id only when lookupKeyForTag finds none, so an existing id is kept.
		 */
		protected void createTagIndexIdIfReqd(TagFieldRecord tfr, Tag tag) throws IOException {
			if (lookupKeyForTag(tag) == null) {
				createIndexId(getIndex(RECORD_TAG_NAME_TO_INDEX), getIndex(RECORD_INDEX_TO_TAG_NAME), tfr.getTag().toString());
			}
		}

		/**
		 * For node N, tag T and value rock this writes N:T:rock with an empty value.
		 */
		private void addStorageToTagRecord(TaggedRecord record, final TaggedRecordIndexKeys indexKeys, final SnIndexKey snIndexKeys) {
			final String snToTaggedRecordsKey = encodeKey(snIndexKeys.snKey, indexKeys.tagKey, record.getTagValue());
			getTree(RECORD_SN_TO_TAGGED_RECORDS).put(snToTaggedRecordsKey, "");
			if (LOG.isDebugEnabled()) {
				LOG.debug("Inserted into " + RECORD_SN_TO_TAGGED_RECORDS + " " + snToTaggedRecordsKey);
			}
		}

		@Override
		protected Collection getExtantTaggedRecords(final TagFieldRecord tfr) {
			final StorageNode sn = tfr.getStorageNode();
			try{
				if(lookupKeyForTag(tfr.getTag()) == null ){
					return Collections.emptySet();
				}
				// Returns an empty set when the tag has no id, because no key can carry it.
				return mapStartsWith(RECORD_SN_TO_TAGGED_RECORDS, new Function<TaggedRecord>(){
					@Override
					public TaggedRecord map(String[] split) {
						return new TaggedRecord(tfr,  orEmptyString(split, 2));                    
					}                    
				}, lookupIndexKeys(sn).snKey, lookupIndexKeys(tfr).tagKey, "");	
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for " + tfr, e); 
			}
		}

		@Override
		public void removeMultiDirectional(TaggedRecord... tr) {
			for (TaggedRecord tagRecords : tr) {
				TaggedRecord taggedRecord = tagRecords;
				TagFieldRecord tagFieldRecord = taggedRecord.getTagFieldRecord();
				try {
					if (removeFromTaggedRecords(tagFieldRecord, taggedRecord) != null) {
						addDeletedValue(taggedRecord);
					}
					if (removeFromTaggedValueToTaggedRecords(tagFieldRecord, taggedRecord) != null) {
						addDeletedValue(taggedRecord);
					}
					removeFromStorageNodeToTaggedRecords(taggedRecord);
				} catch (IOException e) {
					throw new RuntimeException("Failed to remove " + taggedRecord, e);
				}
			}
		}

		@Override
		public void removeUniDirectional(TaggedRecord... tr) {
			for (TaggedRecord tagRecords : tr) {
				TaggedRecord taggedRecord = tagRecords;
				try {
					removeFromStorageNodeToTaggedRecords(taggedRecord);
				} catch (IOException e) {
					throw new RuntimeException("Failed to remove " + taggedRecord, e);
				}
			}
		}
	}

	@Override
	protected TagIndexContents createTagStoreSnapshot() {
		return new MapDbTagIndexContents();
	}

	/**
	 * Read view of this index. Each method scans the live trees under interruptLock and rebuilds
	 * nodes and tagged records by mapping ids back to paths, tag names and values.
	 */
	private class MapDbTagIndexContents implements TagIndexContents{
		@Override
		public Collection<StorageNodeRecord> findStorageNodeRecords() {
			return Sets.newHashSet(map(RECORD_SN_PATH_TO_ID, new Function<StorageNodeRecord>() {
				@Override
				public StorageNodeRecord map(String[] split) {
					try {
						return new StorageNodeRecord(createNodeForKeyString(new LibRootIndexKey(split[0]).getLibValue(), split[1]));
					} catch (IOException e) {
						throw new RuntimeException("Failed to lookup value for " + split[0], e);
					}
				}
			}));
		}

		@Override
		public Collection<StorageNodeRecord> findStorageNodeRecords(String lib, String path) {
			final LibRootIndexKey indexKeys;
			try {
				indexKeys = new LibRootIndexKey(getIndexId(getIndex(RECORD_SN_ROOT_TO_INDEX), getIndex(RECORD_INDEX_TO_SN_ROOT), lib));
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for " + lib, e);
			}
			return Sets.newHashSet(mapStartsWith(RECORD_SN_PATH_TO_ID, new Function<StorageNodeRecord>() {
				@Override
				public StorageNodeRecord map(String[] split) {
					try {
						return new StorageNodeRecord(createNodeForKeyString(new LibRootIndexKey(split[0]).getLibValue(), split[1]));
					} catch (IOException e) {
						throw new RuntimeException("Failed to lookup value for " + split[0], e);
					}
				}
			}, indexKeys.libKey, path));
		}

		@Override
		public Collection<StorageNodeRecord> findChildStorageNodeRecords(StorageNode parent) {
			final LibRootIndexKey indexKeys;
			try {
				indexKeys = lookupLibraryRootIndexKeys(parent);
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for " + parent, e);
			}
			if (indexKeys == null) {
				LOG.warn("Couldn't create " + LibRootIndexKey.class.getSimpleName() + " for " + parent + ". Will give up query.");
				return ImmutableList.of();
			}
			return Sets.newHashSet(mapStartsWith(RECORD_SN_PATH_TO_ID, new Function<StorageNodeRecord>() {
				@Override
				public StorageNodeRecord map(String[] split) {
					try {
						return new StorageNodeRecord(createNodeForKeyString(indexKeys.getLibValue(), split[1]));
					} catch (IOException e) {
						throw new RuntimeException("Failed to lookup value for " + split[0], e);
					}
				}
			}, indexKeys.libKey, processParentPath(parent)));
		}

		@Override
		public Collection<StorageNodeRecord> findImmediateChildStorageNodeRecords(final StorageNode parent) {
			String query = "[unset]";
			interruptLock.lock();
			try {
				synchronized (syncBlock(RECORD_SN_PATH_TO_ID)) {
					try {
						final LibRootIndexKey indexKeys = lookupLibraryRootIndexKeys(parent);
						if (indexKeys == null) {
							LOG.warn("Couldn't create " + LibRootIndexKey.class.getSimpleName() + " for " + parent + ". Will give up query.");
							return ImmutableList.of();
						}
						Object[] queryParts = {indexKeys.libKey, processParentPath(parent)};
						query = encodeKey((Object[])queryParts);
						Iterator<Entry<String, String>> iterator = getTree(RECORD_SN_PATH_TO_ID).tailMap(query).entrySet().iterator();
						Entry<String, String> entry = null;
						List<StorageNodeRecord> mapped = Lists.newArrayList();
						while (iterator.hasNext()) {
							entry = iterator.next();
							String key = entry.getKey();
							// Skips deeper entries. With query L:a/ of length 4, key L:a/b has its
							// last separator at 3 and is kept, while L:a/b/c has it at 5 and is
							// skipped.
							if (key.lastIndexOf(File.separator) > query.length()) {
								continue;
							}
							if (!key.startsWith(query)) {
								break;
							}
							String[] split = decodeKey(key);
							mapped.add(new Function<StorageNodeRecord>() {
								@Override
								public StorageNodeRecord map(String[] split) {
									try {
										return new StorageNodeRecord(createNodeForKeyString(indexKeys.getLibValue(), split[1]));
									} catch (IOException e) {
										throw new RuntimeException("Failed to lookup value for " + split[0], e);
									}
								}
							}.map(split));
						}
						return mapped;
					} catch (IOException e) {
						throw new RuntimeException("Failed to query for " + query + " in " + RECORD_SN_TO_TAGGED_RECORDS, e);
					}
				}
			} finally {
				interruptLock.unlock();
			}
		}

		@Override
		public Collection<TaggedRecord> findTaggedRecords(Predicate<TaggedRecord> instance) {
			return filter(RECORD_TAGGED_RECORDS, new Function<TaggedRecord>() {
				@Override
				public TaggedRecord map(String[] split) {
					try {
						TaggedRecordIndexKeys indexKeys = new TaggedRecordIndexKeys(split[0], split[1]);
						return createTaggedRecord(indexKeys.getLibValue(), indexKeys.getSnRelativePathValue(), indexKeys.getTagValue(), orEmptyString(split, 2));
					} catch (IOException e) {
						throw new RuntimeException("Failed to lookup value for " + split[0], e);
					}
				}
			}, instance);
		}

		@Override
		public Collection<TaggedRecord> lookup(Tag tag, String namedExactly) {
			String tagIndexKey;
			try {
				tagIndexKey = lookupKeyForTag(tag);
				if (tagIndexKey == null) {
					return Collections.emptyList();
				}
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for " + tag, e);
			}
			return map(RECORD_TAG_VALUE_TO_TAGGED_RECORDS, new Function<TaggedRecord>() {
				@Override
				public TaggedRecord map(String[] split) {
					try {
						TaggedRecordIndexKeys indexKeys = new TaggedRecordIndexKeys(split[0], split[2]);
						return createTaggedRecord(indexKeys.getLibValue(),
								indexKeys.getSnRelativePathValue(),
								indexKeys.getTagValue(),
								split[1]);
					} catch (IOException e) {
						throw new RuntimeException("Failed to lookup value for " + split[0], e);
					}
				}
			}, tagIndexKey, namedExactly);
		}

		@Override
		public Collection<TaggedRecord> lookup(Tag tag) {
			String tagIndexKey;
			try {
				tagIndexKey = lookupKeyForTag(tag);
				if (tagIndexKey == null) {
					return Collections.emptyList();
				}
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for " + tag, e);
			}
			return map(RECORD_TAG_VALUE_TO_TAGGED_RECORDS, new Function<TaggedRecord>() {
				@Override
				public TaggedRecord map(String[] split) {
					try {
						TaggedRecordIndexKeys indexKeys = new TaggedRecordIndexKeys(orEmptyString(split, 0), orEmptyString(split, 2));
						return createTaggedRecord(
								indexKeys.getLibValue(),
								indexKeys.getSnRelativePathValue(),
								indexKeys.getTagValue(),								
								split[1]);
					} catch (IOException e) {
						throw new RuntimeException("Failed to lookup value for " + split[0]);
					}
				}
			}, tagIndexKey);
		}

		@Override
		public Collection<TaggedRecord> lookup(StorageNode sn) {
			try {
				if (!isSnKnown(sn)) {
					return Collections.emptyList();
				}
				final SnIndexKey snKeys = lookupIndexKeys(sn);
				return map(RECORD_SN_TO_TAGGED_RECORDS, new Function<TaggedRecord>() {
					@Override
					public TaggedRecord map(String[] split) {
						try {
							TaggedRecordIndexKeys indexKeys = new TaggedRecordIndexKeys(orEmptyString(split,1), orEmptyString(split,0));
							return createTaggedRecord(
									indexKeys.getLibValue(), 
									indexKeys.getSnRelativePathValue(), 
									indexKeys.getTagValue(), 
									orEmptyString(split,2));
						} catch (IOException e) {
							throw new RuntimeException("Failed to lookup value for " + split[0], e);
						}
					}
				}, snKeys.snKey);
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for " + sn.getLibraryPath(), e);
			}
		}

		@Override
		public Collection<Tag> allTags() {
			interruptLock.lock();
			try {
				BTreeMap<String, String> index = getIndex(RECORD_TAG_NAME_TO_INDEX);
				Iterator<Entry<String, String>> iterator = index.entrySet().iterator();
				Entry<String, String> entry = null;
				Set<Tag> tagsToReturn = Sets.newHashSetWithExpectedSize(index.size());
				while (iterator.hasNext()) {
					entry = iterator.next();
					tagsToReturn.add(Tag.valueOf(entry.getKey()));
				}
				return tagsToReturn;
			} finally {
				interruptLock.unlock();
			}
		}

		@Override
		public long findStorageNodeRecordsLength() {
			interruptLock.lock();
			try {
				synchronized (syncBlock(RECORD_SN_PATH_TO_ID)) {
					return getTree(RECORD_SN_PATH_TO_ID).size();
				}
			} finally {
				interruptLock.unlock();
			}			
		}

		@Override
		public Collection<StorageNodeRecord> findStorageNodeRecords(int start,int length) {
			return ImmutableList.copyOf(Iterators.limit(findStorageNodeRecords(start),length));
		}


		@Override
		public Iterator<StorageNodeRecord> findStorageNodeRecords(final int start) {
			final Iterator<Entry<String, String>> iterator;
			interruptLock.lock();
			try {
				synchronized (syncBlock(RECORD_SN_PATH_TO_ID)) {
					final Function<StorageNodeRecord> function = new Function<StorageNodeRecord>() {
						@Override
						public StorageNodeRecord map(String[] split) {
							try {
								return new StorageNodeRecord(createNodeForKeyString(new LibRootIndexKey(split[0]).getLibValue(), split[1]));
							} catch (IOException e) {
								throw new RuntimeException("Failed to lookup value for " + split[0], e);
							}
						}
					};
					iterator = getTree(RECORD_SN_PATH_TO_ID).entrySet().iterator();

					return new AbstractIterator<StorageNodeRecord>() {
						int cursor = 0;
						@Override
						protected StorageNodeRecord computeNext() {
							Map.Entry<String, String> entry = null;
							while(true) {
								if(!iterator.hasNext()) {
									return (StorageNodeRecord) endOfData();
								}
								entry = iterator.next();
								// cursor counts every entry read; with start 2, entries 0 and 1
								// are skipped and entry 2 is returned first.
								if(cursor++ >= start) break;
							}
							String key = entry.getKey();
							String[] split = decodeKey(key);
							StorageNodeRecord result = function.map(split);
							return result;
						}
					};
				}
			} finally {
				interruptLock.unlock();
			}
		}
	}

	/**
	 * Parent relative path with a trailing separator and no leading slash: /a becomes a/.
	 */
	private static String processParentPath(final StorageNode parent) {
		String fullParentPath = LangUtils.appendIfDoesntEndWith(parent.getLibraryRelativePath().toString(), File.separator);
		return removeLeadingSlash(fullParentPath); 
	}

	/**
	 * Only one leading '/' is removed; //a becomes /a.
	 */
	private static String removeLeadingSlash(String fullParentPath) {
		return StringUtils.removeStart(fullParentPath,"/");
	}	

	/**
	 * True only when the library root has an id and the key libId:relativePath is in
	 * storageNodeIds. Callers use it to avoid the NullPointerException that
	 * lookupIndexKeys(StorageNode) gives for unknown nodes.
	 */
	protected boolean isSnKnown(StorageNode sn) throws IOException {
		String libraryRootId = getIndex(RECORD_SN_ROOT_TO_INDEX).get(sn.getLibraryPath().toString());
		if (libraryRootId == null) {
			if (LOG.isDebugEnabled()) {			
				LOG.debug("Lib root " + sn.getLibraryPath().toString() + " is unknown");
			}

			return false;
		} else if (getIndex(RECORD_SN_PATH_TO_ID).get(encodeKey(
				libraryRootId, 
				MapDbTagIndex.removeLeadingSlash(sn.getLibraryRelativePath().getPath()))
				) == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("SN " +
						MapDbTagIndex.removeLeadingSlash(sn.getLibraryRelativePath().getPath()) + 
						" is unknown"
						);
			}
			return false;
		}

		return true;
	}

	/**
	 * "" when index i is past the end of split or holds null. This covers an empty last part,
	 * which Pattern.split drops.
	 */
	private String orEmptyString(String[] split, int i) {
		return split.length > i ? split[i] == null ? "" : split[i] : "";
	}

	/**
	 * Rebuilds a tagged record from a library path, a relative path, a tag name and a value, all
	 * decoded from keys.
	 */
	private TaggedRecord createTaggedRecord(String nodeLib, String nodeRel ,String tag, String value) {
		return new TaggedRecord(new TagFieldRecord(createNodeForKeyString(nodeLib, nodeRel),Tag.valueOf(tag)), value);
	}

	/**
	 * The node comes from the injected factory, built from the library and relative paths as File
	 * objects.
	 */
	private StorageNode createNodeForKeyString(String library, String relative) {
		return snFactory.createNode(new File(library), new File(relative));
	}

	@Override
	protected TaggedRecord[] findTaggedRecords(final StorageNodeRecord snr) {
		final StorageNode sn = snr.getStorageNode();
		try {
			if (!isSnKnown(snr.getStorageNode())) {
				return new TaggedRecord[0];
			}
			final SnIndexKey snKeys = lookupIndexKeys(sn);
			return Iterables.toArray(map(RECORD_SN_TO_TAGGED_RECORDS, new Function<TaggedRecord>() {
				@Override
				public TaggedRecord map(String[] split) {
					try {
						TaggedRecordIndexKeys indexKeys = new TaggedRecordIndexKeys(split[1], split[0]);
						return createTaggedRecord(
								StringUtils.trimToEmpty(indexKeys.getLibValue()),
								indexKeys.getSnRelativePathValue(),
								StringUtils.trimToEmpty(indexKeys.getTagValue()), orEmptyString(split, 2));
					} catch (IOException e) {
						throw new RuntimeException("Failed to lookup value for " + split[0]);
					}
				}
			}, snKeys.snKey), TaggedRecord.class);
		} catch (IOException e) {
			throw new RuntimeException("Failed to lookup key for " + sn.getLibraryPath(), e);
		}
	}

	@Override
	public void clear() {
		super.clear();
		interruptLock.lock();
		try {
			deleteIfExists(RECORD_SN_TO_TAGGED_RECORDS);
			deleteIfExists(RECORD_TAG_VALUE_TO_TAGGED_RECORDS);
			deleteIfExists(RECORD_TAGGED_RECORDS);
			deleteIfExists(RECORD_SN_PATH_TO_ID);
			deleteIfExists(RECORD_SN_ID_TO_PATH);
			deleteIfExists(RECORD_SN_ROOT_TO_INDEX);
			deleteIfExists(RECORD_TAG_NAME_TO_INDEX);
			deleteIfExists(RECORD_INDEX_TO_SN_ROOT);
			deleteIfExists(RECORD_INDEX_TO_TAG_NAME);
			// Cached handles refer to the deleted trees, so the cache is emptied; the next access
			// opens new empty trees.
			synchronized (treeCache) {
				treeCache.clear();
			}
			db.commit();
		} finally {
			interruptLock.unlock();
		}
	}

	@Override
	protected void close() {
		super.close();
		interruptLock.lock();
		try {
			if (modificationCount > 0) {
				db.commit();
				modificationCount = 0;
			}
			if (!isClosed) {
				db.commit();
				db.close();
			}
			isClosed = true;
		} finally {
			interruptLock.unlock();
		}
		if (delayedCommitter != null) {
			delayedCommitter.cancel(false);
		}
		delayedCommitterService.shutdownNow();
	}



	/**
	 * Passes the name to db.delete.
	 */
	private void deleteIfExists(String record) { db.delete(record); }
	/**
	 * Prefix query. compareKey is the encoded query parts plus a separator, so T gives T:. Keys
	 * sort as strings, so all matches follow tailMap(compareKey) in one run and the loop stops at
	 * the first key without the prefix. With no query parts the whole tree is mapped.
	 */
	private <T> Collection<T> map(String pred, Function<T> function, Object... query) {
		interruptLock.lock();
		try {
			synchronized (syncBlock(pred)) {
				@SuppressWarnings("rawtypes")
				Iterator<Entry<String, String>> iterator;
				String compareKey = encodeKey(query) + KEY_SEPARATOR;
				if (query.length > 0) {
					iterator = getTree(pred).tailMap(compareKey).entrySet().iterator();
				} else {
					@SuppressWarnings("unchecked")
					Iterator<Entry<String, String>> iterator2 = getTree(pred).entrySet().iterator();
					iterator = iterator2;
				}
				Entry<String, String> entry = null;
				List<T> mapped = Lists.newArrayList();
				while (iterator.hasNext()) {
					entry = (Entry<String, String>) iterator.next();
					String key = entry.getKey();
					if (query.length > 0 && !key.startsWith(compareKey)) {
						break;
					}
					String[] split = decodeKey(key);
					mapped.add(function.map(split));
				}
				return mapped;
			}
		} finally {
			interruptLock.unlock();
		}
	}

	private Object syncBlock(String pred) {
		return "sync-" + pred;
	}

	/**
	 * Like map, but without the added separator, so the last query part can match the start of a
	 * key part: L and a/ match L:a/b.
	 */
	private <T> Collection<T> mapStartsWith(String pred, Function<T> function, Object... query) {
		interruptLock.lock();
		try {
			synchronized (syncBlock(pred)) {
				@SuppressWarnings("rawtypes")
				Iterator<Entry<String, String>> iterator;
				String compareKey = encodeKey(query);
				iterator = getTree(pred).tailMap(compareKey).entrySet().iterator();
				Entry<String, String> entry = null;
				List<T> mapped = Lists.newArrayList();
				while (iterator.hasNext()) {
					entry = (Entry<String, String>) iterator.next();
					String key = entry.getKey();
					if (!key.startsWith(compareKey)) {
						break;
					}
					String[] split = decodeKey(key);
					mapped.add(function.map(split));
				}
				return mapped;
			}
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * True when each query part, as a string, equals the decoded part at the same position; a
	 * shorter split is never a match.
	 */
	private boolean queryMatchesExact(Object[] query, String[] split) {
		if (split.length < query.length) {
			return false;
		}
		for (int i = 0; i < query.length; i++) {
			Object part = query[i];
			if (!split[i].equals(part.toString())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps every entry of the table and keeps those the predicate accepts.
	 */
	private <T> Collection<T> filter(String pred, Function<T> function, Predicate<T> predicate) {
		interruptLock.lock();
		try {
			synchronized (syncBlock(pred)) {
				@SuppressWarnings("rawtypes")
				Iterator<Entry<String, String>> iterator;
				iterator = getTree(pred).entrySet().iterator();
				Entry<String, String> entry = null;
				List<T> filtered = Lists.newArrayList();
				while (iterator.hasNext()) {
					entry = (Entry<String, String>) iterator.next();
					String key = entry.getKey();
					T map = function.map(decodeKey(key));
					if (predicate.apply(map)) {
						filtered.add(map);
					}
				}
				return filtered;
			}
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Commits at once, resets the counter, and schedules a delayed commit again.
	 */
	protected void postModification() {
		interruptLock.lock();
		try {
			db.commit();
			modificationCount = 0;
			LOG.debug("Committed");
			if (delayedCommitter != null) {
				delayedCommitter.cancel(false);
			}
			scheduleDelayedCommitter();
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Adds updateCounter to the pending count. From 20, adding 5 reaches 25 and commits at once;
	 * from 20, adding 3 leaves 23, which waits for the delayed commit.
	 */
	protected void duringModification(int updateCounter) {
		interruptLock.lock();
		try {
			modificationCount += updateCounter;
			if (modificationCount >= MODIFICATIONS_BEFORE_COMMIT) {
				db.commit();
				modificationCount = 0;
				LOG.debug("Committed");
				if (delayedCommitter != null) {
					delayedCommitter.cancel(false);
				}
				scheduleDelayedCommitter();
			} else {
				scheduleDelayedCommitter();
			}
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Schedules a commit ten seconds ahead only when none is pending. Calls made while one is
	 * pending leave its time unchanged.
	 */
	protected void scheduleDelayedCommitter() {
		synchronized (delayedCommitterService) {
			if (delayedCommitter == null || delayedCommitter.isDone()) {
				LOG.debug("Scheduling delayed commit");
				delayedCommitter = delayedCommitterService.schedule(COMMITTER_RUNNABLE, DELAYED_COMMITTER_DELAY_SECONDS, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * Builds a result from the parts of one decoded key.
	 */
	private interface Function<T> {
		T map(String[] split);
	}

	/**
	 * One daemon thread that runs the delayed commits.
	 */
	private final ScheduledExecutorService delayedCommitterService = Executors.newScheduledThreadPool(1, ThreadFactories.daemonWithNameFormat(getClass().getSimpleName() + "-delayedCommiter"));
	private ScheduledFuture delayedCommitter = null;
	private static final int DELAYED_COMMITTER_DELAY_SECONDS = 10;
	private final RecordManagerCommit COMMITTER_RUNNABLE = new RecordManagerCommit();

	/**
	 * Reentrant, so code holding it can call the helpers above, which lock it again.
	 * interruptBegin and interruptEnd must run on the same thread, because a ReentrantLock may
	 * only be released by its owner.
	 */
	private final Lock interruptLock =  new ReentrantLock();

	/**
	 * Writes a timestamp header, then the listed tables in order, as text.
	 */
	public void dump(Writer writer) throws IOException {
		writer.write(getClass().getName() + " @ " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + "\n");
		dumpTable(writer, RECORD_SN_PATH_TO_ID);
		dumpTable(writer, RECORD_SN_ID_TO_PATH);
		dumpTable(writer, RECORD_SN_TO_TAGGED_RECORDS);
		dumpTable(writer, RECORD_TAGGED_RECORDS);
		dumpTable(writer, RECORD_TAG_VALUE_TO_TAGGED_RECORDS);
		dumpTable(writer, RECORD_SN_ROOT_TO_INDEX);
		dumpTable(writer, RECORD_TAG_NAME_TO_INDEX );
	}

	/**
	 * Writes one table: one tab-indented key:value line per entry. Because values are empty,
	 * tagged-record lines end with a colon. A read error is written into the output and logged,
	 * and the closing brace is still written.
	 */
	private void dumpTable(Writer writer, String table) throws IOException {
		writer.write(table + " {\n");
		@SuppressWarnings("rawtypes")
		SortedMap recordsSortedMap;
		synchronized (syncBlock(table)) {
			try {
				recordsSortedMap = getTree(table);
				Iterator<Entry<String, String>> iterator = recordsSortedMap.entrySet().iterator();
				Entry<String, String> entry = null;
				while (iterator.hasNext()) {
					entry = iterator.next();
					Object value = entry.getValue();
					writer.write("\t" + entry.getKey() + (value != null ? ":" + value : "") + "\n");
				}
			} catch (IOException e) {
				String msg = "While dumping " + table + " experienced an error reading data";
				writer.write(msg + "\n" + ExceptionUtils.getFullStackTrace(e));
				LOG.error(msg, e);
			}
		}
		writer.write("}\n");
	}

	/**
	 * Copies the raw database file to the given stream.
	 */
	public void dump(OutputStream outputStream) throws IOException {
		// The caller's stream is left open; only the file stream opened here is closed.
		InputStream inputStream = FileUtils.openInputStream(dbFile);
		try {
			IOUtils.copy(inputStream, outputStream);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Commits first so the files on disk hold every change, copies each database file next to
	 * targetFile, and opens the copy as a new index.
	 */
	@Override
	public TagIndex clone(File targetFile) throws IOException {
		interruptLock.lock();
		try {
			db.commit();
			for( final File file: MapDbUtils.getActualDbFiles(this.dbFile)) {
				String extension=FilenameUtils.getExtension(file.getName());
				FileUtils.copyFile( 
						file, 
						new File(targetFile.getParentFile(),targetFile.getName()+(extension.isEmpty()?"":"."+extension)));
			}

			return new MapDbTagIndex(targetFile, getCommandFactory(), snFactory, DBMaker.newFileDB(targetFile).cacheDisable());
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Holds interruptLock until interruptEnd, so index reads, writes and commits on other threads
	 * wait meanwhile.
	 */
	@Override
	public void interruptBegin() {
		interruptLock.lock();
	}

	@Override
	public void interruptEnd() {
		interruptLock.unlock();
	}

	/**
	 * Delayed commit task. It commits under interruptLock only when modifications are pending, and
	 * resets the count.
	 */
	private final class RecordManagerCommit extends CatchThrowableRunnable {
		@Override
		protected void doRun() throws IOException {                            
			LOG.debug("Running delayed commit, modification count = " + modificationCount);                
			interruptLock.lock();
			try {
				if (modificationCount > 0) {
					db.commit();
					modificationCount = 0;
				}
			} finally {
				interruptLock.unlock();
			}
		}
	}


}

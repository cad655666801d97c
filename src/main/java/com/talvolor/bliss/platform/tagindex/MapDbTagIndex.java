/*
 * Keeps a persistent tag index in a MapDB file, storing everything as string keys in named B-tree
 * maps. Library roots and tag names get random UUID ids in paired forward and reverse maps, and
 * storage nodes get a UUID for the key "libraryId:relativePath". Each tagged record is kept as
 * composite keys with empty values in up to three trees (tag:node:value, tag:value:node,
 * node:tag:value), so queries are prefix scans started with tailMap. encodeKey and decodeKey
 * escape the ':' separator so parts can hold any text. Writes are committed after 25 counted
 * modifications, on postModification, or by a delayed task ten seconds later, with interruptLock
 * held around most reads and writes.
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
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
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
import java.util.Set;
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
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * MapDb based tag index.
 */
public class MapDbTagIndex extends TabledTagIndex {

	/**
	 * Escapes both the separator and itself inside key parts, so a literal ':' in a path or tag
	 * value is never read as a part boundary.
	 */
	private static final String ESCAPE_CHAR = "\\";
	private static final Logger LOG = Logger.getLogger(MapDbTagIndex.class);

	/**
	 * Library root path string to its UUID id; paired with the reverse map below, and both are
	 * written together by createIndexId.
	 */
	private static final String RECORD_SN_ROOT_TO_INDEX="snRootToIndex";
	private static final String RECORD_INDEX_TO_SN_ROOT="indexToSnRoot";

	/**
	 * Maps an encoded "libraryRootId:relativePath" key to the storage node's UUID; the map after
	 * it holds the same pairs reversed, so a node id can be turned back into its library and path.
	 */
	private static final String RECORD_SN_PATH_TO_ID = "storageNodeIds";
	private static final String RECORD_SN_ID_TO_PATH = "storageNodes";
	
	/**
	 * Keys are tagId:nodeId:value with an empty string as value; findTaggedRecords scans the whole
	 * tree and filters it.
	 */
	private static final String RECORD_TAGGED_RECORDS="taggedRecords";
	/**
	 * Keys are tagId:value:nodeId, so all nodes with a given tag, or a given tag and exact value,
	 * sit in one contiguous key range.
	 */
	private static final String RECORD_TAG_VALUE_TO_TAGGED_RECORDS="tagValueToTaggedRecords";
	/**
	 * Keys are nodeId:tagId:value, which groups every tagged record of one node for lookups by
	 * storage node.
	 */
	private static final String RECORD_SN_TO_TAGGED_RECORDS="snToTaggedRecords";	
	
	/**
	 * Tag name (Tag.toString) to its UUID id, with the reverse map below it; allTags reads the
	 * keys of this map.
	 */
	private static final String RECORD_TAG_NAME_TO_INDEX="tagToIndex";
	private static final String RECORD_INDEX_TO_TAG_NAME="indexToTag";
	
	private static final String KEY_SEPARATOR = ":";

	/**
	 * How many modifications will we allow before committing
	 */
	private static final int MODIFICATIONS_BEFORE_COMMIT = 25;




	/**
	 * number of modifications since last commit, be careful!
	 */
	private int modificationCount =0;

	/**
	 * The manager for working with the bliss tag store.
	 */
    private final DB db;
    
    /**
     * Rebuilds StorageNode objects from the library path and relative path strings decoded out of
     * stored keys.
     */
    private final StorageNodeFactory snFactory;

	/**
	 * cache of the opened trees, keyed by name
	 */
	protected final Map<String,BTreeMap> treeCache = CacheBuilder.newBuilder().
		initialCapacity(4).
		concurrencyLevel(25).
		<String, BTreeMap>build().asMap();

    /** location of the tag index */
    private final File dbFile;


	/**
	 * Have we been closed?
	 */
	private boolean isClosed;

	/**
	 * service to run the committer
	 */
	private final ScheduledExecutorService delayedCommitterService = Executors.newScheduledThreadPool(1,
		ThreadFactories.daemonWithNameFormat(getClass().getSimpleName()+"-delayedCommiter"));
	/**
	 * committer task
	 */
	private ScheduledFuture delayedCommitter=null;
	/**
	 * delay committer by this many seconds
	 */
	private static final int DELAYED_COMMITTER_DELAY_SECONDS = 10;
	/**
	 * runnable which performs a commit
	 */
	private final RecordManagerCommit COMMITTER_RUNNABLE = new RecordManagerCommit();
	/**
	 * prevents interrupts while doing updates or queries
	 */
	private final Lock interruptLock = new ReentrantLock();


	/**
	 * Opens or creates the file database at dbFile with MapDB's weak-reference cache enabled.
	 */
	private MapDbTagIndex(File dbFile, final UpdateInMemoryTagstoreWithStorageNodeCommandFactory commandFactory,
		StorageNodeFactory snFactory) {
		this(dbFile,commandFactory,snFactory,DBMaker.newFileDB(dbFile).cacheWeakRefEnable());
	}

	/**
	 * Shared by the normal factories and by clone, which passes a builder with the cache disabled;
	 * the database is built through MapDbUtils.makeDb with this class's class loader.
	 */
	private MapDbTagIndex(File dbFile, final UpdateInMemoryTagstoreWithStorageNodeCommandFactory commandFactory,
	    StorageNodeFactory snFactory,DBMaker dbMaker) {
		super(commandFactory);
		this.snFactory = snFactory;
		this.dbFile = dbFile;
        db = MapDbUtils.makeDb(dbMaker, getClass().getClassLoader());
    }


	/**
	 * Creates a Tag Index from default (base working files) location.
	 *
	 * @param workingFiles working files to create file from
	 * @param commandFactory command factory to use
	 * @return new tag index using given working files
	 */
	public static MapDbTagIndex create(
		WorkingFiles workingFiles, final UpdateInMemoryTagstoreWithStorageNodeCommandFactory commandFactory,
		StorageNodeFactory snFactory) {
		// Uses the index file location reported by the given working files.
		return new MapDbTagIndex(workingFiles.tagIndexFile(), commandFactory, snFactory);
	}

	/**
	 * Creates a brand new Tag Index, which has a pristine set of version files.
	 * (working files from same past version are not used).
	 *
	 * @param commandFactory command factory to use
	 * @param version version to load working files for
	 * @return new tag index using given working files
	 */
	public static MapDbTagIndex createFresh(
		final UpdateInMemoryTagstoreWithStorageNodeCommandFactory commandFactory, StorageNodeFactory snFactory,
		Version version) {
		// Builds working files for the given version with ensureUnique before opening the index
		// there.
		return create(new WorkingFilesBuilder().forVersion(version).ensureUnique().build(), commandFactory, snFactory);
	}


	/**
	 * Registers a storage node in two phases: first the library root is given an id (created if
	 * the root path is not yet in the map), then the node's encoded path key is given a UUID. A
	 * node already present keeps its old id, so calling add twice for the same node writes the
	 * same pairs again and creates nothing new. Tag data is not touched here.
	 */
	protected void add(StorageNodeRecord snr) throws IOException {
		final StorageNode storageNode=snr.getStorageNode();
		LibRootIndexKey indexKeys=null;
		interruptLock.lock();
		try {
			synchronized (syncBlock(RECORD_SN_ROOT_TO_INDEX)) {
				synchronized (syncBlock(RECORD_INDEX_TO_SN_ROOT)) {
					if (null==getIndex(RECORD_SN_ROOT_TO_INDEX).get(storageNode.getLibraryPath().toString())) {
						indexKeys=new LibRootIndexKey(
							createIndexId(getIndex(RECORD_SN_ROOT_TO_INDEX), getIndex(RECORD_INDEX_TO_SN_ROOT),
								storageNode.getLibraryPath().toString()));
					} else {
						// Root path already has an id, so it is only looked up; a null result
						// makes the method stop before writing the node.
						indexKeys=lookupLibraryRootIndexKeys(storageNode);
					}
				}
			}
		} finally {
			interruptLock.unlock();
		}
		if (indexKeys==null) {
			LOG.warn("Couldn't create "+LibRootIndexKey.class.getSimpleName()+" for "+snr+". Will give up adding.");
			return ;
		}
		// For example library id "L1" and relative path "/music/a.mp3" give the key
		// "L1:music/a.mp3"; the leading slash is dropped so keys match those built by isSnKnown
		// and the lookup methods.
		String snPathKey=encodeKey(indexKeys.libKey, removeLeadingSlash(storageNode.getLibraryRelativePath().getPath()));
		String snId = null;
		interruptLock.lock();
		try {
			// An existing id is reused; only when the path key is absent is a fresh UUID generated
			// for it below.
			snId=getIndex(RECORD_SN_PATH_TO_ID).get(snPathKey);

			synchronized (syncBlock(RECORD_SN_PATH_TO_ID)) {
				synchronized (syncBlock(RECORD_SN_ID_TO_PATH)) {
					if (snId == null) {
						// UUID.toString gives the 36-character hyphenated form, which is what the
						// length check below expects.
						snId = UUID.randomUUID().toString();
						getIndex(RECORD_SN_PATH_TO_ID).put(snPathKey, snId);
						if (snId.length() != 36) {
							LOG.error("Inserting incorrect length snId: " + snId);
						}
						if (LOG.isDebugEnabled()) {
							LOG.debug("Inserted " + RECORD_SN_PATH_TO_ID + " " + snPathKey + ":" + snId);
						}
					}
					// The reverse pair is written even for an existing id, so it is restored if
					// only the forward entry was present.
					getIndex(RECORD_SN_ID_TO_PATH).put(snId, snPathKey);
					if (LOG.isDebugEnabled()) {
						LOG.debug("Inserted " + RECORD_SN_ID_TO_PATH + " " + snId + ":" + snPathKey);
					}
				}
			}
		} finally {
			interruptLock.unlock();
		}
	}
	/**
	 * Returns the named tree, creating it in the database on first use; the cache check is
	 * repeated inside the synchronized block so two threads cannot both create and cache it. The
	 * cache is shared with getIndex, so a tree keeps whichever variant was opened first in this
	 * instance.
	 */
	private BTreeMap<String, String> getTree(String id) {
		if (treeCache.containsKey(id))
			return treeCache.get(id);
		synchronized (treeCache) {
			if (treeCache.containsKey(id))
				return treeCache.get(id);
			BTreeMap tree = db.createTreeMap(id).makeOrGet();
			treeCache.put(id, tree);
			return tree;
		}
	}
	/**
	 * Same as getTree except that a newly created tree has MapDB's size counter enabled.
	 */
	private BTreeMap<String, String> getIndex(String id) {
		if (treeCache.containsKey(id))
			return treeCache.get(id);
		synchronized (treeCache) {
			if (treeCache.containsKey(id))
				return treeCache.get(id);
			BTreeMap tree = db.createTreeMap(id).
				counterEnable().makeOrGet();
			treeCache.put(id, tree);
			return tree;
		}
	}

	protected TabledTagIndexData createTagIndexData() {
		return new MapDbTagStoreDataImpl();
	}

	/**
	 * Deletes the tagId:nodeId:value key of one record and returns the removed value, or null when
	 * the tag is unknown, the key was absent, or MapDB raised IllegalArgumentException;
	 * removeMultiDirectional uses a non-null result to report the record as deleted.
	 */
	private Serializable removeFromTaggedRecords(TagFieldRecord tfr, TaggedRecord record) throws IOException {
		final StorageNode sn=tfr.getStorageNode();
		final TaggedRecordIndexKeys indexKeys=lookupIndexKeys(record);
		if (null==indexKeys) {
			LOG.warn("Didn't find "+TaggedRecordIndexKeys.class.getSimpleName()+" for "+record+". Will not remove.");
			return null;
		}
		// Throws NullPointerException when the node's library root or path has no id, because
		// SnIndexKey refuses a null node id.
		SnIndexKey snIndexKeys = lookupIndexKeys(sn);
		final String encodeKey = encodeKey(indexKeys.tagKey, snIndexKeys.snKey, record.getTagValue());
		interruptLock.lock();
		try {
			synchronized (this.syncBlock(RECORD_TAGGED_RECORDS)) {
				final Serializable removed;
				try {
					removed = (Serializable) getTree(RECORD_TAGGED_RECORDS).remove(encodeKey);
				} catch (IllegalArgumentException e) {
					LOG.info("IAE when removing '"+encodeKey+"' from "+RECORD_TAGGED_RECORDS);
					return null;
				}
				if (null == removed) {
					LOG.warn("Didn't find " + RECORD_TAGGED_RECORDS + " with " + encodeKey);
				} else if (LOG.isDebugEnabled()) {
					LOG.debug("Removed " + RECORD_TAGGED_RECORDS + " with " + encodeKey + ": " + removed);
				}
				return removed;
			}
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Holds a library root id; getLibValue turns it back into the root path through the reverse
	 * map, giving null if the id is not there.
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
	 * Holds a storage node id and resolves it through the id-to-path map; the decoded path key
	 * yields the library id at index 0 and the relative path at index 1.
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
				// The library id from the decoded path key is resolved a second time, through the
				// root reverse map, to get the library path itself.
				return new LibRootIndexKey(decodeKey(getIndex(RECORD_SN_ID_TO_PATH).get(snKey))[0]).getLibValue();
			} finally {
				interruptLock.unlock();
			}
		}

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
	 * Adds a tag id to a node id so a record key can be turned back into tag name, library path
	 * and relative path.
	 */
	private class TaggedRecordIndexKeys extends StorageNodeIndexKeys {
		final String tagKey;

		public TaggedRecordIndexKeys(String tagKey, String snKey) {
			super(snKey);
			if (tagKey == null) {
				throw new NullPointerException("Null tagKey is not allowed with " + snKey);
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
	private class LibRootIndexKey extends BaseIndexKey {
		public LibRootIndexKey(String libKey) {
			super(libKey);
		}
	}


	/**
	 * Carries both ids already looked up, without any reverse resolution; built by
	 * lookupIndexKeys(StorageNode).
	 */
	private class SnIndexKey extends BaseIndexKey {
		/**
		 * id of the storage node
		 */
		final String snKey;

		public SnIndexKey(String snKey, String libKey) {
			super(libKey);
			if (snKey == null) {
				throw new NullPointerException("Null snKey is not allowed with " + libKey);
			}
			this.snKey = snKey;
		}
	}


	/**
	 * Only reads the tag-name map and never creates an id, so an unknown tag gives null.
	 */
	private String lookupKeyForTag(Tag tag) throws IOException {
		return getIndexId(getIndex(RECORD_TAG_NAME_TO_INDEX), getIndex(RECORD_INDEX_TO_TAG_NAME), tag.toString());
	}
	private TaggedRecordIndexKeys lookupIndexKeys(TaggedRecord record) throws IOException {
		return lookupIndexKeys(record.getTagFieldRecord());
	}
	/**
	 * Returns null when the record's tag has no id yet. Otherwise the node id comes from the
	 * path-to-id map; if the library root or node is unknown, encodeKey or the
	 * TaggedRecordIndexKeys constructor throws NullPointerException.
	 */
	private TaggedRecordIndexKeys lookupIndexKeys(final TagFieldRecord record) throws IOException {
		final StorageNode sn=record.getStorageNode();
		final String libKey = getIndexId(getIndex(RECORD_SN_ROOT_TO_INDEX), getIndex(RECORD_INDEX_TO_SN_ROOT),
			sn.getLibraryPath().toString());
		final String tagKey = lookupKeyForTag(record.getTag());
		if (null!=tagKey) {
			return new TaggedRecordIndexKeys(tagKey, getIndexId(
				getIndex(RECORD_SN_PATH_TO_ID),
				getIndex(RECORD_SN_ID_TO_PATH),
				encodeKey(libKey, removeLeadingSlash(sn.getLibraryRelativePath().getPath()))));
		} else return null;

	}
	/**
	 * Returns null rather than throwing when the node's library root has no id.
	 */
	private LibRootIndexKey lookupLibraryRootIndexKeys(StorageNode sn) throws IOException {
		String libKey = getIndexId(getIndex(RECORD_SN_ROOT_TO_INDEX), getIndex(RECORD_INDEX_TO_SN_ROOT),
			sn.getLibraryPath().toString());
		return libKey !=null?new LibRootIndexKey(libKey):null;
	}
	/**
	 * Never returns null: an unknown library root makes encodeKey fail on the null id, and an
	 * unknown path makes the SnIndexKey constructor throw, both with NullPointerException.
	 */
	private SnIndexKey lookupIndexKeys(final StorageNode sn) throws IOException {
		String libKey = getIndexId(getIndex(RECORD_SN_ROOT_TO_INDEX), getIndex(RECORD_INDEX_TO_SN_ROOT),
			sn.getLibraryPath().toString());
		
		return new SnIndexKey(
			getIndexId(getIndex(RECORD_SN_PATH_TO_ID), getIndex(RECORD_SN_ID_TO_PATH),
				encodeKey(libKey, removeLeadingSlash(sn.getLibraryRelativePath().getPath()))),
			libKey);
	}
	/**
	 * MapDbTagIndexContents holds no copied data, so the query reads the trees as they are while
	 * it runs.
	 */
	public <Element> TagStoreQueryResults<Element> retrieve(TagStoreQuery<Element> query) {
		return query.execute(createTagStoreSnapshot());
	}

	/**
	 * Joins parts with ':' after doubling each backslash and then escaping each ':'. For example
	 * ("L1", "a:b") gives "L1:a\:b", and a part "a\:" becomes "a\\\:". Doubling first keeps an
	 * original backslash from pairing with an added one. Every part must be non-null, and no parts
	 * give an empty string.
	 */
	private String encodeKey(Object... parts) {
    	final StringBuffer buffer=new StringBuffer();
    	for (int i=0;i<parts.length;i++) {
    		Object object = parts[i];
    		if (i>0) buffer.append(KEY_SEPARATOR);
    		buffer.append(object.toString()
				.replace(ESCAPE_CHAR,ESCAPE_CHAR+ESCAPE_CHAR) // first double the escapes
				.replace(KEY_SEPARATOR, ESCAPE_CHAR + KEY_SEPARATOR)); // then deal with the separators
    	}
    	
		return buffer.toString();
	}
	/**
	 * Only the forward map is read; the reverse map parameter is not used, and an absent value
	 * gives null.
	 */
	private String getIndexId(BTreeMap<String, String> valueToIndex, BTreeMap<String, String> indexToValue,
		String value) throws IOException {
		interruptLock.lock();
		try {
			return valueToIndex.get(value);
		} finally {
			interruptLock.unlock();
		}
	}
	/**
	 * Returns the existing id, or generates a UUID and writes the forward pair before the reverse
	 * one; the check and both writes happen while interruptLock is held.
	 */
	private String createIndexId(
		BTreeMap<String, String> valueToIndex, BTreeMap<String, String> indexToValue, String value)
		throws IOException {
		interruptLock.lock();
		try {
			String valueToIndexId = valueToIndex.get(value);
			if (null == valueToIndexId) {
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
	 * Matches a ':' only when it is preceded by an even number of backslashes (0 to 20) not
	 * preceded by another backslash, so an escaped "\:" is skipped but "\\:" splits after an
	 * escaped backslash. The bounded repeat keeps the lookbehind at a fixed maximum length as Java
	 * regex needs, so a separator after more than 20 backslashes is not split.
	 */
	private final Pattern KEY_SEPARATOR_PATTERN=Pattern.compile(
		"(?<=" + // ensure we see a ':' preceded by...
			"(?<!\\\\)(?:\\\\\\\\)" + // some pairs of escape chars...
			"{0,10}" +  // at most 10 pairs of escapes
			")" +  // end of look behind
			":"  // the separator itself
	);

	
    /**
     * Splits the given key into its constituent parts at each unescaped ':' and unescapes each part.
     *
     * @param key key value to split up
     * @return constituent parts of key
     */
	private String[] decodeKey(String key) {
		// Pattern.split drops trailing empty strings, so a key ending in an empty value such as
		// "t1:n1:" decodes to only two parts; callers use orEmptyString for the last index.
		final String[] split = KEY_SEPARATOR_PATTERN.split(key);
		return Iterables.toArray(Lists.transform(Lists.newArrayList(split), new com.google.common.base.Function<String, String>() {
			public String apply(String from) {
				// Undoes encodeKey in reverse order: "\\\:" first becomes "\\:" by collapsing the
				// leading pair, then "\:" becomes ":", returning the original "\:".
				return StringUtils.replace(StringUtils.replace(from, ESCAPE_CHAR+ESCAPE_CHAR,ESCAPE_CHAR), ESCAPE_CHAR + ":", ":");
			}
		}), String.class);
	}


	/**
	 * Drops a node's id and path pairs but leaves its tagged-record keys and its library root
	 * mapping. Nothing happens for a node isSnKnown rejects; IOException from the lookups is
	 * rethrown unchecked.
	 */
	protected void remove(StorageNodeRecord snr) {
		final StorageNode storageNode = snr.getStorageNode();
		interruptLock.lock();
		try {
			synchronized (syncBlock(RECORD_SN_ID_TO_PATH)) {
				synchronized (syncBlock(RECORD_SN_PATH_TO_ID)) {
					try {
						if (!isSnKnown(storageNode)) return ;
						// A UUID holds no ':' or backslash, so encoding leaves the node id
						// unchanged.
						final String snKey = encodeKey(lookupIndexKeys(storageNode).snKey);
						final String snId;
						if (getIndex(RECORD_SN_ID_TO_PATH).get(snKey)!=null) {
							// The value removed here is the node's encoded path key, which is then
							// the key removed from the path-to-id map on the next lines.
							snId = getIndex(RECORD_SN_ID_TO_PATH).remove(snKey);
							if (snId != null && LOG.isDebugEnabled())
								LOG.debug("Removed from " + RECORD_SN_ID_TO_PATH + " " + snKey);
							if (snId != null && getIndex(RECORD_SN_PATH_TO_ID).remove(snId) != null &&
								LOG.isDebugEnabled())
								LOG.debug("Removed from " + RECORD_SN_PATH_TO_ID + " " + snId);
						} else {
							LOG.warn("Removing "+storageNode+" but had no record of it");
						}
					} catch (IOException e) {
						throw new RuntimeException("Failed to remove "+snr.getStorageNode());
					}
				}
			}
		} finally {
			interruptLock.unlock();
		}
	}
	/**
	 * Deletes the tagId:value:nodeId key of one record, returning the removed value or null when
	 * the tag is unknown or the key was absent.
	 */
	private Serializable removeFromTaggedValueToTaggedRecords(TagFieldRecord tfr, TaggedRecord record) throws
		IOException {
		final TaggedRecordIndexKeys trIndexKeys=lookupIndexKeys(record);
		if (null==trIndexKeys) {
			LOG.warn("Didn't find "+TaggedRecordIndexKeys.class.getSimpleName()+" for "+record+". Will not remove.");
			return null;
		}
		final String encodeKey = encodeKey(trIndexKeys.tagKey, record.getTagValue(), trIndexKeys.snKey);
		interruptLock.lock();
		try {
			synchronized (this.syncBlock(RECORD_TAG_VALUE_TO_TAGGED_RECORDS)) {
				final Serializable removed = (Serializable) getTree(RECORD_TAG_VALUE_TO_TAGGED_RECORDS).
					remove(encodeKey);
				if (null == removed) {
					LOG.warn("Didn't find " + RECORD_TAG_VALUE_TO_TAGGED_RECORDS + " with " + encodeKey);
				} else if (LOG.isDebugEnabled()) {
					LOG.debug("Removed " + RECORD_TAG_VALUE_TO_TAGGED_RECORDS + " with " + encodeKey + ": " + removed);
				}
				return removed;
			}
		} finally {
			interruptLock.unlock();
		}
	}
	/**
	 * Deletes the nodeId:tagId:value key, the only key uni-directional records have.
	 */
	private void removeFromStorageNodeToTaggedRecords(TaggedRecord record) throws IOException {
		final TagFieldRecord tfr=record.getTagFieldRecord();
		final TaggedRecordIndexKeys indexKeys=lookupIndexKeys(record);
		if (null==indexKeys) {
			LOG.warn("Didn't find "+TaggedRecordIndexKeys.class.getSimpleName()+" for "+record+". Will not remove.");
			return ;
		}
		final String encodedKey = encodeKey(lookupIndexKeys(tfr.getStorageNode()).snKey, indexKeys.tagKey,
			record.getTagValue());
		interruptLock.lock();
		try {
			synchronized (this.syncBlock(RECORD_SN_TO_TAGGED_RECORDS)) {
				final Object removed = getTree(RECORD_SN_TO_TAGGED_RECORDS).remove(encodedKey);
				if (null == removed) {
					LOG.warn("Didn't find " + RECORD_SN_TO_TAGGED_RECORDS + " with " + encodedKey);
				} else if (LOG.isDebugEnabled()) {
					LOG.debug("Removed " + RECORD_SN_TO_TAGGED_RECORDS + " with " + encodedKey + ": " + removed);
				}
			}
		} finally {
			interruptLock.unlock();
		}

	}

	/**
	 * Writes and deletes tagged records for the base index. Multi-directional records go into all
	 * three record trees and so can be found by tag and by node; uni-directional ones only go into
	 * the node-to-records tree, so only node lookups return them.
	 */
	class MapDbTagStoreDataImpl extends AbstractTabledTagIndexData {

		/**
		 * Only builds the object; nothing is stored until tag records are added for it.
		 */
		public TagFieldRecord addTagFieldRecord(StorageNodeRecord storageNodeRecord, Tag tag) {
			return new TagFieldRecord(storageNodeRecord.getStorageNode(), tag);
		}

		/**
		 * Removes the record from all three trees, turning IOException into an unchecked
		 * exception.
		 */
		protected void deleteMultiDirectionalRecords(TagFieldRecord tfr, TaggedRecord record) {
			try {
				removeFromTaggedRecords(tfr, record);
				removeFromTaggedValueToTaggedRecords(tfr, record);
				removeFromStorageNodeToTaggedRecords(record);
			} catch (IOException e) {
				throw new RuntimeException("Failed to remove "+record,e);
			}
		}

		protected void deleteUniDirectionalRecords(TagFieldRecord tfr, TaggedRecord record) {
			try {
				removeFromStorageNodeToTaggedRecords(record);
			} catch (IOException e) {
				throw new RuntimeException("Failed to remove "+record,e);
			}
		}
		/**
		 * The tag id is created first so lookupIndexKeys(record) returns keys instead of null; the
		 * node must already have been added, otherwise the node lookups throw
		 * NullPointerException.
		 */
		protected void addMultiDirectionalTagRecords(
			final TagFieldRecord tfr, final TaggedRecord record) {
			try {
				createTagIndexIdIfReqd(tfr, tfr.getTag());
				final StorageNode sn=tfr.getStorageNode();
				final TaggedRecordIndexKeys indexKeys = lookupIndexKeys(record);
				final SnIndexKey snIndexKeys = lookupIndexKeys(sn);
				final String tagRecordKey = encodeKey(indexKeys.tagKey, snIndexKeys.snKey, record.getTagValue());
				interruptLock.lock();
				try {
					// All data is in the key, so the stored value is an empty string.
					getTree(RECORD_TAGGED_RECORDS).put(tagRecordKey, "");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Inserted into " + RECORD_TAGGED_RECORDS + " " + tagRecordKey);
					}
					final String tagValueKey = encodeKey(indexKeys.tagKey, record.getTagValue(), snIndexKeys.snKey);
					getTree(RECORD_TAG_VALUE_TO_TAGGED_RECORDS).put(tagValueKey, "");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Inserted into " + RECORD_TAG_VALUE_TO_TAGGED_RECORDS + " " + tagValueKey);
					}
				} finally {
					interruptLock.unlock();
				}
				// The node-to-records key is written in a separate locked step after the other two
				// trees.
				addStorageToTagRecord(record, indexKeys, snIndexKeys);
			} catch (IOException e) {
				throw new RuntimeException("Failed to add "+record,e);
			}
		}
		protected void addUniDirectionalTagRecords(
			final TagFieldRecord tfr, final TaggedRecord record) {
			try {
				createTagIndexIdIfReqd(tfr, tfr.getTag());
				// Creates the tag id if needed, then writes only the nodeId:tagId:value key.
				addStorageToTagRecord(record, lookupIndexKeys(record), lookupIndexKeys(tfr.getStorageNode()));
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup index keys for "+record,e);
			}
		}

		/**
		 * Creates the tag id only when lookupKeyForTag finds none, so repeated calls leave the
		 * existing id in place.
		 */
		protected void createTagIndexIdIfReqd(TagFieldRecord tfr, Tag tag) throws
			IOException {
			if (null==lookupKeyForTag(tag)) {
				createIndexId(getIndex(RECORD_TAG_NAME_TO_INDEX), getIndex(RECORD_INDEX_TO_TAG_NAME),
					tfr.getTag().toString());
			}
		}

		private void addStorageToTagRecord(
			TaggedRecord record, TaggedRecordIndexKeys indexKeys, SnIndexKey snIndexKeys)
		{
			interruptLock.lock();
			try {
				String encodeKey = encodeKey(snIndexKeys.snKey, indexKeys.tagKey, record.getTagValue());
				getTree(RECORD_SN_TO_TAGGED_RECORDS).put(encodeKey, "");
				if (LOG.isDebugEnabled()) {
					LOG.debug("Inserted into " + RECORD_SN_TO_TAGGED_RECORDS + " " + encodeKey);
				}
			} finally {
				interruptLock.unlock();
			}
		}

		/**
		 * Returns an empty set for a tag that has no id. Otherwise it scans the node-to-records
		 * tree with prefix "nodeId:tagId:", the trailing empty part adding the final separator so
		 * only that exact tag id matches, and takes each value from part 2 or "" when the split
		 * dropped it.
		 */
		protected Collection<TaggedRecord> getExtantTaggedRecords(final TagFieldRecord tfr) {
			final StorageNode sn = tfr.getStorageNode();
			try {
				if (null==lookupKeyForTag(tfr.getTag()))
					return Collections.emptySet();
				else {
					return mapStartsWith(RECORD_SN_TO_TAGGED_RECORDS, new Function<TaggedRecord>() {
						@Override
						public TaggedRecord map(String[] split) {
							return new TaggedRecord(tfr, orEmptyString(split, 2));
						}
					}, lookupIndexKeys(sn).snKey, lookupIndexKeys(tfr).tagKey, "");
				}
			}
			catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for "+tfr,e);
			}
		}


		/**
		 * For each record, both tag-keyed removals that find a key call addDeletedValue, so one
		 * record can be reported twice; the node-keyed key is removed without reporting.
		 */
		public void removeMultiDirectional(TaggedRecord... tr) {
			for (int trs=0;trs<tr.length;trs++) {
				TaggedRecord taggedRecord=tr[trs];
				final TagFieldRecord tagFieldRecord = taggedRecord.getTagFieldRecord();
				try {
					if (null!=removeFromTaggedRecords(tagFieldRecord,taggedRecord))
						addDeletedValue(taggedRecord);
					if (null!=removeFromTaggedValueToTaggedRecords(tagFieldRecord,taggedRecord))
						addDeletedValue(taggedRecord);
					removeFromStorageNodeToTaggedRecords(taggedRecord);
				} catch (IOException e) {
					throw new RuntimeException("Failed to remove "+taggedRecord,e);
				}
			}
		}

		/**
		 * Only the node-to-records key is removed, matching what addUniDirectionalTagRecords
		 * wrote.
		 */
		public void removeUniDirectional(TaggedRecord... tr) {
			for (int trs=0;trs<tr.length;trs++) {
				TaggedRecord taggedRecord=tr[trs];
				try {
					removeFromStorageNodeToTaggedRecords(taggedRecord);
				} catch (IOException e) {
					throw new RuntimeException("Failed to remove "+taggedRecord,e);
				}
			}
		}
	}

	protected TagIndexContents createTagStoreSnapshot() {
		return new MapDbTagIndexContents();
	}
    /**
     * Encodes the parts and appends ':' so only whole parts match, then scans from that key with
     * tailMap and stops at the first key without the prefix; sorted order keeps all matches
     * contiguous. For example parts ("t1") give "t1:", which does not match a tag id "t10". With
     * no parts, the whole tree is scanned.
     */
    private <T> Collection<T> map(String btree, Function<T> function, Object ... queryParts) {
		interruptLock.lock();
		try {
			synchronized (this.syncBlock(btree)) {
				final String query = encodeKey(queryParts) + KEY_SEPARATOR;
				Iterator<Map.Entry<String, String>> iterator = queryParts.length > 0 ?
					getTree(btree).tailMap(query).entrySet().iterator() :
					getTree(btree).entrySet().iterator();
				Map.Entry<String, String> entry = null;
				List<T> mapped = Lists.newArrayList();
				while (iterator.hasNext()) {
					entry = iterator.next();
					final String key = entry.getKey();
					if (queryParts.length > 0 && !key.startsWith(query)) {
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

	private Object syncBlock(String btree) {
		return "sync-"+btree;
	}


	/**
	 * Unlike map, no separator is appended, so the last part acts as a raw string prefix: ("L1",
	 * "music/a") matches "L1:music/a.mp3" and also "L1:music/ab/x". With no parts, the empty
	 * prefix matches every key.
	 */
	private <T> Collection<T> mapStartsWith(String btree, Function<T> function, Object ... queryParts) {
		interruptLock.lock();
		try {
			synchronized (this.syncBlock(btree)) {
				final String query = encodeKey(queryParts);
				Iterator<Map.Entry<String, String>> iterator = getTree(btree).
					tailMap(query).entrySet().iterator();
				Map.Entry<String, String> entry = null;
				List<T> mapped = Lists.newArrayList();
				while (iterator.hasNext()) {
					entry = iterator.next();
					final String key = entry.getKey();
					if (!key.startsWith(query)) {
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
	private boolean queryMatchesExact(Object[] queryParts,String[] split) {
		if (split.length<queryParts.length) return false;
		for (int i=0;i<queryParts.length;i++) {
			Object queryPart=queryParts[i];
			if (!split[i].equals(queryPart.toString())) return false;
		}
		return true;
	}

	/**
	 * Scans the whole tree, maps each decoded key, and keeps results the predicate accepts.
	 */
	private <T> Collection<T> filter(String btree, Function<T> function, Predicate<T> predicate) {
		interruptLock.lock();
		try {
			synchronized (this.syncBlock(btree)) {
				Iterator<Map.Entry<String, String>> iterator = getTree(btree).entrySet().iterator();
				Map.Entry<String, String> entry = null;
				List<T> filtered = Lists.newArrayList();
				while (iterator.hasNext()) {
					entry = iterator.next();
					final String key = entry.getKey();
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
     * Answers queries against the live trees; it keeps no state of its own.
     */
    private class MapDbTagIndexContents implements TagIndexContents {

		/**
		 * Every node key decodes to the library id at index 0 and the relative path at index 1;
		 * the id is resolved to the library path and a node is rebuilt, with the hash set removing
		 * equal records.
		 */
		public Collection<StorageNodeRecord> findStorageNodeRecords() {
			return Sets.newHashSet(map(RECORD_SN_PATH_TO_ID,new Function<StorageNodeRecord>() {
				@Override public StorageNodeRecord map(String[] split) {
					try {
						return new StorageNodeRecord(createNodeForKeyString(new
							LibRootIndexKey(split[0]).getLibValue(),
							split[1]));
					} catch (IOException e) {
						throw new RuntimeException("Failed to lookup value for "+split[0],e);
					}
				}
			}));
		}

		/**
		 * The library path must be known: an unknown one gives a null id and LibRootIndexKey
		 * throws NullPointerException. The path is used as a raw prefix through mapStartsWith.
		 */
		public Collection<StorageNodeRecord> findStorageNodeRecords(String lib, final String path) {
			final LibRootIndexKey indexKeys;
			try {
				indexKeys = new LibRootIndexKey(getIndexId(getIndex(RECORD_SN_ROOT_TO_INDEX),
					getIndex(RECORD_INDEX_TO_SN_ROOT), lib));
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for "+lib,e);
			}
			return Sets.newHashSet(mapStartsWith(RECORD_SN_PATH_TO_ID, new Function<StorageNodeRecord>() {
				@Override public StorageNodeRecord map(String[] split) {
					try {
						return new StorageNodeRecord(createNodeForKeyString(new
							LibRootIndexKey(split[0]).getLibValue(),
							split[1]));
					} catch (IOException e) {
						throw new RuntimeException("Failed to lookup value for "+split[0],e);
					}
				}
			}, indexKeys.libKey, path));
		}

		/**
		 * The parent path gets a trailing separator, so the parent itself is not returned but
		 * descendants at any depth are; an unknown library gives an empty list.
		 */
		public Collection<StorageNodeRecord> findChildStorageNodeRecords(StorageNode parent) {
			final LibRootIndexKey indexKeys;
			try {
				indexKeys = lookupLibraryRootIndexKeys(parent);
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for "+parent,e);
			}
			if (null==indexKeys) {
				LOG.warn("Couldn't create "+LibRootIndexKey.class.getSimpleName()+" for "+parent+". Will give up query.");
				return ImmutableList.of();
			}
			return Sets.newHashSet(mapStartsWith(RECORD_SN_PATH_TO_ID, new Function<StorageNodeRecord>() {
				@Override public StorageNodeRecord map(String[] split) {
					try {
						return new StorageNodeRecord(createNodeForKeyString(indexKeys.getLibValue(),
							split[1]));
					} catch (IOException e) {
						throw new RuntimeException("Failed to lookup value for "+split[0],e);
					}
				}
			}, indexKeys.libKey, processParentPath(parent)));
		}
		/**
		 * Like findChildStorageNodeRecords but keeps only entries with no separator after the
		 * parent prefix. With query "lid:music/" (length 10), "lid:music/a.mp3" has its last '/'
		 * at 9 and is kept, while "lid:music/sub/b.mp3" has it at 13 and is skipped.
		 */
		public Collection<StorageNodeRecord> findImmediateChildStorageNodeRecords(
			final StorageNode parent) {
			String query="[unset]";
			interruptLock.lock();
			try {
				synchronized (syncBlock(RECORD_SN_PATH_TO_ID)) {
					final LibRootIndexKey indexKeys;
					try {
						indexKeys = lookupLibraryRootIndexKeys(parent);
						if (null == indexKeys) {
							LOG.warn(
								"Couldn't create " + LibRootIndexKey.class.getSimpleName() + " for " + parent + ". " +
									"" +
									"Will give up query.");
							return ImmutableList.of();
						}
						query = encodeKey(indexKeys.libKey, processParentPath(parent));
						Iterator<Map.Entry<String, String>> iterator = getTree(RECORD_SN_PATH_TO_ID).
							tailMap(query).entrySet().iterator();
						Map.Entry<String, String> entry = null;
						List<StorageNodeRecord> mapped = Lists.newArrayList();
						while (iterator.hasNext()) {
							entry = iterator.next();
							final String key = entry.getKey();
							// This test runs before the prefix test, so a deeper key outside the
							// prefix is skipped rather than ending the scan.
							if (key.lastIndexOf(File.separator) > query.length())
								continue; // entries that are in child dirs
							if (!key.startsWith(query)) {
								break;
							}
							String[] keyParts = decodeKey(key);

							mapped.add(new Function<StorageNodeRecord>() {
								@Override
								public StorageNodeRecord map(String[] split) {
									try {
										return new StorageNodeRecord(createNodeForKeyString(
											indexKeys.getLibValue(),
											split[1]));
									} catch (IOException e) {
										throw new RuntimeException("Failed to lookup value for " + split[0], e);
									}
								}
							}.map(keyParts));
						}
						return mapped;
					} catch (IOException e) {
						throw new RuntimeException("Failed to query for "+query+" in "+RECORD_SN_TO_TAGGED_RECORDS,e);
					}
				}
			} finally {
				interruptLock.unlock();
			}
		}

		/**
		 * Part 0 of each key is the tag id and part 1 the node id, both resolved back to names; a
		 * value dropped by the split becomes "".
		 */
		public Collection<TaggedRecord> findTaggedRecords(
			Predicate<TaggedRecord> instance) {
			return filter(RECORD_TAGGED_RECORDS, new Function<TaggedRecord>() {
				@Override public TaggedRecord map(String[] split) {
					try {
						TaggedRecordIndexKeys indexKeys = new TaggedRecordIndexKeys(split[0], split[1]);
						return createTaggedRecord(
							indexKeys.getLibValue(),
							indexKeys.getSnRelativePathValue(),
							indexKeys.getTagValue(),
							orEmptyString(split, 2));
					} catch (IOException e) {
						throw new RuntimeException("Failed to lookup value for "+split[0],e);
					}
				}
			}, instance);
		}

		/**
		 * Parts (tagId, value) give the prefix "tagId:value:", so only exact values match; in each
		 * key part 1 is the value and part 2 the node id.
		 */
		public Collection<TaggedRecord> lookup(final Tag tag, String namedExactly) {
			try {
				final String lookupKeyForTag = lookupKeyForTag(tag);
				if (null==lookupKeyForTag) return Collections.emptyList();
				return map(RECORD_TAG_VALUE_TO_TAGGED_RECORDS, new Function<TaggedRecord>() {
					@Override public TaggedRecord map(String[] split) {
						try {
							TaggedRecordIndexKeys indexKeys = new TaggedRecordIndexKeys(split[0], split[2]);
							return createTaggedRecord(
								indexKeys.getLibValue(),
								indexKeys.getSnRelativePathValue(),
								indexKeys.getTagValue(),
								split[1]);
						} catch (IOException e) {
							throw new RuntimeException("Failed to lookup value for "+split[0],e);
						}
					}
				}, lookupKeyForTag, namedExactly);
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for "+tag,e);
			}
		}

		/**
		 * Scans every value of the tag; an empty value sits between separators, as in "t1::n1", so
		 * it survives the split at index 1.
		 */
		public Collection<TaggedRecord> lookup(Tag tag) {
			try {
				final String lookupKeyForTag = lookupKeyForTag(tag);
				if (null==lookupKeyForTag) return Collections.emptyList();
				return map(RECORD_TAG_VALUE_TO_TAGGED_RECORDS, new Function<TaggedRecord>() {
					@Override public TaggedRecord map(String[] split) {
						try {
							TaggedRecordIndexKeys indexKeys = new TaggedRecordIndexKeys(
								orEmptyString(split,0),
								orEmptyString(split,2));
							return createTaggedRecord(
								indexKeys.getLibValue(),
								indexKeys.getSnRelativePathValue(),
								indexKeys.getTagValue(),
								split[1]);
						} catch (IOException e) {
							throw new RuntimeException("Failed to lookup value for "+split[0]);
						}
					}
				}, lookupKeyForTag);
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for "+tag,e);
			}
		}
		/**
		 * Returns an empty list for nodes isSnKnown rejects, since lookupIndexKeys would throw for
		 * them; keys are nodeId:tagId:value, so part 1 is the tag id and part 0 the node id.
		 */
		public Collection<TaggedRecord> lookup(StorageNode sn) {
			try {
				if (!isSnKnown(sn))
					return Collections.emptyList();
				final SnIndexKey snKeys = lookupIndexKeys(sn);
				return map(RECORD_SN_TO_TAGGED_RECORDS, new Function<TaggedRecord>() {
					@Override public TaggedRecord map(String[] split) {
						try {
							TaggedRecordIndexKeys indexKeys = new TaggedRecordIndexKeys(orEmptyString(split,1), orEmptyString(split,0));
							return createTaggedRecord(indexKeys.getLibValue(), indexKeys.getSnRelativePathValue(),
								indexKeys.getTagValue(), orEmptyString(split, 2));
						} catch (IOException e) {
							throw new RuntimeException("Failed to lookup value for "+split[0],e);
						}
					}
				},snKeys.snKey);
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for "+sn.getLibraryPath(),e);
			}
		}
        /**
         * Rebuilds each tag with Tag.valueOf from the stored Tag.toString text; the hash set is
         * sized from the map's count.
         */
        public Collection<Tag> allTags() {
        	interruptLock.lock();
			try {
				BTreeMap<String, String> index = getIndex(RECORD_TAG_NAME_TO_INDEX);
				Iterator<Map.Entry<String, String>> iterator = index.entrySet().iterator();
				Map.Entry<String, String> entry = null;
				Set<Tag> tagsToReturn=Sets.newHashSetWithExpectedSize(index.size());
				while (iterator.hasNext()) {
					entry = iterator.next();
					tagsToReturn.add(Tag.valueOf(entry.getKey()));
				}
				return tagsToReturn;
			} finally {
				interruptLock.unlock();
			}
        }
        /**
         * Node count comes from the tree size rather than from a scan.
         */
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
        /**
         * Skips start entries through the iterator, then copies at most length records.
         */
        public Collection<StorageNodeRecord> findStorageNodeRecords(int start, int length) {
	        return ImmutableList.copyOf(Iterators.limit(
		        findStorageNodeRecords(start),
		        length));

        }
        /**
         * The iterator reads entries lazily, so the actual reads happen as the caller iterates,
         * after this method has released interruptLock. The cursor counts every entry passed; with
         * start 2 the first two are skipped and the third is returned, so each call walks from the
         * first entry.
         */
        public Iterator<StorageNodeRecord> findStorageNodeRecords(final int start) {
			interruptLock.lock();
			AbstractIterator<StorageNodeRecord> records;
			try {
				synchronized (syncBlock(RECORD_SN_PATH_TO_ID)) {
					final Function<StorageNodeRecord> function = new Function<StorageNodeRecord>() {
						@Override public StorageNodeRecord map(String[] split) {
							try {
								return new StorageNodeRecord(createNodeForKeyString(new
									LibRootIndexKey(split[0]).getLibValue(),
									split[1]));
							} catch (IOException e) {
								throw new RuntimeException("Failed to lookup value for "+split[0],e);
							}
						}
					};
					final Iterator<Map.Entry<String, String>> iterator = getTree(RECORD_SN_PATH_TO_ID).entrySet()
						.iterator();
					records = new AbstractIterator<StorageNodeRecord>() {
						int cursor=0;
						protected StorageNodeRecord computeNext() {
							Map.Entry<String, String> entry = null;
							StorageNodeRecord result;
							String[] split;
							while (iterator.hasNext()) {
								entry = iterator.next();
								if (cursor++ < start)
									continue; // don't record any before start
								final String currentKey = entry.getKey();
								split = decodeKey(currentKey);
								result = function.map(split);
								return result;
							}
							return endOfData();
						}
					};
				}
			} finally {
				interruptLock.unlock();
			}
			return records;
		}
	}
	/**
	 * Ensures the parent path is appropriate for lookup based queries.
	 *
	 * @param parent node to return path for
	 * @return path of parent suffixed with File.separator
	 */
	private static  String processParentPath(StorageNode parent) {
		// For example "/music" becomes "/music/" and then "music/", matching the slash-free form
		// of stored path keys.
		final String fullParentPath = LangUtils.appendIfDoesntEndWith(
			parent.getLibraryRelativePath().toString(), File.separator);
		return removeLeadingSlash(fullParentPath);
	}
	private static String removeLeadingSlash(final String fullParentPath) {
		return StringUtils.removeStart(fullParentPath, "/");
	}


	/**
	 * Makes two reads, root path to id and then the encoded path key, returning false at the first
	 * one missing. Unlike most helpers, it does not take interruptLock itself.
	 */
	protected boolean isSnKnown(StorageNode sn) throws IOException {
		String libraryRootId = getIndex(RECORD_SN_ROOT_TO_INDEX).get(sn.getLibraryPath().toString());
		if (null==libraryRootId) {
			if (LOG.isDebugEnabled())
				LOG.debug("Lib root "+sn.getLibraryPath().toString()+" is unknown");
			return false;
		}
		if (null==getIndex(RECORD_SN_PATH_TO_ID).
			get(encodeKey(libraryRootId, removeLeadingSlash(sn.getLibraryRelativePath().getPath()))))
		{
			if (LOG.isDebugEnabled())
				LOG.debug("SN "+removeLeadingSlash(sn.getLibraryRelativePath().getPath())+" is unknown");
			return false;
		}
		return true;
	}

	/**
	 * Gives "" when the index is past the end or the entry is null, covering empty trailing parts
	 * that Pattern.split drops.
	 */
	private String orEmptyString(String[] split,int i) {
		return split.length>i?split[i]==null?"":split[i]:"";
	}

	private TaggedRecord createTaggedRecord(String nodeLib, String nodeRel, String tag, String value) {
		return new TaggedRecord(new TagFieldRecord(createNodeForKeyString(nodeLib, nodeRel), Tag.valueOf(tag)),value);
	}

	private StorageNode createNodeForKeyString(String library,String relative) {
		return snFactory.createNode(new File(library), new File(relative));
	}
	/**
	 * Same node-keyed scan as lookup(StorageNode), but trims the library path and tag name,
	 * mapping null to "".
	 */
	protected TaggedRecord[] findTaggedRecords(StorageNodeRecord snr) {
		final StorageNode sn = snr.getStorageNode();
		try {
			if (!isSnKnown(snr.getStorageNode())) return new TaggedRecord[0];
			final SnIndexKey snKeys = lookupIndexKeys(sn);
			return Iterables.toArray(map(RECORD_SN_TO_TAGGED_RECORDS, new Function<TaggedRecord>() {
				@Override public TaggedRecord map(String[] split) {
					try {
						final TaggedRecordIndexKeys indexKeys = new TaggedRecordIndexKeys(split[1], split[0]);
						return createTaggedRecord(StringUtils.trimToEmpty(indexKeys.getLibValue()),
							indexKeys.getSnRelativePathValue(),
							StringUtils.trimToEmpty(indexKeys.getTagValue()), orEmptyString(split, 2));
					} catch (IOException e) {
						throw new RuntimeException("Failed to lookup value for "+split[0]);
					}
				}
			}, snKeys.snKey), TaggedRecord.class);
		} catch (IOException e) {
			throw new RuntimeException("Failed to lookup key for "+sn.getLibraryPath(),e);
		}
	}

	/**
	 * Base state is cleared first, then each named tree is deleted, checking for interruption
	 * before every delete; an InterruptedException stops it with later trees still present and
	 * nothing committed. The tree cache is emptied so later getTree calls create fresh trees, then
	 * the deletions are committed.
	 */
	@Override public void clear() throws InterruptedException {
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
			synchronized (treeCache) {
				treeCache.clear();
			}
			db.commit();
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Commits any counted changes, then commits and closes the database only on the first call, so
	 * a second close does not touch a closed db. The delayed committer is cancelled after the lock
	 * is released and its executor is shut down.
	 */
	@Override
	protected void close() {
		super.close();
		interruptLock.lock();
		try {
			if (modificationCount > 0) {
				db.commit();
				modificationCount=0;
			}
			if (!isClosed) {
				db.commit();
				db.close();
			}
			isClosed = true;
		} finally {
			interruptLock.unlock();
		}
		if (null!=delayedCommitter)
			delayedCommitter.cancel(false);
		delayedCommitterService.shutdownNow();
	}

	private void deleteIfExists(String record) throws InterruptedException {
		checkInterrupt();
		db.delete(record);
	}

	/**
	 * Commits at once and resets the count, then cancels any pending delayed commit and schedules
	 * a new one ten seconds out.
	 */
	protected void postModification() {
		interruptLock.lock();
		try {
			db.commit();
			modificationCount = 0;
			LOG.debug("Committed");
			if (null != delayedCommitter)
				delayedCommitter.cancel(false);
			scheduleDelayedCommitter();
		} finally {
			interruptLock.unlock();
		}
	}
	/**
	 * Adds the given count and commits once the total reaches 25. For example 10 and then 10 reach
	 * 20 without a commit; a further 10 reaches 30, which commits and resets to 0. Either way a
	 * delayed commit is scheduled if none is pending, so uncommitted changes are written within
	 * about ten seconds.
	 */
	protected void duringModification(int updateCounter) {
		interruptLock.lock();
		try {
			modificationCount += updateCounter;
			/** commit every MODIFICATIONS_BEFORE_COMMIT updates */
			if (modificationCount>= MODIFICATIONS_BEFORE_COMMIT) {
				db.commit();
				modificationCount = 0;
				LOG.debug("Committed");
				if (null != delayedCommitter)
					delayedCommitter.cancel(false);
				scheduleDelayedCommitter();
			} else {
				scheduleDelayedCommitter();
			}
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Schedules only when no commit task is pending, so repeated calls do not postpone the pending
	 * one; a cancelled future counts as done, so a new task is scheduled after a cancel.
	 */
	protected void scheduleDelayedCommitter() {
		synchronized (delayedCommitterService) {
			if (delayedCommitter == null || delayedCommitter.isDone()) {
				LOG.debug("Scheduling delayed commit");
				delayedCommitter = delayedCommitterService.
					schedule(COMMITTER_RUNNABLE, DELAYED_COMMITTER_DELAY_SECONDS, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * Runs on the single daemon thread of delayedCommitterService and commits only if counted
	 * changes remain, so a run after a recent commit does nothing.
	 */
	private final class RecordManagerCommit extends CatchThrowableRunnable {

		@Override protected void doRun() throws IOException {
			LOG.debug("Running delayed commit, modification count = "+modificationCount);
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

	/**
	 * Dump details about this tagstore to the specified writer.
	 *
	 * @param writer write to dump to
	 * @throws IOException if there is a problem writing to writer
	 */
	public void dump(Writer writer) throws IOException {
		// Writes a timestamped header and then each table in turn; the two reverse id maps for
		// roots and tags are not written.
		writer.write(getClass().getName()+" @ "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date())+"\n");
		dumpTable(writer,RECORD_SN_PATH_TO_ID);
		dumpTable(writer,RECORD_SN_ID_TO_PATH);
		dumpTable(writer,RECORD_SN_TO_TAGGED_RECORDS);
		dumpTable(writer,RECORD_TAGGED_RECORDS);
		dumpTable(writer,RECORD_TAG_VALUE_TO_TAGGED_RECORDS);
		dumpTable(writer,RECORD_SN_ROOT_TO_INDEX);
		dumpTable(writer,RECORD_TAG_NAME_TO_INDEX);
	}
	/**
	 * Writes one line per entry; the tagged-record trees store empty values, so their lines end in
	 * ':'.
	 */
	private void dumpTable(Writer writer,String table) throws IOException {
		writer.write(table+" {\n");
		synchronized (syncBlock(table)) {
			try {
				final BTreeMap<String, String> tree = getTree(table);
				final Iterator<Map.Entry<String, String>> iterator = tree.entrySet().iterator();
				Map.Entry<String, String> entry = null;
				while (iterator.hasNext()) {
					entry = iterator.next();
					Object value = entry.getValue();
					writer.write("\t" + entry.getKey() + (value!=null?":"+value:"") + "\n");
				}
			} catch (IOException e) {
				final String msg = "While dumping "+table+" experienced an error reading data";
				writer.write(msg+"\n"+ ExceptionUtils.getStackTrace(e));
				LOG.error(msg, e);
			}
		}
		writer.write("}\n");
	}

	/**
	 * Copies the database file as it is on disk, with no commit beforehand.
	 */
	public void dump(OutputStream outputStream) throws IOException {
		try (InputStream inputStream = FileUtils.openInputStream(dbFile)) {
			IOUtils.copy(inputStream, outputStream);
		}
	}

	/**
	 * Commits first so the files on disk hold all changes, then copies each database file to the
	 * target name, keeping only the last extension. For example a file "tags.t" copied to target
	 * "copy" becomes "copy.t", and a file with no extension becomes "copy". The copy is opened as
	 * a new index with caching disabled.
	 */
	public TagIndex clone(File targetFile) throws IOException {
		interruptLock.lock();
		try {
			db.commit();
			for (File file: MapDbUtils.getActualDbFiles(dbFile)) {
				final String extension = FilenameUtils.getExtension(file.getName());
				FileUtils.copyFile(file, new File(targetFile.getParentFile(), targetFile.getName()+(extension.isEmpty()?"":"."+extension)));
			}
			return new MapDbTagIndex(targetFile,getCommandFactory(),snFactory,DBMaker.newFileDB(targetFile)
				.cacheDisable());
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Holds interruptLock until interruptEnd, blocking other threads from any method that takes
	 * it. The lock is reentrant, so the calling thread can still use the index, and interruptEnd
	 * must run on that same thread or ReentrantLock throws IllegalMonitorStateException.
	 */
	@Override public void interruptBegin() {
		interruptLock.lock();
	}

	@Override public void interruptEnd() {
		interruptLock.unlock();
	}

	/**
	 * Thread.interrupted also clears the thread's interrupt flag.
	 */
	private void checkInterrupt() throws InterruptedException {
		if (Thread.interrupted()) throw new InterruptedException();
	}

	/**
	 * Turns the parts of one decoded key into a result object for map, mapStartsWith and filter.
	 */
	private interface Function<T> {
		T map(String[] split);
	}
}

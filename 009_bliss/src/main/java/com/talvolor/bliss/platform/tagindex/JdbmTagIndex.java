/*
 * Keeps a tag index in a JDBM record-manager file as named B-trees with string keys. Library roots
 * and tag names get random UUID ids, stored in both directions. Each storage node's
 * "libraryId:relativePath" key maps both ways to its own UUID. A tagged record is stored only as a
 * composite key in up to three key-only trees: tag-node-value, tag-value-node and node-tag-value.
 * Queries browse from a key prefix in sorted order, then decode the parts and resolve the ids back
 * to paths and names. Writes are counted and committed every tenth modification, or by a delayed
 * task ten seconds after scheduling; close commits and shuts that task down.
 */
package com.talvolor.bliss.platform.tagindex;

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
import com.talvolor.bliss.platform2.WorkingFiles;
import com.talvolor.bliss.platform2.WorkingFilesBuilder;
import com.talvolor.util.CatchThrowableRunnable;
import com.talvolor.util.LangUtils;
import com.talvolor.util.ThreadFactories;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.btree.BTree;
import jdbm.helper.Serializer;
import jdbm.helper.StringComparator;
import jdbm.helper.StringSerializer;
import jdbm.helper.Tuple;
import jdbm.helper.TupleBrowser;
import jdbm.helper.compression.LeadingValueCompressionProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Supplies the JDBM-backed parts of TabledTagIndex: adding and removing storage-node records, a
 * tag data class that writes and deletes composite keys, and a contents view that answers queries
 * by browsing the trees.
 */
public class JdbmTagIndex extends TabledTagIndex {

	/**
	 * encodeKey doubles this backslash and puts it before each separator found inside a part. That
	 * way a part containing ':' stays a single part when decodeKey splits the key; for example,
	 * part "a:b" is stored as "a\:b".
	 */
	private static final String ESCAPE_CHAR = "\\";
	
	/**
	 * Value serializer for trees whose information lives entirely in the key. serialize writes a
	 * zero-length byte array and deserialize returns an empty string whatever bytes it is given,
	 * so a present key reads back as "" rather than null.
	 */
	private static class EmptyValueSerializer implements Serializer<String> {
		
		public String deserialize(byte[] serialized) throws IOException {
			return "";
		}

		public byte[] serialize(String obj) throws IOException {
			return "".getBytes();
		}

	}
	
   private static final Logger LOG = Logger.getLogger(JdbmTagIndex.class);

	/**
	 * Each tree's record id is registered in the record manager under one of these names, and
	 * getTree and getIndex find the trees again by them. This pair maps a library root path to its
	 * id and back.
	 */
	private static final String RECORD_SN_ROOT_TO_INDEX = "snRootToIndex";
	private static final String RECORD_INDEX_TO_SN_ROOT = "indexToSnRoot";
	/**
	 * Path key "libId:relativePath" to storage-node UUID, and UUID back to path key.
	 */
	private static final String RECORD_SN_PATH_TO_ID = "storageNodeIds";
	private static final String RECORD_SN_ID_TO_PATH = "storageNodes";
	/**
	 * The three orderings of a tagged record, all key-only: tag-node-value, tag-value-node,
	 * node-tag-value.
	 */
	private static final String RECORD_TAGGED_RECORDS = "taggedRecords";
	private static final String RECORD_TAG_VALUE_TO_TAGGED_RECORDS = "tagValueToTaggedRecords";
	private static final String RECORD_SN_TO_TAGGED_RECORDS = "snToTaggedRecords";
	/**
	 * Tag name (Tag.toString()) to tag id, and id back to name.
	 */
	private static final String RECORD_TAG_NAME_TO_INDEX = "tagToIndex";
	private static final String RECORD_INDEX_TO_TAG_NAME = "indexToTag";

	/**
	 * Joins the encoded parts of a composite key. map adds one more after the query so that only
	 * whole parts match: prefix "T1:" excludes "T12:...".
	 */
	private static final String KEY_SEPARATOR = ":";

	/**
	 * Threshold in postModification: the tenth counted modification commits at once instead of
	 * waiting for the delayed committer.
	 */
	private static final int MODIFICATIONS_BEFORE_COMMIT = 10;
	
	/**
	 * Modifications since the last commit. postModification and the delayed committer change it
	 * while holding this instance's monitor, and every commit path sets it back to 0.
	 */
	private int modificationCount = 0;
	
   /**
    * Created once in the constructor. Every tree, named-object lookup, commit and delete goes
    * through it.
    */
   private RecordManager recordManager;
   
   /**
    * createNodeForKeyString uses this to rebuild StorageNode objects from the stored library and
    * relative path strings.
    */
   private final StorageNodeFactory snFactory;
	
   /**
    * Named trees are cached locally with soft references; a collected tree
    * is simply reloaded from the record manager when it is required again.
    */
   private Map<String,BTree> treeCache = new MapMaker().concurrencyLevel(25).softValues().initialCapacity(4).makeMap();
   
   /**
    * The path given to the record manager; dump(OutputStream) copies the bytes of this file.
    */
   private final File dbFile;

   /**
    * Set by close, so that a second close neither commits nor closes the record manager again.
    */
   private boolean isClosed;

	/**
	 * A single-thread scheduler that runs COMMITTER_RUNNABLE. Its thread name is the class name
	 * followed by "-delayedCommiter".
	 */
	private final ScheduledExecutorService delayedCommitterService = 
	   Executors.newScheduledThreadPool(1,ThreadFactories.daemonWithNameFormat(new StringBuilder(getClass().getSimpleName()).append("-delayedCommiter").toString()));
	
	/**
	 * The pending delayed commit, if any. scheduleDelayedCommitter replaces it only when it is
	 * null or done, so that method never queues a second one alongside a live one.
	 */
	private ScheduledFuture delayedCommitter = null;
	
	private static final int DELAYED_COMMITTER_DELAY_SECONDS = 10;

	/**
	 * One instance, reused for every scheduled delayed commit.
	 */
	private final RecordManagerCommit COMMITTER_RUNNABLE = new RecordManagerCommit();

   /**
    * Opens or creates the record manager at the file's absolute path, with the options in the
    * properties below. An IOException becomes a RuntimeException, so a failed open makes
    * construction throw.
    */
   private JdbmTagIndex(
         final File dbFile, 
         final UpdateInMemoryTagstoreWithStorageNodeCommandFactory commandFactory, 
         final StorageNodeFactory snFactory) {
      super(commandFactory);
      this.snFactory = snFactory;
      this.dbFile = dbFile;
      try {
         Properties props = new Properties();
         props.setProperty("jdbm.disableTransactions", "TRUE");
         recordManager = RecordManagerFactory.createRecordManager(dbFile.getAbsolutePath(),props);
      } catch (IOException e) {
         throw new RuntimeException("Failed to initialise JDBM " +TagIndex.class.getSimpleName(),e);
      }
   }
   
   /**
    * Takes the database file from the given working files; createFresh passes unique ones built
    * for a version.
    */
   public static JdbmTagIndex create(
         final WorkingFiles workingFiles, 
         final UpdateInMemoryTagstoreWithStorageNodeCommandFactory commandFactory, 
         final StorageNodeFactory snFactory) {
      final File dbFile = workingFiles.tagIndexFile();
      return new JdbmTagIndex(dbFile, commandFactory, snFactory);
   }
   
   /**
    * Creates an instance using fresh, unique working files for the given version.
    */
   public static JdbmTagIndex createFresh(
         final UpdateInMemoryTagstoreWithStorageNodeCommandFactory commandFactory, 
         final StorageNodeFactory snFactory, 
			final Version version) {
      return create (new WorkingFilesBuilder().forVersion(version).ensureUnique().build(),commandFactory,snFactory);
   }
   
	/**
	 * Registers a storage node. The library root gets an id, created the first time it is seen.
	 * The node's path key maps to a random UUID, and the reverse entry from UUID to path key is
	 * rewritten on every call. Adding the same node twice keeps its first UUID.
	 */
	@Override
   protected void add(StorageNodeRecord snr) throws IOException {
		final StorageNode storageNode = snr.getStorageNode();
		final LibRootIndexKey indexKeys;
      // createIndexId would also return an existing id; this check only chooses between creating
      // the id and reading it.
      if (getIndex(RECORD_SN_ROOT_TO_INDEX).find(storageNode.getLibraryPath().toString())==null) {
		   indexKeys = new LibRootIndexKey(createIndexId(getIndex(RECORD_SN_ROOT_TO_INDEX), 
					getIndex(RECORD_INDEX_TO_SN_ROOT), storageNode.getLibraryPath().toString()));
		} else {
			indexKeys = lookupLibraryRootIndexKeys(storageNode);
		}
	
		// With library id "L1" and relative path "a/b" the key is "L1:a/b". A colon in the path is
		// escaped, so "c:x" is stored as "c\:x".
		final String snPathKey = encodeKey(indexKeys.libKey,storageNode.getLibraryRelativePath().getPath());
		String snId = (String)getIndex(RECORD_SN_PATH_TO_ID).find(snPathKey);
		if (snId==null) {
			snId = UUID.randomUUID().toString();
			getIndex(RECORD_SN_PATH_TO_ID).insert(snPathKey, snId, true);
         if (LOG.isDebugEnabled()) LOG.debug("Inserted " + RECORD_SN_PATH_TO_ID + " "  + snPathKey+":" + snId);
		}
	
		// Inserted with replace on, so the reverse entry always matches the forward one, even when
		// the UUID already existed.
		getIndex(RECORD_SN_ID_TO_PATH).insert(snId, snPathKey, true);
      if (LOG.isDebugEnabled()) LOG.debug("Inserted " + RECORD_SN_ID_TO_PATH + " "  + snId+":" + snPathKey);
   }

   /**
    * Tree for a key-only table. A name with no stored tree is created here with the empty-value
    * serializer, except the path-to-id table, which holds values and is always taken from getIndex.
    * Later calls for the same name get the cached instance, whichever of getTree or
    * getIndex loaded it.
    */
   private BTree getTree(final String id) throws IOException {
      if (RECORD_SN_PATH_TO_ID.equals(id)) return getIndex(id);
      // Who cares if often missed before calling synchronized, this should reduce some lock contention
      if (treeCache.containsKey(id)) return treeCache.get(id);
	   synchronized(treeCache) {
	      if (treeCache.containsKey(id)) return treeCache.get(id);
			// A record id of 0 means nothing is registered under the name yet. In that case a new
			// tree is created and its record id registered under the name.
			final long snpToSnId = recordManager.getNamedObject(id);
			final BTree tree;
			if (snpToSnId!=0) {
			    tree = BTree.load(recordManager, snpToSnId);
			} else {
			    // Keys use the string serializer and values the empty-value serializer.
			    // Leading-value key compression fits here, because neighbouring composite keys
			    // share their leading id parts.
			    tree = BTree.createInstance(recordManager, new StringComparator(),new StringSerializer(),new EmptyValueSerializer());
			    recordManager.setNamedObject(id, tree.getRecid());
			    tree.setKeyCompressionProvider(LeadingValueCompressionProvider.STRING);
			}
			treeCache.put(id,tree);
			return tree;
		}
   }
   
   /**
    * Uses the same check, lock and re-check load-or-create as getTree. New trees here get a string
    * value serializer, so the stored values (UUIDs, paths, names) read back as strings. Used for
    * the two-way id tables.
    */
   private BTree<String,String> getIndex(final String id) throws IOException {
      // Who cares if often missed before calling synchronized, this should reduce some lock contention
      if (treeCache.containsKey(id)) return treeCache.get(id);
      synchronized(treeCache) {
         if (treeCache.containsKey(id)) return treeCache.get(id);
         // A record id of 0 means no tree is registered under this name.
         final long snpToSnId = recordManager.getNamedObject(id);
         final BTree tree;
         if (snpToSnId!=0) {
             tree = BTree.load(recordManager, snpToSnId);
         } else {
             tree = BTree.createInstance(recordManager, new StringComparator());
             recordManager.setNamedObject(id, tree.getRecid());
             tree.setKeyCompressionProvider(LeadingValueCompressionProvider.STRING);
             tree.setValueSerializer(StringSerializer.INSTANCE);
         }
         treeCache.put(id,tree);
         return tree;
      }
   }

	@Override
	protected TabledTagIndexData createTagIndexData() {
		// Each call returns a new data object. All of them write to this index's shared trees.
		return new JdbmTagStoreDataImpl();
	}

	/**
	 * Rebuilds the tag-node-value key in the order addMultiDirectionalTagRecords wrote it, and
	 * removes it. Returns "" when the key was present and null when it was absent.
	 * removeMultiDirectional uses that result to decide whether anything was deleted.
	 */
	private Serializable removeFromTaggedRecords(TagFieldRecord tfr,
			TaggedRecord record) throws IOException {
		final StorageNode sn = tfr.getStorageNode();
		// These lookups resolve ids without creating them. If the tag, library or node has no id,
		// they throw NullPointerException from the key constructors or from encodeKey.
		final TaggedRecordIndexKeys indexKeys = lookupIndexKeys(record);
		final SnIndexKey snIndexKeys = lookupIndexKeys(sn);
		final String encodeKey = encodeKey(indexKeys.tagKey,snIndexKeys.snKey,record.getTagValue());
		final Serializable removed = getTree(RECORD_TAGGED_RECORDS).remove(encodeKey);
		if (removed==null) {
        LOG.warn("Didn't find " + RECORD_TAGGED_RECORDS + " with " +encodeKey);
		} else {
         if (LOG.isDebugEnabled()) LOG.debug("Removed " + RECORD_TAGGED_RECORDS + " with " +encodeKey + ": " + removed);
		}
		return removed;
	}


	/**
	 * Holds a library-root id. getLibValue maps it back to the library path through the id-to-root
	 * table, and returns null if the id is not there.
	 */
	private abstract class BaseIndexKey {
		final String libKey;

		public BaseIndexKey(final String libKey) {
			if (libKey==null) throw new NullPointerException("Null libKey is not allowed");
			this.libKey = libKey;
		}
		
		public String getLibValue() throws IOException {
			return (String)getIndex(RECORD_INDEX_TO_SN_ROOT).find(libKey);
		}
		
	}
	
	private class TaggedIndexKeys extends BaseIndexKey {

		final String tagKey;
		
		public TaggedIndexKeys(final String tagKey, final String libKey) {
			super(libKey);
			if (tagKey==null) throw new NullPointerException("Null tagKey is not allowed");
			this.tagKey = tagKey;
		}

		public String getTagValue() throws IOException {
			return (String) getIndex(RECORD_INDEX_TO_TAG_NAME).find(tagKey);
		}

	}
	
	/**
	 * Holds a storage-node UUID. Both getters read its path key from the id-to-path table and
	 * split it: "L1:a/b" yields the library path for "L1" and the relative path "a/b". For an
	 * unknown UUID, find gives null and decodeKey throws NullPointerException.
	 */
	private class StorageNodeIndexKeys {
		
		final String snKey;
		
		public StorageNodeIndexKeys(final String snKey) {
			if (snKey==null) throw new NullPointerException("Null snKey is not allowed");
			this.snKey = snKey;
		}


		public String getLibValue() throws IOException {
			final String snValue = (String) (String)getIndex(RECORD_SN_ID_TO_PATH).find(snKey);
			return new LibRootIndexKey(decodeKey(snValue)[0]).getLibValue();
		}

		public String getSnRelativePathValue() throws IOException {
			final String snValue = (String) (String)getIndex(RECORD_SN_ID_TO_PATH).find(snKey);
			return decodeKey(snValue)[1];
		}
		
	}	

	/**
	 * A node UUID plus a tag id. Together with the value part of a key, this is enough to rebuild
	 * a TaggedRecord.
	 */
	private class TaggedRecordIndexKeys extends StorageNodeIndexKeys {
	
		final String tagKey;
		
		public TaggedRecordIndexKeys(final String tagKey, final String snKey) {
			super(snKey);
			if (tagKey==null) throw new NullPointerException("Null tagKey is not allowed");
			this.tagKey = tagKey;
		}

		public String getTagValue() throws IOException {
			return (String) getIndex(RECORD_INDEX_TO_TAG_NAME).find(tagKey);
		}

	}
	
	/**
	 * Wraps a library-root id only; getLibValue resolves it.
	 */
	private class LibRootIndexKey extends BaseIndexKey {

		public LibRootIndexKey(String libKey) {
			super(libKey);
		}
		
	}

	/**
	 * A node UUID together with its library id, as resolved by lookupIndexKeys(StorageNode).
	 */
	private class SnIndexKey extends BaseIndexKey {
		final String snKey;
		public SnIndexKey(final String snKey, final String libKey) {
			super(libKey);
			if (snKey==null) throw new NullPointerException("Null snKey is not allowed");
			this.snKey = snKey;
		}
	}
	
	/**
	 * Returns the tag's id from the name-to-id table, keyed by Tag.toString(), or null if the tag
	 * was never registered. It never creates an id.
	 */
	private String lookupKeyForTag(final Tag tag) throws IOException {
		return getIndexId(getIndex(RECORD_TAG_NAME_TO_INDEX), getIndex(RECORD_INDEX_TO_TAG_NAME), tag.toString());
	}
	
	private TaggedRecordIndexKeys lookupIndexKeys(TaggedRecord record) throws IOException {
		return lookupIndexKeys(record.getTagFieldRecord());
	}

	/**
	 * Read-only. It resolves the library id first, then the node UUID through the
	 * "libId:relativePath" key, and then the tag id.
	 */
	private TaggedRecordIndexKeys lookupIndexKeys(TagFieldRecord record)
			throws IOException {
		final StorageNode sn = record.getStorageNode();
		final String libKey = getIndexId(getIndex(RECORD_SN_ROOT_TO_INDEX), getIndex(RECORD_INDEX_TO_SN_ROOT), sn.getLibraryPath().toString());
		return new TaggedRecordIndexKeys(
				lookupKeyForTag(record.getTag()),
		      getIndexId(getIndex(RECORD_SN_PATH_TO_ID), getIndex(RECORD_SN_ID_TO_PATH), encodeKey(libKey,sn.getLibraryRelativePath().getPath()))
		);
	}

	/**
	 * Throws NullPointerException from the LibRootIndexKey constructor if the library root has no
	 * id.
	 */
	private LibRootIndexKey lookupLibraryRootIndexKeys(StorageNode sn)
			throws IOException {
			return new LibRootIndexKey (getIndexId(getIndex(RECORD_SN_ROOT_TO_INDEX), getIndex(RECORD_INDEX_TO_SN_ROOT), sn.getLibraryPath().toString()));
	}
	
	/**
	 * Same resolution as the TagFieldRecord overload without the tag, keeping the library id as
	 * well.
	 */
	private SnIndexKey lookupIndexKeys(StorageNode sn) throws IOException {
		final String libKey = getIndexId(getIndex(RECORD_SN_ROOT_TO_INDEX), getIndex(RECORD_INDEX_TO_SN_ROOT), sn.getLibraryPath().toString());
		return new SnIndexKey (
		   getIndexId(getIndex(RECORD_SN_PATH_TO_ID), getIndex(RECORD_SN_ID_TO_PATH), encodeKey(libKey,sn.getLibraryRelativePath().getPath())),
		   libKey);
	}
	
   /**
    * The contents object holds no data of its own. Each query reads the live trees at call time,
    * so it sees writes made after the contents object was created.
    */
   public <Element> TagStoreQueryResults<Element> retrieve(final TagStoreQuery<Element> query) {
      return query.execute(createTagStoreSnapshot());
   }
   
	/**
	 * Backslashes are escaped before separators. In the other order, the backslash added for a
	 * colon would be doubled as well. Parts "a:b" and "c\d" give "a\:b:c\\d". No parts gives an
	 * empty string, and a null part throws NullPointerException.
	 */
	private String encodeKey(final Object... parts) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			final Object object = parts[i];
			if (i>0) buffer.append(KEY_SEPARATOR);
			buffer.append(object.toString().replace(ESCAPE_CHAR, ESCAPE_CHAR+ESCAPE_CHAR).replace(KEY_SEPARATOR, ESCAPE_CHAR+KEY_SEPARATOR));
		}
		return buffer.toString();
	}

	/**
	 * Gets the lookup identifier for {@code value}.
	 * @return the identifier, or {@code null} if {@code value} has none
	 */
	private String getIndexId(
	      final BTree<String,String> valueToIndex, 
	      final BTree<String,String> indexToValue, 
	      final String value) throws IOException {
			final String valueToIndexId;
			valueToIndexId = valueToIndex.find(value);
			return valueToIndexId;
	}

	/**
	 * Gets the lookup identifier for {@code value}, creating and storing it
	 * in both directions if it doesn't exist yet.
	 */
	private String createIndexId(
	      final BTree<String,String> valueToIndex, 
	      final BTree<String,String> indexToValue, 
	      final String value) throws IOException {
			String valueToIndexId;
			valueToIndexId = valueToIndex.find(value);
			if (valueToIndexId==null) {
				// Ids are random UUIDs, so they are only meaningful inside this file; the same
				// value gets different ids in two new files.
				valueToIndexId = UUID.randomUUID().toString();
				valueToIndex.insert(value, valueToIndexId, true);
            if (LOG.isDebugEnabled()) LOG.debug("Inserted index ID " + value+":" + valueToIndexId);
				
				indexToValue.insert(valueToIndexId, value, true);
            if (LOG.isDebugEnabled()) LOG.debug("Inserted index ID " + valueToIndexId+":" + value);
			}
			
			return valueToIndexId;
	}

	/**
	 * Splits an encoded key into its parts and unescapes each part.
	 */
	private String[] decodeKey(String key) {
		// Split only on separators not escaped by an odd number of backslashes
		final String[] split = key.split("(?<=(?<!\\\\)(?:\\\\\\\\){0,10}):");
		return Iterables.toArray(Lists.transform(Lists.newArrayList(split), new com.google.common.base.Function<String, String>() {
			public String apply(String from) {
				// Undoes encodeKey part by part: a doubled backslash becomes one, then
				// backslash-colon becomes a colon. For example, "a\:b" becomes "a:b".
				return from.replace("\\\\", "\\").replaceAll("\\\\:", ":");
			}
		}),String.class);
	}

   /**
    * Removes only the node's two-way path and UUID entries. The three tagged-record trees are not
    * touched here.
    */
   @Override
   protected void remove(StorageNodeRecord snr) {
      final StorageNode storageNode = snr.getStorageNode();
      try {
         // Only storage nodes which were actually indexed can be removed.
         if (!isSnKnown(storageNode)) return;
         final SnIndexKey indexKeys = lookupIndexKeys(storageNode);
         // A UUID string contains neither ':' nor '\', so encoding it as a single part leaves it
         // unchanged.
         final String encodeKey = encodeKey(indexKeys.snKey);
         if (getIndex(RECORD_SN_ID_TO_PATH).find(encodeKey)!=null) {
            String remove = (String)getIndex(RECORD_SN_ID_TO_PATH).remove(encodeKey);
            if (remove!=null) if (LOG.isDebugEnabled()) LOG.debug("Removed from " + RECORD_SN_ID_TO_PATH + " " +encodeKey);
            // The removed value is the node's path key, which is also the key of its entry in the
            // forward table.
            if ((remove!=null) && getIndex(RECORD_SN_PATH_TO_ID).remove(remove)!=null) {
               if (LOG.isDebugEnabled()) LOG.debug("Removed from " + RECORD_SN_PATH_TO_ID + " " +remove);
            }
         } else {
            LOG.warn("Removing " +storageNode + " but had no record of it");
         }
      } catch (IOException e) {
         throw new RuntimeException("Failed to remove " + snr.getStorageNode());
      }
   }

	/**
	 * Same as removeFromTaggedRecords, but with the tag-value-node ordering that lookup(Tag,
	 * String) browses. Returns "" if the key was present and null if it was not.
	 */
	private Serializable removeFromTaggedValueToTaggedRecords(TagFieldRecord tfr,
			final TaggedRecord record) throws IOException {
		final TaggedRecordIndexKeys trIndexKeys = lookupIndexKeys(record);
		final String encodeKey = encodeKey(trIndexKeys.tagKey,record.getTagValue(),trIndexKeys.snKey);
		final Serializable removed = getTree(RECORD_TAG_VALUE_TO_TAGGED_RECORDS).remove(encodeKey);
		if (removed==null) {
            		   LOG.warn("Didn't find " + RECORD_TAG_VALUE_TO_TAGGED_RECORDS + " with " + encodeKey);
		} else {
         if (LOG.isDebugEnabled()) LOG.debug("Removed " + RECORD_TAG_VALUE_TO_TAGGED_RECORDS + " with " + encodeKey + ": " + removed);
		}
		return removed;
	}

	/**
	 * Removes the node-tag-value key. The result is only logged; a missing key produces a warning,
	 * not an error.
	 */
	private void removeFromStorageNodeToTaggedRecords(TaggedRecord record) throws IOException {
		final TagFieldRecord tfr = record.getTagFieldRecord();
		final TaggedRecordIndexKeys trIndexKeys = lookupIndexKeys(record);
		final String encodeKey = encodeKey(lookupIndexKeys(tfr.getStorageNode()).snKey,trIndexKeys.tagKey,record.getTagValue());
		final Serializable removed = getTree(RECORD_SN_TO_TAGGED_RECORDS).remove(encodeKey);
		if (removed==null) {
            		   LOG.warn("Didn't find " + RECORD_SN_TO_TAGGED_RECORDS + " with " + encodeKey);
		} else {
         if (LOG.isDebugEnabled()) LOG.debug("Removed " + RECORD_SN_TO_TAGGED_RECORDS + " with " + encodeKey + ": " + removed);
		}
	}

	/**
	 * The base class decides when each of these methods runs. Multi-directional records are
	 * written to all three orderings. Uni-directional records go only into node-tag-value, so
	 * lookup(StorageNode) can reach them but the tag lookups cannot.
	 */
	class JdbmTagStoreDataImpl extends AbstractTabledTagIndexData {

		/**
		 * Writes nothing to the trees. A tag field record exists in storage only as parts of
		 * tagged-record keys.
		 */
		public TagFieldRecord addTagFieldRecord(StorageNodeRecord storageNodeRecord, Tag tag) {
			return new TagFieldRecord(storageNodeRecord.getStorageNode(),tag);
		}

		@Override
		protected void deleteMultiDirectionalRecords(TagFieldRecord tfr,
			TaggedRecord record) {
			try {
				removeFromTaggedRecords(tfr, record);
				removeFromTaggedValueToTaggedRecords(tfr, record);
				removeFromStorageNodeToTaggedRecords(record);
			} catch (IOException e) {
				throw new RuntimeException("Failed to remove " + record,e);
			}
		}
	
		@Override
		protected void deleteUniDirectionalRecords(TagFieldRecord tfr, TaggedRecord record) {
			try {
				removeFromStorageNodeToTaggedRecords(record);
			} catch (IOException e) {
				throw new RuntimeException("Failed to remove " + record,e);
			}
		}
	
		protected void addMultiDirectionalTagRecords(final TagFieldRecord tfr,
				final TaggedRecord record) {
			try {
				// The tag id must exist before lookupIndexKeys, which throws on a missing tag id.
				// The storage node must already have been registered by add.
				createTagIndexIdIfReqd(tfr,tfr.getTag());
				final StorageNode sn = tfr.getStorageNode();
				final TaggedRecordIndexKeys indexKeys = lookupIndexKeys(record);
				final SnIndexKey snIndexKeys = lookupIndexKeys(sn);
		
				// Register record
				final String tagRecordKey = encodeKey(indexKeys.tagKey,snIndexKeys.snKey,record.getTagValue());
				// The empty-value serializer stores no bytes for this value; the key carries the
				// whole record.
				final String emptyDeletedValue = "";
				getTree(RECORD_TAGGED_RECORDS).insert(tagRecordKey, emptyDeletedValue, true);
				if (LOG.isDebugEnabled()) LOG.debug("Inserted into " + RECORD_TAGGED_RECORDS + " "  + tagRecordKey);
		
				// Putting the value before the node lets lookup(Tag, String) find every node with
				// a given value as one run of keys sharing a prefix.
				final String tagValueRecordKey = encodeKey(indexKeys.tagKey,record.getTagValue(),snIndexKeys.snKey);
				getTree(RECORD_TAG_VALUE_TO_TAGGED_RECORDS).insert(tagValueRecordKey, emptyDeletedValue, true);
				if (LOG.isDebugEnabled()) LOG.debug("Inserted into " + RECORD_TAG_VALUE_TO_TAGGED_RECORDS + " "  + tagValueRecordKey);
		
				addStorageToTagRecord(record, indexKeys, snIndexKeys);
			} catch (IOException e) {
				throw new RuntimeException("Failed to add " + record, e);
			}
		}

		protected void addUniDirectionalTagRecords(final TagFieldRecord tfr,
				final TaggedRecord record) {
			try {
				createTagIndexIdIfReqd(tfr,tfr.getTag());
				addStorageToTagRecord(record, lookupIndexKeys(record), lookupIndexKeys(tfr.getStorageNode()));
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup index keys for " + record,e);
			}
		}

		/**
		 * Checks before creating. createIndexId would find an existing id anyway, but this check
		 * skips that lookup.
		 */
		protected void createTagIndexIdIfReqd(TagFieldRecord tfr, Tag tag) throws IOException {
			if (lookupKeyForTag(tag)==null) {
				// Register the value of the tag first.
				JdbmTagIndex.this.createIndexId(getIndex(RECORD_TAG_NAME_TO_INDEX), getIndex(RECORD_INDEX_TO_TAG_NAME), tfr.getTag().toString());
			}
		}

		/**
		 * Writes the node-tag-value key. Both add paths call this, so every tagged record can be
		 * found by its storage node.
		 */
		private void addStorageToTagRecord(final TaggedRecord record,
				final TaggedRecordIndexKeys indexKeys, final SnIndexKey snIndexKeys) {
			try {
				final String snRecordKey = encodeKey(snIndexKeys.snKey,indexKeys.tagKey,record.getTagValue());
				final String emptyDeletedValue = "";
				getTree(RECORD_SN_TO_TAGGED_RECORDS).insert(snRecordKey, emptyDeletedValue, true);
				if (LOG.isDebugEnabled()) LOG.debug("Inserted into " + RECORD_SN_TO_TAGGED_RECORDS + " "  + snRecordKey);
			} catch (IOException e) {
				throw new RuntimeException("Failed to add SN to tag record for " + record, e);
			}
		}


		@Override
		protected Collection getExtantTaggedRecords(final TagFieldRecord tfr) {
			final StorageNode sn = tfr.getStorageNode();
			try {
				final String lookupKeyForTag = lookupKeyForTag(tfr.getTag());
				if (lookupKeyForTag==null) {
					return Collections.emptySet();	
				} else {
					return mapStartsWith(RECORD_SN_TO_TAGGED_RECORDS, new Function<TaggedRecord>() {
						public TaggedRecord map(final String[] split) {
							return new TaggedRecord(tfr, orEmptyString(split, 2));
						}
					},lookupIndexKeys(sn).snKey,lookupIndexKeys(tfr).tagKey,"");
				}
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for " + tfr, e);
			}
		}

		/**
		 * addDeletedValue is called once for each of the first two trees that still held the key,
		 * so up to twice per record. A failure on any record stops the loop, and records after it
		 * are not processed.
		 */
		public void removeMultiDirectional(final TaggedRecord... tr) {

		   for (int trs=0; trs<tr.length; trs++) {
		      final TaggedRecord taggedRecord = tr[trs];

		      final TagFieldRecord tagFieldRecord = taggedRecord.getTagFieldRecord();
			try {
			   if ( removeFromTaggedRecords(tagFieldRecord, taggedRecord) !=null ) {
			      addDeletedValue(taggedRecord);
			   }
			   if ( removeFromTaggedValueToTaggedRecords(tagFieldRecord, taggedRecord) != null ) {
               addDeletedValue(taggedRecord);
            }
				removeFromStorageNodeToTaggedRecords(taggedRecord);
			
         } catch (IOException e) {
            throw new RuntimeException("Failed to remove " + taggedRecord, e);
         }
        }
      }

	   /**
	    * Deletes only the node-tag-value key, which is the only place addUniDirectionalTagRecords
	    * wrote such a record.
	    */
	   public void removeUniDirectional(final TaggedRecord... tr) {
	      for (int trs=0; trs<tr.length; trs++) {
	         final TaggedRecord taggedRecord = tr[trs];
	         try {
	            removeFromStorageNodeToTaggedRecords(taggedRecord);

	         } catch (IOException e) {
	            throw new RuntimeException("Failed to remove " + taggedRecord, e);
	         }
	       }
	      
	   }
	   

	}

   /**
    * Returns a new view each time; the view reads the live trees.
    */
   protected TagIndexContents createTagStoreSnapshot() {
      return new JdbmTagIndexContents();
   }

	/**
	 * Adds a separator after the encoded parts, so the last part must match whole. Parts
	 * ("T1","x") give "T1:x:", which excludes "T1:xy:N". With no parts it browses the entire tree.
	 * Because keys are sorted, the first key outside the prefix ends the scan. Runs under this
	 * instance's monitor.
	 */
	private <T> Collection<T> map(final String btree, final Function<T> iter, Object... queryParts) {
		List<T> tagRecords;
		synchronized(this) {
			final String query = encodeKey(queryParts)+KEY_SEPARATOR;
			try {
				final TupleBrowser t = queryParts.length>0?getTree(btree).browse(query):getTree(btree).browse();
				final Tuple tuple = new Tuple();
				tagRecords = Lists.newArrayList();
				while(t.getNext(tuple)) {
					final String key = (String)tuple.getKey();
					if (queryParts.length>0 && !key.startsWith(query)) break;
					final String[] split = decodeKey(key);
					tagRecords.add(iter.map(split));
				}
			} catch (IOException e) {
				throw new RuntimeException("Failed to query for " + query + " in " + btree ,e);
			}
		}

		return tagRecords;
	}

	/**
	 * Adds no trailing separator, so the last part matches as a plain prefix: library id L and
	 * path "a/b" match "L:a/b", "L:a/bc" and "L:a/b/c".
	 */
	private <T> Collection<T> mapStartsWith(final String btree, final Function<T> iter, Object... queryParts) {
		List<T> tagRecords;
		synchronized(this) {
			final String query = encodeKey(queryParts);
			try {
				final TupleBrowser t = getTree(btree).browse(query);
				final Tuple tuple = new Tuple();
				tagRecords = Lists.newArrayList();
				while(t.getNext(tuple)) {
					final String key = (String)tuple.getKey();
					// Breaks as soon as we get something that cannot possibly match
					if (!key.startsWith(query)) break;
					final String[] split = decodeKey(key);
					tagRecords.add(iter.map(split));
				}
			} catch (IOException e) {
				throw new RuntimeException("Failed to query for " + query + " in " + btree ,e);
			}
		}

		return tagRecords;
	}

	private boolean queryMatchesExact(Object[] queryParts, final String[] split) {
		if (split.length<queryParts.length) return false;
		for (int i = 0; i < queryParts.length; i++) {
			final Object part = queryParts[i];
			if (!split[i].equals(part.toString())) return false;
		}
		return true;
	}
	
	/**
	 * Scans every key of the tree, maps each key and keeps the ones the predicate accepts, so the
	 * cost grows with the size of the tree.
	 */
	private <T> Collection<T> filter(final String btree, final Function<T> iter, final Predicate<T> filter) {
		List<T> tagRecords;
		synchronized(this) {
			try {
				final TupleBrowser t = getTree(btree).browse();
				final Tuple tuple = new Tuple();
				tagRecords = Lists.newArrayList();
				while(t.getNext(tuple)) {
					final String key = (String)tuple.getKey();
					final T map = iter.map(decodeKey(key));
					if (filter.apply(map)) tagRecords.add(map);
				}
			} catch (IOException e) {
				throw new RuntimeException("Failed to filter " + btree + " by " + filter,e);
			}
		}
		return tagRecords;
	}

	/**
	 * Turns the decoded parts of one key into a result element.
	 */
	private static interface Function<T> {
		public T map(String[] parts);
	}

	/**
	 * Query view over the live trees. Every lookup resolves ids back to paths and tag names before
	 * building records.
	 */
	private class JdbmTagIndexContents implements TagIndexContents {

	   
      /**
       * Keys in the path-to-id table are "libId:relativePath". split[0] is resolved to the library
       * path and split[1] is used as it stands. The HashSet drops records that are equal.
       */
      public Collection<StorageNodeRecord> findStorageNodeRecords() {
         return Sets.newHashSet(map(RECORD_SN_PATH_TO_ID, new Function<StorageNodeRecord>() {
            public StorageNodeRecord map(String[] split) {
               try {
                  return new StorageNodeRecord(createNodeForKeyString(
                        new LibRootIndexKey(split[0]).getLibValue(), split[1]));
               } catch (IOException e) {
                  throw new RuntimeException("Failed to lookup value for " + split[0],e);
               }
            }
         }));
      }


      /**
       * The path is matched as a prefix, not exactly. An unknown library makes LibRootIndexKey
       * throw NullPointerException.
       */
      public Collection<StorageNodeRecord> findStorageNodeRecords(final String lib, final String path) {
         final LibRootIndexKey indexKeys;
         try {
            indexKeys = new LibRootIndexKey(getIndexId(
                  getIndex(RECORD_SN_ROOT_TO_INDEX),
                  getIndex(RECORD_INDEX_TO_SN_ROOT), lib));
         } catch (IOException e) {
            throw new RuntimeException("Failed to lookup key for " +lib,e);
         }
         
         return Sets.newHashSet(mapStartsWith(RECORD_SN_PATH_TO_ID, new Function<StorageNodeRecord>() {
            public StorageNodeRecord map(String[] split) {
               try {
                  return new StorageNodeRecord(createNodeForKeyString(
                        new LibRootIndexKey(split[0]).getLibValue(), split[1]));
               } catch (IOException e) {
                  throw new RuntimeException("Failed to lookup value for " + split[0],e);
               }
            }
         }, indexKeys.libKey, path));
      }
      
       /**
        * The separator appended to the parent path excludes the parent itself and siblings that
        * share a name prefix, such as "a/bc" for parent "a/b". Descendants at every depth are
        * returned.
        */
       public Collection<StorageNodeRecord> findChildStorageNodeRecords(final StorageNode parent) {
           final LibRootIndexKey indexKeys;
           try {
              indexKeys = lookupLibraryRootIndexKeys(parent);
           } catch (IOException e) {
              throw new RuntimeException("Failed to lookup key for " + parent,e);
           }
           
           return Sets.newHashSet(mapStartsWith(RECORD_SN_PATH_TO_ID, new Function<StorageNodeRecord>() {
              public StorageNodeRecord map(String[] split) {
                 try {
           return new StorageNodeRecord(createNodeForKeyString(indexKeys.getLibValue(), split[1]));
                 } catch (IOException e) {
                    throw new RuntimeException("Failed to lookup value for " + split[0],e);
                 }
              }
           }, indexKeys.libKey, 
                 LangUtils.appendIfDoesntEndWith(parent.getLibraryRelativePath().toString(), File.separator)
           ));
        }

       public Collection<StorageNodeRecord> findImmediateChildStorageNodeRecords(final StorageNode parent) {
           // Set before the query is encoded, so the exception message has a value if a lookup
           // fails first.
           String query = "[unset]";
           List<StorageNodeRecord> tagRecords;
           synchronized(JdbmTagIndex.this) {
              try {
                 final LibRootIndexKey indexKeys = lookupLibraryRootIndexKeys(parent);
                 final Object[] queryParts = new Object[] {
                       indexKeys.libKey,
                       LangUtils.appendIfDoesntEndWith(parent.getLibraryRelativePath().toString(), File.separator)
                 };
                 query = encodeKey(queryParts);
                 final TupleBrowser t = getTree(RECORD_SN_PATH_TO_ID).browse(query);
                 final Tuple tuple = new Tuple();
                 tagRecords = Lists.newArrayList();
                 while(t.getNext(tuple)) {
                    final String key = (String)tuple.getKey();
                    // If there is another separator in the key after this
                    // point this is a record for a subfolder or sub-sub-folder
                    // of this directory rather than one IN it.
                    if (key.lastIndexOf(File.separator)>query.length()) continue;
                    
                    // Breaks as soon as we get something that cannot possibly match
                    if (!key.startsWith(query)) break;
                    final String[] split = decodeKey(key);
                    tagRecords.add(new Function<StorageNodeRecord>() {
                       public StorageNodeRecord map(String[] split) {
                          try {
                             return new StorageNodeRecord(createNodeForKeyString(indexKeys.getLibValue(), split[1]));
                          } catch (IOException e) {
                             throw new RuntimeException("Failed to lookup value for " + split[0],e);
                          }
                       }
                    }.map(split));
                 }
              } catch (IOException e) {
                 throw new RuntimeException("Failed to query for " + query + " in " + RECORD_SN_TO_TAGGED_RECORDS ,e);
              }
           }
           return tagRecords;
        }


      /**
       * Scans all tag-node-value keys: split[0] is the tag id, split[1] the node UUID and split[2]
       * the value, which is "" when split dropped it.
       */
      public Collection<TaggedRecord> findTaggedRecords(Predicate<TaggedRecord> instance) {
         return JdbmTagIndex.this.filter(RECORD_TAGGED_RECORDS, new Function<TaggedRecord>() {
            public TaggedRecord map(final String[] split) {
               try {
                  final TaggedRecordIndexKeys indexKeys = new TaggedRecordIndexKeys(split[0],split[1]);
                  return createTaggedRecord(indexKeys.getLibValue(),indexKeys.getSnRelativePathValue(),indexKeys.getTagValue(),orEmptyString(split, 2));
               } catch (IOException e) {
                  throw new RuntimeException("Failed to lookup value for " + split[0],e);
               }
            }
         }, instance);
      }

 
		/**
		 * Parts (tagId, value) form the prefix "tagId:value:", so only this exact value matches.
		 * In tag-value-node keys, split[1] is the value and split[2] the node UUID. Returns an
		 * empty list for a tag with no id.
		 */
		public Collection<TaggedRecord> lookup(Tag tag, String namedExactly) {
			try {
				final String lookupKeyForTag = lookupKeyForTag(tag);
				if (lookupKeyForTag==null) {
					return java.util.Collections.emptyList();	
				} else {
					return map(RECORD_TAG_VALUE_TO_TAGGED_RECORDS, new Function<TaggedRecord>() {
						public TaggedRecord map(final String[] split) {
							try {
								final TaggedRecordIndexKeys indexKeys = new TaggedRecordIndexKeys(split[0],split[2]);
								return createTaggedRecord(indexKeys.getLibValue(),indexKeys.getSnRelativePathValue(),indexKeys.getTagValue(),split[1]);
							} catch (IOException e) {
								throw new RuntimeException("Failed to lookup value for " + split[0],e);
							}
						}
					},lookupKeyForTag, namedExactly);
				}
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for " + tag, e);
			}
		}
	
		/**
		 * The prefix "tagId:" covers every value of the tag. Records added uni-directionally are
		 * not in this tree and are not returned.
		 */
		public Collection<TaggedRecord> lookup(Tag tag) {
			try {
				final String lookupKeyForTag = lookupKeyForTag(tag);
				if (lookupKeyForTag==null) {
					return java.util.Collections.emptyList();	
				} else {
					return map(RECORD_TAG_VALUE_TO_TAGGED_RECORDS, new Function<TaggedRecord>() {
						public TaggedRecord map(final String[] split) {
							try {
								final TaggedRecordIndexKeys indexKeys = new TaggedRecordIndexKeys(orEmptyString(split, 0),orEmptyString(split, 2));
								return createTaggedRecord(indexKeys.getLibValue(),indexKeys.getSnRelativePathValue(),indexKeys.getTagValue(),split[1]);
							} catch (IOException e) {
								throw new RuntimeException("Failed to lookup value for " + split[0]);
							}
						}

					},lookupKeyForTag);
				}
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for " + tag, e);
			}
		}

		/**
		 * Reads the node-tag-value tree, so records added both ways are returned. split[0] is the
		 * node UUID and split[1] the tag id. trimToEmpty turns a null resolved through an unknown
		 * id into "".
		 */
		public Collection<TaggedRecord> lookup(final StorageNode sn) {
			try {
				if (!isSnKnown(sn)) {
					return java.util.Collections.<TaggedRecord>emptyList();	
				} else {
				final SnIndexKey snKeys = lookupIndexKeys(sn);
				return map(RECORD_SN_TO_TAGGED_RECORDS, new Function<TaggedRecord>() {
					public TaggedRecord map(final String[] split) {
						try {
							final TaggedRecordIndexKeys indexKeys = new TaggedRecordIndexKeys(orEmptyString(split, 1),orEmptyString(split, 0));
							return createTaggedRecord(
							      StringUtils.trimToEmpty(indexKeys.getLibValue()),
							      StringUtils.trimToEmpty(indexKeys.getSnRelativePathValue()),
							      StringUtils.trimToEmpty(indexKeys.getTagValue()),orEmptyString(split, 2) );
						} catch (IOException e) {
							throw new RuntimeException("Failed to lookup value for " + split[0],e);
						}
					}
				},snKeys.snKey);
				}
			} catch (IOException e) {
				throw new RuntimeException("Failed to lookup key for " + sn.getLibraryPath(), e);
			}
		}
	
		@Override
		public Collection<Tag> allTags() {
		   final BTree<String, String> index;
         try {
            index = getIndex(RECORD_TAG_NAME_TO_INDEX);
            final TupleBrowser<String,String> browser = index.browse();
         final Tuple<String,String> tuple = new Tuple();
         final Set<Tag> tagsToReturn = Sets.newHashSetWithExpectedSize((int) index.entryCount());
         while (browser.getNext(tuple)) {
            tagsToReturn.add(Tag.valueOf(tuple.getKey()));
         }
         
         return tagsToReturn;
      } catch (IOException e) {
         throw new RuntimeException("Failed to lookup tags",e);
      }
			
		}

      /**
       * Equals the number of registered storage nodes, because each node has exactly one
       * path-to-id entry.
       */
      public long findStorageNodeRecordsLength() {
         synchronized(JdbmTagIndex.this) {
            try {
               return getTree(RECORD_SN_PATH_TO_ID).entryCount();
            } catch (IOException e) {
               throw new RuntimeException("Failed to query for storage node records",e);
            }
         }
      }


      /**
       * Pages through the path-to-id table in key order. start=10 and length=5 return entries 10
       * to 14, counting from zero. A length of 0 returns nothing, and a negative start acts as 0.
       * Wrapping the page in a HashSet loses the key order.
       */
      public Collection<StorageNodeRecord> findStorageNodeRecords(int start, int length) {
         synchronized(JdbmTagIndex.this) {
            
 
            final Function<StorageNodeRecord> iter = new Function<StorageNodeRecord>() {
               public StorageNodeRecord map(String[] split) {
                  try {
                     return new StorageNodeRecord(createNodeForKeyString(new LibRootIndexKey(split[0]).getLibValue(), split[1]));
                  } catch (IOException e) {
                     throw new RuntimeException("Failed to lookup value for " + split[0],e);
                  }
               }
            };
            
            try {
   
               final TupleBrowser t = getTree(RECORD_SN_PATH_TO_ID).browse();
               final Tuple tuple = new Tuple();
                  final List<StorageNodeRecord> tagRecords = Lists.newArrayList();
                  int cursor = 0;
                  int loaded = 0;
                  while(t.getNext(tuple)) {
                     if (cursor++ < start) continue;
                     if (loaded >= length) break;
                     final String key = (String)tuple.getKey();
                     final String[] split = decodeKey(key);
                     tagRecords.add(iter.map(split));
                     loaded++;
                  }
               return Sets.newHashSet(tagRecords);
               } catch (IOException e) {
                  throw new RuntimeException("Failed to query for storage node records",e);
               }
         }
      }
		
	}
	
	/**
	 * Read-only. True only when both the library root and the node's "libId:relativePath" key are
	 * registered.
	 */
	protected boolean isSnKnown(final StorageNode sn) throws IOException {
		final String lib = (String)getIndex(RECORD_SN_ROOT_TO_INDEX).find(sn.getLibraryPath().toString());
		if (lib==null) {
         if (LOG.isDebugEnabled()) LOG.debug("Lib root " + sn.getLibraryPath().toString() + " is unknown");
         return false;
		} else if (getIndex(RECORD_SN_PATH_TO_ID).find(encodeKey(lib,sn.getLibraryRelativePath().getPath()))==null) {
         if (LOG.isDebugEnabled()) LOG.debug("SN " + sn.getLibraryRelativePath().getPath() + " is unknown");
         return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns "" when index is past the end or the element is null. For example, split ["S","T"]
	 * at index 2 gives "".
	 */
	private String orEmptyString(final String[] split, final int index) {
		return split.length>index?split[index]==null?"":split[index]:"";
	}

	/**
	 * Rebuilds a record from resolved strings. The tag name goes through Tag.valueOf, and the node
	 * is built through snFactory.
	 */
	private TaggedRecord createTaggedRecord(final String nodeLib,
			final String nodeRel, final String tag, final String value) {
		return new TaggedRecord(new TagFieldRecord(createNodeForKeyString(nodeLib, nodeRel),Tag.valueOf(tag)),value);
	}

	private StorageNode createNodeForKeyString(final String library, final String relative) {
		return snFactory.createNode(new File(library), new File(relative));
	}

	/**
	 * Same decoding as the view's lookup(StorageNode) over the node-tag-value tree, but returned
	 * as an array. An unregistered node gives an empty array.
	 */
	@Override
	protected TaggedRecord[] findTaggedRecords(StorageNodeRecord snr) {
		
		final StorageNode sn = snr.getStorageNode();
		try {
			if (!isSnKnown(snr.getStorageNode())) {
				return new TaggedRecord[0]; 
			} else {
			final SnIndexKey snKeys = lookupIndexKeys(sn);
			final Collection<TaggedRecord> mapped = map(RECORD_SN_TO_TAGGED_RECORDS, new Function<TaggedRecord>() {
				public TaggedRecord map(final String[] split) {
					try {
						final TaggedRecordIndexKeys indexKeys = new TaggedRecordIndexKeys(split[1],split[0]);
						return createTaggedRecord(StringUtils.trimToEmpty(indexKeys.getLibValue()),indexKeys.getSnRelativePathValue(),StringUtils.trimToEmpty(indexKeys.getTagValue()),orEmptyString(split, 2));
					} catch (IOException e) {
						throw new RuntimeException("Failed to lookup value for " + split[0]);
					}
				}
			},snKeys.snKey);
			return Iterables.toArray(mapped,TaggedRecord.class);
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to lookup key for " + sn.getLibraryPath(), e);
		}

	}
	
	/**
	 * Each name is set back to 0 after its tree is deleted, so getTree and getIndex create fresh
	 * trees. The cache is cleared as well; otherwise it would keep returning trees whose records
	 * were deleted. A failed commit is only logged.
	 */
	@Override
	public void clear() {
	   super.clear();
		deleteIfExists(RECORD_SN_TO_TAGGED_RECORDS);
		deleteIfExists(RECORD_TAG_VALUE_TO_TAGGED_RECORDS);
		deleteIfExists(RECORD_TAGGED_RECORDS);
      deleteIfExists(RECORD_SN_PATH_TO_ID);
      deleteIfExists(RECORD_SN_ID_TO_PATH);
      deleteIfExists(RECORD_SN_ROOT_TO_INDEX);
      deleteIfExists(RECORD_TAG_NAME_TO_INDEX);
      deleteIfExists(RECORD_INDEX_TO_SN_ROOT);
      deleteIfExists(RECORD_INDEX_TO_TAG_NAME);
      synchronized(treeCache) {
         treeCache.clear();
      }
      try {
         recordManager.commit();
      } catch (IOException e) {
         LOG.warn("Failed to commit when deleting records", e);
      }
	}

	/**
	 * A commit runs if modifications are pending, and again before the record manager is closed,
	 * unless it is already closed. The delayed task is then cancelled without interrupting it, and
	 * its executor is shut down. Failures are logged, not thrown.
	 */
	@Override
	protected void close() {
	   super.close();
      if (modificationCount>0) {
         try {
            recordManager.commit();
         } catch (IOException e2) {
            LOG.warn("Failed to commit records before close", e2);
         } finally {
            modificationCount=0;
         }
      }
      
	   try {
         if (!isClosed) {
            recordManager.commit();
            recordManager.close();
         }
	      isClosed = true;
      } catch (IOException e) {
         LOG.warn("Failed to close the record manager",e);
      }
	   if (delayedCommitter != null) delayedCommitter.cancel(false);
		delayedCommitterService.shutdownNow();
	}

	/**
	 * Deletes the record the name points to and sets the name to 0. A failure is logged, so clear
	 * still goes on to the remaining tables.
	 */
	private void deleteIfExists(String record) {
		try {
			final long namedObject = recordManager.getNamedObject(record);
			if (namedObject!=0) {
				recordManager.delete(namedObject);
				recordManager.setNamedObject(record,0);
			}
		} catch (IOException e) {
			LOG.warn("Failed to delete record: "+record,e);
		}
	}
	
	
	   /**
	    * Synchronized together with the delayed committer. The first nine calls only schedule a
	    * delayed commit. The tenth commits, sets the count back to 0 even if the commit fails,
	    * cancels the pending delayed commit and schedules a new one.
	    */
	   protected synchronized void postModification() {
	      modificationCount++;
         // Commit once enough modifications have built up, otherwise leave it to the delayed committer.
         if (modificationCount>=MODIFICATIONS_BEFORE_COMMIT) {
            try {
               recordManager.commit();
               LOG.debug("Committed");
               if (delayedCommitter!=null) delayedCommitter.cancel(false);
               scheduleDelayedCommitter();
            } catch (IOException e) {
               LOG.warn("Failed to commit records",e);
            } finally {
               modificationCount=0;
            }
         } else {
            scheduleDelayedCommitter();
         }
	   }

      /**
       * Locks on the executor. A future that has run or been cancelled reports done, so a new task
       * is scheduled only then, and never beside a live one.
       */
      protected void scheduleDelayedCommitter() {
         synchronized(delayedCommitterService) {
            if (delayedCommitter==null || delayedCommitter.isDone()) {
               LOG.debug("Scheduling delayed commit");
               delayedCommitter  = delayedCommitterService.schedule(COMMITTER_RUNNABLE,DELAYED_COMMITTER_DELAY_SECONDS,TimeUnit.SECONDS);
            }
         }
      }
      
      /**
       * Takes the same monitor as postModification, so a commit cannot interleave with a count
       * update. It commits only if modifications are pending, and sets the count back to 0 even if
       * the commit throws.
       */
      private final class RecordManagerCommit extends CatchThrowableRunnable {
         protected void doRun() throws IOException  {
            synchronized(JdbmTagIndex.this) {
            LOG.debug("Running delayed commit, modification count = " + modificationCount);
            if (modificationCount>0) {
               try {
                  recordManager.commit();
               } finally {
                  modificationCount=0;
               }
            }
            }
         }
      }

   /**
    * Writes a timestamp header and then the listed tables one after another, each in the format
    * dumpTable produces.
    */
   public void dump(final Writer writer) throws IOException {
      writer.write(getClass().getName()+ " @ " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + "\n");
      dumpTable(writer,RECORD_SN_PATH_TO_ID);
      dumpTable(writer,RECORD_SN_ID_TO_PATH);
      dumpTable(writer,RECORD_SN_TO_TAGGED_RECORDS);
      dumpTable(writer,RECORD_TAGGED_RECORDS);
      dumpTable(writer,RECORD_TAG_VALUE_TO_TAGGED_RECORDS);
      dumpTable(writer,RECORD_SN_ROOT_TO_INDEX);
      dumpTable(writer,RECORD_TAG_NAME_TO_INDEX);
   }

   /**
    * Writes the table name, then one tab-indented "key:value" line per entry; key-only trees show
    * "key:". getTree creates and registers a tree that does not exist yet. A read error is written
    * into the output with its stack trace and logged, and the closing brace is still written.
    */
   private void dumpTable(Writer writer, final String table)
         throws IOException {
      writer.write(table + " {\n");
      synchronized(this) {
            try {
               final BTree tree = getTree(table);
               final TupleBrowser<String, Serializable> browser = tree.browse();
               final Tuple<String, Serializable> tuple = new Tuple<String,Serializable>();
               while(browser.getNext(tuple)) {
                  final Serializable value = tuple.getValue();
                  writer.write("\t" + tuple.getKey()+ (value!=null?":"+value:"") +"\n");
               }
            } catch (IOException e) {
               final String msg = "While dumping " + table + " experienced an error reading data";
               writer.write( msg + "\n" +ExceptionUtils.getFullStackTrace(e));
               LOG.error(msg,e);
            }
      }
      writer.write("}\n");
   }
   
   /**
    * Copies the raw database file bytes. The input stream is closed here; the output stream is
    * left open for the caller.
    */
   public void dump(final OutputStream outputStream) throws IOException {
      final InputStream inputStream = FileUtils.openInputStream(dbFile);
      try {
         IOUtils.copy(inputStream,outputStream);
      } finally {
         IOUtils.closeQuietly(inputStream);
      }
   }


}

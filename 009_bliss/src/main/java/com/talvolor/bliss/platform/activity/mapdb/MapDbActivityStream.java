/*
 * Persists activities in a MapDB file database and serves them newest-first, with paged
 * live-update listeners. Each activity is stored in a hash map keyed by id, and a tree map keyed
 * by last-updated time holds colon-joined id lists so reads can walk the activities in time order.
 * A metadata map persists the size and next-id counters across restarts. Writes, reads and commits
 * all take the one reentrant interruptLock, which callers can also hold across several calls
 * through interruptBegin and interruptEnd. Reading the whole stream queues entries over a month
 * old for removal on a single background thread, which re-checks each one before deleting it and
 * may compact the store.
 */
package com.talvolor.bliss.platform.activity.mapdb;

import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.activity.RootActivity;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.activity.model.ActivityBuilder;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.util.PagedLiveUpdatesObserverable;
import com.talvolor.util.Option;
import com.talvolor.util.RangeListener;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Store;

/**
 * Activities handed back to callers are built by RootActivity from this stream and the stored
 * activity, not the stored objects themselves.
 */
public class MapDbActivityStream extends PagedLiveUpdatesObserverable implements ActivityStream {

	private static final Logger LOG = Logger.getLogger(MapDbActivityStream.class);

	/**
	 * Cached count of stored activities: loaded from metadata in init, incremented by newActivity,
	 * decremented by each background deletion, and written back through updateMetadata.
	 */
	private int size = 0;
	private int nextId = 0;
	private final DB db;
	private HTreeMap<Long, Activity> activity;
	/**
	 * Maps a last-updated time in milliseconds to the colon-joined ids sharing that time;
	 * activities 7 and 12 updated in the same millisecond give the entry "7:12".
	 */
	private ConcurrentNavigableMap<Long, String> chronologicalIndex;
	private HTreeMap<String, Serializable> metadata;
	private static final String ACTIVITIES_TREE_NAME = "activitiesTree";
	private static final String CHRONOLOGICAL_INDEX_NAME = "chronologicalIndex";
	private static final String METADATA_NAME = "metadata";
	private static final String METADATA_SIZE_KEY = "size";
	private static final String METADATA_NEXT_ID_KEY = "nextId";
	/**
	 * A single thread, so deletion batches run one after another in submission order; shutdown
	 * casts it to ExecutorService to stop it.
	 */
	private final Executor deletionThread = Executors.newSingleThreadExecutor();
	// TODO this needs to be sorted descending on last updated timestamp
	private Multiset<PagedLiveUpdatesObserverable.RangeListenerTuple<Activity, Long, Long>> allActivityListeners = ConcurrentHashMultiset
			.create();
	/**
	 * Written by shutdown and read by deletion runs, both under interruptLock, so a run sees the
	 * flag before it touches the closed database.
	 */
	private boolean isShutdown;
	/**
	 * Deletions since the last compaction; reset to zero only when a compaction runs.
	 */
	public int deletionCounter;

	/**
	 * Reentrant, so a method already holding it (newActivity, both update methods) can call
	 * helpers that lock it again.
	 */
	private Lock interruptLock = new ReentrantLock();

	public MapDbActivityStream(WorkingFiles workingFiles) throws MusicModelInitialisationException {
		this(workingFiles, DBMaker.newFileDB(new File(workingFiles.activityStreamFile().getAbsolutePath()))
				.cacheSoftRefEnable());
	}

	public MapDbActivityStream(WorkingFiles workingFiles, DBMaker dbMaker) throws MusicModelInitialisationException {
		// Set before make() so class lookups that go through the thread's context loader while the
		// database opens resolve against this class's loader.
		setContextClassloader();
		// closeOnJvmShutdown closes the file at JVM exit, and the explicit class loader is the one
		// MapDB uses to deserialise stored activities.
		this.db = dbMaker.closeOnJvmShutdown().mmapFileEnableIfSupported()
				.classLoader(getClass().getClassLoader()).make();
		init();
	}

	/**
	 * A fresh database has neither key, so both counters start at 0; stored values are Integers
	 * and are cast back.
	 */
	private synchronized void init() {

		Serializable loadedSize = getMetadata().get(METADATA_SIZE_KEY);
		this.size = loadedSize == null ? 0 : (Integer) loadedSize;
		Serializable loadedNextId = getMetadata().get(METADATA_NEXT_ID_KEY);
		this.nextId = loadedNextId == null ? 0 : (Integer) loadedNextId;
	}

	/**
	 * Created lazily; makeOrGet reopens the existing collection after a restart instead of
	 * replacing it, and the commit persists a newly created one. getChronologicalIndex and
	 * getMetadata follow the same pattern.
	 */
	synchronized HTreeMap<Long, Activity> getActivity() {
		if (activity != null) {
			return activity;
		}
		this.activity = db.createHashMap(ACTIVITIES_TREE_NAME).makeOrGet();

		db.commit();
		return activity;
	}

	synchronized ConcurrentNavigableMap<Long, String> getChronologicalIndex() {
		if (this.chronologicalIndex != null) {
			return chronologicalIndex;
		}
		this.chronologicalIndex = db.createTreeMap(CHRONOLOGICAL_INDEX_NAME).makeOrGet();
		db.commit();
		return this.chronologicalIndex;
	}

	private synchronized HTreeMap<String, Serializable> getMetadata() {
		if (this.metadata != null) {
			return metadata;
		}
		this.metadata = db.createHashMap(METADATA_NAME).makeOrGet();
		db.commit();
		return metadata;
	}

	/**
	 * Size, metadata, the stored activity and its index entry are all written under one lock hold
	 * and made durable by one commit. Listeners are notified only after the lock is released.
	 */
	@Override
	public Activity newActivity(ActivityBuilder activityBuilder) {
		setContextClassloader();
		Activity temp = activityBuilder.build();

		interruptLock.lock();
		try {
			this.size++;
			updateMetadata();
			getActivity().put(temp.getId(), temp);
			updateChronologicalIndex(temp);
			commit();
		} finally {
			interruptLock.unlock();
		}
		Activity newActivity = RootActivity.create(this, temp);
		notifyActivityAdded(newActivity);
		return newActivity;
	}

	private void setContextClassloader() {
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
	}

	/**
	 * Writes only; the caller's following commit makes the values durable.
	 */
	private void updateMetadata() {
		interruptLock.lock();
		try {
			getMetadata().put(METADATA_SIZE_KEY, this.size);
			getMetadata().put(METADATA_NEXT_ID_KEY, this.nextId);
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * The map lookup and the wrapping happen inside one lock hold, so a concurrent deletion cannot
	 * fall between them.
	 */
	private Activity getActivityForId(Long id) {
		interruptLock.lock();
		try {
			return RootActivity.wrap(this, this.getActivity().get(id));
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * NB: interrupts commits and queries
	 */
	public List<Activity> getActivities() {

		// Walks the index in ascending key order, so the list comes back oldest first, with ids
		// that share a timestamp in the order they were added.
		List<Activity> activities = Lists.newArrayList();
		List<String> toDeleteIds = Lists.newArrayList();

		interruptLock.lock();
		try {
			Set<Map.Entry<Long, String>> entries = getChronologicalIndex().entrySet();

			for (Map.Entry<Long, String> entry : entries) {
				// all over one month ago should be deleted
				if (overOneMonthAgo(entry.getKey())) {
					String[] ids = entry.getValue().split(":");
					toDeleteIds.addAll(ImmutableList.copyOf(ids));
				} else {
					// convert to activities
					String[] ids = entry.getValue().split(":");
					activities.addAll(Collections2.transform(ImmutableList.copyOf(ids), new ActivityForStringId()));
				}
			}
		} finally {
			interruptLock.unlock();
		}
		// Submitted after the lock is released; each id is locked and re-checked separately when
		// the task runs.
		deletionThread.execute(new DeleteActivities(toDeleteIds));
		return activities;
	}

	/**
	 * Removes queued ids one at a time, taking the lock per id so readers and writers can
	 * interleave between deletions.
	 */
	class DeleteActivities implements Runnable {

		private static final int COMPACT_AFTER_DELETIONS = 10000;
		private static final long COMPACT_MAX_DATABASE_SIZE = 500L * 1024L * 1024L;

		private final List<String> toDeleteIds;

		public DeleteActivities(List<String> toDeleteIds) {
			this.toDeleteIds = toDeleteIds;
		}

		@Override
		public void run() {
			for (String toDeleteId : toDeleteIds) {
				interruptLock.lock();
				try {
					// Returning here also skips the compaction check.
					if (isShutdown) {
						return;
					}
					Activity activityToDelete = getActivity().get(Long.valueOf(toDeleteId));
					if (activityToDelete == null) {
						// already removed by an earlier deletion run
						continue;
					}
					// Re-checked because the activity may have been updated, and re-indexed under
					// a newer time, since it was queued.
					if (!overOneMonthAgo(activityToDelete.getLastUpdatedTimestamp().getTime())) {
						// updated since it was queued
						continue;
					}
					// Uses the current last-updated time, which is the key the id is now filed
					// under.
					MapDbActivityStream.this.removeFromChronologicalIndex(activityToDelete, activityToDelete
							.getLastUpdatedTimestamp().getTime());
					getActivity().remove(activityToDelete.getId());
					size--;
					updateMetadata();
					commit();
					deletionCounter++;
				} finally {
					interruptLock.unlock();
				}
			}
			interruptLock.lock();
			try {
				// Compaction needs at least 10000 deletions since the last one and a store larger
				// than 500 MiB (524,288,000 bytes).
				if (!isShutdown && deletionCounter >= 10000 && Store.forDB(db).getCurrSize() > 500L * 1024L * 1024L) {
					db.compact();
					deletionCounter = 0;
				}
			} finally {
				interruptLock.unlock();
			}
		}
	}

	/**
	 * Compares against the same moment one calendar month back. On 31 March, Calendar.add gives 28
	 * or 29 February at the current time of day, and only timestamps strictly before that count.
	 */
	private boolean overOneMonthAgo(Long timestamp) {
		Calendar old = Calendar.getInstance();
		old.setTime(new Date(timestamp));
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		return old.before(lastMonth);
	}

	/**
	 * Moves the activity from the entry at oldTimestamp to the entry at its current last-updated
	 * time.
	 */
	private void updateChronologicalIndex(Activity activity, long oldTimestamp) {
		removeFromChronologicalIndex(activity, oldTimestamp);
		updateChronologicalIndex(activity);
	}

	/**
	 * Removing id 12 from "7:12" leaves "7"; removing the only id deletes the key.
	 * ArrayUtils.removeElement drops only the first match, and a missing key leaves the index
	 * unchanged.
	 */
	private void removeFromChronologicalIndex(Activity activity, long oldTimestamp) {
		interruptLock.lock();
		try {
			ConcurrentNavigableMap<Long, String> index = getChronologicalIndex();
			String oldIds = index.get(oldTimestamp);
			if (oldIds != null) {
				String[] split = oldIds.split(":");
				String[] removed = (String[]) ArrayUtils.removeElement(split, activity.getId() + "");
				if (removed.length == 0) {
					index.remove(Long.valueOf(oldTimestamp));
				} else {
					index.put(Long.valueOf(oldTimestamp), Joiner.on(":").join(removed));
				}
			}
		} finally {
			interruptLock.unlock();
		}
	}

	void updateChronologicalIndex(Activity activity) {
		long timestamp = activity.getLastUpdatedTimestamp().getTime();
		interruptLock.lock();
		try {
			String existingRecords = getChronologicalIndex().get(timestamp);
			String newRecords = existingRecords == null ? (activity.getId() + "") : (existingRecords + ":" + activity
					.getId());
			getChronologicalIndex().put(timestamp, newRecords);
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Locked so a commit cannot run partway through another thread's locked sequence of writes.
	 */
	public void commit() {
		interruptLock.lock();
		try {
			this.db.commit();
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * NB: interrupts commits and queries It will extract the required number of
	 * Activity from chronological indexes.
	 */
	public List<Activity> getActivities(int count) {
		// A count of 3 becomes the inclusive range 0..2; a count of 0 gives an empty list.
		return getActivities(0, count - 1);
	}

	/**
	 * Walks the index newest first. start skips index entries, not activities, while expectedSize
	 * counts activities. Every id in an entry is added at once, so the list can overshoot. With
	 * start 0 and end 1, a first entry "3:5:9" yields three activities, trimmed to those for 3 and
	 * 5.
	 */
	public List<Activity> getActivities(int start, int end) {
		List<Activity> toReturn = Lists.newArrayList();
		int expectedSize = end - start + 1;
		interruptLock.lock();
		try {
			Set<Map.Entry<Long, String>> entries = getChronologicalIndex().descendingMap().entrySet();
			Iterator<Map.Entry<Long, String>> iterator = entries.iterator();
			int counter = 0;
			while (toReturn.size() < expectedSize && iterator.hasNext()) {
				if (counter++ < start) {
					iterator.next();
					// advance the iterator but don't capture what is being
					// returned
					continue;
				}

				String value = iterator.next().getValue();
				// Logged and skipped, so the page may come back shorter than requested.
				if (value == null) {
					LOG.warn("Encountered a null value while reverse tuple browsing the soft ref cache. Will ignore that tuple");
					// encountered when experiencing concurrent writes or a
					// large number of deletions have happened, will ignore and
					// not include in the result
				} else {
					// might contain ids that don't actually exist any longer
					String[] ids = value.split(":");
					toReturn.addAll(Collections2.transform(ImmutableList.copyOf(ids), new ActivityForStringId()));
				}
			}

			// Trims the overshoot from multi-id entries.
			return ImmutableList.copyOf(Iterables.limit(toReturn, expectedSize));
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Lets the listener machinery fetch pages through getActivities(start, end).
	 */
	private class AllActivityBatchQuery extends BatchQuery<Activity> {
		public List<Activity> doQuery(int startIndex, int endIndex) {
			return getActivities(startIndex, endIndex);
		}
	}

	/**
	 * from and until are inclusive, so 0..9 asks for 10 items starting at 0. The first page is
	 * fetched before the tuple is registered and is returned to the caller.
	 */
	public List<Activity> addActivityListener(RangeListener<Activity> rangeListener, int from, int until) {

		PagedLiveUpdatesObserverable.BatchQuery<Activity> batchQuery = new AllActivityBatchQuery();
		int desiredSize = until - from + 1;
		List<Activity> initialBatch = batchQuery.query(desiredSize, from);
		allActivityListeners.add(new ActivityRangeListenerTuple(batchQuery, desiredSize, from, rangeListener,
				initialBatch));
		return initialBatch;
	}

	/**
	 * Runs on the caller's thread. Added and updated activities both reach the tuples through
	 * elementUpdated.
	 */
	public void notifyActivityAdded(Activity activity) {
		for (Multiset.Entry<PagedLiveUpdatesObserverable.RangeListenerTuple<Activity, Long, Long>> listenerTupleEntry : allActivityListeners
				.entrySet()) {
			PagedLiveUpdatesObserverable.RangeListenerTuple<Activity, Long, Long> listenerTuple = listenerTupleEntry
					.getElement();
			listenerTuple.elementUpdated(activity);
		}
	}

	public void notifyActivityUpdated(Activity activity) {

		for (Multiset.Entry<PagedLiveUpdatesObserverable.RangeListenerTuple<Activity, Long, Long>> listenerTupleEntry : allActivityListeners
				.entrySet()) {
			PagedLiveUpdatesObserverable.RangeListenerTuple<Activity, Long, Long> listenerTuple = listenerTupleEntry
					.getElement();
			listenerTuple.elementUpdated(activity);
		}
	}

	public void notifyActivityRemoved(Activity activity) {
	}

	/**
	 * Reads the cached counter without taking the lock.
	 */
	public long size() {
		return this.size;
	}

	/**
	 * Removing a Multiset entry through its entry-set iterator removes all occurrences of that
	 * tuple.
	 */
	public void removeActivityListener(RangeListener<Activity> rangeListener) {
		Set<Multiset.Entry<PagedLiveUpdatesObserverable.RangeListenerTuple<Activity, Long, Long>>> entrySet = allActivityListeners
				.entrySet();
		Iterator<Multiset.Entry<PagedLiveUpdatesObserverable.RangeListenerTuple<Activity, Long, Long>>> iterator = entrySet
				.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getElement().listenerEquals(rangeListener)) {
				iterator.remove();
			}
		}
	}

	private class ActivityRangeListenerTuple extends
			PagedLiveUpdatesObserverable.RangeListenerTuple<Activity, Long, Long> {

		public ActivityRangeListenerTuple(PagedLiveUpdatesObserverable.BatchQuery<Activity> batchQuery,
				int desiredSize, int startIndex, RangeListener<Activity> listener, List<Activity> initialBatch) {

			super(MapDbActivityStream.this, batchQuery, desiredSize, startIndex, listener, initialBatch);
		}

		/**
		 * Pairs each activity's last-updated time with its id, keeping the batch order, which is
		 * newest first when the batch comes from getActivities.
		 */
		protected List<Tuple<Long, Long>> elementsToTuples(List<Activity> initialBatch) {
			// aka order
			return Lists.newArrayList(ImmutableList.copyOf(Lists.transform(initialBatch,
					new Function<Activity, Tuple<Long, Long>>() {
						@Override
						public Tuple<Long, Long> apply(Activity input) {
							return Tuple.newTuple(sortField(input), input.getId());
						}
					})));
		}

		/**
		 * Returns the first position whose stored time is older than the activity's. With known
		 * times 300, 200 and 100, a time of 250 gives 1, 200 gives 2 (after the equal one) and 50
		 * gives 3.
		 */
		@Override
		protected int getIndexForInsert(Activity activity) {
			int counter = 0;
			for (Tuple<Long, Long> nameAndId : known) {
				if (nameAndId.a.compareTo(sortField(activity)) < 0) {
					return counter;
				}
				counter++;
			}
			return counter;
		}

		@Override
		protected Long identifier(Activity element) {
			return element.getId();
		}

		@Override
		protected Long sortField(Activity element) {
			return element.getLastUpdatedTimestamp().getTime();
		}

		@Override
		protected Activity getElementById(Long toRemoveId) {
			return getActivityForId(toRemoveId);
		}

		/**
		 * Both bounds equal give an expected size of 1, so the list holds at most one activity and
		 * is empty past the end.
		 */
		protected List<Activity> getElementAtIndex(int index) {
			return getActivities(index, index);
		}

		/**
		 * True when the head's time is older than the activity's, meaning the activity is newer.
		 * An empty head gives true.
		 */
		@Override
		protected boolean belowHead(final Activity activity) {

			return head().map(new Option.Function<Long, Boolean>() {
				@Override
				public Boolean run(Long contained) {
					return inRange(contained, new Option.Function<Long, Boolean>() {
						@Override
						public Boolean run(Long contained) {
							if (contained.compareTo(sortField(activity)) < 0) {
								return true;
							} else {
								return false;
							}
						}
					});
				}
			}).getOrElse(Boolean.TRUE);
		}

		/**
		 * True when the tail's time is newer than the activity's. An empty tail gives true.
		 */
		@Override
		protected boolean aboveTail(final Activity activity) {

			return tail().map(new Option.Function<Long, Boolean>() {
				@Override
				public Boolean run(Long contained) {
					return inRange(contained, new Option.Function<Long, Boolean>() {
						@Override
						public Boolean run(Long contained) {
							if (contained.compareTo(sortField(activity)) > 0) {
								return true;
							} else {
								return false;
							}
						}
					});
				}
			}).getOrElse(Boolean.TRUE);
		}

		private Boolean inRange(Long contained, Option.Function<Long, Boolean> func) {
			return func.run(contained);
		}

		/**
		 * Matches on id alone, so an activity counts as known even if its stored time is stale.
		 */
		@Override
		protected boolean known(final Activity activity) {
			return Iterables.any(this.known, new Predicate<Tuple<Long, Long>>() {
				@Override
				public boolean apply(Tuple<Long, Long> input) {
					return activity.getId().equals(input.b);
				}
			});
		}
	}

	/**
	 * Turns an id string from the index into a wrapped activity; Long.valueOf throws
	 * NumberFormatException on non-numeric text.
	 */
	class ActivityForStringId implements Function<String, Activity> {
		@Override
		public Activity apply(String input) {
			return getActivityForId(Long.valueOf(input));
		}
	}

	/**
	 * Stopping the executor first rejects new deletion batches; a running batch stops at its next
	 * id once isShutdown is set. Repeated calls commit and close only once.
	 */
	@Override
	public void shutdown() {
		((ExecutorService) deletionThread).shutdown();
		interruptLock.lock();
		try {
			if (!isShutdown) {
				commit();
				db.close();
			}
			isShutdown = true;
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Discards changes since the last commit; the in-memory size and nextId fields are left as
	 * they are.
	 */
	void rollbackRecordManager(final String errMsg) {
		interruptLock.lock();
		try {
			db.rollback();
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * Replaces the stored object only; the chronological index is not changed here.
	 */
	@Override
	public void update(long id, Activity activity) {
		interruptLock.lock();
		try {
			getActivity().put(id, activity);
			commit();
		} finally {
			interruptLock.unlock();
		}
	}

	/**
	 * TODO refactor this out 
	 */
	@Override
	public void update(long id, Activity notified, Activity wrapped, long oldTimestamp) {
		// The inner update already commits, so this sequence commits twice. Listeners receive the
		// notified activity after the lock is released.
		interruptLock.lock();
		try {
			update(id, wrapped);
			updateChronologicalIndex(wrapped, oldTimestamp);
			commit();
		} finally {
			interruptLock.unlock();
		}
		notifyActivityUpdated(notified);
	}

	/**
	 * Holds the lock until interruptEnd. The two calls must be paired on the same thread, because
	 * ReentrantLock.unlock throws IllegalMonitorStateException for a thread that does not own it.
	 */
	@Override
	public void interruptBegin() {
		interruptLock.lock();
	}

	@Override
	public void interruptEnd() {
		interruptLock.unlock();
	}


}

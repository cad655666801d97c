/*
 * Stores activities in a JDBM record file using three structures: an HTree from id to activity, a
 * BTree index from last-updated time in milliseconds to the ids sharing that time, and a small
 * HTree of metadata holding the size and nextId counters. New activities are counted here and then
 * handed to JdbmRootActivity.create, which stores them, indexes them, commits and notifies
 * listeners. Later updates move an id from its old timestamp key to its new one. Reads walk the
 * index: getActivities() goes oldest first and queues anything over a month old for deletion on a
 * background thread, while getActivities(start, end) goes newest first and also feeds the
 * registered range-listener windows. The trees are opened lazily under the record manager's lock,
 * and index and store changes lock this stream instance.
 */
package com.talvolor.bliss.platform.activity.jdbm;

import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.activity.model.ActivityBuilder;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.util.PagedLiveUpdatesObserverable;
import com.talvolor.bliss.platform2.WorkingFiles;
import com.talvolor.util.JdbmUtils;
import com.talvolor.util.Option;
import com.talvolor.util.RangeListener;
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
import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.btree.BTree;
import jdbm.helper.LongComparator;
import jdbm.helper.Tuple;
import jdbm.helper.TupleBrowser;
import jdbm.htree.HTree;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class JdbmActivityStream extends PagedLiveUpdatesObserverable implements ActivityStream {
    /**
     * Turns an id string taken from the index into a wrapped activity. IOException is rethrown
     * unchecked because Function.apply cannot throw checked exceptions. Collections2.transform is
     * a lazy view, so the loads actually run when addAll copies it, which happens inside the
     * caller's lock.
     */
    class ActivityForStringId implements Function<String, Activity> {
        @Override
        public Activity apply(String input) {
            try {
                return getActivityForId(Long.valueOf(input));
            } catch (IOException e) {
                throw new RuntimeException("Failed to load activity id: " + input, e);
            }
        }
    }

    /**
     * Adapts RangeListenerTuple to activities: an element is identified by its id and ordered by
     * its last-updated time in milliseconds, and each tuple in known holds (timestamp, id).
     */
    private class ActivityRangeListenerTuple extends RangeListenerTuple<Activity, Long, Long> {
        public ActivityRangeListenerTuple(BatchQuery<Activity> batchQuery, int desiredSize, int startIndex, RangeListener<Activity> listener, List<Activity> initialBatch) {
            super(batchQuery,desiredSize, startIndex, listener, initialBatch);
        }

        /**
         * copyOf forces the lazy Lists.transform once, so every timestamp is read from the
         * activity at this moment. The ArrayList around it keeps the result mutable.
         */
        protected List<com.talvolor.util.Tuple<Long, Long>> elementsToTuples(List<Activity> initialBatch) {
            return Lists.newArrayList(ImmutableList.copyOf(Lists.transform(initialBatch, new Function<Activity, com.talvolor.util.Tuple<Long, Long>>() {
                @Override
                public com.talvolor.util.Tuple<Long, Long> apply(Activity input) {
                    return com.talvolor.util.Tuple.newTuple(sortField(input), input.getId());
                }
            })));
        }

        @Override
        protected int getIndexForInsert(Activity activity) {
            // The window is newest first. Returns the first position whose timestamp is older than
            // the activity's, so equal timestamps go after existing ones. Returns 0 for an empty
            // list and the list size when nothing is older.
            int counter =0;
            for (com.talvolor.util.Tuple<Long, Long> nameAndId : known) {
                if (nameAndId.a.compareTo(sortField(activity))<0) {
                    return counter;
                } else {
                    counter++;
                }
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
            try {
                return getActivityForId(toRemoveId);
            } catch (IOException e) {
                throw new RuntimeException("Failed to look up activity "+ toRemoveId, e);
            }
        }

        /**
         * Returns at most one activity. getActivities(index, index) picks the index-th timestamp
         * key counting from the newest, and its limit trims a key shared by several ids down to
         * the first one.
         */
        protected List<Activity> getElementAtIndex(int index) {
            return getActivities(index, index);
        }

        /**
         * Compares the head value, if there is one, with the activity's timestamp. For example, a
         * head of 1000 and an activity at 2000 give true. With no head the answer is true.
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
         * Mirror of belowHead: true when the tail value is greater than the activity's timestamp,
         * or when there is no tail at all.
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

        /**
         * Simply applies func to the value.
         */
        private Boolean inRange(Long contained, Option.Function<Long, Boolean> func) {
            return func.run(contained);
        }

        /**
         * Matches on the id held in the tuple's b slot, not on the timestamp, so an activity whose
         * timestamp has changed is still recognised as known.
         */
        @Override
        protected boolean known(final Activity activity) {
           return Iterables.any(known, new Predicate<com.talvolor.util.Tuple<Long, Long>>() {
                @Override
                public boolean apply(com.talvolor.util.Tuple<Long, Long> input) {
                    return activity.getId().equals(input.b);
                }
            });
        }
    }


    private static final Logger LOG = Logger.getLogger(JdbmActivityStream.class);

    /**
     * Activity count, persisted under "size". newActivity increments it and DeleteActivities
     * decrements it, both under this instance's lock.
     */
    private int size = 0;
    /**
     * Restored from metadata by init and written back together with size.
     */
    private int nextId = 0;

    private final RecordManager recordManager;

    /**
     * volatile so the unlocked first check in getActivity sees a fully assigned tree; metadata is
     * read and written the same way.
     */
    private volatile HTree<Long, Activity> activity;
    /**
     * Key is a last-updated time in milliseconds. Value is every id with that time, joined by ':',
     * for example "12:15".
     */
    private volatile BTree<Long, String> chronologicalIndex;
    private HTree<String, Serializable> metadata;

    private static final String ACTIVITIES_TREE_NAME = "activitiesTree";
    private static final String CHRONOLOGICAL_INDEX_NAME = "chronologicalIndex";
    private static final String METADATA_NAME = "metadata";


    private static final String METADATA_SIZE_KEY = "size";
    private static final String METADATA_NEXT_ID_KEY = "nextId";
    /**
     * Runs DeleteActivities tasks one at a time, away from the thread that called getActivities.
     */
    private final ExecutorService deletionThread = Executors.newSingleThreadExecutor();
    /**
     * Concurrent multiset, so the notify loops can iterate while listeners are added or removed on
     * other threads.
     */
    private Multiset<RangeListenerTuple<Activity, Long, Long>> allActivityListeners = ConcurrentHashMultiset.create();
    private boolean isShutdown;

    /**
     * Opens the record file with JDBM transactions turned off and a soft-reference cache, then
     * restores the counters. An IOException becomes a RuntimeException, so construction fails
     * outright.
     */
    public JdbmActivityStream(WorkingFiles workingFiles) {
        File dbFile = workingFiles.activityStreamFile();
        try {
            Properties props = new Properties();
            props.setProperty("jdbm.disableTransactions", "TRUE");
            props.setProperty("jdbm.cache.type","soft");
            recordManager = RecordManagerFactory.createRecordManager(dbFile.getAbsolutePath(), props);
            init();
        } catch (IOException e) {
            throw new RuntimeException("Failed to initialise JDBM " + JdbmActivityStream.class.getSimpleName(), e);
        }
    }

    /**
     * On a fresh file both keys are absent, so both counters start at 0.
     */
    private void init() throws IOException {
        Serializable loadedSize = getMetadata().get(METADATA_SIZE_KEY);
        size = (loadedSize == null) ? 0 : (Integer) loadedSize;

        Serializable loadedNextId = getMetadata().get(METADATA_NEXT_ID_KEY);
        nextId = (loadedNextId == null) ? 0 : (Integer) loadedNextId;
    }

    /**
     * Double-checked load: the fast path skips the lock once the tree is set. The commit writes a
     * tree that was created here into the file.
     */
    HTree<Long, Activity> getActivity() throws IOException {
        if (activity != null) {
            return activity;
        }
        synchronized (recordManager) {
            if (activity != null) return activity;

            activity = JdbmUtils.loadOrCreateHTree(ACTIVITIES_TREE_NAME, recordManager);
            recordManager.commit();
        }
        return activity;
    }

    BTree<Long, String> getChronologicalIndex() throws IOException {
        if (chronologicalIndex != null) {
            return chronologicalIndex;
        }
        synchronized (recordManager) {
            if (chronologicalIndex != null) return chronologicalIndex;

            chronologicalIndex = JdbmUtils.loadOrCreateBTree(CHRONOLOGICAL_INDEX_NAME, new LongComparator(), recordManager);
            recordManager.commit();
        }
        return chronologicalIndex;
    }

    private HTree<String, Serializable> getMetadata() throws IOException {
        if (metadata != null) {
            return metadata;
        }
        synchronized (recordManager) {
            if (metadata != null) return metadata;

            metadata = JdbmUtils.loadOrCreateHTree(METADATA_NAME, recordManager);
            recordManager.commit();
        }
        return metadata;
    }

    /**
     * Size is incremented and saved before the activity itself is stored. updateMetadata does not
     * commit, so the counter change is flushed by the commit inside JdbmRootActivity.create.
     */
    @Override
    public Activity newActivity(ActivityBuilder activityBuilder) {
        Activity temp = activityBuilder.build();
        synchronized (this) {
            size++;
            updateMetadata();
        }
        return JdbmRootActivity.create(this,temp);
    }

    /**
     * Only puts the values. They reach disk at the next recordManager commit.
     */
    private void updateMetadata() {
        try {
            getMetadata().put(METADATA_SIZE_KEY, size);
            getMetadata().put(METADATA_NEXT_ID_KEY, nextId);
        } catch (IOException e) {
            throw new RuntimeException("Failed to store size of activity hash");
        }
    }

    /**
     * Wraps the result as a JdbmRootActivity, so commits made on a loaded activity re-save and
     * re-index it.
     */
    private Activity getActivityForId(Long id) throws IOException {
        return JdbmRootActivity.wrap(this,getActivity().get(id));
    }

    /**
     * Walks the index forward, so the result runs from oldest to newest. Ids under keys more than
     * a month old are left out and collected for deletion. The value of each key is split on ':'
     * because several activities can share one timestamp.
     */
    public List<Activity> getActivities() {
        try {
            List<Activity> activities = Lists.newArrayList();
            final List<String> toDeleteIds = Lists.newArrayList();

            synchronized (this) {
                TupleBrowser<Long, String> browse = getChronologicalIndex().browse();
                Tuple<Long, String> loadedTuple = new Tuple<Long, String>();

                while (browse.getNext(loadedTuple)) {
                    if (overOneMonthAgo(loadedTuple.getKey()))  {
                        String[] split  = loadedTuple.getValue().split(":");
                        toDeleteIds.addAll(ImmutableList.copyOf(split));
                    } else {
                        String[] split = loadedTuple.getValue().split(":");
                        ImmutableList<String> ids = ImmutableList.copyOf(split);
                        activities.addAll(Collections2.transform(ids, new ActivityForStringId()));
                    }
                }
            }
            // Queued after the lock is released, and even when the list is empty. The task takes
            // the lock again for each id.
            deletionThread.execute(new DeleteActivities(toDeleteIds));
            return activities;
        } catch (IOException e) {
            throw new RuntimeException("Failed to load activities from the JDBM store", e);
        }
    }

    /**
     * Rechecks every id under the stream lock, because the activity may have been touched since it
     * was queued. An id that is already gone is skipped, for example when two getActivities calls
     * queued the same id.
     */
    class DeleteActivities implements Runnable {
        private final List<String> toDeleteIds;

        public DeleteActivities(List<String> toDeleteIds) {
            this.toDeleteIds = toDeleteIds;
        }

        @Override
        public void run() {
            for (String toDeleteId : toDeleteIds) {
                try {
                    synchronized (JdbmActivityStream.this) {
                        Activity activityToDelete = getActivity().get(Long.valueOf(toDeleteId));
                        if (activityToDelete == null) {
                            continue;
                        }
                        if (!overOneMonthAgo(activityToDelete.getLastUpdatedTimestamp().getTime())) {
                            // updated since it was queued
                            continue;
                        }
                        // The index entry is removed first, using the stored timestamp, and then
                        // the record itself. A failure on one id is logged and the loop moves on
                        // to the rest.
                        removeFromChronologicalIndex(activityToDelete, activityToDelete.getLastUpdatedTimestamp().getTime());
                        getActivity().remove(activityToDelete.getId());
                        size--;
                        updateMetadata();
                    }
                } catch (IOException e) {
                    LOG.error("Failed to remove activity "+ toDeleteId +" will continue with others", e);
                }
            }
        }
    }

    /**
     * Compares against now minus one calendar month in the default time zone. Calendar clamps the
     * day, so on 31 March the cutoff falls on the last day of February, and a timestamp from 1
     * March is not yet old.
     */
    private boolean overOneMonthAgo(Long timestamp) {
        Calendar old = Calendar.getInstance();
        old.setTime(new Date(timestamp));

        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);

        return old.before(lastMonth);
    }

    /**
     * Moves the id from the key at oldTimestamp to the key at the activity's current timestamp.
     * The caller must set the new timestamp before calling.
     */
    public synchronized void updateChronologicalIndex(Activity activity, long oldTimestamp) throws IOException {
            removeFromChronologicalIndex(activity, oldTimestamp);
            updateChronologicalIndex(activity);
    }

    /**
     * For example, the key holds "12:15" and id 15 is removed, so the key is rewritten as "12".
     * Removing the only id deletes the key. A missing key changes nothing, and removeElement drops
     * only the first matching entry.
     */
    private synchronized void removeFromChronologicalIndex(Activity activity, long oldTimestamp) throws IOException {
        BTree<Long, String> index = getChronologicalIndex();
        String oldIds = index.find(oldTimestamp);
        if (oldIds != null) {
            String[] split = oldIds.split(":");
            String[] removed = (String[]) ArrayUtils.removeElement(split, activity.getId() + "");
            if (removed.length == 0) {
                index.remove(oldTimestamp);
            } else {
                index.insert(oldTimestamp, Joiner.on(":").join(removed), true);
            }
        }
    }

    /**
     * Appends the id to the group at its timestamp. For example, existing "12" plus id 15 becomes
     * "12:15". The insert uses replace=true, so the old value is overwritten.
     */
    synchronized void updateChronologicalIndex(Activity activity) throws IOException {
        long timestamp = activity.getLastUpdatedTimestamp().getTime();
        String existingRecords = getChronologicalIndex().find(timestamp);
        String newRecords = (existingRecords == null) ? "" + activity.getId() : existingRecords + ":" + activity.getId();
        getChronologicalIndex().insert(timestamp, newRecords, true);
    }

    /**
     * Flushes every pending write in the file, including index and metadata changes.
     */
    public void commit() throws IOException {
        recordManager.commit();
    }

    /**
     * Takes the newest count keys. A count of 0 gives end -1, an expectedSize of 0 and an empty
     * list.
     */
    public List<Activity> getActivities(int count) {
        return getActivities(0, count-1);
    }
    /**
     * browse(null) starts past the last key, so getPrevious walks from newest to oldest. counter
     * counts timestamp keys, not ids, and the loop stops once at least expectedSize ids are
     * collected. For example, keys newest first "7", "5:6", "4" with start 1 and end 2: "7" is
     * skipped and 5 and 6 are added, giving [5, 6]. A key with a null value still uses up one
     * counter step.
     */
    public List<Activity> getActivities(int start, int end) {
        List<Activity> toReturn = Lists.newArrayList();
        Tuple<Long, String> tuple = new Tuple<Long, String>();
        int expectedSize = end - start+1;

        try {
            synchronized (this) {
                TupleBrowser<Long, String> browser = getChronologicalIndex().browse(null);

                int counter = 0;
                while (toReturn.size() < expectedSize && browser.getPrevious(tuple)) {
                    if (counter++ >= start) {
                        String value = tuple.getValue();
                        if (value == null) {
                            LOG.warn("Encountered a null value while reverse tuple browsing the soft ref cache. Will ignore that tuple");
                            continue;
                        }
                        String[] split = value.split(":");

                        ImmutableList<String> ids = ImmutableList.copyOf(split);
                        toReturn.addAll(Collections2.transform(ids, new ActivityForStringId()));
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to get the activities between " + start + " and " + end, e);
        }
        // Trims any excess from the last group taken and returns an immutable copy.
        return ImmutableList.copyOf(Iterables.limit(toReturn, expectedSize));

    }

    /**
     * Pages over the whole stream newest first, so listener windows follow the same order as
     * getActivities(start, end).
     */
    private class AllActivityBatchQuery extends BatchQuery<Activity> {
        private AllActivityBatchQuery() {
            super(JdbmActivityStream.this);
        }

        public List<Activity> doQuery(int startIndex, int endIndex) {
            return getActivities(startIndex, endIndex);
        }
    }


    /**
     * from and until are inclusive, so 0 to 9 gives a desiredSize of 10. The initial page is
     * returned to the caller and is also kept by the tuple as its known window.
     */
    public List<Activity> addActivityListener(RangeListener<Activity> rangeListener, int from, int until) {
        BatchQuery<Activity> batchQuery = new AllActivityBatchQuery();
        int desiredSize = until - from + 1;
        List<Activity> initialBatch = batchQuery.query(desiredSize, from);
        allActivityListeners.add(new ActivityRangeListenerTuple(batchQuery, desiredSize, from, rangeListener, initialBatch));
        return initialBatch;
    }

    /**
     * Each distinct registered window is visited once, whatever its multiset count, and its
     * elementUpdated decides where the new activity belongs.
     */
    public void notifyActivityAdded(JdbmRootActivity jdbmActivity) {
        for (Multiset.Entry<RangeListenerTuple<Activity, Long, Long>> listenerTupleEntry : allActivityListeners.entrySet()) {
            RangeListenerTuple<Activity, Long, Long> listenerTuple = listenerTupleEntry.getElement();
            listenerTuple.elementUpdated(jdbmActivity);
        }
    }

    public void notifyActivityUpdated(JdbmRootActivity jdbmActivity) {
        for (Multiset.Entry<RangeListenerTuple<Activity, Long, Long>> listenerTupleEntry : allActivityListeners.entrySet()) {
            RangeListenerTuple<Activity, Long, Long> listenerTuple = listenerTupleEntry.getElement();
            listenerTuple.elementUpdated(jdbmActivity);
        }
    }

    public void notifyActivityRemoved(JdbmRootActivity jdbmActivity) {
    }

    /**
     * Returns the in-memory counter without reading the metadata again.
     */
    public long size() {
        return size;
    }

    /**
     * Removing an entry through the entry-set iterator removes every occurrence of that tuple. All
     * tuples whose listener matches are dropped.
     */
    public void removeActivityListener(RangeListener<Activity> rangeListener) {

        Set<Multiset.Entry<RangeListenerTuple<Activity, Long, Long>>> entrySet = allActivityListeners.entrySet();
        for (Iterator<Multiset.Entry<RangeListenerTuple<Activity, Long, Long>>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
            Multiset.Entry<RangeListenerTuple<Activity, Long, Long>> next = iterator.next();
            RangeListenerTuple<Activity, Long, Long> element = next.getElement();
            if (element.listenerEquals(rangeListener)) {
                iterator.remove();
            }
        }
    }

    /**
     * A second call does nothing. deletionThread.shutdown stops new tasks from being accepted,
     * then the file is committed and closed. If commit or close throws, a warning is logged and
     * isShutdown stays false.
     */
    @Override
    public void shutdown() {
        try {
            if (!isShutdown) {
                deletionThread.shutdown();
                recordManager.commit();
                recordManager.close();
            }
            isShutdown = true;
        } catch (IOException e) {
            LOG.warn("Failed to shutdown activity stream cleanly", e);
        }
    }
}

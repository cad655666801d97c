/*
 * Persists activities in a MapDB file store. It keeps a hash map from id to activity plus three
 * sorted tree-set indexes, which Bind.secondaryKey keeps in step with the map: by last-updated
 * time, by target source type and time, and by whether a compliance execution cost anything.
 * newActivity and update store the activity, save the size and next-id metadata, commit, and then
 * notify live-update listeners. Reads page newest-first through an index, and the full listing
 * hands activities older than a month to a single background thread that removes them and may
 * compact the store. One reentrant lock serialises store access across callers, that thread and
 * interruptBegin/interruptEnd pairs.
 */
package com.talvolor.bliss.platform.activity.mapdb;

import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityBuilder;
import com.talvolor.bliss.platform.activity.ActivitySource;
import com.talvolor.bliss.platform.activity.ActivitySourceType;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.activity.model.ActivityStreamLiveUpdates;
import com.talvolor.bliss.platform.activity.model.ComplianceActivity;
import com.talvolor.bliss.platform.activity.model.DefaultActivityStreamLiveUpdates;
import com.talvolor.bliss.platform.util.PagedLiveUpdatesObserverable;
import com.talvolor.mapdb.MapDbUtils;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.mapdb.Bind;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Fun;
import org.mapdb.HTreeMap;
import org.mapdb.Store;

public class MapDbActivityStream extends PagedLiveUpdatesObserverable implements ActivityStream  {

    private final static Logger LOG = Logger.getLogger(MapDbActivityStream.class);

    /**
     * Cached in memory and saved under METADATA_SIZE_KEY on each change, so the count survives a
     * restart.
     */
    private int size = 0;
    private int nextId = 0;

    private final DB db;
    private HTreeMap<Long, Activity> activity;
    /**
     * Each tuple is (last-updated millis, activity id). Putting the id second keeps activities
     * with equal timestamps as distinct entries.
     */
    private NavigableSet<Fun.Tuple2<Long, Long>> chronologicalIndex;
    private HTreeMap<String, Serializable> metadata;
    /**
     * Tuples are ((source type, millis), id), so all entries of one type are contiguous and
     * ordered by time within that type.
     */
    private NavigableSet<Fun.Tuple2<Fun.Tuple2<ActivitySourceType, Long>, Long>> activitySourceIndex;
    /**
     * Tuples are ((cost > 0, millis), id). Non-compliance activities become (false,
     * Long.MIN_VALUE), so every true entry sorts after all false ones.
     */
    private NavigableSet<Fun.Tuple2<Fun.Tuple2<Boolean, Long>, Long>> costSomethingIndex;

    private static final String ACTIVITIES_TREE_NAME = "activitiesTree";
    private static final String CHRONOLOGICAL_INDEX_NAME = "chronologicalIndex";
    private static final String METADATA_NAME = "metadata";
    private static final String ACTIVITY_SOURCE_INDEX = "activitySourceIndex";
	private static final String COST_SOMETHING_INDEX = "costSomethingIndex";
    private static final String METADATA_SIZE_KEY = "size";
    private static final String METADATA_NEXT_ID_KEY = "nextId";

    // Removes expired activities in the background
    private final ExecutorService deletionThread = Executors.newSingleThreadExecutor();


    /**
     * Set under interruptLock during shutdown. The deletion task checks it before each store
     * access, so it never touches a closed db.
     */
    private boolean isShutdown;
	/**
	 * Deletions since the last compaction. The deletion task changes it only while holding
	 * interruptLock.
	 */
	public int deletionCounter;
    /**
     * Reentrant because public methods that hold it call commit, updateMetadata and
     * getActivityForId, which lock it again on the same thread.
     */
    private Lock interruptLock = new ReentrantLock();



    private final ActivityStreamLiveUpdates liveUpdates;

    public MapDbActivityStream(WorkingFiles workingFiles) throws MusicModelInitialisationException {
        // Opens a file-backed store at the working files' activity stream path, with a
        // soft-reference cache.
        this(workingFiles,DBMaker.newFileDB (new File(workingFiles.activityStreamFile().getAbsolutePath())).cacheSoftRefEnable());
    }

    public MapDbActivityStream(WorkingFiles workingFiles, DBMaker dbMaker) throws MusicModelInitialisationException {
        db = MapDbUtils.makeDb(dbMaker,getClass().getClassLoader());
        // init binds the indexes to the map before any activity can be put, so every later put and
        // remove updates them.
        init();

        liveUpdates = new DefaultActivityStreamLiveUpdates(this);
    }

    private synchronized void init() {
        // On a fresh file the metadata has no entries, so both counters start at 0.
        Serializable loadedSize = this.getMetadata().get(METADATA_SIZE_KEY);
        this.size = loadedSize == null?0:(Integer)loadedSize;
        Serializable loadedNextId = this.getMetadata().get(METADATA_NEXT_ID_KEY);
        this.nextId = loadedNextId == null?0:(Integer)loadedNextId;

        this.chronologicalIndex = db.createTreeSet(CHRONOLOGICAL_INDEX_NAME).makeOrGet();
        this.activitySourceIndex = db.createTreeSet(ACTIVITY_SOURCE_INDEX).makeOrGet();

        this.costSomethingIndex = db.createTreeSet(COST_SOMETHING_INDEX).makeOrGet();

        // secondaryKey registers a listener on the map that adds or removes the derived tuple
        // whenever an activity is put or removed.
        Bind.secondaryKey(getActivity(), chronologicalIndex, new Fun.Function2<Long, Long, Activity>() {
            @Override
            public Long run(Long activityId, Activity activity) {
                return activity.getLastUpdatedTimestamp().getTime();
            }
        });

        Bind.secondaryKey(getActivity(),activitySourceIndex,new Fun.Function2<Fun.Tuple2<ActivitySourceType,Long>, Long, Activity>() {
            @Override
            public Fun.Tuple2<ActivitySourceType, Long> run(Long activityId, Activity activity) {
                ActivitySource target = activity.getTarget();
                Date lastUpdatedTimestamp = activity.getLastUpdatedTimestamp();
                ActivitySourceType type = target.getType();

                return Fun.t2(type,lastUpdatedTimestamp.getTime());
            }
        }) ;

        Bind.secondaryKey(getActivity(),costSomethingIndex,new Fun.Function2<Fun.Tuple2<Boolean,Long>, Long, Activity>() {
            @Override
            public Fun.Tuple2<Boolean, Long> run(Long activityId, final Activity activity) {
                // Only a compliance activity whose execution cost is above 0 gets a true key,
                // timed by its last update.
                if(activity instanceof ComplianceActivity){
                    return Fun.t2(((ComplianceActivity) activity).getExecution().getCost() > 0, activity.getLastUpdatedTimestamp().getTime());
                }
                return Fun.t2(false,Long.MIN_VALUE);
            }
        });
    }

    /**
     * Creates the map lazily and commits so it exists in the file. This synchronizes on the
     * instance, which is separate from interruptLock.
     */
    synchronized HTreeMap<Long, Activity> getActivity() {
        if(activity != null) return activity;
        activity = db.createHashMap(ACTIVITIES_TREE_NAME).makeOrGet();
        db.commit();
        return activity;
    }

    synchronized NavigableSet<Fun.Tuple2<Long, Long>> getChronologicalIndex() {
        return this.chronologicalIndex;
    }

    private synchronized HTreeMap<String, Serializable> getMetadata() {
        if(metadata != null) return metadata;
        metadata = db.createHashMap(METADATA_NAME).makeOrGet();
        db.commit();
        return metadata;
    }

    @Override
    public Activity newActivity(ActivityBuilder activityBuilder){
        // The activity is built outside the lock, and its id comes from the builder.
        Activity temp = activityBuilder.build();
        interruptLock.lock();
        try{
            // The size bump, the metadata write and the put all land in the same commit.
            size++;
            updateMetadata();
            getActivity().put(temp.getId(),temp );
            commit();
        }finally{
            interruptLock.unlock();
        }
        // Listeners are notified after the lock is released, so they don't run while store access
        // is blocked.
        liveUpdates.notifyUpdated(temp);
        return temp;
    }

    private void updateMetadata() {
        interruptLock.lock();
        try{
            this.getMetadata().put(METADATA_SIZE_KEY, this.size);
            this.getMetadata().put(METADATA_NEXT_ID_KEY, nextId );
        }finally{
            interruptLock.unlock();
        }
    }

    /**
     * Guava adapter that parses the string with Long.valueOf, which throws NumberFormatException
     * on non-numeric input.
     */
    class ActivityForStringId implements Function<String, Activity> {
        @Override
        public Activity apply(String input) {
            return getActivityForId(Long.valueOf(input));
        }
    }

    class ActivityForId implements Function<Long, Activity> {
        @Override
        public Activity apply(Long input) {
            return getActivityForId(input);
        }
    }

    @Override
    public Activity getActivityForId(Long id) {
        interruptLock.lock();
        try{
            // Returns null when no activity has that id.
            return getActivity().get(id);
        }finally{
            interruptLock.unlock();
        }
    }

    /**
     * Walks the chronological index once, oldest first, under the lock. Entries over a month old
     * are queued for deletion and the rest are returned in ascending time order.
     */
    public List<Activity> getActivities() {

        List<Long> toDeleteIds = Lists.newArrayList();
        List<Long> toReturnIds = Lists.newArrayList();

        interruptLock.lock();
        try{
            Set<Fun.Tuple2<Long, Long>> entries = getChronologicalIndex();
            for(Fun.Tuple2<Long, Long> entry: entries){
                if(overOneMonthAgo(entry.a)){
                    toDeleteIds.add(entry.b);
                }else{
                    toReturnIds.add(entry.b);
                }
            }
        }finally{
            interruptLock.unlock();
        }

        // Deletion runs on the single background thread, so this call doesn't wait for it.
        deletionThread.execute(new DeleteActivities(toDeleteIds));

        // copyOf forces the lazy transform here, so each activity is fetched now, with each lookup
        // taking the lock separately.
        return ImmutableList.copyOf(
                Iterables.transform(toReturnIds, new ActivityForId())
        );
    }

    class DeleteActivities implements Runnable{

        /**
         * Compaction needs both at least 10000 deletions since the last compaction and a store
         * larger than 500 MiB.
         */
        private static final int COMPACT_AFTER_DELETIONS = 10000;
        private static final long COMPACT_MAX_DATABASE_SIZE = 500L * 1024 * 1024;

        private final List<Long> toDeleteIds;

        public DeleteActivities(List<Long> toDeleteIds) {
            this.toDeleteIds = toDeleteIds;
        }

        @Override
        public void run() {
            for(Long toDeleteId : this.toDeleteIds){

                // The lock is taken per id rather than for the whole loop, so other callers can
                // interleave between deletions.
                interruptLock.lock();
                try{
                    if(isShutdown){
                        return;
                    }
                    Activity activityToDelete = MapDbActivityStream.this.getActivity().get(toDeleteId);
                    if(activityToDelete == null){
                        // already removed by an earlier deletion task
                        continue;
                    }
                    // The age is checked again because the activity may have been updated after it
                    // was queued.
                    if(!overOneMonthAgo(activityToDelete.getLastUpdatedTimestamp().getTime())){
                        // updated since it was queued
                        continue;
                    }
                    // Removing through the map lets the bound indexes drop their tuples too.
                    MapDbActivityStream.this.getActivity().remove(activityToDelete.getId());
                    size--;
                    updateMetadata();
                    MapDbActivityStream.this.commit();

                    ++deletionCounter;

                }finally{
                    interruptLock.unlock();
                }
            }

            interruptLock.lock();
            try{
                // Both limits must hold. For example, 12000 deletions with a 300 MiB store gives
                // no compaction, and the counter keeps growing until the store is large enough.
                if(!isShutdown && deletionCounter >= COMPACT_AFTER_DELETIONS &&
                        org.mapdb.Store.forDB(db).getCurrSize() > COMPACT_MAX_DATABASE_SIZE){

                    db.compact();
                    deletionCounter = 0;
                }
            }finally{
                interruptLock.unlock();
            }



        }
    }


    /**
     * Compares the timestamp with now minus one calendar month. Calendar.add clamps the day, so on
     * 31 March the cutoff is the last day of February at the same time of day.
     */
    private boolean overOneMonthAgo(Long timestamp) {
        Calendar old = Calendar.getInstance();
        old.setTime(new Date(timestamp));

        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);

        return old.before(lastMonth);
    }



    public void commit() {
        interruptLock.lock();
        try{
            db.commit();
        }finally{
            interruptLock.unlock();
        }
    }

    /**
     * Getting activities first (most recent first).
     */
    public List<Activity> getActivities(int count) {
        // For example, count 10 reads indices 0 to 9, newest first.
        return getActivities(0,count-1);
    }

    /**
     * start and end are inclusive, with 0 as the newest. For example, start 5 and end 9 expects 5
     * activities after skipping the 5 newest.
     */
    public List<Activity> getActivities(int start, int end){
        List<Activity> toReturn = Lists.newArrayList();
        int expectedSize = end-start+1;
        interruptLock.lock();
        try {
            Iterator<Fun.Tuple2<Long, Long>> iterator = getChronologicalIndex().descendingIterator();

            int counter = 0;


            while(toReturn.size() < expectedSize && iterator.hasNext()) {
                // Skipped entries advance the iterator but aren't loaded.
                if(counter++<start){
                    iterator.next();
                    continue;
                }

                Long value = iterator.next().b;
                // A null id is skipped without counting toward expectedSize, so the loop keeps
                // looking for further entries.
                if(value==null) {
                    LOG.warn("Encountered a null value while reverse tuple browsing the soft ref cache. Will ignore that tuple");
                    continue;
                }
                toReturn.add(getActivityForId(value));
            }

            // The loop already stops at expectedSize, so limit only caps the copy.
            return ImmutableList.copyOf(
                Iterables.limit(
                    toReturn,
                    expectedSize
            )
        );
        }finally{
            interruptLock.unlock();
        }


    }

    /**
     * Reads the in-memory counter without taking the lock.
     */
    public long size() {
        return this.size;
    }



    @Override
    public void shutdown() {

        // A second call does nothing.
        if (!isShutdown) {
            // Not shutdownNow: an interrupt during a MapDB file channel write closes the store's
            // channel. Queued deletion tasks still run but stop once isShutdown is set.
            deletionThread.shutdown();
            interruptLock.lock();
            try{
                // Commit and close happen under the lock, so a deletion task waiting on the lock
                // sees isShutdown afterwards and returns.
                commit();
                db.close();
                isShutdown = true;
            }finally{
                interruptLock.unlock();
            }
        }
    }

    void rollbackRecordManager(String errMsg) {
        interruptLock.lock();
        try{
            // Discards changes made since the last commit.
            db.rollback();
        }finally{
            interruptLock.unlock();
        }
    }

    /**
     * The public update already holds the lock, and reentrancy lets this lock it again.
     */
    private void update(long id, Activity activity) {
        interruptLock.lock();
        try{
            // put replaces any existing activity with the id, and the bound indexes move its
            // tuples to the new timestamp.
            getActivity().put(id, activity );
            commit();
        }finally{
            interruptLock.unlock();
        }
    }

    /**
     * Stores the activity and notifies live update listeners.
     * @param wrapped - activity
     */
    public void update(Activity wrapped){
        interruptLock.lock();
        try{
            update(wrapped.getId(),wrapped);
        }finally{
            interruptLock.unlock();
        }
        liveUpdates.notifyUpdated(wrapped);
    }
    @Override
    public void interruptBegin() {
        interruptLock.lock();
    }
    @Override
    public void interruptEnd() {
        interruptLock.unlock();
    }

    public ActivityStreamLiveUpdates getLiveUpdates() {
        return liveUpdates;
    }

    public List<Activity> getActivities(ActivitySourceType source, int start, int end) {
        // In the descending view, the tail from ((source, MAX), MAX) starts at that type's newest
        // entry and then runs into lower types. The predicate stops the walk at the first tuple of
        // another type.
        return getActivities(
                //Starting NavigableSet
                activitySourceIndex.descendingSet().tailSet(
                        Fun.t2(
                            Fun.t2(
                                source,
                                Long.MAX_VALUE
                            ),
                            Long.MAX_VALUE
                        )
                ),
                //how will know we reached end of type
                Predicates.equalTo(source),
                //paging args
                start, end);
    }

    public long size(ActivitySourceType source) {
        // The inclusive range from ((source, MIN), MIN) to ((source, MAX), MAX) covers every
        // timestamp and id of that type.
        NavigableSet<Fun.Tuple2<Fun.Tuple2<ActivitySourceType,Long>,Long>> tail = activitySourceIndex.tailSet(Fun.t2(Fun.t2(source, Long.MIN_VALUE), Long.MIN_VALUE), true);
        NavigableSet<Fun.Tuple2<Fun.Tuple2<ActivitySourceType,Long>,Long>> allOfType = tail.headSet(Fun.t2(Fun.t2(source, Long.MAX_VALUE), Long.MAX_VALUE), true);
        return allOfType.size();
    }


    public List<Activity> getActivitiesWithCost(int start, int end) {
        return getActivities(
                //Starting NavigableSet
                costSomethingIndex.descendingSet().tailSet(
                        Fun.t2(
                                Fun.t2(
                                        true,
                                        Long.MAX_VALUE
                                ),
                                Long.MAX_VALUE
                        )
                ),
                //how will know we reached end of type
                Predicates.equalTo(true),
                //paging args
                start, end);
    }

    public long sizeOfCostlyActivities() {
        // True is the greater Boolean, so everything from (true, MIN) onward is exactly the costly
        // group.
        NavigableSet<Fun.Tuple2<Fun.Tuple2<Boolean,Long>,Long>> tail = costSomethingIndex.tailSet(
                Fun.t2(
                        Fun.t2(true, Long.MIN_VALUE),
                        Long.MIN_VALUE
                    ),
                true
        );
        return tail.size();
    }

    /**
     * Skips start entries, then collects activities until expectedSize is reached or a tuple's
     * first key part fails the predicate.
     */
    private <K1,K2> List<Activity> getActivities(SortedSet<Fun.Tuple2<Fun.Tuple2<K1,K2>,Long>> sortedSet, Predicate<K1> target, int start, int end) {
        // The iterator is created before the lock is taken.
        Iterator<Fun.Tuple2<Fun.Tuple2<K1, K2>, Long>> iterator = sortedSet.iterator();
        List<Activity> toReturn = Lists.newArrayList();
        int expectedSize = end-start+1;

        interruptLock.lock();

        try {
            int counter = 0;
            while(toReturn.size() < expectedSize && iterator.hasNext()) {
                // Skipped entries aren't tested, so if start exceeds the group, the first examined
                // entry belongs to another group and an empty list results.
                if(counter++<start){
                    iterator.next();
                }else{
                    //Stop as soon as the key no longer matches the target

                    Fun.Tuple2<Fun.Tuple2<K1, K2>, Long> next = iterator.next();
                    K1 secondaryPartOfKeyValue = next.a.a;

                    if(target.apply(secondaryPartOfKeyValue)){

                        Long value = next.b;

                        if(value==null) {
                            LOG.warn("Encountered a null value while reverse tuple browsing the soft ref cache. Will ignore that tuple");
                            continue;
                        }
                        toReturn.add(getActivityForId(value));
                    }else{
                        // Matching tuples are contiguous in this order, so the first mismatch
                        // marks the end of the group.
                        break;
                    }
                }

            }

            return ImmutableList.copyOf(
                    Iterables.limit(
                            toReturn,
                            expectedSize
                    )
            );
        }finally {
            interruptLock.unlock();
        }
    }
}

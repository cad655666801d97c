/*
 * Stores albums and their compliance assessments in a MapDB file and answers paged, ordered
 * queries over them. Each album gets a numeric id from a persisted counter. That id keys the
 * album, compliance and progress maps. String-keyed B-trees, whose key parts are joined with a NUL
 * separator, give ordered views by title, artist, state and progress, and MapDB binds keep the
 * storage-node, timestamp and progress indexes in step with the album and compliance maps. Writes
 * go through updateAlbumInfo, updateCompliancyBare and albumDeleted, which also maintain per-state
 * counters in the metadata map and per-first-letter counts mirrored in memory, then commit and
 * notify live updates. One reentrant lock serialises reads and writes, and callers can hold it
 * across interruptBegin and interruptEnd.
 */
package com.talvolor.bliss.music.conceptual;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.ArtistFunctions;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.music.conceptual.model.AggregatedCompliance;
import com.talvolor.bliss.music.conceptual.model.AlbumComplianceUpdate;
import com.talvolor.bliss.music.conceptual.model.ArtistImpl;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessment;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentifications;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPartPredicates;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.ComplianceStateUtils;
import com.talvolor.bliss.music.conceptual.model.ComplianceUtils;
import com.talvolor.bliss.music.conceptual.model.Compliancy;
import com.talvolor.bliss.music.conceptual.model.CompliancyPredicates;
import com.talvolor.bliss.music.conceptual.model.DefaultMusicModelLiveUpdates;
import com.talvolor.bliss.music.conceptual.model.IdentifiedImmutableCompliancy;
import com.talvolor.bliss.music.conceptual.model.LazyLoadAlbum;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.conceptual.model.MusicModelException;
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.conceptual.model.MusicModelLiveUpdates;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModelLiveUpdates;
import com.talvolor.bliss.music.policy.NullCompliance;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.talvolor.collections.ListUtils;
import com.talvolor.collections.MapFunctions;
import com.talvolor.google.collections.StringPredicates;
import com.talvolor.mapdb.BTreeMaps;
import com.talvolor.util.Option;
import com.talvolor.util.ParameterisedRunnable;
import com.talvolor.util.Tuple;
import com.talvolor.util.Tuple3;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.mapdb.BTreeMap;
import org.mapdb.Bind;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Fun;
import org.mapdb.HTreeMap;
import org.mapdb.Store;

/**
 * Relies on inherited members for the activity stream, deferred events, hookListener, the reset of
 * pending work and the base dump and shutdown steps, and overrides the storage-specific parts.
 */
public class MapDbMusicModel extends AbstractWriteableMusicModel
{

    private static final Logger LOG = Logger.getLogger(MapDbMusicModel.class);

    /**
     * Single MapDB database holding every named collection below; one commit makes all changes
     * made since the last commit durable together, so multi-map updates are grouped before each
     * db.commit().
     */
    private final DB db;

    private static final String ALBUM_HTREE_NAME = "albums";
    /**
     * Album identity map from an AlbumKey (album name plus "+"-joined artist names) to the album
     * id; a lookup miss here is what makes updateAlbumInfo allocate a new id.
     */
    private HTreeMap<AlbumKey, Long> albums;
    private static final String ALBUM_INDEX_HTREE_NAME = "albumIndex";
    /**
     * Primary album store by id; the storage-node set is bound to it, and it is created with a
     * size counter so size() does not have to walk the map.
     */
    private HTreeMap<Long, Album> albumIndex;
    private static final String COMPLIANCE_HTREE_NAME = "compliance";
    /**
     * Compliance record by album id; the timestamp and progress secondary indexes are bound to
     * this map, so every put or remove here updates them too.
     */
    private HTreeMap<Long, Compliance> compliance;
    private static final String ALBUM_COMPLIANCE_STATE_HTREE_NAME = "albumComplianceState";
    /**
     * State per album and assessment part, keyed "albumId\0partId"; the root part and each part
     * that is not IRRELEVANT get an entry, so a prefix scan on "albumId\0" yields all of an
     * album's states.
     */
    private BTreeMap<String, ComplianceState> albumComplianceState;
    private static final String ALBUM_COMPLIANCE_PROGRESS_HTREE_NAME = "albumComplianceProgress";
    /**
     * Latest progress per album id, read back on update and delete to keep pendingProgress
     * balanced.
     */
    private HTreeMap<Long, ComplianceProgress> albumComplianceProgress;
    private static final String COMPLIANCE_STATE_COMPLIANT_INDEX_NAME = "complianceStateCompliantIndex";
    /**
     * One B-tree per state (compliant, noncompliant, unknown), keyed
     * "partId\0state\0albumName\0artistName" to album id, so all albums for one part and state
     * form a contiguous, title-ordered range.
     */
    private BTreeMap<String, Long> complianceStateCompliantIndex;
    private static final String COMPLIANCE_STATE_UNCOMPLIANT_INDEX_NAME = "complianceStateUncompliantIndex";
    private BTreeMap<String, Long> complianceStateUncompliantIndex;
    private static final String COMPLIANCE_STATE_UNKNOWN_INDEX_NAME = "complianceStateUnknownIndex";
    private BTreeMap<String, Long> complianceStateUnknownIndex;
    private static final String COMPLIANCE_STATE_TIMESTAMP_INDEX_NAME = "complianceStateTimestampIndex";
    /**
     * Entries are ((state, timestamp in ms), albumId), maintained by a bind on the compliance map
     * and ordered by COMPLIANCE_STATE_TIMESTAMP_INDEX_COMPARATOR.
     */
    private NavigableSet<Fun.Tuple2<Fun.Tuple2<ComplianceState, Long>, Long>> complianceStateTimestampIndex;
    private static final String COMPLIANCE_STATE_PROGRESS_INDEX_NAME = "complianceStateProgressIndex";
    private static final String ARTIST_ALBUM_INDEX_NAME = "artistAlbumIndex";
    /**
     * Keyed "artistName\0albumName" to album id, so an artist's albums form one contiguous range
     * and iteration groups albums by artist.
     */
    private BTreeMap<String, Long> artistAlbumIndex;
    /**
     * Names the title-order map, keyed "albumName\0artistName" to album id; it drives unfiltered
     * paging, start-character paging and exact-name lookups.
     */
    private static final String ALBUM_TITLE_ORDER_NAME = "complianceDescriptionOrder";
    private static final String STORAGE_NODE_TO_ALBUM_ID_NAME = "storageNodeToAlbumId";
    /**
     * Pairs of (storage node identifier string, album id), one per storage node of each album,
     * filled by the bind on the album index.
     */
    private NavigableSet<Fun.Tuple2<String, Long>> storageNodeToAlbumId;

    /**
     * NUL sorts below every other character, so all keys starting "x\0" sit together directly
     * after "x" and a prefix scan can stop at the first key that no longer starts with it.
     */
    private static final String KEY_SEPARATOR = "\0";

    /**
     * Final because it is bound once in the constructor; clear() empties it in place instead of
     * deleting and recreating it.
     */
    private final BTreeMap<String, Long> complianceStateProgressSecondaryIndex;

    /**
     * Holds the next album id, the artist total and one counter per (state, part) pair, all as
     * Long values under string keys.
     */
    private HTreeMap<String, Long> metadata;
    private static final String METADATA_HTREE_NAME = "metaData";
    private static final String RECORDED_NEXT_ALBUM_KEY = "nextAlbumKey";
    /**
     * Next id to hand out; restored from metadata in init when an existing store is found.
     */
    private final AtomicLong nextAlbumKey = new AtomicLong(0);

    private static final String RECORDED_ARTIST_TOTAL_SIZE = "artistTotalSize";
    private static final String RECORDED_COMPLIANCE_STATE_COUNT = "complianceStateSize";

    private static final String START_CHAR_COUNT_HTREE_NAME = "startCharCount";
    /**
     * Persistent copy of startCharCount, written on every change so init can reload it.
     */
    private HTreeMap<Character, Integer> persistedStartCharCount;
    private static final String START_CHAR_AND_COMPLIANCE_COUNT_HTREE_NAME = "startCharAndComplianceCount";
    private HTreeMap<Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>, Integer> persistedStartCharAndComplianceStateCount;
    /**
     * Number of recorded deletions after which compaction is considered, together with the size
     * limit below.
     */
    private static final int COMPACT_AFTER_DELETIONS = 10000;
    private static final long COMPACT_MAX_DATABASE_SIZE = 500 * 1024 * 1024; // 500Mb

    private BTreeMap<String, Long> albumTitleOrder;

    /**
     * Taken by every public read and write; being reentrant, the same thread can call other locked
     * methods (or hold it via interruptBegin) without deadlocking.
     */
    private Lock interruptPeriodLock = new ReentrantLock();

    /**
     * Count of distinct artists with at least one album, kept in memory and written through to
     * metadata on each change.
     */
    private long artistsSize = 0;
    /**
     * Number of albums whose progress is PENDING; held only in memory and zeroed whenever pending
     * work is reset, including at startup.
     */
    private long pendingProgress;

    /**
     * First character of each non-empty album name to the number of albums starting with it; read
     * by size(String).
     */
    private Map<Character, Integer> startCharCount = Maps.newHashMap();
    /**
     * (first character, state, part) to count, covering the root state and each relevant part;
     * read by size(String, state, id).
     */
    private Map<Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>, Integer> startCharAndComplianceStateCount = Maps
            .newHashMap();

    private final File dbFile;
    private final WriteableMusicModelLiveUpdates updates;
    /**
     * Guards against closing the database twice when shutdown is called more than once.
     */
    private boolean isClosed;
    /**
     * Deletions seen since construction or since the last compaction; held only in memory, so it
     * starts at zero on each construction.
     */
    private int deletionCounter;

    /**
     * Uses the model file location supplied by the working-files configuration.
     */
    public MapDbMusicModel(ActivityStream activityStream, WorkingFiles files) throws MusicModelInitialisationException {
        this(activityStream, files.musicModelFile());
    }

    public MapDbMusicModel(ActivityStream activityStream, File dbFile) throws MusicModelInitialisationException {
        super(activityStream);

        this.dbFile = dbFile;
        boolean needsInit = false;
        try {
            // The thread context loader is pointed at this class's loader before the database is
            // built, so class lookups made on this thread while the store opens go through the
            // same loader as the classLoader option below.
            setContextClassloader();
            // Opens or creates the file database with a weak-reference instance cache,
            // memory-mapped files where supported, automatic close on JVM shutdown and this
            // class's loader for deserialising stored objects.
            DBMaker dbMaker = DBMaker.newFileDB(new File(dbFile.getAbsolutePath())).cacheWeakRefEnable();
            db = dbMaker.closeOnJvmShutdown().mmapFileEnableIfSupported().classLoader(getClass().getClassLoader()).make();
            // True when the parent directory holds any file whose name starts with the database
            // file's name; init then restores counters instead of starting them at zero.
            needsInit = dbFile.getParentFile().list(FileFilterUtils.prefixFileFilter(dbFile.getName())).length > 0;
        } catch (Throwable t) {
            throw new MusicModelInitialisationException(t);
        }
        try {
            // MapDB binds are in-memory listeners, so they are registered on every construction;
            // each album contributes one (storage node identifier, album id) entry per storage
            // node.
            storageNodeToAlbumId = db.createTreeSet(STORAGE_NODE_TO_ALBUM_ID_NAME).makeOrGet();
            Bind.secondaryKeys(getAlbumIndex(), storageNodeToAlbumId, new Fun.Function2<String[], Long, Album>() {
                @Override
                public String[] run(Long albumId, Album album) {
                    return Iterables.toArray(Iterables.transform(album.getStorageNodes(), StorageNodeFunctions.IDENTIFIER_STRING), String.class);
                }
            });
            // The comparator is supplied at creation time; the bind below adds one ((state,
            // timestamp), id) entry for every compliance record written.
            complianceStateTimestampIndex = db.createTreeSet(COMPLIANCE_STATE_TIMESTAMP_INDEX_NAME).comparator(COMPLIANCE_STATE_TIMESTAMP_INDEX_COMPARATOR)
                    .makeOrGet();
            Bind.secondaryKey(getCompliance(), complianceStateTimestampIndex, new Fun.Function2<Fun.Tuple2<ComplianceState, Long>, Long, Compliance>() {

                @Override
                public Fun.Tuple2<ComplianceState, Long> run(Long arg0, Compliance arg1) {
                    return Fun.t2(arg1.getState(), arg1.getTimestamp().getTime());
                }
            });
            complianceStateProgressSecondaryIndex = db.createTreeMap(COMPLIANCE_STATE_PROGRESS_INDEX_NAME).makeOrGet();
            // The progress key reads the album from the album index by id, so the album must
            // already be stored when its compliance is put; updateCompliancyBare calls
            // updateAlbumInfo first for that reason. With no album stored the key is just
            // "progress\0".
            Bind.secondaryKey(getCompliance(), complianceStateProgressSecondaryIndex, new Fun.Function2<String, Long, Compliance>() {

                @Override
                public String run(Long arg0, Compliance arg1) {
                    return createComplianceProgressIndexKey(getAlbumIndex().get(arg0), arg1.getProgress());
                }
            });
        } catch (Throwable e) {
            // Any failure while opening or binding the secondary indexes aborts construction with
            // this exception.
            throw new MusicModelInitialisationException("Failed to initialise secondary index: " + MapDbMusicModel.class.getSimpleName(), e);
        }
        updates = new DefaultMusicModelLiveUpdates(this);
        if (needsInit) {
            // Runs only for an existing store; a new file keeps the zeroed in-memory counters.
            init();
        }
        // Makes the collections created by the lazy getters and binds durable before the model is
        // used.
        db.commit();
    }

    private void setContextClassloader() {
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    }

    /**
     * Reloads persisted counters into memory and then resets any assessment left pending, since
     * pendingProgress is not persisted and would otherwise disagree with the stored progress
     * values.
     */
    private void init() throws MusicModelInitialisationException {
        try {
            try {
                // Metadata values are stored as Long; a missing key leaves nextAlbumKey at zero.
                Long recordednextKey = (Long) getMetaData().get(RECORDED_NEXT_ALBUM_KEY);
                if (recordednextKey != null) {
                    nextAlbumKey.set(recordednextKey);
                }
                Long recordedArtistTotalSize = (Long) getMetaData().get(RECORDED_ARTIST_TOTAL_SIZE);
                artistsSize = (recordedArtistTotalSize != null) ? recordedArtistTotalSize : 0;
                // Copies the persisted per-character and per-state counts into the in-memory maps
                // that the size queries read.
                loadFromMap(startCharCount, getStartCharCount());
                loadFromMap(startCharAndComplianceStateCount, getStartCharAndComplianceStateCount());

            } catch (IOException e) {
                // non-fatal
                LOG.error("Failed to re-load previous counts. Counts may not be accurate", e);
            }
            // Dispatches to the override below, so pendingProgress is also zeroed after the
            // superclass reset.
            resetPendingToUnknownCompleted("Didn't complete assessment before bliss was stopped abruptly. Press rescan to re-assess.");
        } catch (Throwable t) {
            LOG.error("Failed to initialise music model", t);
            throw new MusicModelInitialisationException(t);
        }
    }

    /**
     * Wraps the superclass reset and zeroes the in-memory pending counter so it matches the reset
     * state.
     */
    @Override
    protected void resetPendingToUnknownCompleted(String detail) {
        super.resetPendingToUnknownCompleted(detail);
        pendingProgress = 0;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Reset pending progress to 0");
        }
    }

    /**
     * Copies every persisted entry into the in-memory map, overwriting any in-memory value with
     * the same key; keys present only in memory are left as they are.
     */
    private static <K, V> void loadFromMap(Map<K, V> inMemoryMap, HTreeMap<K, V> persistedMap) throws IOException {
        final Set<K> keySet = persistedMap.keySet();
        for (K key : keySet) {
            final V value = persistedMap.get(key);
            inMemoryMap.put(key, value);
        }
    }

    /**
     * Each lazy getter synchronises on this object, opens or creates its named collection, commits
     * once and caches the handle; clear() and shutdown() null the cached fields so the next call
     * reopens them.
     */
    private synchronized HTreeMap<AlbumKey, Long> getAlbums() {
        if (albums != null) {
            return albums;
        }

        // The size counter lets HTreeMap.size() return a stored count; the album index below uses
        // the same option.
        albums = db.createHashMap(ALBUM_HTREE_NAME).counterEnable().makeOrGet();
        db.commit();
        return albums;
    }

    private synchronized HTreeMap<Long, Album> getAlbumIndex() {
        if (albumIndex != null) {
            return albumIndex;
        }
        albumIndex = db.createHashMap(ALBUM_INDEX_HTREE_NAME).counterEnable().makeOrGet();
        db.commit();
        return albumIndex;
    }

    private synchronized HTreeMap<Long, Compliance> getCompliance() {
        if (compliance != null) {
            return compliance;
        }
        compliance = db.createHashMap(COMPLIANCE_HTREE_NAME).makeOrGet();
        db.commit();
        return compliance;
    }

    private synchronized BTreeMap<String, ComplianceState> getAlbumComplianceState() {
        if (albumComplianceState != null) {
            return albumComplianceState;
        }
        albumComplianceState = db.createTreeMap(ALBUM_COMPLIANCE_STATE_HTREE_NAME).makeOrGet();
        db.commit();
        return albumComplianceState;
    }

    private synchronized HTreeMap<Long, ComplianceProgress> getAlbumComplianceProgress() {
        if (albumComplianceProgress != null) {
            return albumComplianceProgress;
        }
        albumComplianceProgress = db.createHashMap(ALBUM_COMPLIANCE_PROGRESS_HTREE_NAME).makeOrGet();
        db.commit();
        return albumComplianceProgress;
    }

    /**
     * Only COMPLIANT, NONCOMPLIANT and UNKNOWN have index trees; any other state, IRRELEVANT
     * included, throws, which is why callers skip IRRELEVANT parts before indexing.
     */
    private BTreeMap<String, Long> getComplianceStateIndex(ComplianceState state) {
        switch (state) {
        case COMPLIANT:
            return getComplianceStateCompliantIndex();
        case NONCOMPLIANT:
            return getComplianceStateUnCompliantIndex();
        case UNKNOWN:
            return getComplianceStateUnknownIndex();
        default:
            throw new IllegalStateException("No index for " + state);
        }
    }

    private synchronized BTreeMap<String, Long> getComplianceStateCompliantIndex() {
        if (complianceStateCompliantIndex != null) {
            return complianceStateCompliantIndex;
        }
        complianceStateCompliantIndex = db.createTreeMap(COMPLIANCE_STATE_COMPLIANT_INDEX_NAME).makeOrGet();
        db.commit();
        return complianceStateCompliantIndex;
    }

    private synchronized BTreeMap<String, Long> getComplianceStateUnCompliantIndex() {
        if (complianceStateUncompliantIndex != null) {
            return complianceStateUncompliantIndex;
        }
        complianceStateUncompliantIndex = db.createTreeMap(COMPLIANCE_STATE_UNCOMPLIANT_INDEX_NAME).makeOrGet();
        db.commit();
        return complianceStateUncompliantIndex;
    }

    private synchronized BTreeMap<String, Long> getComplianceStateUnknownIndex() {
        if (complianceStateUnknownIndex != null) {
            return complianceStateUnknownIndex;
        }
        complianceStateUnknownIndex = db.createTreeMap(COMPLIANCE_STATE_UNKNOWN_INDEX_NAME).makeOrGet();
        db.commit();
        return complianceStateUnknownIndex;
    }

    private synchronized BTreeMap<String, Long> getAlbumTitleOrder() {
        if (albumTitleOrder != null) {
            return albumTitleOrder;
        }
        albumTitleOrder = db.createTreeMap(ALBUM_TITLE_ORDER_NAME).makeOrGet();
        db.commit();
        return albumTitleOrder;
    }

    private synchronized BTreeMap<String, Long> getArtistAlbumIndex() {
        if (artistAlbumIndex != null) {
            return artistAlbumIndex;
        }
        artistAlbumIndex = db.createTreeMap(ARTIST_ALBUM_INDEX_NAME).makeOrGet();
        db.commit();
        return artistAlbumIndex;
    }

    private synchronized HTreeMap<String, Long> getMetaData() {
        if (metadata != null) {
            return metadata;
        }
        metadata = db.createHashMap(METADATA_HTREE_NAME).makeOrGet();
        db.commit();
        return metadata;
    }

    private synchronized HTreeMap<Character, Integer> getStartCharCount() {
        if (persistedStartCharCount != null) {
            return persistedStartCharCount;
        }
        persistedStartCharCount = db.createHashMap(START_CHAR_COUNT_HTREE_NAME).makeOrGet();
        db.commit();
        return persistedStartCharCount;
    }

    private synchronized HTreeMap<Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>, Integer> getStartCharAndComplianceStateCount() {
        if (persistedStartCharAndComplianceStateCount != null) {
            return persistedStartCharAndComplianceStateCount;
        }
        persistedStartCharAndComplianceStateCount = db.createHashMap(START_CHAR_AND_COMPLIANCE_COUNT_HTREE_NAME).makeOrGet();
        db.commit();
        return persistedStartCharAndComplianceStateCount;
    }

    /**
     * Removes each known album from every map and index, adjusts the counters, commits once for
     * the whole batch, then notifies listeners of each removal. Albums with no stored key are
     * skipped apart from being counted toward compaction.
     */
    @Override
    public void albumDeleted(Iterable<? extends Album> albumsToDelete) {
        interruptPeriodLock.lock();
        try {
            Collection<Compliancy<Album>> toNotify = Lists.newArrayList();
            for (Album album : albumsToDelete) {
                HTreeMap<AlbumKey, Long> albums = getAlbums();
                // The lookup uses the same name-and-artists key that updateAlbumInfo stored, so an
                // album is found only if its name and artist names are unchanged.
                Long key = albums.get(AlbumKeys.forAlbum(album));
                LOG.info("Album deleted [" + key + "]" + album);
                if (key != null) {
                    // The notification record carries the album id and the album but no
                    // compliance, since the compliance is removed below.
                    Compliancy<Album> compliancy = IdentifiedImmutableCompliancy.valueOf(key, album, null);
                    // Old states and progress must be read before the removals below, because the
                    // counter adjustments further down depend on them.
                    List<Tuple<ComplianceState, ComplianceAssessmentIdentification>> oldStates = findComplianceStatesForAlbum(key);
                    ComplianceProgress oldProg = getAlbumComplianceProgress().get(key);
                    albums.remove(AlbumKeys.forAlbum(album));
                    // Removing the compliance record also removes its timestamp and progress
                    // secondary index entries through the binds.
                    getCompliance().remove(key);
                    getAlbumIndex().remove(key);
                    getAlbumComplianceState().remove(createAlbumComplianceStateKey(key, ComplianceAssessmentIdentifications.ROOT));
                    getAlbumComplianceProgress().remove(key);
                    String albumArtistStringKey = albumArtistStringKey(album);
                    if (getAlbumTitleOrder().remove(albumArtistStringKey) == null) {
                        LOG.error("Failed to remove " + albumArtistStringKey + " from album title order index");
                    }
                    getArtistAlbumIndex().remove(artistAlbumStringKey(album));
                    // The artist index entry is removed first, so an empty result means this was
                    // the artist's last album and the artist total drops by one.
                    if (albumIdsForArtist(album.getArtists()).isEmpty()) {
                        decrementArtistsSize();
                    }
                    // Every old state, IRRELEVANT included, decrements its metadata counter, but
                    // IRRELEVANT states are never in a state index and are not removed from one.
                    for (Tuple<ComplianceState, ComplianceAssessmentIdentification> oldState : oldStates) {
                        decrementComplianceStateSize(oldState.a, oldState.b);
                        if (!oldState.a.equals(ComplianceState.IRRELEVANT)) {
                            String stateKey = createComplianceStateIndexKey(album, oldState.b, oldState.a);
                            getComplianceStateIndex(oldState.a).remove(stateKey);
                        }
                    }
                    if (oldProg != null && oldProg.equals(ComplianceProgress.PENDING)) {
                        decrementPendingProgress();
                    }
                    String name = album.getName();
                    // Empty names are never counted, so they are not decremented either; charAt(0)
                    // would throw on them.
                    if (name.length() > 0) {
                        decrementCount(name.charAt(0), startCharCount, getStartCharCount());
                        for (Tuple<ComplianceState, ComplianceAssessmentIdentification> oldState : oldStates) {
                            decrementCount(new Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>(name.charAt(0), oldState.a,
                                    ComplianceUtils.COMPLIANCE_STATE_STABLE_HASHCODE_BUILDER, oldState.b), startCharAndComplianceStateCount,
                                    getStartCharAndComplianceStateCount());
                        }
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Decrementing size after " + ModelUtils.getAlbumByArtistString(album) + " was deleted");
                    }
                    toNotify.add(compliancy);
                }
                deletionCounter++;
            }
            // A single commit covers the whole batch; notifications follow it so listeners see
            // committed data, and a listener failure is logged without stopping the remaining
            // notifications.
            db.commit();
            for (Compliancy<Album> compliancy : toNotify) {
                try {
                    updates.notifyDeleted(compliancy);
                } catch (Throwable t) {
                    LOG.warn("Problem when notifying updates", t);
                }
            }

            // Compaction runs only when at least 10000 deletions have been seen since construction
            // or the last compaction and the store exceeds 500 MB; the counter is reset only after
            // compacting.
            if (deletionCounter >= COMPACT_AFTER_DELETIONS && Store.forDB(db).getCurrSize() > COMPACT_MAX_DATABASE_SIZE) {
                db.compact();
                deletionCounter = 0;
            }
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Returns every (state, part id) recorded for one album, root included, by scanning the
     * albumComplianceState range that starts at "albumId\0".
     */
    private List<Tuple<ComplianceState, ComplianceAssessmentIdentification>> findComplianceStatesForAlbum(Long key) {
        String oldAlbumComplianceStateKey = key + KEY_SEPARATOR;
        List<Tuple<ComplianceState, ComplianceAssessmentIdentification>> oldStates = Lists.newArrayList();
        Set<Entry<String, ComplianceState>> entrySet = getAlbumComplianceState().tailMap(oldAlbumComplianceStateKey).entrySet();
        for (Entry<String, ComplianceState> entry : entrySet) {
            // The separator makes the prefix exact: for id 12 the scan starts at "12\0", and
            // "123\0..." sorts after all "12\0" keys because '\0' is below '3', so the loop stops
            // before reaching another album's entries.
            if (!entry.getKey().startsWith(key + KEY_SEPARATOR)) {
                break;
            }
            // The second NUL-separated segment of the key is the part id that was written by
            // createAlbumComplianceStateKey or the part loop in updateCompliancyBare.
            ComplianceAssessmentIdentification id = ComplianceAssessmentIdentification.valueOf(Iterables.get(Splitter.on(KEY_SEPARATOR).split(entry.getKey()),
                    1));
            oldStates.add(Tuple.create(entry.getValue(), id));
        }
        return oldStates;
    }

    /**
     * Returns the ids of every album stored under this artist-name string, in album-name order.
     */
    private List<Long> albumIdsForArtist(Iterable<? extends Artist> artists) {
        return albumIdsForArtist(artists, 0, LoopShouldContinue.INDEFINITELY);
    }

    /**
     * Scans artistAlbumIndex from the artist name and keeps entries starting "artistName\0",
     * applying the same from/while-count paging as loadFromUntil.
     */
    private List<Long> albumIdsForArtist(Iterable<? extends Artist> artists, int from, Function<? super Integer, Boolean> loopShouldContinue) {
        List<Long> albumIds = Lists.newArrayList();
        // For artist "Abba" the scan starts at "Abba", collects "Abba\0Gold" and the like, and
        // stops at "Abba Tribute\0..." because ' ' sorts above '\0' and that key fails the prefix
        // test.
        loadFromUntil(albumIds, StringPredicates.startsWith(Artists.artistIterableName(artists) + KEY_SEPARATOR),
                getArtistAlbumIndex().tailMap(Artists.artistIterableName(artists)).entrySet().iterator(), from, loopShouldContinue,
                MapFunctions.EntryFunctions.value());
        return albumIds;
    }

    /**
     * With until = Integer.MAX_VALUE - 1, the until + 1 comparison below reaches exactly
     * Integer.MAX_VALUE and cannot overflow.
     */
    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy() {
        return getAlbumsCompliancy(0, Integer.MAX_VALUE - 1);
    }

    /**
     * Pages through all albums in title order (album name, then artist name); from and until are
     * zero-based inclusive positions, so from 0 and until 2 returns the first three albums.
     */
    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(int from, int until) {
        interruptPeriodLock.lock();
        try {
            List<Compliancy<Album>> compliancyList = Lists.newArrayList();

            Iterator<Entry<String, Long>> iterator = getAlbumTitleOrder().entrySet().iterator();

            final HTreeMap<Long, Compliance> complianceTree = getCompliance();
            final HTreeMap<Long, Album> albumIndexTree = getAlbumIndex();

            Entry<String, Long> entry = null;
            int recordsLoaded = 0;
            while (iterator.hasNext()) {
                entry = iterator.next();
                // The counter is one-based: position p is the (p + 1)th record, which is why both
                // checks compare against from + 1 and until + 1.
                recordsLoaded++;
                if (recordsLoaded > until + 1) {
                    return compliancyList;
                }

                if (recordsLoaded < from + 1) {
                    continue;
                }

                Long albumId = entry.getValue();
                // A title-order entry whose album is missing from the album index makes
                // loadCompliancy throw NullPointerException, which is not caught here.
                Compliancy<Album> compliancy = loadCompliancy(albumIndexTree, complianceTree, albumId);
                compliancyList.add(compliancy);

            }
            return compliancyList;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Runs the closure for every album in title order while holding the lock, so other threads
     * wait until the whole pass ends; the closure may call back into the model on the same thread
     * because the lock is reentrant.
     */
    @Override
    public void forAlbumsCompliancy(final ParameterisedRunnable<Compliancy<Album>> closure) {
        interruptPeriodLock.lock();
        try {
            BTreeMap<String, Long> albumsInTitleOrder = getAlbumTitleOrder();
            Iterator<Entry<String, Long>> browser = albumsInTitleOrder.entrySet().iterator();

            final HTreeMap<Long, Compliance> complianceTree = getCompliance();
            final HTreeMap<Long, Album> albumIndexTree = getAlbumIndex();

            while (browser.hasNext()) {
                Entry<String, Long> entry = browser.next();
                Long albumId = entry.getValue();
                Compliancy<Album> compliancy = loadCompliancy(albumIndexTree, complianceTree, albumId);
                closure.run(compliancy);

            }
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Pages through albums whose name starts with any of the given prefixes; the position counter
     * is shared across prefixes, so from and until apply to the concatenated, prefix-ordered
     * sequence.
     */
    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(String[] startChars, int from, int until) {
        interruptPeriodLock.lock();
        try {
            List<Compliancy<Album>> compliancyList = Lists.newArrayList();

            // Sorts the caller's array in place so prefixes are scanned in ascending order; with
            // ["B", "A"], from 0 and until 1, the first two "A" albums are returned and "B" albums
            // only fill any remaining room.
            Arrays.sort(startChars);

            int recordsLoaded = 0;

            for (String startChar : startChars) {
                if (recordsLoaded > until) {
                    return compliancyList;
                }

                BTreeMap<String, Long> albumsInTitleOrder = getAlbumTitleOrder();
                Iterator<Entry<String, Long>> browser = albumsInTitleOrder.tailMap(startChar).entrySet().iterator();

                final HTreeMap<Long, Compliance> complianceTree = getCompliance();
                final HTreeMap<Long, Album> albumIndexTree = getAlbumIndex();

                while (recordsLoaded <= until && browser.hasNext()) {
                    Entry<String, Long> entry = browser.next();
                    // Title-order keys start with the album name, so the first key not starting
                    // with the prefix ends that prefix's run.
                    if (!entry.getKey().startsWith(startChar)) {
                        break;
                    }

                    // The post-increment counts every prefix match, including skipped ones, so
                    // positions before from are consumed but not loaded.
                    if (recordsLoaded++ < from) {
                        continue;
                    }

                    Long albumId = entry.getValue();
                    Compliancy<Album> compliancy = loadCompliancy(albumIndexTree, complianceTree, albumId);
                    compliancyList.add(compliancy);

                }
            }
            return compliancyList;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Same prefix paging, keeping only albums whose overall state equals the given state.
     */
    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, String[] startChars, int from, int until) {
        return loadCompliancyFromStartChars(startChars, CompliancyPredicates.isState(state), from, until);
    }

    /**
     * Same prefix paging, keeping only albums whose assessment part with this id has the given
     * state.
     */
    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, ComplianceAssessmentIdentification id, String[] startChars, int from, int until) {
        return loadCompliancyFromStartChars(startChars, CompliancyPredicates.partIs(id, state), from, until);
    }

    /**
     * Pages through prefix matches that also satisfy the predicate; positions count only matching
     * albums, and the result holds at most until - from + 1 records.
     */
    private List<Compliancy<Album>> loadCompliancyFromStartChars(String[] startChars, Predicate<? super Compliancy<Album>> predicate, int from, int until) {
        interruptPeriodLock.lock();
        try {
            List<Compliancy<Album>> compliancyList = Lists.newArrayList();

            Arrays.sort(startChars);

            int recordsLoaded = 0;

            for (String startChar : startChars) {
                if (compliancyList.size() > until) {
                    return compliancyList;
                }

                BTreeMap<String, Long> albumsInTitleOrder = getAlbumTitleOrder();
                Iterator<Entry<String, Long>> browser = albumsInTitleOrder.tailMap(startChar).entrySet().iterator();

                final HTreeMap<Long, Compliance> complianceTree = getCompliance();
                final HTreeMap<Long, Album> albumIndexTree = getAlbumIndex();

                // With from 2 and until 4, the first two matches are skipped and loading stops
                // once the list holds three records, at which point size 3 exceeds until - from =
                // 2.
                while ((compliancyList.size() <= until - from) && browser.hasNext()) {
                    Entry<String, Long> entry = browser.next();
                    if (!entry.getKey().startsWith(startChar)) {
                        break;
                    }

                    Long albumId = entry.getValue();
                    Compliancy<Album> compliancy = loadCompliancy(albumIndexTree, complianceTree, albumId);

                    // The predicate is tested first, so recordsLoaded advances only for matches;
                    // every album is still loaded before filtering.
                    if (predicate.apply(compliancy) && recordsLoaded++ >= from) {
                        compliancyList.add(compliancy);
                    }

                }
            }
            return compliancyList;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Reads the state's index tree from the prefix "partId\0state\0", so results are the albums
     * whose part has that state, in album-name order; from and until are zero-based inclusive
     * positions.
     */
    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, ComplianceAssessmentIdentification id, int from, int until) {
        interruptPeriodLock.lock();
        try {
            List<Compliancy<Album>> compliancy = Lists.newArrayList();
            BTreeMap<String, Long> allAlbumsForState = getComplianceStateIndex(state);
            String key = createComplianceStateIndexKey(null, id, state);
            Iterator<Entry<String, Long>> browser = allAlbumsForState.tailMap(key).entrySet().iterator();
            loadCompliancyRecordsFromBrowser(compliancy, key, browser, from, LoopShouldContinue.until(until));
            return compliancy;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Drops deferred events, then rewrites every stored album with its initial compliance through
     * updateCompliancyBare, which rebuilds indexes, counters and notifications; one commit at the
     * end covers all albums.
     */
    @Override
    public void resetAllCompliancy() {
        interruptPeriodLock.lock();
        try {
            clearDeferredEvents();
            for (final Album album : getAlbumIndex().values()) {
                updateCompliancyBare(album, AlbumComplianceUpdate.initialCompliance(album));
            }
            db.commit();
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Runs the superclass shutdown, then closes the database once; later calls skip the close but
     * still clear the cached handles.
     */
    @Override
    public void shutdown() {
        interruptPeriodLock.lock();
        try {
            super.shutdown();
            if (!isClosed) {
                db.close();
            }
            isClosed = true;
            albums = null;
            compliance = null;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Empties the model: zeroes the in-memory counters, deletes every named collection, drops the
     * cached handles so the lazy getters recreate them, re-creates the storage-node set and
     * registers all binds again on the new maps, then commits.
     */
    @Override
    public void clear() {
        interruptPeriodLock.lock();
        try {
            clearDeferredEvents();
            pendingProgress = 0;
            artistsSize = 0;
            startCharAndComplianceStateCount.clear();
            startCharCount.clear();
            deleteNamedObject(ALBUM_HTREE_NAME);
            deleteNamedObject(ALBUM_INDEX_HTREE_NAME);
            deleteNamedObject(ALBUM_COMPLIANCE_PROGRESS_HTREE_NAME);
            deleteNamedObject(ALBUM_COMPLIANCE_STATE_HTREE_NAME);
            deleteNamedObject(ALBUM_TITLE_ORDER_NAME);
            deleteNamedObject(COMPLIANCE_HTREE_NAME);
            deleteNamedObject(COMPLIANCE_STATE_COMPLIANT_INDEX_NAME);
            for (ComplianceState state : ComplianceState.values()) {
                deleteNamedObject("timestampToCompliance-" + state.name());
            }
            deleteNamedObject(COMPLIANCE_STATE_PROGRESS_INDEX_NAME);
            deleteNamedObject(COMPLIANCE_STATE_UNCOMPLIANT_INDEX_NAME);
            deleteNamedObject(COMPLIANCE_STATE_UNKNOWN_INDEX_NAME);
            deleteNamedObject(ARTIST_ALBUM_INDEX_NAME);
            deleteNamedObject(START_CHAR_COUNT_HTREE_NAME);
            deleteNamedObject(START_CHAR_AND_COMPLIANCE_COUNT_HTREE_NAME);
            deleteNamedObject(STORAGE_NODE_TO_ALBUM_ID_NAME);
            deleteNamedObject(METADATA_HTREE_NAME);
            // This index is a final field bound in the constructor, so it is emptied in place
            // rather than deleted.
            complianceStateProgressSecondaryIndex.clear();
            // Nulling the cached handles makes each getter call below and afterwards create a
            // fresh, empty collection under the same name.
            albums = null;
            albumIndex = null;
            compliance = null;
            albumComplianceState = null;
            albumComplianceProgress = null;
            complianceStateCompliantIndex = null;
            complianceStateUncompliantIndex = null;
            complianceStateUnknownIndex = null;
            albumTitleOrder = null;
            artistAlbumIndex = null;
            metadata = null;
            persistedStartCharCount = null;
            persistedStartCharAndComplianceStateCount = null;
            // Binds are attached to map instances, so the new album and compliance maps created by
            // the getters need fresh binds, or later writes would not update the secondary
            // indexes.
            storageNodeToAlbumId = db.createTreeSet(STORAGE_NODE_TO_ALBUM_ID_NAME).makeOrGet();
            Bind.secondaryKeys(getAlbumIndex(), storageNodeToAlbumId, new Fun.Function2<String[], Long, Album>() {
                @Override
                public String[] run(Long albumId, Album album) {
                    return Iterables.toArray(Iterables.transform(album.getStorageNodes(), StorageNodeFunctions.IDENTIFIER_STRING), String.class);
                }
            });
            Bind.secondaryKey(getCompliance(), complianceStateTimestampIndex, new Fun.Function2<Fun.Tuple2<ComplianceState, Long>, Long, Compliance>() {

                @Override
                public Fun.Tuple2<ComplianceState, Long> run(Long arg0, Compliance arg1) {
                    return Fun.t2(arg1.getState(), arg1.getTimestamp().getTime());
                }
            });
            Bind.secondaryKey(getCompliance(), complianceStateProgressSecondaryIndex, new Fun.Function2<String, Long, Compliance>() {

                @Override
                public String run(Long arg0, Compliance arg1) {
                    return createComplianceProgressIndexKey(getAlbumIndex().get(arg0), arg1.getProgress());
                }
            });
            db.commit();
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    private void deleteNamedObject(String albumHtreeName) {
        db.delete(albumHtreeName);
    }

    /**
     * Copies the album ids into a new HashSet while locked, so the caller can iterate the result
     * after the lock is released.
     */
    @Override
    public Set<Long> allAlbumIds() {
        interruptPeriodLock.lock();
        try {
            Set<Long> albums = Sets.newHashSet();
            for (Long albumId : getAlbumIndex().keySet()) {
                albums.add(albumId);
            }
            return albums;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Public update path; unlike updateCompliancyBare it commits before returning.
     */
    @Override
    public Compliancy<Album> updateCompliancy(Album album, Compliance compliance) {
        return updateCompliancyAndCommit(album, compliance);
    }

    /**
     * Holds the lock across both the update and the commit so no other writer's changes land
     * between them.
     */
    private Compliancy<Album> updateCompliancyAndCommit(Album album, Compliance compliance) {
        interruptPeriodLock.lock();
        try {
            Compliancy<Album> updateCompliancyBare = updateCompliancyBare(album, compliance);
            db.commit();
            return updateCompliancyBare;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Stores the album and its new compliance and rebuilds this album's state-index entries,
     * counters and pending count, without committing; callers commit. Order matters: the album is
     * written before the compliance so the bound progress key can read it.
     */
    @Override
    protected Compliancy<Album> updateCompliancyBare(Album album, Compliance compliance) {
        interruptPeriodLock.lock();
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Updating compliancy for " + album.getName() + " " + compliance);
            }

            // Returns the existing or newly allocated id and whether the album was new.
            AlbumUpdate update = updateAlbumInfo(album);

            Compliancy<Album> compliancy = IdentifiedImmutableCompliancy.valueOf(update.key, album, compliance);
            ComplianceState oldState = null;
            ComplianceProgress oldProgress = null;
            // Old root state and progress exist only for an album seen before; for a new record
            // both stay null, so nothing is removed or decremented for them.
            if (!update.newRecord) {
                String compStateKey = createAlbumComplianceStateKey(update.key, ComplianceAssessmentIdentifications.ROOT);
                oldState = getAlbumComplianceState().get(compStateKey);
                oldProgress = getAlbumComplianceProgress().get(update.key);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Old progress for " + update.key + " is " + oldProgress);
                }
            }
            // Captured before the prefix removal below wipes the album's state entries.
            Set<Tuple<ComplianceState, ComplianceAssessmentIdentification>> oldStates = ImmutableSet.copyOf(findComplianceStatesForAlbum(update.key));
            ComplianceState newState = compliance.getState();
            ComplianceProgress newProgress = compliance.getProgress();

            // Delete sub parts
            BTreeMaps.removeStartsWith(getAlbumComplianceState(), update.key + KEY_SEPARATOR);
            // Putting the compliance fires the binds, replacing the album's timestamp and progress
            // secondary index entries.
            getCompliance().put(update.key, compliance);
            getAlbumComplianceState().put(createAlbumComplianceStateKey(update.key, ComplianceAssessmentIdentifications.ROOT), newState);
            getAlbumComplianceProgress().put(update.key, newProgress);
            // IRRELEVANT parts get no state entry, matching the filter applied when the parts are
            // indexed further down.
            for (ComplianceAssessmentPart cap : compliance.getParts()) {
                if (!cap.getState().equals(ComplianceState.IRRELEVANT)) {
                    getAlbumComplianceState().put(update.key + KEY_SEPARATOR + cap.getId(), cap.getState());
                }
            }

            String albumName = album.getName();

            // Remove this album's old entries from the state indexes and counts
            if (oldState != null) {
                String stateKey = createComplianceStateIndexKey(album, oldState);
                // The root counters are decremented only if the old index entry was actually
                // found, so a missing entry does not push the counts down twice.
                if (getComplianceStateIndex(oldState).remove(stateKey) == null) {
                    LOG.error("Failed to remove " + stateKey + " from state index");
                } else {
                    decrementComplianceStateSize(oldState, ComplianceAssessmentIdentifications.ROOT);
                    if (albumName.length() > 0) {
                        decrementCount(
                                new Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>(albumName.charAt(0), oldState,
                                        ComplianceUtils.COMPLIANCE_STATE_STABLE_HASHCODE_BUILDER, ComplianceAssessmentIdentifications.ROOT), startCharAndComplianceStateCount,
                                getStartCharAndComplianceStateCount());
                    }
                }
            }
            // Non-root, relevant old parts are removed from their state index; their counters are
            // decremented even when the index entry was already absent.
            for (Tuple<ComplianceState, ComplianceAssessmentIdentification> oldCompStateIndexEntry : oldStates) {
                if (!oldCompStateIndexEntry.a.equals(ComplianceState.IRRELEVANT) && !oldCompStateIndexEntry.b.equals(ComplianceAssessmentIdentifications.ROOT)) {
                    String stateKey = createComplianceStateIndexKey(album, oldCompStateIndexEntry.b, oldCompStateIndexEntry.a);
                    if (getComplianceStateIndex(oldCompStateIndexEntry.a).remove(stateKey) == null) {
                        LOG.error("Failed to remove " + stateKey + " from state index for " + albumName);
                    }
                    decrementComplianceStateSize(oldCompStateIndexEntry.a, oldCompStateIndexEntry.b);
                    if (albumName.length() > 0) {
                        decrementCount(
                                new Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>(albumName.charAt(0), oldCompStateIndexEntry.a,
                                        ComplianceUtils.COMPLIANCE_STATE_STABLE_HASHCODE_BUILDER, oldCompStateIndexEntry.b), startCharAndComplianceStateCount,
                                getStartCharAndComplianceStateCount());
                    }
                }
            }
            // Index the album under its new root state
            String newComplianceStateIndexKey = createComplianceStateIndexKey(album, newState);
            // The root state must be COMPLIANT, NONCOMPLIANT or UNKNOWN here, or
            // getComplianceStateIndex throws.
            getComplianceStateIndex(newState).put(newComplianceStateIndexKey, update.key);
            incrementComplianceStateSize(newState, ComplianceAssessmentIdentifications.ROOT);
            if (albumName.length() > 0) {
                incrementCount(new Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>(albumName.charAt(0), newState,
                        ComplianceUtils.COMPLIANCE_STATE_STABLE_HASHCODE_BUILDER, ComplianceAssessmentIdentifications.ROOT), startCharAndComplianceStateCount,
                        getStartCharAndComplianceStateCount());
            }

            // Index each relevant assessment part under its state
            Iterable<Tuple<ComplianceState, ComplianceAssessmentIdentification>> statesWithIds = ImmutableSet.copyOf(Iterables.transform(
                    Iterables.filter(compliance.getParts(), Predicates.not(ComplianceAssessmentPartPredicates.stateIs(ComplianceState.IRRELEVANT))),
                    new Function<ComplianceAssessmentPart, Tuple<ComplianceState, ComplianceAssessmentIdentification>>() {

                        @Override
                        public Tuple<ComplianceState, ComplianceAssessmentIdentification> apply(ComplianceAssessmentPart part) {
                            return Tuple.create(part.getState(), part.getId());
                        }
                    }));

            // Parts are collected into an ImmutableSet first, so two parts with the same state and
            // id are indexed and counted once.
            for (Tuple<ComplianceState, ComplianceAssessmentIdentification> tuple : statesWithIds) {
                getComplianceStateIndex(tuple.a).put(createComplianceStateIndexKey(album, tuple.b, tuple.a), update.key);
                incrementComplianceStateSize(tuple.a, tuple.b);
                if (albumName.length() > 0) {
                    incrementCount(new Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>(albumName.charAt(0), tuple.a, ComplianceUtils.COMPLIANCE_STATE_STABLE_HASHCODE_BUILDER,
                            tuple.b), startCharAndComplianceStateCount, getStartCharAndComplianceStateCount());
                }
            }

            // Net change to the pending count: old PENDING and new non-PENDING gives -1, the
            // reverse gives +1, and both PENDING or neither gives 0.
            int pendingModifier = oldProgress == ComplianceProgress.PENDING ? -1 : 0;
            pendingModifier += newProgress == ComplianceProgress.PENDING ? 1 : 0;
            changePendingProgress(pendingModifier);

            // The per-character album count rises only for new records, since an existing album
            // was counted when first stored.
            if (update.newRecord) {
                if (albumName.length() > 0) {
                    incrementCount(albumName.charAt(0), startCharCount, getStartCharCount());
                }
            }
            // A listener failure is logged and does not undo the stored update.
            try {
                updates.notifyUpdated(compliancy);
            } catch (Throwable t) {
                LOG.warn("Problem when notifying updates", t);
            }
            return compliancy;

        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Adds one to the metadata counter for this state and part; a missing counter becomes 1.
     */
    private void incrementComplianceStateSize(ComplianceState newState, ComplianceAssessmentIdentification id) {
        String key = createAssessmentStateCountId(newState, id);
        Long currentCount = getMetaData().get(key);
        long newCount = (currentCount != null) ? currentCount + 1 : 1;
        getMetaData().put(key, newCount);
    }

    /**
     * Subtracts one from the metadata counter for this state and part; a missing counter is
     * written as 0.
     */
    private void decrementComplianceStateSize(ComplianceState oldState, ComplianceAssessmentIdentification id) {
        String key = createAssessmentStateCountId(oldState, id);
        Long currentCount = getMetaData().get(key);
        long newCount = (currentCount != null) ? currentCount - 1 : 0;
        getMetaData().put(key, newCount);
    }

    /**
     * Builds "complianceStateSize\0state\0partId", the same key size(state, id) reads.
     */
    private String createAssessmentStateCountId(ComplianceState oldState, ComplianceAssessmentIdentification id) {
        String key = RECORDED_COMPLIANCE_STATE_COUNT + KEY_SEPARATOR + oldState + KEY_SEPARATOR + id.toString();
        return key;
    }

    /**
     * Stores or replaces the album record and its title and artist index entries without touching
     * compliance and without committing.
     */
    @Override
    public void updateAlbum(Album album) throws MusicModelException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Updating album for " + ModelUtils.getAlbumByArtistString(album) + " " + compliance);
        }
        updateAlbumInfo(album);
    }

    /**
     * Looks up the album's id by name-and-artists key, allocating and persisting a new id on a
     * miss, then writes the album into the id, title and artist indexes. The returned AlbumUpdate
     * tells the caller whether the record is new.
     */
    private AlbumUpdate updateAlbumInfo(Album album) {
        interruptPeriodLock.lock();
        try {
            HTreeMap<AlbumKey, Long> albums = getAlbums();
            AlbumKey albumKey = AlbumKeys.forAlbum(album);
            AlbumUpdate update = AlbumUpdate.key(albums.get(albumKey));
            Optional<Album> oldAlbum = Optional.absent();

            String albumArtistStringKey = albumArtistStringKey(album);

            if (update.key == null) {
                update = update.isNew(generateNewAlbumKey());

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Updating album info for " + albumArtistStringKey);
                }
            } else {
                oldAlbum = Optional.fromNullable(getAlbumIndex().get(update.key));
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Updating album info for [" + update.key + "] " + albumArtistStringKey);
                }
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Album key for " + albumArtistStringKey + ": " + update.key);
            }

            // Written for existing albums as well, replacing the stored Album object under the
            // same id.
            albums.put(albumKey, update.key);
            getAlbumIndex().put(update.key, album);
            // The artist lookup runs before this album is added to the artist index, so an empty
            // result means a new artist and the artist total rises by one.
            List<Long> artistAlbums = albumIdsForArtist(album.getArtists());
            if (artistAlbums == null || artistAlbums.isEmpty()) {
                incrementArtistsSize();
            }
            getArtistAlbumIndex().put(artistAlbumStringKey(album), update.key);
            getAlbumTitleOrder().put(albumArtistStringKey, update.key);
            if (update.newRecord) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Incrementing size after " + albumArtistStringKey + " was updated");
                }
            }
            return update;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Each artist-count change is written straight through to metadata so a restart reloads the
     * same figure.
     */
    private void incrementArtistsSize() {
        artistsSize++;
        updatePersistedSizeToMemorySize(RECORDED_ARTIST_TOTAL_SIZE, artistsSize);
    }

    private void decrementArtistsSize() {
        artistsSize--;
        updatePersistedSizeToMemorySize(RECORDED_ARTIST_TOTAL_SIZE, artistsSize);
    }

    private void updatePersistedSizeToMemorySize(String key, long size) {
        getMetaData().put(key, size);
    }

    private void decrementPendingProgress() {
        changePendingProgress(-1);
    }

    /**
     * Applies a change to the pending count unless it would go below zero; with pendingProgress 0
     * and modifier -1 the change is skipped and logged.
     */
    private void changePendingProgress(int modifier) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("changePendingProgress: " + modifier);
        }
        if (pendingProgress + modifier >= 0) {
            pendingProgress += modifier;
        } else {
            LOG.debug("Won't changePendingProgress because would go negative");
        }
    }

    /**
     * Adds one to the key's in-memory count (starting at 1 when absent) and writes the same value
     * to the persisted map.
     */
    private static <K> void incrementCount(K key, Map<K, Integer> inMemoryCount, HTreeMap<K, Integer> persistedCount) {
        Integer currentCharCount = inMemoryCount.get(key);
        if (currentCharCount == null) {
            currentCharCount = new Integer(1);
        } else {
            currentCharCount = new Integer(currentCharCount + 1);

        }
        inMemoryCount.put(key, currentCharCount);
        persistedCount.put(key, currentCharCount);
    }

    /**
     * Lowers the key's count by one, never below 0, in both the in-memory and persisted maps; an
     * absent key is logged and written as 0.
     */
    private static <K> void decrementCount(K key, Map<K, Integer> inMemoryCount, HTreeMap<K, Integer> persistedCount) {
        Integer currentCharCount = inMemoryCount.get(key);
        if (currentCharCount == null) {
            LOG.warn("Tried to decrement for " + key + " but there was no count extant.");
            currentCharCount = new Integer(0);
        } else {
            currentCharCount = Math.max(0, new Integer(currentCharCount - 1));

        }
        inMemoryCount.put(key, currentCharCount);
        persistedCount.put(key, currentCharCount);
    }

    /**
     * Title-order key for an album, built from its name and the joined artist name returned by
     * Artists.artistIterableName.
     */
    private String albumArtistStringKey(Album album) {
        Iterable<? extends Artist> artists = album.getArtists();
        return albumArtistStringKey(Artists.artistIterableName(artists), album.getName());
    }

    private String artistAlbumStringKey(Album album) {
        Iterable<? extends Artist> artists = album.getArtists();
        return artistAlbumStringKey(Artists.artistIterableName(artists), album.getName());
    }

    /**
     * Album name first, so title-ordered iteration sorts by album and prefix scans on "name\0"
     * find one name across all artists.
     */
    private String albumArtistStringKey(final String artistName, String albumName) {
        return albumName + KEY_SEPARATOR + artistName;
    }

    /**
     * Artist name first, so iteration groups each artist's albums together in album-name order.
     */
    private String artistAlbumStringKey(final String artistName, String albumName) {
        return artistName + KEY_SEPARATOR + albumName;
    }

    /**
     * Splits on the NUL separator and returns (artist, album) in that order, matching
     * artistAlbumStringKey.
     */
    private Tuple<String, String> artistAlbumFromKey(String key) {
        String[] split = key.split(KEY_SEPARATOR);
        return new Tuple<String, String>(split[0], split[1]);
    }

    /**
     * Key for albumComplianceState: id 7 with the root part gives "7\0" followed by the root id's
     * text.
     */
    private String createAlbumComplianceStateKey(Long albumId, ComplianceAssessmentIdentification partId) {
        return albumId.toString() + KEY_SEPARATOR + partId.toString();
    }

    private String createComplianceStateIndexKey(Album album, ComplianceState state) {
        return createComplianceStateIndexKey(album, ComplianceAssessmentIdentifications.ROOT, state);
    }

    private String createComplianceStateIndexKey(Album album, ComplianceAssessment complianceAssessment) {
        return createComplianceStateIndexKey(album, complianceAssessment.getId(), complianceAssessment.getState());
    }

    /**
     * With a null album the key ends at "partId\0state\0", which is the prefix used to scan one
     * part and state; with an album it appends "albumName\0artistName".
     */
    private String createComplianceStateIndexKey(Album album, ComplianceAssessmentIdentification id, ComplianceState state) {
        return id.toString() + KEY_SEPARATOR + state + KEY_SEPARATOR + ((album != null) ? albumArtistStringKey(album) : "");
    }

    /**
     * Returns the current counter value and persists the next one: with the counter at 5 this
     * returns 5 and records 6, which init restores after the next commit and restart.
     */
    private Long generateNewAlbumKey() {

        long newKey = nextAlbumKey.getAndIncrement();
        getMetaData().put(RECORDED_NEXT_ALBUM_KEY, nextAlbumKey.get());
        return newKey;
    }

    /**
     * All albums in the given root state, ordered by album name.
     */
    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state) {
        return getAlbumsCompliancy(state, 0, Integer.MAX_VALUE - 1);
    }

    /**
     * Root-state variant of the per-part query: scans the state's tree from "rootId\0state\0" with
     * zero-based inclusive from and until.
     */
    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, int from, int until) {
        interruptPeriodLock.lock();
        try {
            List<Compliancy<Album>> compliancy = Lists.newArrayList();
            BTreeMap<String, Long> allAlbumsForState = getComplianceStateIndex(state);
            String key = createComplianceStateIndexKey(null, state);
            Iterator<Entry<String, Long>> browser = allAlbumsForState.tailMap(key).entrySet().iterator();
            loadCompliancyRecordsFromBrowser(compliancy, key, browser, from, LoopShouldContinue.until(until));
            return compliancy;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * All albums with the given progress, ordered by album name then artist.
     */
    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress progress) {
        return getAlbumsCompliancy(progress, 0, LoopShouldContinue.INDEFINITELY);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress progress, int from, int until) {
        return getAlbumsCompliancy(progress, from, LoopShouldContinue.until(until));
    }

    /**
     * Scans the bound progress index from the prefix "progress\0" and loads each album id found,
     * applying the shared from/while-count paging.
     */
    private List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress progress, int from, Function<? super Integer, Boolean> shouldContinue) {
        interruptPeriodLock.lock();
        try {
            List<Compliancy<Album>> compliancy = Lists.newArrayList();
            String key = createComplianceProgressIndexKey(null, progress);
            Iterator<Entry<String, Long>> browser = complianceStateProgressSecondaryIndex.tailMap(key).entrySet().iterator();
            loadFromUntil(compliancy, StringPredicates.startsWith(key), (Iterator<Entry<String, Long>>) browser, from, shouldContinue, LOAD_COMPLIANCY);
            return compliancy;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * With a null album the key is just "progress\0", the scan prefix; with an album it appends
     * "albumName\0artistName".
     */
    private String createComplianceProgressIndexKey(Album album, ComplianceProgress progress) {
        return progress + KEY_SEPARATOR + ((album != null) ? albumArtistStringKey(album) : "");
    }

    /**
     * Loads albums from an index iterator while keys keep the given prefix.
     */
    private void loadCompliancyRecordsFromBrowser(List<Compliancy<Album>> compliancyRecords, String key, Iterator<Entry<String, Long>> browser, int from,
            Function<? super Integer, Boolean> shouldContinue) {
        loadFromUntil(compliancyRecords, StringPredicates.startsWith(key), browser, from, shouldContinue, LOAD_COMPLIANCY);
    }

    /**
     * Walks entries while the key passes shouldContinue and the count test allows, skipping the
     * first from entries; with from 2 and until 4, positions 0 and 1 are skipped, 2 to 4 are
     * loaded, and the loop ends when the count reaches 5.
     */
    private <K, V, O> void loadFromUntil(List<O> compliancyRecords, Predicate<K> shouldContinue, Iterator<Entry<K, V>> entries, int from,
            Function<? super Integer, Boolean> loopShouldContinue, Function<Entry<K, V>, O> loadFunction) {
        int recordsAdded = 0;
        Entry<K, V> entry = null;

        while (loopShouldContinue.apply(recordsAdded) && entries.hasNext()) {
            entry = entries.next();
            if (!shouldContinue.apply(entry.getKey())) {
                break;
            }
            if (recordsAdded++ < from) {
                continue;
            }

            compliancyRecords.add(loadFunction.apply(entry));
        }
    }

    /**
     * Builds an immutable compliancy from the stored album and compliance, substituting
     * NullCompliance when none is stored; a missing album throws NullPointerException, which
     * getCompliancy turns into null. The album is cloned through LazyLoadAlbum and passed to
     * hookListener before returning.
     */
    private Compliancy<Album> loadCompliancy(HTreeMap<Long, Album> albumIndex, HTreeMap<Long, Compliance> complianceHashTree, Long albumId)
            throws NullPointerException {
        Compliance compliance = complianceHashTree.get(albumId);
        if (compliance == null) {
            compliance = NullCompliance.INSTANCE;
        }

        Album album = albumIndex.get(albumId);
        if (album == null) {
            LOG.error("Couldn't find album for " + albumId);
            throw new NullPointerException("Couldn't find album for " + albumId);
        }
        Compliancy<Album> compliancy = IdentifiedImmutableCompliancy.valueOf(albumId, LazyLoadAlbum.clone(album), compliance);
        hookListener(compliancy);
        return compliancy;
    }

    /**
     * Uses the counter-enabled album index, so the count is the number of stored albums.
     */
    @Override
    public int size() {
        interruptPeriodLock.lock();
        try {
            return getAlbumIndex().size();
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * -1 is the not-found value from getIdForArtistAlbum and returns null without touching the
     * store; an id with no stored album also returns null after a warning.
     */
    @Override
    public Compliancy<Album> getCompliancy(long albumId) {
        if (albumId == -1) {
            return null;
        }
        interruptPeriodLock.lock();
        try {
            final HTreeMap<Long, Compliance> complianceTree = getCompliance();
            final HTreeMap<Long, Album> albumIndexTree = getAlbumIndex();
            Compliancy<Album> compliancy = loadCompliancy(albumIndexTree, complianceTree, albumId);
            return compliancy;
        } catch (NullPointerException e) {
            LOG.warn("NPE when looking for compliancy: " + albumId, e);
            return null;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Exact lookup of the "albumName\0artistName" key in the title-order map; returns -1 when
     * absent.
     */
    @Override
    public long getIdForArtistAlbum(String artistName, String albumName) {
        interruptPeriodLock.lock();
        try {
            Long find = getAlbumTitleOrder().get(albumArtistStringKey(artistName, albumName));
            return (find != null) ? find : -1;

        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * In-memory count only, narrowed to int.
     */
    @Override
    public int pendingSize() {
        return (int) pendingProgress;
    }

    @Override
    public long size(String startRegex) {
        // matches() must match the whole one-character string, so "[A-C]" sums the counts for A, B
        // and C. The in-memory counts are read under the lock.
        Pattern pattern = Pattern.compile(startRegex);
        interruptPeriodLock.lock();
        try {
            Set<Entry<Character, Integer>> entrySet = startCharCount.entrySet();
            // Only albums with non-empty names were ever counted, so they never appear in this
            // total.
            long count = 0;
            for (Entry<Character, Integer> entry : entrySet) {
                if (pattern.matcher(entry.getKey().toString()).matches()) {
                    count += entry.getValue();
                }
            }
            return count;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Count for the root assessment in the given state.
     */
    @Override
    public long size(ComplianceState state) {
        return size(state, ComplianceAssessmentIdentifications.ROOT);
    }

    /**
     * Reads the metadata counter for this state and part, returning 0 when no album has ever been
     * counted for it.
     */
    @Override
    public long size(ComplianceState state, ComplianceAssessmentIdentification id) {
        interruptPeriodLock.lock();
        try {
            String key = createAssessmentStateCountId(state, id);
            return getMetaData().containsKey(key) ? getMetaData().get(key) : 0;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Root-assessment count for albums whose first character matches the pattern.
     */
    @Override
    public long size(String startRegex, ComplianceState state) {
        return size(startRegex, state, ComplianceAssessmentIdentifications.ROOT);
    }

    /**
     * Sums the in-memory counts whose part id and state match exactly and whose first character
     * fully matches the pattern; the pattern is compiled before the lock is taken.
     */
    @Override
    public long size(String startRegex, ComplianceState state, ComplianceAssessmentIdentification id) {
        Pattern pattern = Pattern.compile(startRegex);
        interruptPeriodLock.lock();
        try {
            Set<Entry<Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>, Integer>> entrySet = startCharAndComplianceStateCount.entrySet();
            long count = 0;
            for (Entry<Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>, Integer> entry : entrySet) {
                if (entry.getKey().c.equals(id)) {
                    if (entry.getKey().b.equals(state)) {
                        if (pattern.matcher(entry.getKey().a.toString()).matches()) {
                            Integer value = entry.getValue();
                            count += value != null ? value : 0;
                        }
                    }
                }
            }
            return count;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Copies the raw database file byte for byte to the stream; it synchronises on this object
     * rather than taking interruptPeriodLock.
     */
    @Override
    public synchronized void dump(OutputStream outputStream) throws IOException {
        InputStream in = FileUtils.openInputStream(dbFile);
        try {
            IOUtils.copy(in, outputStream);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Appends the per-album states and the three state indexes to the superclass text dump.
     */
    @Override
    public void dump(Writer writer) {
        super.dump(writer);
        dumpComplianceState(writer);
    }

    /**
     * Writes each map's entries joined by tab-newline; a write failure is logged and the rest of
     * the dump is abandoned.
     */
    private void dumpComplianceState(Writer writer) {
        try {
            writer.write("\nalbumComplianceState {\n");
            writer.write(Joiner.on("\t\n").join(getAlbumComplianceState().entrySet().iterator()));
            writer.write("}\n");
            writer.write("\ncomplianceStateIndex - COMPLIANT {\n");
            writer.write(Joiner.on("\t\n").join(getComplianceStateIndex(ComplianceState.COMPLIANT).entrySet().iterator()));
            writer.write("}\n");
            writer.write("\ncomplianceStateIndex - NONCOMPLIANT {\n");
            writer.write(Joiner.on("\t\n").join(getComplianceStateIndex(ComplianceState.NONCOMPLIANT).entrySet().iterator()));
            writer.write("}\n");
            writer.write("\ncomplianceStateIndex - UNKNOWN {\n");
            writer.write(Joiner.on("\t\n").join(getComplianceStateIndex(ComplianceState.UNKNOWN).entrySet().iterator()));
            writer.write("}\n");
        } catch (IOException e) {
            LOG.warn("Failed to output compliance state info", e);
        }
    }

    /**
     * Adds the album count and the in-memory pending count ahead of the superclass metadata.
     */
    @Override
    protected void dumpTextMetadata(Writer writer) throws IOException {
        writer.write("Size: " + size() + ", pending size: " + pendingProgress + "\n");
        super.dumpTextMetadata(writer);
    }

    /**
     * The same live-updates instance that receives the update and delete notifications sent from
     * this class.
     */
    @Override
    public MusicModelLiveUpdates getLiveUpdates() {
        return updates;
    }

    /**
     * Finds every album with exactly this name, across all artists, by scanning title-order keys
     * that start with "name\0"; ids whose compliancy cannot be loaded are left out.
     */
    @Override
    public List<Compliancy<Album>> findByName(String name) {
        interruptPeriodLock.lock();
        try {
            String key = albumArtistStringKey("", name);
            Iterator<Entry<String, Long>> browser = getAlbumTitleOrder().tailMap(key).entrySet().iterator();
            List<Compliancy<Album>> albumsWithSameName = Lists.newArrayList();
            while (browser.hasNext()) {
                Entry<String, Long> entry = browser.next();
                if (!entry.getKey().startsWith(key)) {
                    break;
                }
                Compliancy<Album> compliancy = getCompliancy(entry.getValue());
                if (compliancy != null) {
                    albumsWithSameName.add(compliancy);
                }
            }
            return albumsWithSameName;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Groups consecutive artist-index entries by artist and returns one record per artist whose
     * compliance aggregates its albums' compliance records. Paging counts artists, not albums, and
     * every artist record carries id 0.
     */
    @Override
    public List<Compliancy<Artist>> getArtistsCompliancy(int from, int until) {
        interruptPeriodLock.lock();
        try {
            Iterator<Entry<String, Long>> browser = getArtistAlbumIndex().entrySet().iterator();
            List<Compliancy<Artist>> artists = Lists.newArrayList();
            String currentArtist = null;
            List<Compliance> albumsCompliancy = Lists.newArrayList();
            int artistsLoaded = 0;
            while (artists.size() <= until - from && browser.hasNext()) {
                Entry<String, Long> entry = browser.next();
                Tuple<String, String> artistAlbumFromKey = artistAlbumFromKey(entry.getKey());
                // A change of artist name closes the previous group, which is emitted once the
                // skipped-artist count has reached from.
                if (currentArtist != null && !artistAlbumFromKey.a.equals(currentArtist)) {
                    if (artistsLoaded++ >= from) {
                        artists.add(new IdentifiedImmutableCompliancy<Artist>(0l, new ArtistImpl(currentArtist), new AggregatedCompliance(ImmutableList
                                .copyOf(albumsCompliancy))));
                        albumsCompliancy.clear();
                    }
                }
                currentArtist = artistAlbumFromKey.a;
                if (artistsLoaded >= from) {
                    // getCompliancy re-enters the lock, which is allowed because the lock is
                    // reentrant.
                    albumsCompliancy.add(getCompliancy(entry.getValue()).getCompliance());
                }
            }
            // The last artist has no following key to close its group, so it is emitted after the
            // loop when there is room.
            if (currentArtist != null && artists.size() <= until - from && artistsLoaded >= from) {
                artists.add(new IdentifiedImmutableCompliancy<Artist>(0l, new ArtistImpl(currentArtist), new AggregatedCompliance(albumsCompliancy)));
            }
            return artists;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * In-memory artist total restored from metadata at startup, narrowed to int.
     */
    @Override
    public int artistsSize() {
        return (int) artistsSize;
    }

    /**
     * Albums of one artist in album-name order, with zero-based inclusive from and until.
     */
    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(Artist artist, int from, int until) {
        return getAlbumsCompliancy(artist, from, LoopShouldContinue.until(until));
    }

    /**
     * Collects the artist's album ids from the artist index and then loads each one; an id whose
     * compliancy cannot be loaded becomes null in the transform, which ImmutableList.copyOf
     * rejects.
     */
    private List<Compliancy<Album>> getAlbumsCompliancy(Artist artist, int from, Function<? super Integer, Boolean> shouldContinue) {
        interruptPeriodLock.lock();
        try {
            List<Long> albumIdsForArtist = albumIdsForArtist(ImmutableList.of(artist), from, shouldContinue);
            return ImmutableList.copyOf(Iterables.transform(albumIdsForArtist, new Function<Long, Compliancy<Album>>() {

                @Override
                public Compliancy<Album> apply(Long input) {
                    return getCompliancy(input);
                }
            }));
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Loads every album of the artist to count them, so cost grows with the artist's album count.
     */
    @Override
    public int artistsAlbumSize(Artist artist) {
        return getAlbumsCompliancy(artist, 0, LoopShouldContinue.INDEFINITELY).size();
    }

    /**
     * Looks up the album ids bound to this storage node's identifier; with none it returns none,
     * and with several it logs a warning and uses the first in set order.
     */
    @Override
    public Option<Compliancy<Album>> getAlbumForStorageNode(StorageNode sn) {
        interruptPeriodLock.lock();
        try {
            Iterable<Long> filter = Fun.filter(storageNodeToAlbumId, sn.getIdentifer().toString());
            int size = Iterables.size(filter);
            if (size == 0) {
                LOG.info("Couldn't find album ID for " + sn.getIdentifer().toString());
                return Option.none();
            } else if (size > 1) {
                LOG.warn("Found multiple albums for " + sn.getIdentifer().toString() + ", using first");
            }
            Long albumId = filter.iterator().next();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Album for " + sn.getIdentifer() + ": " + albumId);
            }
            if (albumId != null) {
                Compliancy<Album> comp = getCompliancy(albumId);
                return comp != null ? Option.some(comp) : Option.<Compliancy<Album>> none();
            } else {
                return Option.none();
            }
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Albums in the given root state, newest assessment first. The range starts at (state, now),
     * so entries timestamped later than the current time are excluded, and the next state in the
     * explicit ordering list is the exclusive upper bound; for the last state in that list the
     * range runs to the end of the set.
     */
    @Override
    public List<Compliancy<Album>> getAlbumsCompliancyByDateDesc(ComplianceState state, int from, int until) {
        interruptPeriodLock.lock();
        try {
            Optional<ComplianceState> nextState = ListUtils.elementFollowing(ComplianceStateUtils.COMPLIANT_LEAST_EXPLICIT_ORDERING_LIST, state);
            SortedSet<Fun.Tuple2<Fun.Tuple2<ComplianceState, Long>, Long>> subSet;
            if (nextState.isPresent()) {
                subSet = complianceStateTimestampIndex.subSet(Fun.t2(Fun.t2(state, System.currentTimeMillis()), 0l), true,
                        Fun.t2(Fun.t2(nextState.get(), System.currentTimeMillis()), 0l), false);
            } else {
                subSet = complianceStateTimestampIndex.tailSet(Fun.t2(Fun.t2(state, System.currentTimeMillis()), 0l));
            }
            List<Compliancy<Album>> compliancyRecords = Lists.newArrayList();
            Iterator<Fun.Tuple2<Fun.Tuple2<ComplianceState, Long>, Long>> entries = subSet.iterator();
            int recordsAdded = 0;
            Fun.Tuple2<Fun.Tuple2<ComplianceState, Long>, Long> entry = null;

            // Same paging rule as loadFromUntil, but there is no prefix test because the subset
            // already bounds the range.
            while (LoopShouldContinue.until(until).apply(recordsAdded) && entries.hasNext()) {
                entry = entries.next();
                if (recordsAdded++ < from) {
                    continue;
                }
                compliancyRecords.add(loadCompliancy(getAlbumIndex(), getCompliance(), entry.b));
            }
            return compliancyRecords;
        } finally {
            interruptPeriodLock.unlock();
        }
    }

    /**
     * Commits every pending change in the database.
     */
    @Override
    protected void commit() {
        db.commit();
    }

    /**
     * Takes the model lock so the caller can block all reads and writes by other threads; it must
     * be paired with interruptEnd on the same thread.
     */
    @Override
    public void interruptBegin() {
        interruptPeriodLock.lock();
    }

    /**
     * Releases one hold taken by interruptBegin; calling it from a thread that does not hold the
     * lock throws.
     */
    @Override
    public void interruptEnd() {
        interruptPeriodLock.unlock();
    }

    /**
     * Orders timestamp-index entries by state using compliantLeastComparator, then by timestamp
     * descending, then by album id descending, so each state's newest entries come first.
     */
    private static final Comparator<Fun.Tuple2Comparator<Fun.Tuple2Comparator<ComplianceState, Long>, Long>> COMPLIANCE_STATE_TIMESTAMP_INDEX_COMPARATOR = new Fun.Tuple2Comparator(
            new Fun.Tuple2Comparator(ComplianceStateUtils.compliantLeastComparator(), Ordering.natural().reverse()), Ordering.natural().reverse());

    /**
     * Builds the keys of the album identity map from an album's name and artist names.
     */
    private static final class AlbumKeys {
        static AlbumKey forAlbum(Album album) {
            return new AlbumKeyFromName(album);
        }

        private static class AlbumKeyFromName implements AlbumKey {
            private final String albumName;
            private final String artistName;

            /**
             * Artists "A" and "B" with album "X" give albumName "X" and artistName "A+B"; the
             * artist order in the album decides the joined string.
             */
            public AlbumKeyFromName(Album album) {
                this.albumName = album.getName();
                this.artistName = Joiner.on("+").join(Iterables.transform(album.getArtists(), ArtistFunctions.NAME));
            }

            /**
             * Two keys are equal when both the album name and the joined artist names match, which
             * is what makes the identity lookup find a stored album again.
             */
            @Override
            public final boolean equals(Object obj) {
                if (!(obj instanceof AlbumKeyFromName)) {
                    return false;
                }
                AlbumKeyFromName compare = (AlbumKeyFromName) obj;

                return new EqualsBuilder().append(albumName, compare.albumName).append(artistName, compare.artistName).isEquals();
            }

            /**
             * Hash built from the same two fields as equals, keeping the pair consistent for the
             * hash map.
             */
            @Override
            public int hashCode() {
                return new HashCodeBuilder().append(albumName).append(artistName).toHashCode();
            }
        }
    }

    /**
     * Serializable because these keys are stored in the MapDB album map.
     */
    private interface AlbumKey extends Serializable {
    }

    /**
     * Result of updateAlbumInfo: the album id and whether it was just allocated.
     */
    private static final class AlbumUpdate {
        private final boolean newRecord;
        private final Long key;

        private AlbumUpdate(boolean newRecord, Long key) {
            this.newRecord = newRecord;
            this.key = key;
        }

        /**
         * Wraps a looked-up id, which is null on a miss, and marks the record as existing.
         */
        public static AlbumUpdate key(Long key) {
            return new AlbumUpdate(false, key);
        }

        /**
         * Returns a new instance marked new with the fresh id; the receiver's own key is not
         * carried over.
         */
        public AlbumUpdate isNew(Long generateNewAlbumKey) {
            return new AlbumUpdate(true, generateNewAlbumKey);
        }
    }

    /**
     * Count tests used to bound paging loops; each receives the number of entries consumed so far.
     */
    private static class LoopShouldContinue {
        private static final Function<? super Integer, Boolean> INDEFINITELY = Functions.constant(true);

        /**
         * True while the count is at most until, so with until 4 the loop continues for counts 0
         * to 4 and loads positions up to and including 4.
         */
        private static final Function<? super Integer, Boolean> until(final int until) {
            return new Function<Integer, Boolean>() {
                @Override
                public Boolean apply(Integer arg0) {
                    if (arg0 <= until) {
                        return true;
                    }
                    return false;
                }
            };
        }
    }

    /**
     * Turns an index entry into a compliancy by loading the album id held as its value; used for
     * the state and progress index scans.
     */
    private final Function<Entry<String, Long>, Compliancy<Album>> LOAD_COMPLIANCY = new Function<Entry<String, Long>, Compliancy<Album>>() {
        @Override
        public Compliancy<Album> apply(Entry<String, Long> tuple) {
            final Long albumId = tuple.getValue();
            return loadCompliancy(getAlbumIndex(), getCompliance(), albumId);
        }
    };
}

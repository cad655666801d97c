package com.talvolor.bliss.music.conceptual;

import static com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentifications.ROOT;
import static com.talvolor.bliss.music.conceptual.model.ComplianceUtils.COMPLIANCE_STATE_STABLE_HASHCODE_BUILDER;
import static com.talvolor.bliss.music.conceptual.model.ComplianceUtils.mostPopularArtistNameForAllArtistAlbums;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.music.conceptual.model.AggregatedCompliance;
import com.talvolor.bliss.music.conceptual.model.AlbumComplianceUpdate;
import com.talvolor.bliss.music.conceptual.model.ArtistImpl;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPredicates;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.ComplianceStateUtils;
import com.talvolor.bliss.music.conceptual.model.Compliancy;
import com.talvolor.bliss.music.conceptual.model.CompliancyFunctions;
import com.talvolor.bliss.music.conceptual.model.CompliancyPredicates;
import com.talvolor.bliss.music.conceptual.model.DefaultMusicModelLiveUpdates;
import com.talvolor.bliss.music.conceptual.model.IdentifiedImmutableCompliancy;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.conceptual.model.MusicModelException;
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.conceptual.model.MusicModelLiveUpdates;
import com.talvolor.bliss.music.policy.NullCompliance;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.talvolor.collections.ListUtils;
import com.talvolor.collections.MapFunctions;
import com.talvolor.google.collections.StringFunctions;
import com.talvolor.google.collections.StringPredicates;
import com.talvolor.mapdb.BTreeMaps;
import com.talvolor.mapdb.MapDbUtils;
import com.talvolor.mapdb.TupleFunctions;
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
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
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
import java.util.AbstractMap;
import java.util.ArrayList;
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
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.mapdb.BTreeMap;
import org.mapdb.Bind;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Fun;
import org.mapdb.Fun.Tuple2;
import org.mapdb.Fun.Tuple2Comparator;
import org.mapdb.HTreeMap;
import org.mapdb.Store;

public class MapDbMusicModel extends AbstractWriteableMusicModel {
    private static final Logger LOG = Logger.getLogger(MapDbMusicModel.class);

    private final DB db;

    private static final String ALBUM_HTREE_NAME = "albums";
    private HTreeMap<AlbumKey, Long> albums;
    private static final String ALBUM_COMPLIANCY_INDEX_HTREE_NAME = "albumCompliancyIndex";
    private HTreeMap<Long, Compliancy<Album>> albumCompliancyIndex;
    private static final String ALBUM_COMPLIANCE_STATE_HTREE_NAME = "albumComplianceState";
    private BTreeMap<String, ComplianceState> albumComplianceState;
    private static final String ALBUM_COMPLIANCE_PROGRESS_HTREE_NAME = "albumComplianceProgress";
    private HTreeMap<Long, ComplianceProgress> albumComplianceProgress;
    /**
     * State, part id and album-artist key, joined by the key separator, paired with the album id.
     */
    private static final String COMPLIANCE_STATE_COMPLIANCE_INDEX_NAME = "complianceStateComplianceIndex";
    private NavigableSet<Tuple2<String, Long>> complianceStateComplianceIndex;

    private static final String COMPLIANCE_STATE_TIMESTAMP_INDEX_NAME = "complianceStateTimestampIndex";
    private NavigableSet<Tuple2<Tuple2<ComplianceState, Long>, Long>> complianceStateTimestampIndex;

    private static final String COMPLIANCE_STATE_PROGRESS_INDEX_NAME = "complianceStateProgressIndex";

    private static final String ARTIST_ALBUM_INDEX_NAME = "artistAlbumIndex";
    private BTreeMap<String, Long> artistAlbumIndex;

    private static final String ALBUM_TITLE_ORDER_NAME = "complianceDescriptionOrder";
    private static final String STORAGE_NODE_TO_ALBUM_ID_NAME = "storageNodeToAlbumId";
    private NavigableSet<Tuple2<String, Long>> storageNodeToAlbumId;
    private static final String KEY_SEPARATOR = "\u0000";
    private BTreeMap<String, Long> complianceStateProgressSecondaryIndex;

    private HTreeMap<String, Long> metadata;
    private static final String METADATA_HTREE_NAME = "metaData";
    private static final String RECORDED_NEXT_ALBUM_KEY = "nextAlbumKey";
    private final AtomicLong nextAlbumKey = new AtomicLong(0);

    private static final String RECORDED_ARTIST_TOTAL_SIZE = "artistTotalSize";
    private static final String RECORDED_COMPLIANCE_STATE_COUNT = "complianceStateSize";

    private static final String START_CHAR_COUNT_HTREE_NAME = "startCharCount";
    private HTreeMap<Character, Integer> persistedStartCharCount;
    private static final String START_CHAR_AND_COMPLIANCE_COUNT_HTREE_NAME = "startCharAndComplianceCount";
    private HTreeMap<Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>, Integer> persistedStartCharAndComplianceStateCount;

    private static final int COMPACT_AFTER_DELETIONS = 10000;
    private static final long COMPACT_MAX_DATABASE_SIZE = 500*1024*1024;
    private BTreeMap<String, Long> albumTitleOrder;

    private ReadWriteLock interruptPeriodLock = new ReentrantReadWriteLock();
    private long artistsSize = 0;
    private long pendingProgress;
    private Map<Character, Integer> startCharCount = Maps.newHashMap();
    private Map<Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>, Integer> startCharAndComplianceStateCount = Maps.newHashMap();

    private final File dbFile;

    private final MusicModelLiveUpdates updates;

    private boolean isClosed;

    private int deletionCounter;

    private static final Comparator<Tuple2<Tuple2<ComplianceState, Long>, Long>> COMPLIANCE_STATE_TIMESTAMP_INDEX_COMPARATOR = new Tuple2Comparator<Tuple2<ComplianceState, Long>, Long>(
                        new Tuple2Comparator<ComplianceState, Long>(
                                        ComplianceStateUtils.compliantLeastComparator(),
                                        Ordering.<Long> natural().reverse()),
                        Ordering.<Long> natural().reverse());

    public MapDbMusicModel(ActivityStream activityStream, WorkingFiles files)
                    throws MusicModelInitialisationException {
        this(activityStream, files.musicModelFile());
    }

    public MapDbMusicModel(ActivityStream activityStream, File dbFile)
                    throws MusicModelInitialisationException {
        super(activityStream);
        this.dbFile = dbFile;
        boolean needsInit = false;

        try {
            DBMaker dbMaker = DBMaker.newFileDB(new File(dbFile.getAbsolutePath())).cacheWeakRefEnable();
            db = MapDbUtils.makeDb(dbMaker, getClass().getClassLoader());
            needsInit = dbFile.getParentFile().list(
                            FileFilterUtils.prefixFileFilter(dbFile.getName())).length > 0;
        } catch (Throwable t) {
            throw new MusicModelInitialisationException(t);
        }

        try {
            bindSecondaryIndexes();
        } catch (Throwable e) {
            throw new MusicModelInitialisationException("Failed to initialise secondary index: "
                            + MapDbMusicModel.class.getSimpleName(), e);
        }

        updates = new DefaultMusicModelLiveUpdates(this);
        if (needsInit) {
            init();
        }
        db.commit();
    }

    /**
     * Gets or makes the secondary indexes and binds them to the album compliancy index. Called
     * again by clear, whose deleted collections are made anew.
     */
    private void bindSecondaryIndexes() {
        complianceStateComplianceIndex = db.createTreeSet(COMPLIANCE_STATE_COMPLIANCE_INDEX_NAME).makeOrGet();
        Bind.secondaryKeys(getAlbumCompliancyIndex(), complianceStateComplianceIndex,
                        new Fun.Function2<String[], Long, Compliancy<Album>>() {
                            @Override
                            public String[] run(Long albumId, Compliancy<Album> compliancy) {
                                Set<Tuple<ComplianceState, ComplianceAssessmentIdentification>> statesWithIds = ImmutableSet.copyOf(Iterables.transform(
                                                Iterables.filter(compliancy.getCompliance().getParts(),
                                                                Predicates.not(ComplianceAssessmentPredicates
                                                                                .stateIs(ComplianceState.IRRELEVANT))),
                                                new Function<ComplianceAssessmentPart, Tuple<ComplianceState, ComplianceAssessmentIdentification>>() {
                                                    @Override
                                                    public Tuple<ComplianceState, ComplianceAssessmentIdentification> apply(
                                                                    ComplianceAssessmentPart part) {
                                                        return Tuple.create(part.getState(), part.getId());
                                                    }
                                                }));

                                List<String> capIds = new ArrayList<String>(statesWithIds.size());

                                for (Tuple<ComplianceState, ComplianceAssessmentIdentification> tuple : statesWithIds) {
                                    capIds.add(createComplianceStateIndexKey(compliancy.getElement(), tuple.b,
                                                    tuple.a));
                                }

                                String[] keys = FluentIterable
                                                .from(ImmutableList
                                                                .<String> builder()
                                                                .add(createComplianceStateIndexKey(
                                                                                compliancy.getElement(),
                                                                                compliancy.getCompliance()
                                                                                                .getState())).addAll(
                                                                                capIds).build())
                                                .toArray(String.class);
                                return keys;
                            }
                        });
        storageNodeToAlbumId = db.createTreeSet(STORAGE_NODE_TO_ALBUM_ID_NAME).makeOrGet();
        Bind.secondaryKeys(getAlbumCompliancyIndex(), storageNodeToAlbumId,
                        new Fun.Function2<String[], Long, Compliancy<Album>>() {
                            @Override
                            public String[] run(Long albumId, Compliancy<Album> album) {
                                return Iterables.toArray(Iterables.transform(album.getElement().getStorageNodes(),
                                                StorageNodeFunctions.IDENTIFIER_STRING), String.class);
                            }
                        });
        complianceStateTimestampIndex = db.createTreeSet(COMPLIANCE_STATE_TIMESTAMP_INDEX_NAME)
                        .comparator(COMPLIANCE_STATE_TIMESTAMP_INDEX_COMPARATOR).makeOrGet();
        Bind.secondaryKey(getAlbumCompliancyIndex(), complianceStateTimestampIndex,
                        new Fun.Function2<Tuple2<ComplianceState, Long>, Long, Compliancy<Album>>() {
                            @Override
                            public Tuple2<ComplianceState, Long> run(Long albumId, Compliancy<Album> compliancy) {
                                return Fun.t2(compliancy.getCompliance().getState(), compliancy.getCompliance()
                                                .getTimestamp().getTime());
                            }
                        });
        complianceStateProgressSecondaryIndex = db.createTreeMap(COMPLIANCE_STATE_PROGRESS_INDEX_NAME).makeOrGet();
        Bind.secondaryKey(getAlbumCompliancyIndex(), complianceStateProgressSecondaryIndex,
                        new Fun.Function2<String, Long, Compliancy<Album>>() {
                            @Override
                            public String run(Long albumId, Compliancy<Album> compliancy) {
                                return createComplianceProgressIndexKey(compliancy.getElement(), compliancy
                                                .getCompliance().getProgress());
                            }
                        });
    }

    private void init() throws MusicModelInitialisationException {
        try {
            try {
                Long recordednextKey = getMetaData().get(RECORDED_NEXT_ALBUM_KEY);

                if (null != recordednextKey) {
                    nextAlbumKey.set(recordednextKey);
                }

                Long recordedArtistTotalSize = getMetaData().get(RECORDED_ARTIST_TOTAL_SIZE);
                artistsSize = (recordedArtistTotalSize != null ? recordedArtistTotalSize : 0);

                loadFromMap(startCharCount, getStartCharCount());
                loadFromMap(startCharAndComplianceStateCount, getStartCharAndComplianceStateCount());
            } catch (IOException e) {
                LOG.error("Failed to re-load previous counts. Counts may not be accurate", e);
            }

            resetPendingToUnknownCompleted("Didn't complete assessment before bliss was stopped abruptly. Press rescan to re-assess.");
        } catch (Throwable t) {
            LOG.error("Failed to initialise music model", t);
            throw new MusicModelInitialisationException(t);
        }

    }

    @Override
    protected void resetPendingToUnknownCompleted(String detail) {
        super.resetPendingToUnknownCompleted(detail);
        pendingProgress = 0;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Reset pending progress to 0");
        }
    }

    private static <K, V> void loadFromMap(Map<K, V> inMemoryMap, HTreeMap<K, V> persistedMap) throws IOException {
        Set<K> keySet = persistedMap.keySet();
        for (K key : keySet) {
            V value = persistedMap.get(key);
            inMemoryMap.put(key, value);
        }
    }

    private interface AlbumKey extends Serializable {
        // Marker type for keys of the albums map.
    }

    private static final class AlbumKeys {

        static AlbumKey forAlbum(Album album) {
            return new AlbumKeyFromName(album);
        }

        private static class AlbumKeyFromName implements AlbumKey {
            private final String albumName;
            private final String artistName;

            public AlbumKeyFromName(Album album) {
                this.albumName = album.getName();
                this.artistName = Joiner.on("+").join(Iterables.transform(album.getArtists(), ArtistFunctions.NAME));
            }

            @Override
            public final boolean equals(Object obj) {
                if (!(obj instanceof AlbumKeyFromName)) {
                    return false;
                }

                AlbumKeyFromName compare = (AlbumKeyFromName) obj;
                return new EqualsBuilder().append(albumName, compare.albumName).append(artistName, compare.artistName)
                                .isEquals();
            }

            @Override
            public int hashCode() {
                return new HashCodeBuilder().append(albumName).append(artistName).toHashCode();
            }

        }

    }

    private HTreeMap<AlbumKey, Long> getAlbums() {
        if (this.albums != null) {
            return this.albums;
        }

        synchronized (this) {
            this.albums = db.createHashMap(ALBUM_HTREE_NAME).counterEnable().makeOrGet();
            db.commit();
            return this.albums;
        }
    }

    private HTreeMap<Long, Compliancy<Album>> getAlbumCompliancyIndex() {
        if (this.albumCompliancyIndex != null) {
            return this.albumCompliancyIndex;
        }

        synchronized (this) {
            this.albumCompliancyIndex = db.createHashMap(ALBUM_COMPLIANCY_INDEX_HTREE_NAME).counterEnable()
                            .makeOrGet();
            db.commit();
            return this.albumCompliancyIndex;
        }
    }

    private BTreeMap<String, ComplianceState> getAlbumComplianceState() {
        if (this.albumComplianceState != null) {
            return this.albumComplianceState;
        }

        synchronized (this) {
            this.albumComplianceState = db.createTreeMap(ALBUM_COMPLIANCE_STATE_HTREE_NAME).makeOrGet();
            db.commit();
            return this.albumComplianceState;
        }
    }

    private HTreeMap<Long, ComplianceProgress> getAlbumComplianceProgress() {
        if (this.albumComplianceProgress != null) {
            return this.albumComplianceProgress;
        }

        synchronized (this) {
            this.albumComplianceProgress = db.createHashMap(ALBUM_COMPLIANCE_PROGRESS_HTREE_NAME).makeOrGet();
            db.commit();
            return this.albumComplianceProgress;
        }
    }

    private static final List<ComplianceState> COMPLIANCE_STATES = ImmutableList.of(ComplianceState.COMPLIANT,
                    ComplianceState.IRRELEVANT, ComplianceState.NONCOMPLIANT, ComplianceState.UNKNOWN);

    private Optional<ComplianceState> nextState(ComplianceState state) {
        int indexOf = COMPLIANCE_STATES.indexOf(state);

        if (indexOf >= COMPLIANCE_STATES.size() - 1) {
            return Optional.absent();
        }

        return Optional.of(COMPLIANCE_STATES.get(indexOf + 1));
    }

    private NavigableSet<Tuple2<String, Long>> getComplianceStateIndex(ComplianceState state) {
        // Create first entry in range
        NavigableSet<Tuple2<String, Long>> tail = complianceStateComplianceIndex.tailSet(
                        Fun.t2(state + "", Long.MIN_VALUE), true);

        // If there is a subsequent entry, create the tail-end of the range
        Optional<ComplianceState> nextState = nextState(state);
        if (nextState.isPresent()) {
            tail = tail.headSet(Fun.t2(nextState.get() + "", Long.MIN_VALUE), true);
        }

        return tail;
    }

    private BTreeMap<String, Long> getAlbumTitleOrder() {
        if (this.albumTitleOrder != null) {
            return this.albumTitleOrder;
        }

        synchronized (this) {
            this.albumTitleOrder = db.createTreeMap(ALBUM_TITLE_ORDER_NAME).makeOrGet();
            db.commit();
            return this.albumTitleOrder;
        }
    }

    private BTreeMap<String, Long> getArtistAlbumIndex() {
        if (this.artistAlbumIndex != null) {
            return this.artistAlbumIndex;
        }

        synchronized (this) {
            this.artistAlbumIndex = db.createTreeMap(ARTIST_ALBUM_INDEX_NAME).makeOrGet();
            db.commit();
            return this.artistAlbumIndex;
        }

    }

    private HTreeMap<String, Long> getMetaData() {
        if (this.metadata != null) {
            return this.metadata;
        }

        synchronized (this) {
            this.metadata = db.createHashMap(METADATA_HTREE_NAME).makeOrGet();
            db.commit();
            return this.metadata;
        }
    }

    private HTreeMap<Character, Integer> getStartCharCount() {
        if (this.persistedStartCharCount != null) {
            return this.persistedStartCharCount;
        }

        synchronized (this) {
            this.persistedStartCharCount = db.createHashMap(START_CHAR_COUNT_HTREE_NAME).makeOrGet();
            db.commit();
            return this.persistedStartCharCount;
        }
    }

    private HTreeMap<Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>, Integer> getStartCharAndComplianceStateCount() {
        if (this.persistedStartCharAndComplianceStateCount != null) {
            return this.persistedStartCharAndComplianceStateCount;
        }

        synchronized (this) {
            this.persistedStartCharAndComplianceStateCount = db.createHashMap(
                            START_CHAR_AND_COMPLIANCE_COUNT_HTREE_NAME).makeOrGet();
            db.commit();
            return this.persistedStartCharAndComplianceStateCount;
        }
    }

    @Override
    public void albumDeleted(Iterable<? extends Album> albumsToDelete) {
        interruptPeriodLock.readLock().lock();
        try {
            Collection<Compliancy<Album>> toNotify = Lists.newArrayList();
            for (Album album : albumsToDelete) {
                HTreeMap<AlbumKey, Long> albums = getAlbums();
                Long key = albums.get(AlbumKeys.forAlbum(album));

                LOG.info("Album deleted [" + key + "]" + album);

                if (null != key) {
                    Compliancy<Album> compliancy = IdentifiedImmutableCompliancy.valueOf(key, album, null);
                    List<Tuple<ComplianceState, ComplianceAssessmentIdentification>> oldStates = findComplianceStatesForAlbum(key);
                    ComplianceProgress oldProg = getAlbumComplianceProgress().get(key);

                    albums.remove(AlbumKeys.forAlbum(album));
                    getAlbumCompliancyIndex().remove(key);
                    getAlbumComplianceState().remove(createAlbumComplianceStateKey(key, ROOT));
                    getAlbumComplianceProgress().remove(key);
                    String albumArtistStringKey = albumArtistStringKey(album);
                    if (getAlbumTitleOrder().remove(albumArtistStringKey) == null) {
                        LOG.error("Failed to remove " + albumArtistStringKey + " from album title order index");
                    }
                    getArtistAlbumIndex().remove(artistAlbumStringKey(album));
                    // We only decrement the size if this is last album for the
                    // artist
                    if (albumIdsForArtist(album.getArtists()).isEmpty()) {
                        decrementArtistsSize();
                    }

                    for (Tuple<ComplianceState, ComplianceAssessmentIdentification> oldState : oldStates) {
                        decrementComplianceStateSize(oldState.a, oldState.b);
                    }
                    if (oldProg != null && oldProg.equals(ComplianceProgress.PENDING)) {
                        decrementPendingProgress();
                    }

                    String name = album.getName();
                    // Try to be defensive here, not fail
                    if (name.length() > 0) {
                        decrementCount(name.charAt(0), startCharCount, getStartCharCount());

                        for (Tuple<ComplianceState, ComplianceAssessmentIdentification> oldState : oldStates) {
                            decrementCount(new Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>(
                                            name.charAt(0), oldState.a,
                                            COMPLIANCE_STATE_STABLE_HASHCODE_BUILDER, oldState.b),
                                            startCharAndComplianceStateCount, getStartCharAndComplianceStateCount());

                        }
                    }

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Decrementing size after " + ModelUtils.getAlbumByArtistString(album)
                                        + " was deleted");
                    }
                    toNotify.add(compliancy);
                }
                deletionCounter++;
            }
            db.commit();
            for (Compliancy<Album> compliancy : toNotify) {
                try {
                    updates.notifyRemoved(compliancy);
                } catch (Throwable t) {
                    LOG.warn("Problem when notifying updates", t);
                }
            }
            if (deletionCounter >= COMPACT_AFTER_DELETIONS
                            && Store.forDB(db).getCurrSize() > COMPACT_MAX_DATABASE_SIZE) {
                db.compact();
                deletionCounter = 0;
            }
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    private List<Tuple<ComplianceState, ComplianceAssessmentIdentification>> findComplianceStatesForAlbum(Long key) {
        String oldAlbumComplianceStateKey = key + KEY_SEPARATOR;
        List<Tuple<ComplianceState, ComplianceAssessmentIdentification>> oldStates = Lists.newArrayList();
        Set<Entry<String, ComplianceState>> entrySet = getAlbumComplianceState().tailMap(oldAlbumComplianceStateKey)
                        .entrySet();
        for (Entry<String, ComplianceState> entry : entrySet) {
            if (!entry.getKey().startsWith(key + KEY_SEPARATOR)) {
                break;
            }
            ComplianceAssessmentIdentification id = ComplianceAssessmentIdentification.valueOf(Iterables.get(
                            Splitter.on(KEY_SEPARATOR).split(entry.getKey()), 1));
            oldStates.add(Tuple.create(entry.getValue(), id));
        }
        return oldStates;
    }

    private static class LoopShouldContinue {
        private final static Function<? super Integer, Boolean> INDEFINITELY = Functions.constant(true);

        private static final Function<? super Integer, Boolean> until(final int until) {
            return new Function<Integer, Boolean>() {
                @Override
                public Boolean apply(Integer count) {
                    return count <= until;
                }
            };
        }
    }

    private List<Long> albumIdsForArtist(Iterable<? extends Artist> artists) {
        return albumIdsForArtist(artists, 0, LoopShouldContinue.INDEFINITELY);
    }

    private List<Long> albumIdsForArtist(Iterable<? extends Artist> artists, int from,
                    Function<? super Integer, Boolean> loopShouldContinue) {
        List<Long> albumIds = Lists.newArrayList();
        String startKey = artistAlbumStringKey(Artists.artistIterableName(artists), "");
        loadFromMapUntil(albumIds, StringPredicates.startsWith(startKey), getArtistAlbumIndex().tailMap(startKey)
                        .entrySet().iterator(), from, loopShouldContinue, MapFunctions.EntryFunctions.<String, Long> value());
        return albumIds;
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy() {
        // NB subtract 1 here so that later on can add to it and not overflow
        return getAlbumsCompliancy(0, Integer.MAX_VALUE - 1);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(int from, final int until) {
        interruptPeriodLock.readLock().lock();
        try {
            List<Compliancy<Album>> compliancyList = Lists.newArrayList();

            Iterator<Entry<String, Long>> iterator = getAlbumTitleOrder().entrySet().iterator();
            HTreeMap<Long, Compliancy<Album>> complianceTree = getAlbumCompliancyIndex();
            Entry<String, Long> entry = null;
            int recordsLoaded = 0;
            while (iterator.hasNext()) {
                entry = iterator.next();

                recordsLoaded++;

                if (recordsLoaded > until + 1) {
                    return compliancyList;
                }

                if (recordsLoaded < from + 1) {
                    continue;
                }

                Long albumId = entry.getValue();

                Compliancy<Album> compliancy = loadCompliancy(complianceTree, albumId);

                compliancyList.add(compliancy);
            }

            return compliancyList;
        } finally {
            interruptPeriodLock.readLock().unlock();
        }

    }

    @Override
    public void forAlbumsCompliancy(ParameterisedRunnable<Compliancy<Album>> closure) {
        interruptPeriodLock.readLock().lock();
        try {
            BTreeMap<String, Long> albumsInTitleOrder = getAlbumTitleOrder();
            Iterator<Entry<String, Long>> browser = albumsInTitleOrder.entrySet().iterator();
            HTreeMap<Long, Compliancy<Album>> complianceTree = getAlbumCompliancyIndex();
            while (browser.hasNext()) {
                Entry<String, Long> entry = browser.next();
                Long albumId = entry.getValue();
                Compliancy<Album> compliancy = loadCompliancy(complianceTree, albumId);
                closure.run(compliancy);
            }
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(String[] startChars, int from, final int until) {
        interruptPeriodLock.readLock().lock();
        try {
            List<Compliancy<Album>> compliancyList = Lists.newArrayList();
            Arrays.sort(startChars);
            int recordsLoaded = 0;
            for (String rawStartChar : startChars) {
                String startChar = rawStartChar.toLowerCase();
                if (recordsLoaded > until) {
                    return compliancyList;
                }

                BTreeMap<String, Long> albumsInTitleOrder = getAlbumTitleOrder();
                Iterator<Entry<String, Long>> browser = albumsInTitleOrder.tailMap(startChar).entrySet().iterator();
                HTreeMap<Long, Compliancy<Album>> complianceTree = getAlbumCompliancyIndex();

                while (recordsLoaded <= until && browser.hasNext()) {
                    Entry<String, Long> entry = browser.next();
                    if (!entry.getKey().startsWith(startChar)) {
                        break;
                    }

                    if (recordsLoaded++ < from) {
                        continue;
                    }

                    Long albumId = entry.getValue();

                    Compliancy<Album> compliancy = loadCompliancy(complianceTree, albumId);

                    compliancyList.add(compliancy);
                }
            }

            return compliancyList;
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(final ComplianceState state, final String[] startChars, int from,
                    final int until) {
        return loadCompliancyFromStartChars(startChars, CompliancyPredicates.<Album> isState(state), from, until);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state,
                    ComplianceAssessmentIdentification id, String[] startChars, int from, int until) {
        return loadCompliancyFromStartChars(startChars, CompliancyPredicates.<Album> partIs(id, state), from, until);
    }

    private List<Compliancy<Album>> loadCompliancyFromStartChars(String[] startChars,
                    Predicate<? super Compliancy<Album>> predicate, int from, final int until) {
        interruptPeriodLock.readLock().lock();
        try {
            List<Compliancy<Album>> compliancyList = Lists.newArrayList();
            Arrays.sort(startChars);

            int recordsLoaded = 0;
            Iterable<String> lowerCaseChars = ImmutableSet.copyOf(Iterables.transform(ImmutableSet.copyOf(startChars),
                            StringFunctions.TO_LOWER_CASE));

            for (String startChar : lowerCaseChars) {
                if (compliancyList.size() > until) {
                    return compliancyList;
                }

                BTreeMap<String, Long> albumsInTitleOrder = getAlbumTitleOrder();
                Iterator<Entry<String, Long>> browser = albumsInTitleOrder.tailMap(startChar).entrySet().iterator();
                HTreeMap<Long, Compliancy<Album>> complianceTree = getAlbumCompliancyIndex();

                while (compliancyList.size() <= until - from && browser.hasNext()) {
                    Entry<String, Long> entry = browser.next();
                    if (!entry.getKey().startsWith(startChar)) {
                        break;
                    }

                    Long albumId = entry.getValue();

                    Compliancy<Album> compliancy = loadCompliancy(complianceTree, albumId);

                    if (predicate.apply(compliancy) && recordsLoaded++ >= from) {
                        compliancyList.add(compliancy);
                    }

                }
            }

            return compliancyList;
        } finally {
            interruptPeriodLock.readLock().unlock();
        }

    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, ComplianceAssessmentIdentification id,
                    int from, final int until) {
        interruptPeriodLock.readLock().lock();
        try {
            List<Compliancy<Album>> compliancy = Lists.newArrayList();
            loadCompliancy(compliancy, createComplianceStateIndexKey(null, id, state), state, from, until);
            return compliancy;
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    @Override
    public void resetAllCompliancy() {
        interruptPeriodLock.readLock().lock();
        try {
            clearDeferredEvents();
            for (Compliancy<Album> album : getAlbumCompliancyIndex().values()) {
                updateCompliancyBare(album.getElement(), AlbumComplianceUpdate.initialCompliance(album.getElement()));
            }
            db.commit();
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    @Override
    public void shutdown() {
        interruptPeriodLock.readLock().lock();
        try {
            super.shutdown();
            if (!isClosed) {
                db.close();
            }
            isClosed = true;

            // Wipe references to buffered data
            albums = null;
            albumCompliancyIndex = null;
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    @Override
    public void clear() {
        interruptPeriodLock.readLock().lock();
        try {
            clearDeferredEvents();
            pendingProgress = 0;
            artistsSize = 0;
            startCharAndComplianceStateCount.clear();
            startCharCount.clear();
            deleteNamedObject(ALBUM_HTREE_NAME);
            deleteNamedObject(ALBUM_COMPLIANCY_INDEX_HTREE_NAME);
            deleteNamedObject(ALBUM_COMPLIANCE_PROGRESS_HTREE_NAME);
            deleteNamedObject(ALBUM_COMPLIANCE_STATE_HTREE_NAME);
            deleteNamedObject(ALBUM_TITLE_ORDER_NAME);

            deleteNamedObject(COMPLIANCE_STATE_COMPLIANCE_INDEX_NAME);
            // Cleans up obsolete indexes
            for (ComplianceState state : ComplianceState.values()) {
                deleteNamedObject("timestampToCompliance-" + state.name());
            }
            deleteNamedObject(COMPLIANCE_STATE_PROGRESS_INDEX_NAME);
            deleteNamedObject(ARTIST_ALBUM_INDEX_NAME);
            deleteNamedObject(START_CHAR_COUNT_HTREE_NAME);
            deleteNamedObject(START_CHAR_AND_COMPLIANCE_COUNT_HTREE_NAME);
            deleteNamedObject(STORAGE_NODE_TO_ALBUM_ID_NAME);
            deleteNamedObject(METADATA_HTREE_NAME);
            complianceStateProgressSecondaryIndex.clear();
            // The deleted collections are made anew on next use, and the indexes bound to them.
            albums = null;
            albumCompliancyIndex = null;
            albumComplianceState = null;
            albumComplianceProgress = null;
            artistAlbumIndex = null;
            albumTitleOrder = null;
            metadata = null;
            persistedStartCharCount = null;
            persistedStartCharAndComplianceStateCount = null;
            bindSecondaryIndexes();
            db.commit();
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    private void deleteNamedObject(String albumHtreeName) {
        db.delete(albumHtreeName);
    }

    @Override
    public Set<Long> allAlbumIds() {
        interruptPeriodLock.readLock().lock();
        try {
            Set<Long> albums = Sets.newHashSet();
            for (Long albumId : getAlbumCompliancyIndex().keySet()) {
                albums.add(albumId);
            }

            return albums;
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    private final static class AlbumUpdate {
        private final boolean newRecord;
        private final Long key;

        private AlbumUpdate(boolean newRecord, Long key) {
            this.newRecord = newRecord;
            this.key = key;
        }

        public static AlbumUpdate key(Long key) {
            return new AlbumUpdate(false, key);
        }

        public AlbumUpdate isNew(Long generateNewAlbumKey) {
            return new AlbumUpdate(true, generateNewAlbumKey);
        }

    }

    @Override
    public Compliancy<Album> updateCompliancy(Album album, Compliance<?> compliance) {
        return updateCompliancyAndCommit(album, compliance);
    }

    private Compliancy<Album> updateCompliancyAndCommit(Album album, Compliance<?> compliance) {
        interruptPeriodLock.readLock().lock();
        try {
            Compliancy<Album> updateCompliancyBare = updateCompliancyBare(album, compliance);
            db.commit();
            return updateCompliancyBare;
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    @Override
    protected Compliancy<Album> updateCompliancyBare(Album album, Compliance<?> compliance) {
        interruptPeriodLock.readLock().lock();
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Updating compliancy for " + album.getName() + " " + compliance);
            }
            AlbumUpdate update = updateAlbumInfo(album);
            Compliancy<Album> compliancy = IdentifiedImmutableCompliancy.valueOf(update.key, album, compliance);

            ComplianceState oldState = null;
            ComplianceProgress oldProgress = null;
            if (!update.newRecord) {
                String compStateKey = createAlbumComplianceStateKey(update.key, ROOT);
                oldState = getAlbumComplianceState().get(compStateKey);
                oldProgress = getAlbumComplianceProgress().get(update.key);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Old progress for " + update.key + " is " + oldProgress);
                }
            }

            Set<Tuple<ComplianceState, ComplianceAssessmentIdentification>> oldStates = ImmutableSet
                            .copyOf(findComplianceStatesForAlbum(update.key));

            ComplianceState newState = compliance.getState();
            ComplianceProgress newProgress = compliance.getProgress();
            // We remove all the part states in order to avoid retaining useless
            // info on a part that
            // was previously not IRRELEVANT but has now changed to IRRELEVANT.
            BTreeMaps.removeStartsWith(getAlbumComplianceState(), update.key + KEY_SEPARATOR);
            getAlbumCompliancyIndex().put(update.key, compliancy);
            getAlbumComplianceState().put(createAlbumComplianceStateKey(update.key, ROOT), newState);
            getAlbumComplianceProgress().put(update.key, newProgress);

            for (ComplianceAssessmentPart cap : compliance.getParts()) {
                if (!cap.getState().equals(ComplianceState.IRRELEVANT)) {
                    getAlbumComplianceState().put(update.key.toString() + KEY_SEPARATOR + cap.getId(), cap.getState());
                }
            }

            String albumName = album.getName();

            if (null != oldState) {
                String oldKey = createComplianceStateIndexKey(album, oldState);

                decrementComplianceStateSize(oldState, ROOT);
                decrementStartCharAndComplianceStateCount(albumName, oldState, ROOT);
            }
            for (Tuple<ComplianceState, ComplianceAssessmentIdentification> oldCompStateIndexEntry : oldStates) {
                if (!oldCompStateIndexEntry.a.equals(ComplianceState.IRRELEVANT)
                                && !oldCompStateIndexEntry.b.equals(ROOT)) {
                    String oldKey = createComplianceStateIndexKey(album, oldCompStateIndexEntry.b,
                                    oldCompStateIndexEntry.a);

                    decrementComplianceStateSize(oldCompStateIndexEntry.a, oldCompStateIndexEntry.b);
                    decrementStartCharAndComplianceStateCount(albumName, oldCompStateIndexEntry.a, oldCompStateIndexEntry.b);

                }
            }

            incrementComplianceStateSize(newState, ROOT);
            incrementStartCharAndComplianceStateCount(albumName, newState, ROOT);

            Iterable<Tuple<ComplianceState, ComplianceAssessmentIdentification>> statesWithIds = ImmutableSet
                            .copyOf(Iterables.transform(
                                            Iterables.filter(compliance.getParts(),
                                                            Predicates.not(ComplianceAssessmentPredicates
                                                                            .stateIs(ComplianceState.IRRELEVANT))),
                                            new Function<ComplianceAssessmentPart, Tuple<ComplianceState, ComplianceAssessmentIdentification>>() {
                                                @Override
                                                public Tuple<ComplianceState, ComplianceAssessmentIdentification> apply(
                                                                ComplianceAssessmentPart part) {
                                                    return Tuple.create(part.getState(), part.getId());
                                                }
                                            }));
            for (Tuple<ComplianceState, ComplianceAssessmentIdentification> tuple : statesWithIds) {
                incrementComplianceStateSize(tuple.a, tuple.b);
                incrementStartCharAndComplianceStateCount(albumName, tuple.a, tuple.b);
            }

            int pendingModifier = (oldProgress == ComplianceProgress.PENDING ? -1 : 0);

            pendingModifier += (newProgress == ComplianceProgress.PENDING ? 1 : 0);

            changePendingProgress(pendingModifier);

            if (update.newRecord && albumName.length() > 0) {
                incrementCount(albumName.charAt(0), startCharCount, getStartCharCount());
            }

            try {
                updates.notifyUpdated(compliancy);
            } catch (Throwable t) {
                LOG.warn("Problem when notifying updates", t);
            }

            return compliancy;
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    /**
     * Counts one more album whose name starts with albumName's first character in the given state
     * for the given part. An empty name has no first character and is not counted.
     */
    private void incrementStartCharAndComplianceStateCount(String albumName, ComplianceState state,
                    ComplianceAssessmentIdentification id) {
        if (albumName.length() > 0) {
            incrementCount(new Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>(
                            albumName.charAt(0), state, COMPLIANCE_STATE_STABLE_HASHCODE_BUILDER, id),
                            startCharAndComplianceStateCount, getStartCharAndComplianceStateCount());
        }
    }

    /**
     * The reverse of incrementStartCharAndComplianceStateCount; an empty name changes nothing.
     */
    private void decrementStartCharAndComplianceStateCount(String albumName, ComplianceState state,
                    ComplianceAssessmentIdentification id) {
        if (albumName.length() > 0) {
            decrementCount(new Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>(
                            albumName.charAt(0), state, COMPLIANCE_STATE_STABLE_HASHCODE_BUILDER, id),
                            startCharAndComplianceStateCount, getStartCharAndComplianceStateCount());
        }
    }

    private void incrementComplianceStateSize(ComplianceState newState, ComplianceAssessmentIdentification id) {
        String key = createAssessmentStateCountId(newState, id);
        Long currentCount = getMetaData().get(key);

        long newCount = (currentCount != null ? currentCount + 1 : 1);

        getMetaData().put(key, newCount);
    }

    private void decrementComplianceStateSize(ComplianceState oldState, ComplianceAssessmentIdentification id) {
        String key = createAssessmentStateCountId(oldState, id);
        Long currentCount = getMetaData().get(key);

        long newCount = (currentCount != null ? currentCount - 1 : 0);

        getMetaData().put(key, newCount);
    }

    private String createAssessmentStateCountId(ComplianceState oldState, ComplianceAssessmentIdentification id) {
        String key = RECORDED_COMPLIANCE_STATE_COUNT + KEY_SEPARATOR + oldState + KEY_SEPARATOR + id.toString();
        return key;
    }

    @Override
    public void updateAlbum(Album album) throws MusicModelException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Updating album for " + ModelUtils.getAlbumByArtistString(album));
        }
        updateAlbumInfo(album);
    }

    private AlbumUpdate updateAlbumInfo(Album album) {
        interruptPeriodLock.readLock().lock();
        try {
            HTreeMap<AlbumKey, Long> albums = getAlbums();
            AlbumKey albumKey = AlbumKeys.forAlbum(album);
            AlbumUpdate update = AlbumUpdate.key(albums.get(albumKey));
            Optional<Compliancy<Album>> oldCompliancy = Optional.absent();
            String albumArtistStringKey = albumArtistStringKey(album);
            if (null == update.key) {
                update = update.isNew(generateNewAlbumKey());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Updating album info for " + albumArtistStringKey);
                }
                LOG.info("Album created [" + update.key + "]" + album);
            } else {
                oldCompliancy = Optional.fromNullable(getAlbumCompliancyIndex().get(update.key));

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Updating album info for [" + update.key + "] " + albumArtistStringKey);
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Album key for " + albumArtistStringKey + ": " + update.key);
            }

            // We store the key against the album key every time because it
            // might be new
            albums.put(albumKey, update.key);

            if (oldCompliancy.isPresent()) {
                // If they found an old compliancy, we merge in the current
                // album data with
                // the old compliance
                Compliancy<Album> compliancy = oldCompliancy.get();
                getAlbumCompliancyIndex().put(
                                update.key,
                                IdentifiedImmutableCompliancy.valueOf(update.key, album, compliancy.getCompliance()));
            } else {
                // This needs be here because we may call updateAlbumInfo on
                // an album
                // with no existing record
                getAlbumCompliancyIndex().put(
                                update.key,
                                IdentifiedImmutableCompliancy.valueOf(update.key, album,
                                                AlbumComplianceUpdate.initialCompliance(album)));
            }
            List<Long> artistAlbums = albumIdsForArtist(album.getArtists());
            // Only increment the artist size if there are no existing albums
            if (null == artistAlbums || artistAlbums.isEmpty()) {
                incrementArtistsSize();
            }
            String artistAlbumKey = artistAlbumStringKey(album);
            getArtistAlbumIndex().put(artistAlbumKey, update.key);
            getAlbumTitleOrder().put(albumArtistStringKey, update.key);
            return update;
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    private synchronized void incrementArtistsSize() {
        artistsSize++;
        updatePersistedSizeToMemorySize(RECORDED_ARTIST_TOTAL_SIZE, artistsSize);
    }

    private synchronized void decrementArtistsSize() {
        artistsSize--;
        updatePersistedSizeToMemorySize(RECORDED_ARTIST_TOTAL_SIZE, artistsSize);
    }

    private void updatePersistedSizeToMemorySize(String key, long size) {
        getMetaData().put(key, size);
    }

    private void decrementPendingProgress() {
        changePendingProgress(-1);
    }

    private synchronized void changePendingProgress(int modifier) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("changePendingProgress: " + modifier);
        }
        if (pendingProgress + modifier >= 0) {
            pendingProgress += modifier;
        } else {
            LOG.debug("Won't changePendingProgress because would go negative");
        }
    }

    private static synchronized <K> void incrementCount(K key, Map<K, Integer> inMemoryCount, HTreeMap<K, Integer> persistedCount) {
        Integer currentCharCount = inMemoryCount.get(key);
        if (null == currentCharCount) {
            currentCharCount = new Integer(1);
        } else {
            currentCharCount = new Integer(currentCharCount + 1);
        }

        inMemoryCount.put(key, currentCharCount);
        persistedCount.put(key, currentCharCount);
    }

    private static synchronized <K> void decrementCount(K key, Map<K, Integer> inMemoryCount, HTreeMap<K, Integer> persistedCount) {
        Integer currentCharCount = inMemoryCount.get(key);
        if (null == currentCharCount) {
            // This really shouldn't ever happen - see defensiveness comments
            // above where this is called from
            LOG.warn("Tried to decrement for " + key + " but there was no count extant.");
            currentCharCount = new Integer(0);
        } else {
            currentCharCount = Math.max(0, new Integer(currentCharCount - 1));
        }

        inMemoryCount.put(key, currentCharCount);
        persistedCount.put(key, currentCharCount);
    }

    private String albumArtistStringKey(Album album) {
        Iterable<? extends Artist> artists = album.getArtists();
        return albumArtistStringKey(Artists.artistIterableName(artists), album.getName());
    }

    private String artistAlbumStringKey(Album album) {
        Iterable<? extends Artist> artists = album.getArtists();
        return artistAlbumStringKey(Artists.artistIterableName(artists), album.getName());
    }

    private String albumArtistStringKey(String artistName, String albumName) {
        return albumName.toLowerCase() + KEY_SEPARATOR + artistName.toLowerCase();
    }

    private String artistAlbumStringKey(String artistName, String albumName) {
        return artistName.toLowerCase() + KEY_SEPARATOR + albumName.toLowerCase();
    }

    private Tuple<String, String> artistAlbumFromKey(String key) {
        String[] split = key.split(KEY_SEPARATOR);
        return new Tuple<String, String>(split[0], split[1]);
    }

    private String createAlbumComplianceStateKey(Long albumId, ComplianceAssessmentIdentification partId) {
        return albumId.toString() + KEY_SEPARATOR + partId.toString();
    }

    private String createComplianceStateIndexKey(Album album, ComplianceState state) {
        return createComplianceStateIndexKey(album, ROOT, state);
    }

    private String createComplianceStateIndexKey(Album album, ComplianceAssessmentIdentification id,
                    ComplianceState state) {
        return state + KEY_SEPARATOR + id.toString() + KEY_SEPARATOR + ((album != null) ? albumArtistStringKey(album)
                        : "");
    }

    private Long generateNewAlbumKey() {
        long newKey = nextAlbumKey.getAndIncrement();
        getMetaData().put(RECORDED_NEXT_ALBUM_KEY, nextAlbumKey.get());
        return newKey;
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state) {
        // NB subtract 1 here so that later on can add to it and not overflow
        return getAlbumsCompliancy(state, 0, Integer.MAX_VALUE - 1);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, int from, int until) {
        interruptPeriodLock.readLock().lock();
        try {
            List<Compliancy<Album>> compliancy = Lists.newArrayList();
            loadCompliancy(compliancy, createComplianceStateIndexKey(null, state), state, from, until);
            return compliancy;
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    private void loadCompliancy(List<Compliancy<Album>> compliancy, String key, ComplianceState state, int from,
                    int until) {
        NavigableSet<Fun.Tuple2<String, Long>> allAlbumsForState = getComplianceStateIndex(state);
        Iterator<Fun.Tuple2<String, Long>> browser = allAlbumsForState.tailSet(
                        Fun.t2(key, Long.MIN_VALUE)).iterator();
        loadCompliancyRecordsFromBrowser(compliancy, key, browser, from, LoopShouldContinue.until(until));
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress progress) {
        return getAlbumsCompliancy(progress, 0, LoopShouldContinue.INDEFINITELY);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress progress, int from, int until) {
        return getAlbumsCompliancy(progress, from, LoopShouldContinue.until(until));
    }

    private List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress progress, int from,
                    Function<? super Integer, Boolean> shouldContinue) {
        interruptPeriodLock.readLock().lock();
        try {
            List<Compliancy<Album>> compliancy = Lists.newArrayList();
            String key = createComplianceProgressIndexKey(null, progress);
            Iterator<Entry<String, Long>> browser = complianceStateProgressSecondaryIndex.tailMap(key).entrySet()
                            .iterator();
            loadFromMapUntil(compliancy, StringPredicates.startsWith(key), browser, from, shouldContinue,
                            Functions.compose(LOAD_COMPLIANCY, TupleFunctions.<String, Long> forMapEntry()));
            return compliancy;
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    private final Function<Fun.Tuple2<String, Long>, Compliancy<Album>> LOAD_COMPLIANCY = new Function<Fun.Tuple2<String, Long>, Compliancy<Album>>() {
        @Override
        public Compliancy<Album> apply(final Fun.Tuple2<String, Long> tuple) {
            Long albumId = tuple.b;
            return loadCompliancy(getAlbumCompliancyIndex(), albumId);
        }
    };

    private String createComplianceProgressIndexKey(Album album, ComplianceProgress progress) {
        return progress + KEY_SEPARATOR + ((album != null) ? albumArtistStringKey(album) : "");
    }

    private void loadCompliancyRecordsFromBrowser(List<Compliancy<Album>> compliancyRecords, String key,
                    Iterator<Fun.Tuple2<String, Long>> browser, int from,
                    final Function<? super Integer, Boolean> shouldContinue) {
        loadFromUntil(compliancyRecords, StringPredicates.startsWith(key), browser, from, shouldContinue,
                        LOAD_COMPLIANCY);
    }

    private <K, V, O> void loadFromMapUntil(List<O> compliancyRecords, Predicate<K> shouldContinue,
                    Iterator<Entry<K, V>> entries, int from, Function<? super Integer, Boolean> loopShouldContinue,
                    final Function<Entry<K, V>, O> loadFunction) {
        loadFromUntil(compliancyRecords, shouldContinue, Iterators.transform(entries, TupleFunctions
                        .<K, V> forMapEntry()), from, loopShouldContinue,
                        new Function<Tuple2<K, V>, O>() {
                            @Override
                            public O apply(Tuple2<K, V> input) {
                                O apply = loadFunction.apply(new AbstractMap.SimpleEntry<K, V>(input.a, input.b));
                                return apply;
                            }
                        });

    }

    private <K, V, O> void loadFromUntil(List<O> compliancyRecords, Predicate<K> shouldContinue,
                    Iterator<Tuple2<K, V>> entries, int from, Function<? super Integer, Boolean> loopShouldContinue,
                    Function<Fun.Tuple2<K, V>, O> loadFunction) {
        int recordsAdded = 0;
        Fun.Tuple2<K, V> entry = null;
        while (loopShouldContinue.apply(recordsAdded) && entries.hasNext()) {
            entry = entries.next();

            if (!shouldContinue.apply(entry.a)) {
                break;
            }

            if (recordsAdded++ < from) {
                continue;
            }

            compliancyRecords.add(loadFunction.apply(entry));
        }
    }

    private Compliancy<Album> loadCompliancy(HTreeMap<Long, Compliancy<Album>> albumIndex, Long albumId)
                    throws NullPointerException {
        Compliancy<Album> compliancy = albumIndex.get(albumId);
        Compliance compliance = compliancy.getCompliance();

        if (null == compliance) {
            compliance = NullCompliance.INSTANCE;
        }

        Album album = compliancy.getElement();

        if (null == album) {
            LOG.error("Couldn't find album for " + albumId);
            throw new NullPointerException("Couldn't find album for " + albumId);
        }

        return compliancy;
    }

    @Override
    public int size() {
        interruptPeriodLock.readLock().lock();
        try {
            return getAlbumCompliancyIndex().size();
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    @Override
    public Compliancy<Album> getCompliancy(long albumId) {
        if (albumId == -1) {
            return null;
        }

        interruptPeriodLock.readLock().lock();
        try {
            HTreeMap<Long, Compliancy<Album>> complianceTree = getAlbumCompliancyIndex();
            Compliancy<Album> compliancy = loadCompliancy(complianceTree, Long.valueOf(albumId));
            return compliancy;
        } catch (NullPointerException e) {
            // A missing record is reported as null
            LOG.warn("NPE when looking for compliancy: " + albumId, e);
        } finally {
            interruptPeriodLock.readLock().unlock();
        }

        return null;
    }

    @Override
    public long getIdForArtistAlbum(String artistName, String albumName) {
        interruptPeriodLock.readLock().lock();
        try {
            Long find = getAlbumTitleOrder().get(albumArtistStringKey(artistName, albumName));
            return (null != find) ? find.longValue() : -1;
        } finally {
            interruptPeriodLock.readLock().unlock();
        }

    }

    @Override
    public int pendingSize() {
        return (int) pendingProgress;
    }

    @Override
    public long size(String startRegex) {
        Pattern pattern = Pattern.compile(startRegex);
        long count = 0;
        // The counts change under the same class lock in incrementCount and decrementCount.
        synchronized (MapDbMusicModel.class) {
            Set<Entry<Character, Integer>> entrySet = startCharCount.entrySet();
            for (Entry<Character, Integer> entry : entrySet) {
                if (pattern.matcher(entry.getKey().toString()).matches()) {
                    count = count + entry.getValue();
                }
            }
        }

        return count;
    }

    @Override
    public long size(ComplianceState state) {
        return size(state, ROOT);
    }

    @Override
    public long size(ComplianceState state, ComplianceAssessmentIdentification id) {
        interruptPeriodLock.readLock().lock();
        try {
            String key = createAssessmentStateCountId(state, id);
            return (getMetaData().containsKey(key) ? getMetaData().get(key) : 0);
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    @Override
    public long size(String startRegex, ComplianceState state) {
        return size(startRegex, state, ROOT);
    }

    @Override
    public long size(String startRegex, ComplianceState state, ComplianceAssessmentIdentification id) {
        Pattern pattern = Pattern.compile(startRegex);
        long count = 0;

        synchronized (MapDbMusicModel.class) {
            Set<Entry<Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>, Integer>> entrySet = startCharAndComplianceStateCount
                            .entrySet();
            for (Entry<Tuple3<Character, ComplianceState, ComplianceAssessmentIdentification>, Integer> entry : entrySet) {
                if (entry.getKey().c.equals(id)
                                && entry.getKey().b.equals(state)
                                && pattern.matcher(entry.getKey().a.toString()).matches()) {
                    Integer value = entry.getValue();
                    count = count + (value != null ? value : 0);
                }
            }
        }

        return count;
    }

    @Override
    public void dump(OutputStream outputStream) throws IOException {
        InputStream inputStream = FileUtils.openInputStream(dbFile);
        try {
            IOUtils.copy(inputStream, outputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    @Override
    public void dump(Writer writer) {
        super.dump(writer);
        dumpComplianceState(writer);
    }

    private void dumpComplianceState(Writer writer) {
        try {
            writer.write("\nalbumComplianceState {\n");
            writer.write(Joiner.on("\t\n").join(getAlbumComplianceState().entrySet().iterator()));
            writer.write("}\n");

            writer.write("\ncomplianceStateComplianceIndex {\n");
            writer.write(Joiner.on("\t\n").join(this.complianceStateComplianceIndex.iterator()));
            writer.write("}\n");
        } catch (IOException e) {
            LOG.warn("Failed to output compliance state info", e);
        }

    }

    @Override
    protected void dumpTextMetadata(Writer writer) throws IOException {
        writer.write("Size: " + size() + ", pending size: " + pendingProgress + "\n");
        super.dumpTextMetadata(writer);
    }

    @Override
    public MusicModelLiveUpdates getLiveUpdates() {
        return this.updates;
    }

    @Override
    public List<Compliancy<Album>> findByName(String name) {
        interruptPeriodLock.readLock().lock();
        try {
            String key = albumArtistStringKey("", name);
            Iterator<Entry<String, Long>> browser = getAlbumTitleOrder().tailMap(key).entrySet().iterator();
            List<Compliancy<Album>> albumsWithSameName = Lists.newArrayList();
            while (browser.hasNext()) {
                Entry<String, Long> entry = browser.next();
                if (!entry.getKey().startsWith(key)) {
                    return albumsWithSameName;
                }

                Compliancy<Album> compliancy = getCompliancy(entry.getValue());

                if (null != compliancy) {
                    albumsWithSameName.add(compliancy);
                }
            }

            return albumsWithSameName;
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    @Override
    public List<Compliancy<Artist>> getArtistsCompliancy(int from, int until) {
        interruptPeriodLock.readLock().lock();
        try {
            // Browse by artist
            // Collect up albums by artist
            Iterator<Entry<String, Long>> browser = getArtistAlbumIndex().entrySet().iterator();
            List<Compliancy<Artist>> artists = Lists.newArrayList();
            String currentArtist = null;
            List<Compliancy<Album>> albumsCompliancy = Lists.newArrayList();
            int artistsLoaded = 0;

            while (artists.size() <= until - from && browser.hasNext()) {
                Entry<String, Long> entry = browser.next();
                Tuple<String, String> artistAlbumFromKey = artistAlbumFromKey(entry.getKey());
                // If we've finished finding all the albums for a given
                // artist, we
                // collect them all up and compliancy-ise the artist.
                if (currentArtist != null && !artistAlbumFromKey.a.equals(currentArtist)) {
                    if (artistsLoaded++ >= from) {
                        // Gather up all the earlier ones
                        ImmutableList<Compliance> complianceRecords = ImmutableList.copyOf(Iterables.transform(
                                        albumsCompliancy, CompliancyFunctions.compliance()));
                        String artistName = mostPopularArtistNameForAllArtistAlbums(currentArtist, albumsCompliancy);

                        artists.add(new IdentifiedImmutableCompliancy<Artist>(Long.valueOf(0), new ArtistImpl(
                                        artistName), new AggregatedCompliance(complianceRecords)));
                        albumsCompliancy.clear();
                    }
                }
                currentArtist = artistAlbumFromKey.a;
                if (artistsLoaded >= from) {
                    albumsCompliancy.add(getCompliancy(Long.valueOf(entry.getValue())));
                }
            }

            // Make sure we always add the last artist if there's any album
            ImmutableList<Compliance> complianceRecords = ImmutableList.copyOf(Iterables.transform(albumsCompliancy,
                            CompliancyFunctions.compliance()));
            String artistName = mostPopularArtistNameForAllArtistAlbums(currentArtist, albumsCompliancy);

            if (currentArtist != null) {
                if (artists.size() <= until - from) {
                    if (artistsLoaded >= from) {
                        artists.add(new IdentifiedImmutableCompliancy<Artist>(Long.valueOf(0), new ArtistImpl(
                                        artistName), new AggregatedCompliance(complianceRecords)));
                    }
                }
            }

            return artists;
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    @Override
    public int artistsSize() {
        return (int) artistsSize;
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(Artist artist, int from, int until) {
        return getAlbumsCompliancy(artist, from, LoopShouldContinue.until(until));
    }

    private List<Compliancy<Album>> getAlbumsCompliancy(Artist artist, int from,
                    Function<? super Integer, Boolean> shouldContinue) {
        interruptPeriodLock.readLock().lock();
        try {
            List<Long> albumIdsForArtist = albumIdsForArtist(ImmutableList.of(artist), from, shouldContinue);
            return ImmutableList.copyOf(Iterables.transform(albumIdsForArtist, new Function<Long, Compliancy<Album>>() {
                @Override
                public Compliancy<Album> apply(Long input) {
                    return getCompliancy(Long.valueOf(input));
                }
            }));
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    @Override
    public int artistsAlbumSize(Artist artist) {
        return getAlbumsCompliancy(artist, 0, LoopShouldContinue.INDEFINITELY).size();
    }

    @Override
    public Option<Compliancy<Album>> getAlbumForStorageNode(StorageNode sn) {
        interruptPeriodLock.readLock().lock();
        try {
            Iterable<Long> filter = Fun.filter(storageNodeToAlbumId, sn.getIdentifer().toString());

            int size = Iterables.size(filter);
            if (size == 0) {
                LOG.debug("Couldn't find album ID for " + sn.getIdentifer().toString());
                return Option.none();
            }

            if (size > 1) {
                LOG.warn("Found multiple albums for " + sn.getIdentifer().toString() + ", using first");
            }
            Long albumId = filter.iterator().next();

            if (LOG.isDebugEnabled()) {
                LOG.debug("Album for " + sn.getIdentifer() + ": " + albumId);
            }

            if (null != albumId) {
                Compliancy<Album> comp = getCompliancy(albumId);
                return (null != comp) ? Option.some(comp) : Option.<Compliancy<Album>> none();
            } else {
                return Option.none();
            }
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancyByDateDesc(ComplianceState state, int from, int until) {
        interruptPeriodLock.readLock().lock();
        try {
            Optional<ComplianceState> nextState = ListUtils.elementFollowing(
                            ComplianceStateUtils.COMPLIANT_LEAST_EXPLICIT_ORDERING_LIST, state);

            SortedSet<Fun.Tuple2<Fun.Tuple2<ComplianceState, Long>, Long>> subSet;
            if (nextState.isPresent()) {
                subSet = complianceStateTimestampIndex.subSet(
                                Fun.t2(Fun.t2(state, System.currentTimeMillis()), Long.valueOf(0L)), true,
                                Fun.t2(Fun.t2(nextState.get(), System.currentTimeMillis()), Long.valueOf(0L)), false);
            } else {
                subSet = complianceStateTimestampIndex.tailSet(Fun.t2(Fun.t2(state, System.currentTimeMillis()),
                                Long.valueOf(0L)));
            }

            List<Compliancy<Album>> compliancyRecords = Lists.newArrayList();
            Iterator<Fun.Tuple2<Fun.Tuple2<ComplianceState, Long>, Long>> entries = subSet.iterator();
            int recordsAdded = 0;

            Fun.Tuple2<Fun.Tuple2<ComplianceState, Long>, Long> entry = null;
            while (LoopShouldContinue.until(until).apply(recordsAdded) && entries.hasNext()) {
                entry = entries.next();

                if (recordsAdded++ < from) {
                    continue;
                }

                compliancyRecords.add(loadCompliancy(getAlbumCompliancyIndex(), entry.b));
            }

            return compliancyRecords;
        } finally {
            interruptPeriodLock.readLock().unlock();
        }
    }

    @Override
    protected void commit() {
        db.commit();
    }

    @Override
    public void interruptBegin() {
        this.interruptPeriodLock.writeLock().lock();
    }

    @Override
    public void interruptEnd() {
        this.interruptPeriodLock.writeLock().unlock();
    }

}

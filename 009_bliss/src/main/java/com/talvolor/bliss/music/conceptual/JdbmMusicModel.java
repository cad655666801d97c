/*
 * Stores albums and their compliance in a JDBM record-manager file. Named hash trees are keyed by
 * a generated long album key, and B-tree indexes use string keys that join album name, artist
 * name, state or progress with a null character. Writes go through updateCompliancy,
 * updateAlbumInfo and albumDeleted, which adjust the trees, indexes and in-memory counters
 * together, commit, and then notify live updates. Reads browse an index and rebuild each
 * Compliancy by looking up the album and its compliance by key. Trees are created lazily by
 * getters that lock on the record manager, and clear nulls the fields so the getters recreate the
 * trees. When a database file already existed, init reloads the counters.
 */
package com.talvolor.bliss.music.conceptual;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.music.conceptual.model.AggregatedCompliance;
import com.talvolor.bliss.music.conceptual.model.AlbumComplianceUpdate;
import com.talvolor.bliss.music.conceptual.model.ArtistImpl;
import com.talvolor.bliss.music.conceptual.model.CommonArtists;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.ComplianceUtils;
import com.talvolor.bliss.music.conceptual.model.Compliancy;
import com.talvolor.bliss.music.conceptual.model.DefaultMusicModelLiveUpdates;
import com.talvolor.bliss.music.conceptual.model.IdentifiedImmutableCompliancy;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.conceptual.model.MusicModelException;
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.conceptual.model.MusicModelLiveUpdates;
import com.talvolor.bliss.music.conceptual.model.MutableAlbum;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModelLiveUpdates;
import com.talvolor.bliss.music.policy.NullCompliance;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform2.WorkingFiles;
import com.talvolor.google.collections.StringPredicates;
import com.talvolor.jdbm.JdbmTupleFunctions;
import com.talvolor.jdbm.SecondaryIndex;
import com.talvolor.jdbm.SecondaryIndexes;
import com.talvolor.lang.RuntimeIOException;
import com.talvolor.util.JdbmUtils;
import com.talvolor.util.Option;
import com.talvolor.util.ParameterisedRunnable;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.btree.BTree;
import jdbm.helper.FastIterator;
import jdbm.helper.IterationException;
import jdbm.helper.LongComparator;
import jdbm.helper.StringComparator;
import jdbm.helper.TupleBrowser;
import jdbm.htree.HTree;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.log4j.Logger;

/**
 * Long = Album key (internal index)
 */
public class JdbmMusicModel extends AbstractWriteableMusicModel {

    private static final Logger LOG = Logger.getLogger(JdbmMusicModel.class);

    /**
     * Owns every named tree used here. The lazy getters lock on it, and each write batch ends with
     * a commit on it.
     */
    private RecordManager recordManager;

    /**
     * Each tree is registered in the record manager under one of these names and loaded by that
     * name on later runs. clear deletes the trees by these names, so a newly added tree needs its
     * name deleted there as well.
     */
    private static final String ALBUM_HTREE_NAME = "albums";
    //	Album to album key
    private HTree<Album, Long> albums;

    private static final String ALBUM_INDEX_HTREE_NAME = "albumIndex";
    //	album key to album
    private HTree<Long, Album> albumIndex;

    private static final String COMPLIANCE_HTREE_NAME = "compliance";
    //	album key to compliance
    private HTree<Long, Compliance> compliance;

    private static final String ALBUM_COMPLIANCE_STATE_HTREE_NAME = "albumComplianceState";
    //	album key to compliance state
    private HTree<Long, ComplianceState> albumComplianceState;

    private static final String ALBUM_COMPLIANCE_PROGRESS_HTREE_NAME = "albumComplianceProgress";
    //	album key to compliance progress
    private HTree<Long, ComplianceProgress> albumComplianceProgress;

    private static final String COMPLIANCE_STATE_COMPLIANT_INDEX_NAME = "complianceStateCompliantIndex";
    /**
     * Keys come from createComplianceStateIndexKey (state, separator, album name, separator,
     * artist name) and values are album keys. An album appears here only while its stored state is
     * compliant, which lets entryCount serve as the compliant count.
     */
    private BTree<String, Long> complianceStateCompliantIndex;

    private static final String COMPLIANCE_STATE_UNCOMPLIANT_INDEX_NAME = "complianceStateUncompliantIndex";
    /**
     * Same key layout as the compliant index, holding albums whose current state is NONCOMPLIANT.
     */
    private BTree<String, Long> complianceStateUncompliantIndex;

    private static final String COMPLIANCE_STATE_UNKNOWN_INDEX_NAME = "complianceStateUnknownIndex";
    /**
     * Same key layout as the compliant index, holding albums whose current state is UNKNOWN.
     */
    private BTree<String, Long> complianceStateUnknownIndex;

    /**
     * Name of the progress secondary index; clear deletes it by this name along with the other
     * trees.
     */
    private static final String COMPLIANCE_STATE_PROGRESS_INDEX_NAME = "complianceStateProgressIndex";

    private static final String ARTIST_ALBUM_INDEX_NAME = "artistAlbumIndex";
    /**
     * Keys are artist name, separator, album name, and values are album keys. Browsing from an
     * artist's name with a prefix check lists that artist's albums in album-name order.
     */
    private BTree<String, Long> artistAlbumIndex;

    /**
     * The album title order B-tree is registered under this string. Files written earlier find the
     * tree by this exact name.
     */
    private static final String ALBUM_TITLE_ORDER_NAME = "complianceDescriptionOrder";

    private static final String STORAGE_NODE_TO_ALBUM_ID_NAME = "storageNodeToAlbumId";

    /**
     * Maps a storage node identifier string to the album key that owns it. getAlbumForStorageNode
     * reads it, and albumDeleted removes the entries for a deleted album's nodes.
     */
    private BTree<String, Long> storageNodeToAlbumId;

    /**
     * The null character sorts below every other character, so all keys for one name sort together
     * ahead of longer names that share the same start. For example, "Abba\0X" sorts before "Abba
     * Gold\0Y" because '\0' is less than ' '. A browse with a startsWith check on name plus
     * separator therefore stops cleanly at the first foreign key.
     */
    private static final String KEY_SEPARATOR = "\0";

    /**
     * Orders compliancies by compliance timestamp in milliseconds. getAlbumsCompliancyByDateDesc
     * walks it backwards to get newest first.
     */
    private final SecondaryIndex<Long, Compliancy<Album>> timestampToCompliance;

    /**
     * Keyed by progress, separator and album title key. This lets getAlbumsCompliancy(progress)
     * browse one progress value as a prefix.
     */
    private final SecondaryIndex<String, Compliancy<Album>> complianceStateProgressSecondaryIndex;

    /**
     * Holds the next album key and the persisted album and artist totals that init reads back.
     */
    private HTree<String, Long> metadata;
    private static final String METADATA_HTREE_NAME = "metaData";

    private static final String RECORDED_NEXT_ALBUM_KEY = "nextAlbumKey";
    /**
     * Next key to hand out. generateNewAlbumKey writes the advanced value to metadata after each
     * allocation, so a restarted model continues after the last issued key.
     */
    private final AtomicLong nextAlbumKey = new AtomicLong(0L);

    private static final String RECORDED_ALBUM_TOTAL_SIZE = "albumTotalSize";
    private static final String RECORDED_ARTIST_TOTAL_SIZE = "artistTotalSize";

    private static final String START_CHAR_COUNT_HTREE_NAME = "startCharCount";
    /**
     * Persisted copy of startCharCount. Every increment or decrement writes both maps, and init
     * copies this one back into memory.
     */
    private HTree<Character, Integer> persistedStartCharCount;

    private static final String START_CHAR_AND_COMPLIANCE_COUNT_HTREE_NAME = "startCharAndComplianceCount";
    /**
     * Persisted copy of startCharAndComplianceStateCount, kept in step the same way.
     */
    private HTree<Tuple<Character, ComplianceState>, Integer> persistedStartCharAndComplianceStateCount;

    private BTree<String, Long> albumTitleOrder;

    /**
     * albumsSize and artistsSize are mirrored into metadata on each change. pendingProgress lives
     * only in memory and is zeroed by resetPendingToUnknownCompleted.
     */
    private long albumsSize = 0L;
    private long artistsSize = 0L;
    private long pendingProgress;

    /**
     * Album counts per first character of the album name. size(String) sums them, and albums with
     * an empty name are not counted.
     */
    private Map<Character, Integer> startCharCount = Maps.newHashMap();
    /**
     * Album counts per pair of first character and compliance state. size(String, ComplianceState)
     * sums them.
     */
    private Map<Tuple<Character, ComplianceState>, Integer> startCharAndComplianceStateCount = Maps
            .newHashMap();

    /**
     * Base path given to the record manager. The constructor checks for existing files with this
     * prefix, and dump copies this file's bytes.
     */
    private final File dbFile;

    private final WriteableMusicModelLiveUpdates updates;

    /**
     * Set after the first close so a second shutdown does not close the record manager again.
     */
    private boolean isClosed;

    /**
     * Gives the secondary indexes the primary key (album id) of a compliancy.
     */
    private final Function<Compliancy<Album>, Long> ALBUM_COMPLIANCY_ID_LOOKUP = new Function<Compliancy<Album>, Long>() {
        @Override
        public Long apply(Compliancy<Album> compliancy) {
            return compliancy.getId();
        }
    };

    /**
     * Lets the secondary indexes turn an album id back into a compliancy from the current trees.
     * The IOException is rethrown unchecked because Function.apply cannot declare it.
     */
    private final Function<Long, Compliancy<Album>> ALBUM_COMPLIANCY_LOOKUP = new Function<Long, Compliancy<Album>>() {
        @Override
        public Compliancy<Album> apply(Long albumId) {
            try {
                return loadCompliancy(getAlbumIndex(), getCompliance(), albumId);
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }
        }
    };

    /**
     * Opens the record manager with a soft cache and builds the two secondary indexes over a lazy
     * album iterable. It creates the live-update dispatcher and, only when a database already
     * existed, runs init to restore counters. IOException during opening becomes a
     * RuntimeException, and any other throwable becomes MusicModelInitialisationException.
     */
    public JdbmMusicModel(ActivityStream activityStream, WorkingFiles files) throws MusicModelInitialisationException {
        super(activityStream);
        boolean needsInit = false;
        try {
            Properties props = new Properties();
            props.setProperty("jdbm.cache.type", "soft");
            dbFile = files.musicModelFile();
            // Checked before createRecordManager, because opening the record manager adds files
            // with this prefix. For example, a directory holding a file that starts with the model
            // file's name gives length 1, so needsInit is true.
            needsInit = dbFile.getParentFile().list(FileFilterUtils.prefixFileFilter(dbFile.getName())).length > 0;
            recordManager = RecordManagerFactory.createRecordManager(dbFile.getAbsolutePath(), props);
        } catch (IOException e) {
            throw new RuntimeException("Failed to initialise JDBM " + JdbmMusicModel.class.getSimpleName(), e);
        } catch (Throwable t) {
            throw new MusicModelInitialisationException(t);
        }
        try {
            // Index key is the compliance timestamp as epoch milliseconds, compared with a long
            // comparator.
            timestampToCompliance = SecondaryIndexes.<Compliancy<Album>, Long, Long> initialise("timestampToCompliance",
                    recordManager, new LongComparator(), new LongComparator(),
                    new Function<Compliancy<Album>, Long>() {

                        @Override
                        public Long apply(Compliancy<Album> compliancy) {
                            return compliancy.getCompliance().getTimestamp().getTime();
                        }

                    }, getAlbumsCompliancyLazy(), ALBUM_COMPLIANCY_ID_LOOKUP, ALBUM_COMPLIANCY_LOOKUP);
            // Index key is the progress key from createComplianceProgressIndexKey, compared as
            // strings.
            complianceStateProgressSecondaryIndex = SecondaryIndexes.<Compliancy<Album>, String, Long>
                    initialise(COMPLIANCE_STATE_PROGRESS_INDEX_NAME, recordManager, new StringComparator(),
                    new LongComparator(), new Function<Compliancy<Album>, String>() {

                        @Override
                        public String apply(Compliancy<Album> compliancy) {
                            return createComplianceProgressIndexKey(compliancy.getElement(), compliancy
                                    .getCompliance().getProgress());
                        }

                    }, getAlbumsCompliancyLazy(), ALBUM_COMPLIANCY_ID_LOOKUP, ALBUM_COMPLIANCY_LOOKUP);
        } catch (IOException e) {
            // Checked and unchecked IO failures while building the indexes both end up as
            // MusicModelInitialisationException.
            throw new MusicModelInitialisationException("Failed to initialise secondary index: "
                    + JdbmMusicModel.class.getSimpleName(), e);
        } catch (RuntimeIOException e) {
            throw new MusicModelInitialisationException("Failed to initialise secondary index: "
                    + JdbmMusicModel.class.getSimpleName(), e);
        }

        this.updates = new DefaultMusicModelLiveUpdates(this);
        // A fresh file has no stored counters, so init is skipped and every counter starts at
        // zero.
        if (needsInit) {
            init();
        }
    }

    /**
     * Restores the next key, the album and artist totals, and both character count maps from the
     * persisted trees. A failure while reading counts is only logged, leaving those counts at zero
     * or partly loaded. It then calls resetPendingToUnknownCompleted, and any throwable from the
     * whole process becomes MusicModelInitialisationException.
     */
    private void init() throws MusicModelInitialisationException {
        try {
            try {
                Long recordednextKey = getMetaData().get(RECORDED_NEXT_ALBUM_KEY);
                if (recordednextKey != null) {
                    nextAlbumKey.set(recordednextKey.longValue());
                }

                Long recordedAlbumTotalSize = getMetaData().get(RECORDED_ALBUM_TOTAL_SIZE);
                // A missing entry means nothing was recorded yet, so the total starts at 0.
                albumsSize = recordedAlbumTotalSize != null ? recordedAlbumTotalSize.longValue() : 0L;

                Long recordedArtistTotalSize = getMetaData().get(RECORDED_ARTIST_TOTAL_SIZE);
                artistsSize = recordedArtistTotalSize != null ? recordedArtistTotalSize.longValue() : 0L;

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
        pendingProgress = 0L;


        if (LOG.isDebugEnabled()) {
            LOG.debug("Reset pending progress to 0");
        }
    }

    /**
     * Copies every key and value of a persisted hash tree into the map. JDBM's FastIterator
     * returns null at the end, which ends the loop.
     */
    private static <K, V> void loadFromMap(
            Map<K, V> inMemoryMap, HTree<K, V> persistedMap) throws IOException {
        FastIterator<K> iterator = persistedMap.keys();
        K key = null;
        while ((key = iterator.next()) != null) {
            V value = persistedMap.get(key);
            inMemoryMap.put(key, value);
        }
    }

    /**
     * Lazy loader with a double check: the unsynchronised read returns an already loaded tree, and
     * the locked re-check stops two threads from both creating it. The commit stores a newly
     * created tree's registration. The getters below follow the same pattern.
     */
    private HTree<Album, Long> getAlbums() throws IOException {
        if (albums != null) {
            return albums;
        }
        synchronized (recordManager) {
            if (albums != null) {
                return albums;
            }
            albums = JdbmUtils.<Album, Long>loadOrCreateHTree(ALBUM_HTREE_NAME, recordManager);
            recordManager.commit();
        }
        return albums;
    }

    private HTree<Long, Album> getAlbumIndex() throws IOException {
        if (albumIndex != null) {
            return albumIndex;
        }
        synchronized (recordManager) {
            if (albumIndex != null) {
                return albumIndex;
            }
            albumIndex = JdbmUtils.<Long, Album>loadOrCreateHTree(ALBUM_INDEX_HTREE_NAME, recordManager);
            recordManager.commit();
        }
        return albumIndex;
    }

    private HTree<Long, Compliance> getCompliance() throws IOException {
        if (compliance != null) {
            return compliance;
        }
        synchronized (recordManager) {
            if (compliance != null) {
                return compliance;
            }
            compliance = JdbmUtils.<Long, Compliance>loadOrCreateHTree(COMPLIANCE_HTREE_NAME, recordManager);
            recordManager.commit();
        }
        return compliance;
    }

    private HTree<Long, ComplianceState> getAlbumComplianceState() throws IOException {
        if (albumComplianceState != null) {
            return albumComplianceState;
        }
        synchronized (recordManager) {
            if (albumComplianceState != null) {
                return albumComplianceState;
            }
            albumComplianceState = JdbmUtils.<Long, ComplianceState>loadOrCreateHTree(
                    ALBUM_COMPLIANCE_STATE_HTREE_NAME, recordManager);
            recordManager.commit();
        }
        return albumComplianceState;
    }

    private HTree<Long, ComplianceProgress> getAlbumComplianceProgress() throws IOException {
        if (albumComplianceProgress != null) {
            return albumComplianceProgress;
        }
        synchronized (recordManager) {
            if (albumComplianceProgress != null) {
                return albumComplianceProgress;
            }
            albumComplianceProgress = JdbmUtils.<Long, ComplianceProgress>loadOrCreateHTree(
                    ALBUM_COMPLIANCE_PROGRESS_HTREE_NAME, recordManager);
            recordManager.commit();
        }
        return albumComplianceProgress;
    }

    /**
     * Picks the B-tree that holds albums in the given state. COMPLIANT, NONCOMPLIANT and UNKNOWN
     * have trees, and any other value throws IllegalStateException.
     */
    private BTree<String, Long> getComplianceStateIndex(ComplianceState state) throws IOException {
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

    private BTree<String, Long> getComplianceStateCompliantIndex() throws IOException {
        if (complianceStateCompliantIndex != null) {
            return complianceStateCompliantIndex;
        }
        synchronized (recordManager) {
            if (complianceStateCompliantIndex != null) {
                return complianceStateCompliantIndex;
            }
            complianceStateCompliantIndex = JdbmUtils.loadOrCreateBTree(COMPLIANCE_STATE_COMPLIANT_INDEX_NAME,
                    new StringComparator(), recordManager);
            recordManager.commit();
        }
        return complianceStateCompliantIndex;
    }

    private BTree<String, Long> getComplianceStateUnCompliantIndex() throws IOException {
        if (complianceStateUncompliantIndex != null) {
            return complianceStateUncompliantIndex;
        }
        synchronized (recordManager) {
            if (complianceStateUncompliantIndex != null) {
                return complianceStateUncompliantIndex;
            }
            complianceStateUncompliantIndex = JdbmUtils.loadOrCreateBTree(COMPLIANCE_STATE_UNCOMPLIANT_INDEX_NAME,
                    new StringComparator(), recordManager);
            recordManager.commit();
        }
        return complianceStateUncompliantIndex;
    }

    private BTree<String, Long> getComplianceStateUnknownIndex() throws IOException {
        if (complianceStateUnknownIndex != null) {
            return complianceStateUnknownIndex;
        }
        synchronized (recordManager) {
            if (complianceStateUnknownIndex != null) {
                return complianceStateUnknownIndex;
            }
            complianceStateUnknownIndex = JdbmUtils.loadOrCreateBTree(COMPLIANCE_STATE_UNKNOWN_INDEX_NAME,
                    new StringComparator(), recordManager);
            recordManager.commit();
        }
        return complianceStateUnknownIndex;
    }

    private BTree<String, Long> getAlbumTitleOrder() throws IOException {
        if (albumTitleOrder != null) {
            return albumTitleOrder;
        }
        synchronized (recordManager) {
            if (albumTitleOrder != null) {
                return albumTitleOrder;
            }
            albumTitleOrder = JdbmUtils.loadOrCreateBTree(ALBUM_TITLE_ORDER_NAME, new StringComparator(),
                    recordManager);
            recordManager.commit();
        }
        return albumTitleOrder;
    }

    private BTree<String, Long> getArtistAlbumIndex() throws IOException {
        if (artistAlbumIndex != null) {
            return artistAlbumIndex;
        }
        synchronized (recordManager) {
            if (artistAlbumIndex != null) {
                return artistAlbumIndex;
            }
            artistAlbumIndex = JdbmUtils.loadOrCreateBTree(ARTIST_ALBUM_INDEX_NAME, new StringComparator(),
                    recordManager);
            recordManager.commit();
        }
        return artistAlbumIndex;
    }

    private HTree<String, Long> getMetaData() throws IOException {
        if (metadata != null) {
            return metadata;
        }
        synchronized (recordManager) {
            if (metadata != null) {
                return metadata;
            }
            metadata = JdbmUtils.<String, Long>loadOrCreateHTree(METADATA_HTREE_NAME, recordManager);
            recordManager.commit();
        }
        return metadata;
    }

    private HTree<Character, Integer> getStartCharCount() throws IOException {
        if (persistedStartCharCount != null) {
            return persistedStartCharCount;
        }
        synchronized (recordManager) {
            if (persistedStartCharCount != null) {
                return persistedStartCharCount;
            }
            persistedStartCharCount = JdbmUtils.<Character, Integer>loadOrCreateHTree(START_CHAR_COUNT_HTREE_NAME,
                    recordManager);
            recordManager.commit();
        }
        return persistedStartCharCount;
    }

    private HTree<Tuple<Character, ComplianceState>, Integer> getStartCharAndComplianceStateCount()
            throws IOException {
        if (persistedStartCharAndComplianceStateCount != null) {
            return persistedStartCharAndComplianceStateCount;
        }
        synchronized (recordManager) {
            if (persistedStartCharAndComplianceStateCount != null) {
                return persistedStartCharAndComplianceStateCount;
            }
            persistedStartCharAndComplianceStateCount = JdbmUtils
                    .<Tuple<Character, ComplianceState>, Integer>loadOrCreateHTree(
                            START_CHAR_AND_COMPLIANCE_COUNT_HTREE_NAME, recordManager);
            recordManager.commit();
        }
        return persistedStartCharAndComplianceStateCount;
    }

    private BTree<String, Long> getStorageNodeToAlbumId() throws IOException {
        if (storageNodeToAlbumId != null) {
            return storageNodeToAlbumId;
        }
        synchronized (recordManager) {
            if (storageNodeToAlbumId != null) {
                return storageNodeToAlbumId;
            }
            storageNodeToAlbumId = JdbmUtils.loadOrCreateBTree(STORAGE_NODE_TO_ALBUM_ID_NAME,
                    new StringComparator(), recordManager);
            recordManager.commit();
        }
        return storageNodeToAlbumId;
    }

    @Override
    public synchronized void albumDeleted(Album album) {
        try {
            LOG.info("Album deleted " + album);
            HTree<Album, Long> albums = getAlbums();
            Long key = albums.get(album);
            // Built with a null compliance before the key check. The secondary-index deletes and
            // the deletion notice use this object, which carries the key and album.
            Compliancy<Album> compliancy = IdentifiedImmutableCompliancy.valueOf(key, album, null);
            if (key != null) {
                ComplianceState oldState = getAlbumComplianceState().get(key);
                ComplianceProgress oldProg = getAlbumComplianceProgress().get(key);

                albums.remove(album);
                getAlbumIndex().remove(key);
                getCompliance().remove(key);
                getAlbumComplianceState().remove(key);
                getAlbumComplianceProgress().remove(key);

                String albumArtistStringKey = albumArtistStringKey(album);
                if (!JdbmUtils.removeQuietly(albumArtistStringKey, getAlbumTitleOrder())) {
                    LOG.error("Failed to remove " + albumArtistStringKey + " from album title order index");
                }


                getArtistAlbumIndex().remove(artistAlbumStringKey(album));

                // The artist total drops only when no artist-album entry remains for the artist
                // after this album's entry was removed above. A null artist is looked up under the
                // unknown-artist name, matching how the keys were written. For example, deleting
                // an artist's only album leaves an empty list, so the total goes down by 1.
                if (albumIdsForArtist(album.getArtist() != null ? album.getArtist()
                        : new ArtistImpl(CommonArtists.UNKNOWN_ARTIST.getName())).isEmpty()) {
                    decrementArtistsSize();
                }

                // The state index entry can only be found with the old state, because the state is
                // the first part of its key.
                if (oldState != null) {
                    String stateKey = createComplianceStateIndexKey(album, oldState);
                    getComplianceStateIndex(oldState).remove(stateKey);
                }
                // The pending counter drops by one only when the removed album was still PENDING.
                if (oldProg != null) {
                    complianceStateProgressSecondaryIndex.delete(compliancy);
                    if (oldProg.equals(ComplianceProgress.PENDING)) {
                        decrementPendingProgress();
                    }
                }

                String name = album.getName();
                // An empty name was never counted in the character maps, so nothing is decremented
                // for it.
                if (name.length() > 0) {
                    decrementCount(Character.valueOf(name.charAt(0)), startCharCount, getStartCharCount());
                    decrementCount(new Tuple<Character, ComplianceState>(Character.valueOf(name.charAt(0)), oldState),
                            startCharAndComplianceStateCount, getStartCharAndComplianceStateCount());
                }
                timestampToCompliance.delete(compliancy);

                Collection<? extends StorageNode> storageNodes = album.getStorageNodes();
                for (StorageNode storageNode : storageNodes) {
                    getStorageNodeToAlbumId().remove(storageNode.getIdentifer().toString());
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Decrementing size after " + ModelUtils.getAlbumByArtistString(album) + " was deleted");
                }
                decrementSize();
            }
            // Commits all the removals and counter writes together, before listeners are told.
            recordManager.commit();
            if (key != null) {
                updates.notifyDeleted(compliancy);
            }
        } catch (IOException e) {
            LOG.error("Failed to store updated album", e);
        }

    }

    /**
     * Lists every album key for the artist, with no offset or limit.
     */
    private List<Long> albumIdsForArtist(Artist artist) throws IOException {
        return albumIdsForArtist(artist, 0, LoopShouldContinue.INDEFINITELY);
    }

    /**
     * Browses the artist-album index from the artist name and keeps entries that start with name
     * plus separator. For "Abba", the entry "Abba\0Arrival" is kept, and the first "Abba Gold\0…"
     * entry ends the loop. from and loopShouldContinue skip and limit by position, as in
     * loadFromUntil.
     */
    private List<Long> albumIdsForArtist(Artist artist, int from,
            Function<? super Integer, Boolean> loopShouldContinue) throws IOException {
        List<Long> albumIds = Lists.newArrayList();
        loadFromUntil(albumIds, StringPredicates.startsWith(artist.getName() + KEY_SEPARATOR), getArtistAlbumIndex()
                .browse(artist.getName()), from, loopShouldContinue, JdbmTupleFunctions.<String, Long>value());
        return albumIds;
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy() {
        // Integer.MAX_VALUE - 1 keeps the until + 1 check in the paged method from overflowing.
        return getAlbumsCompliancy(0, Integer.MAX_VALUE - 1);
    }

    private Iterable<Compliancy<Album>> getAlbumsCompliancyLazy() {
        return getAlbumsCompliancyLazy(0, Integer.MAX_VALUE - 1);
    }

    /**
     * Creates one title-order browser when called and shares it with every iterator the returned
     * Iterable hands out. A second iteration therefore continues from where the first stopped
     * rather than starting again. Each computeNext reads one entry and loads its compliancy, and
     * ends the data when the browser is exhausted.
     */
    private Iterable<Compliancy<Album>> getAlbumsCompliancyLazy(final int from, final int until) {
        try {
            final TupleBrowser<String, Long> browser = getAlbumTitleOrder().browse();
            final AtomicInteger recordsLoaded = new AtomicInteger(0);
            return new Iterable<Compliancy<Album>>() {

                @Override
                public Iterator<Compliancy<Album>> iterator() {
                    return new AbstractIterator<Compliancy<Album>>() {
                        @Override
                        protected Compliancy<Album> computeNext() {
                            try {
                                HTree<Long, Compliance> complianceTree = getCompliance();
                                HTree<Long, Album> albumIndexTree = getAlbumIndex();
                                jdbm.helper.Tuple<String, Long> tuple = new jdbm.helper.Tuple<String, Long>();
                                do {
                                    if (!browser.getNext(tuple)) {
                                        return endOfData();
                                    }
                                    if (recordsLoaded.incrementAndGet() > Integer.MAX_VALUE) {
                                        return endOfData();
                                    }
                                } while (recordsLoaded.intValue() < 1);
                                return loadCompliancy(albumIndexTree, complianceTree, tuple.getValue());
                            } catch (IOException e) {
                                LOG.error("Failed to computeNext compliancy record. Will give up", e);
                                // Rethrown as RuntimeIOException because computeNext cannot throw
                                // a checked exception. The constructor catches this type while
                                // building the indexes.
                                throw new RuntimeIOException(e);
                            }
                        }
                    };
                }
            };
        } catch (IOException e) {
            LOG.error("Failed to browse by album title order", e);
            throw Throwables.propagate(e);
        }
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(int from, int until) {
        List<Compliancy<Album>> compliancyList = Lists.newArrayList();
        try {
            TupleBrowser<String, Long> browser = getAlbumTitleOrder().browse();
            HTree<Long, Compliance> complianceTree = getCompliance();
            HTree<Long, Album> albumIndexTree = getAlbumIndex();
            jdbm.helper.Tuple<String, Long> tuple = new jdbm.helper.Tuple<String, Long>();
            int recordsLoaded = 0;
            while (browser.getNext(tuple)) {
                recordsLoaded++;
                if (recordsLoaded > until + 1) {
                    return compliancyList;
                }
                if (recordsLoaded < from + 1) {
                    continue;
                }
                Long albumId = tuple.getValue();
                Compliancy<Album> compliancy = loadCompliancy(albumIndexTree, complianceTree, albumId);
                compliancyList.add(compliancy);
            }
        } catch (IterationException e) {
            LOG.error("Failed to iterate while getting all album compliancy. Will return what we've found so far", e);
        } catch (IOException e) {
            LOG.error("Failed to get all album compliancy. Will return what we've found so far", e);
        }
        return compliancyList;
    }

    @Override
    public void forAlbumsCompliancy(ParameterisedRunnable<Compliancy<Album>> closure) {
        try {
            BTree<String, Long> albumsInTitleOrder = getAlbumTitleOrder();
            TupleBrowser<String, Long> browser = albumsInTitleOrder.browse();
            HTree<Long, Compliance> complianceTree = getCompliance();
            HTree<Long, Album> albumIndexTree = getAlbumIndex();
            jdbm.helper.Tuple<String, Long> tuple = new jdbm.helper.Tuple<String, Long>();
            while (browser.getNext(tuple)) {
                Long albumId = tuple.getValue();
                Compliancy<Album> compliancy = loadCompliancy(albumIndexTree, complianceTree, albumId);
                closure.run(compliancy);
            }
        } catch (IterationException e) {
            LOG.error("Failed to iterate while getting all album compliancy. Will return what we've found so far", e);
        } catch (IOException e) {
            LOG.error("Failed to get all album compliancy. Will return what we've found so far", e);
        }
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(String[] startChars, int from, int until) {
        List<Compliancy<Album>> compliancyList = Lists.newArrayList();
        Arrays.sort(startChars);
        int recordsLoaded = 0;
        for (String startChar : startChars) {
            if (recordsLoaded > until) {
                break;
            }
            try {
                BTree<String, Long> albumsInTitleOrder = getAlbumTitleOrder();
                TupleBrowser<String, Long> browser = albumsInTitleOrder.browse(startChar);
                HTree<Long, Compliance> complianceTree = getCompliance();
                HTree<Long, Album> albumIndexTree = getAlbumIndex();
                jdbm.helper.Tuple<String, Long> tuple = new jdbm.helper.Tuple<String, Long>();
                while (recordsLoaded <= until && browser.getNext(tuple)
                        && tuple.getKey().startsWith(startChar)) {
                    if ((recordsLoaded++) < from) {
                        continue;
                    }
                    Long albumId = tuple.getValue();
                    Compliancy<Album> compliancy = loadCompliancy(albumIndexTree, complianceTree, albumId);
                    compliancyList.add(compliancy);
                }
            } catch (IterationException e) {
                LOG.warn("Failed to iterate while getting all album compliancy. Will return what we've found so far",
                        e);
            } catch (IOException e) {
                LOG.warn("Failed to get all album compliancy. Will return what we've found so far", e);
            }
        }
        return compliancyList;
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, String[] startChars, int from,
            int until) {
        List<Compliancy<Album>> compliancyList = Lists.newArrayList();
        Arrays.sort(startChars);
        int recordsLoaded = 0;
        for (String startChar : startChars) {
            if (compliancyList.size() > until) {
                break;
            }
            try {
                BTree<String, Long> albumsInTitleOrder = getAlbumTitleOrder();
                TupleBrowser<String, Long> browser = albumsInTitleOrder.browse(startChar);
                HTree<Long, Compliance> complianceTree = getCompliance();
                HTree<Long, Album> albumIndexTree = getAlbumIndex();
                jdbm.helper.Tuple<String, Long> tuple = new jdbm.helper.Tuple<String, Long>();
                while (compliancyList.size() <= until - from && browser.getNext(tuple)
                        && tuple.getKey().startsWith(startChar)) {
                    Long albumId = tuple.getValue();
                    Compliancy<Album> compliancy = loadCompliancy(albumIndexTree, complianceTree, albumId);
                    if (!compliancy.getCompliance().getState().equals(state)) {
                        continue;
                    }
                    if ((recordsLoaded++) < from) {
                        continue;
                    }
                    compliancyList.add(compliancy);
                }
            } catch (IterationException e) {
                LOG.warn("Failed to iterate while getting all album compliancy. Will return what we've found so far",
                        e);
            } catch (IOException e) {
                LOG.warn("Failed to get all album compliancy. Will return what we've found so far", e);
            }
        }
        return compliancyList;
    }

    @Override
    public synchronized void resetAllCompliancy() {
        try {
            clearDeferredEvents();
            HTree<Long, Album> albums = getAlbumIndex();
            FastIterator<Album> values = albums.values();
            Album album;
            while ((album = values.next()) != null) {
                updateCompliancy(album, AlbumComplianceUpdate.initialCompliance(album));
            }
        } catch (IterationException e) {
            LOG.warn("Failed to iterate while resetting all album compliancy", e);
        } catch (MusicModelException e) {
            LOG.warn("Failed to reset all album compliancy", e);
        } catch (IOException e) {
            LOG.warn("Failed to reset all album compliancy", e);
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        try {
            if (!isClosed) {
                recordManager.close();
            }
            isClosed = true;
        } catch (IOException e) {
            LOG.warn("Failed to shutdown music model", e);
        }
        albums = null;
        compliance = null;
    }

    @Override
    public void clear() {
        try {
            clearDeferredEvents();
            // Clears the in-memory album, artist and pending counts and the character counts. It
            // then deletes every named tree, including the metadata that holds the persisted
            // counters, and commits once so all deletions are stored together.
            albumsSize = 0;
            artistsSize = 0;
            pendingProgress = 0;
            startCharAndComplianceStateCount.clear();
            startCharCount.clear();
            deleteNamedObject(ALBUM_HTREE_NAME);
            deleteNamedObject(ALBUM_INDEX_HTREE_NAME);
            deleteNamedObject(ALBUM_COMPLIANCE_PROGRESS_HTREE_NAME);
            deleteNamedObject(ALBUM_COMPLIANCE_STATE_HTREE_NAME);
            deleteNamedObject(ALBUM_TITLE_ORDER_NAME);
            deleteNamedObject(COMPLIANCE_HTREE_NAME);
            deleteNamedObject(COMPLIANCE_STATE_COMPLIANT_INDEX_NAME);
            deleteNamedObject(COMPLIANCE_STATE_PROGRESS_INDEX_NAME);
            deleteNamedObject(COMPLIANCE_STATE_UNCOMPLIANT_INDEX_NAME);
            deleteNamedObject(COMPLIANCE_STATE_UNKNOWN_INDEX_NAME);
            deleteNamedObject(ARTIST_ALBUM_INDEX_NAME);
            deleteNamedObject(START_CHAR_COUNT_HTREE_NAME);
            deleteNamedObject(START_CHAR_AND_COMPLIANCE_COUNT_HTREE_NAME);
            deleteNamedObject(STORAGE_NODE_TO_ALBUM_ID_NAME);
            deleteNamedObject(METADATA_HTREE_NAME);
            // Nulling the cached fields makes the lazy getters create fresh empty trees on next
            // use instead of returning deleted ones.
            albums = null;
            albumIndex = null;
            compliance = null;
            albumComplianceState = null;
            albumComplianceProgress = null;
            complianceStateCompliantIndex = null;
            complianceStateUncompliantIndex = null;
            complianceStateUnknownIndex = null;
            artistAlbumIndex = null;
            storageNodeToAlbumId = null;
            metadata = null;
            persistedStartCharCount = null;
            persistedStartCharAndComplianceStateCount = null;
            albumTitleOrder = null;
            recordManager.commit();
        } catch (IOException e) {
            LOG.warn("Failed to delete music model", e);
        }

    }

    /**
     * Deletes whichever object is registered under the given name, not only album trees.
     */
    private void deleteNamedObject(String albumHtreeName) throws IOException {
        JdbmUtils.deleteNamedObject(recordManager, albumHtreeName);
    }

    @Override
    public Set<Album> allAlbums() {
        Set<Album> albums = Sets.newHashSet();
        try {
            FastIterator<Album> albumIterator = getAlbumIndex().values();
            Album next;
            while ((next = albumIterator.next()) != null) {
                albums.add(MutableAlbum.clone(next));
            }
        } catch (IterationException e) {
            LOG.warn("Failed to iterate while getting all album compliancy. Will return what we've found so far", e);
        } catch (IOException e) {
            LOG.warn("Failed to get all album compliancy. Will return what we've found so far", e);
        }
        return albums;
    }

    @Override
    public synchronized Compliancy<Album> updateCompliancy(Album album, Compliance compliance)
            throws MusicModelException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Updating compliancy for " + album + " " + compliance);
        }
        try {
            AlbumUpdate update = updateAlbumInfo(album);
            Compliancy<Album> compliancy = IdentifiedImmutableCompliancy.valueOf(update.key, album, compliance);
            ComplianceState oldState = null;
            ComplianceProgress oldProgress = null;
            if (!update.newRecord) {
                oldState = getAlbumComplianceState().get(update.key);
                oldProgress = getAlbumComplianceProgress().get(update.key);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Old progress for " + update.key + " is " + oldProgress);
                }
            }
            ComplianceState newState = compliance.getState();
            ComplianceProgress newProgress = compliance.getProgress();

            getCompliance().put(update.key, compliance);
            getAlbumComplianceState().put(update.key, newState);
            getAlbumComplianceProgress().put(update.key, newProgress);
            String albumName = album.getName();


            // The per-character-and-state count is taken off the old state when one was stored for
            // this album, and is always added to the new state.
            if (oldState != null) {
                String stateKey = createComplianceStateIndexKey(album, oldState);
                if (!JdbmUtils.removeQuietly(stateKey, getComplianceStateIndex(oldState))) {
                    LOG.error("Failed to remove " + stateKey + " from state index");
                }
                if (albumName.length() > 0) {
                    Tuple<Character, ComplianceState> toDecrement = new Tuple<Character, ComplianceState>(
                            Character.valueOf(album.getName().charAt(0)), oldState, ComplianceUtils.COMPLIANCE_STATE_STABLE_HASHCODE_BUILDER);
                    decrementCount(toDecrement, startCharAndComplianceStateCount, getStartCharAndComplianceStateCount());
                }
            }
            if (albumName.length() > 0) {
                Tuple<Character, ComplianceState> toIncrement = new Tuple<Character, ComplianceState>(
                        Character.valueOf(albumName.charAt(0)), newState, ComplianceUtils.COMPLIANCE_STATE_STABLE_HASHCODE_BUILDER);
                incrementCount(toIncrement, startCharAndComplianceStateCount, getStartCharAndComplianceStateCount());
            }
            if (oldProgress != null) {
                // When a progress was stored before, the album's entry is deleted before update
                // adds the new one, because the progress is part of that index key.
                complianceStateProgressSecondaryIndex.delete(compliancy);
            }
            String newComplianceStateIndexKey = createComplianceStateIndexKey(album, newState);
            // The third argument true replaces any value already stored under the same key.
            getComplianceStateIndex(newState).insert(newComplianceStateIndexKey, update.key, true);
            complianceStateProgressSecondaryIndex.update(compliancy);
            // Net change to the pending count. Old PENDING with new COMPLETE gives -1, old absent
            // with new PENDING gives +1, and PENDING to PENDING gives 0.
            int pendingModifier = oldProgress == ComplianceProgress.PENDING ? -1 : 0;
            pendingModifier += newProgress == ComplianceProgress.PENDING ? 1 : 0;
            changePendingProgress(pendingModifier);
            timestampToCompliance.update(compliancy);


            // Only new records are counted, so repeated updates of the same album do not raise its
            // character count again.
            if (update.newRecord && albumName.length() > 0) {
                incrementCount(Character.valueOf(albumName.charAt(0)), startCharCount, getStartCharCount());
            }

            recordManager.commit();
            updates.notifyUpdated(compliancy);
            return compliancy;
        } catch (IOException e) {
            LOG.error("Failed to store updated album and compliance", e);
            throw new MusicModelException("Failed to store updated album and compliance", e);
        }
    }

    @Override
    public synchronized void updateAlbum(Album album) throws MusicModelException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Updating album for " + album + " " + compliance);
        }
        try {
            updateAlbumInfo(album);
        } catch (IOException e) {
            LOG.error("Failed to store updated album", e);
            throw new MusicModelException("Failed to store updated album", e);
        }
    }

    /**
     * Finds or allocates the album's key, then writes album-to-key and key-to-album. It adds the
     * artist-album and title-order entries, maps each storage node to the key, and raises the
     * album total for a new key. The artist total rises only when the artist had no albums before
     * this call.
     */
    private AlbumUpdate updateAlbumInfo(Album album) throws IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Updating album info for " + album);
        }
        HTree<Album, Long> albums = getAlbums();
        // A null lookup means the album is not stored yet, so isNew replaces it with a freshly
        // allocated key marked as new.
        AlbumUpdate update = AlbumUpdate.key(albums.get(album));
        if (update.key == null) {
            update = update.isNew(generateNewAlbumKey());
        }
        String albumArtistStringKey = albumArtistStringKey(album);
        getAlbums().put(album, update.key);
        getAlbumIndex().put(update.key, album);

        // Must run before the artist-album insert below. After the insert the list would always
        // include this album and never be empty.
        List<Long> artistAlbums = albumIdsForArtist(album.getArtist() != null ? album.getArtist()
                : new ArtistImpl(CommonArtists.UNKNOWN_ARTIST.getName()));
        if (artistAlbums == null || artistAlbums.isEmpty()) {
            incrementArtistsSize();
        }
        getArtistAlbumIndex().insert(artistAlbumStringKey(album), update.key, true);


        getAlbumTitleOrder().insert(albumArtistStringKey, update.key, true);

        Collection<? extends StorageNode> storageNodes = album.getStorageNodes();
        for (StorageNode storageNode : storageNodes) {
            Long replaced = getStorageNodeToAlbumId().insert(storageNode.getIdentifer().toString(), update.key,
                    true);
            // A node that already pointed at another album is moved to this one, and the change is
            // logged.
            if (replaced != null && !replaced.equals(update.key)) {
                LOG.warn("Replaced album ID for " + storageNode + " was: " + replaced + " now: " + update.key);
            }
        }
        if (update.newRecord) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Incrementing size after " + ModelUtils.getAlbumByArtistString(album) + " was updated");
            }
            incrementAlbumsSize();
        }
        return update;
    }

    /**
     * Each counter change is written straight to metadata so init can restore it. A write failure
     * is logged, and the in-memory value still changes.
     */
    private void incrementAlbumsSize() {
        albumsSize++;
        updatePersistedSizeToMemorySize(RECORDED_ALBUM_TOTAL_SIZE, albumsSize);
    }

    private void incrementArtistsSize() {
        artistsSize++;
        updatePersistedSizeToMemorySize(RECORDED_ARTIST_TOTAL_SIZE, artistsSize);
    }

    private void decrementArtistsSize() {
        artistsSize--;
        updatePersistedSizeToMemorySize(RECORDED_ARTIST_TOTAL_SIZE, artistsSize);
    }

    private void updatePersistedSizeToMemorySize(String key, long size) {
        try {
            getMetaData().put(key, size);
        } catch (IOException e) {
            LOG.warn("Failed to record size for future work", e);
        }
    }

    private void decrementSize() {
        albumsSize--;
        updatePersistedSizeToMemorySize(RECORDED_ALBUM_TOTAL_SIZE, albumsSize);
    }

    private void decrementPendingProgress() {
        changePendingProgress(-1);
    }

    /**
     * Changes only the in-memory count. pendingSize reads it, and it is not persisted.
     */
    private void changePendingProgress(int modifier) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("changePendingProgress: " + modifier);
        }
        pendingProgress += modifier;
    }

    /**
     * Missing keys start at 1, otherwise the count rises by one. Both the map and the persisted
     * tree get the same value.
     */
    private static <K> void incrementCount(K key,
            Map<K, Integer> inMemoryCount, HTree<K, Integer> persistedCount) throws IOException {
        Integer currentCharCount = inMemoryCount.get(key);
        if (currentCharCount == null) {
            currentCharCount = new Integer(1);
        } else {
            currentCharCount = new Integer(currentCharCount.intValue() + 1);
        }
        inMemoryCount.put(key, currentCharCount);
        persistedCount.put(key, currentCharCount);
    }

    /**
     * The count never goes below 0. 1 becomes 0, 0 stays 0, and a missing key is stored as 0 after
     * a warning. Both the map and the persisted tree get the same value.
     */
    private static <K> void decrementCount(K key,
            Map<K, Integer> inMemoryCount, HTree<K, Integer> persistedCount) throws IOException {
        Integer currentCharCount = inMemoryCount.get(key);
        if (currentCharCount == null) {
            LOG.warn("Tried to decrement for " + key + " but there was no count extant.");
            currentCharCount = new Integer(0);
        } else {
            currentCharCount = Math.max(0, new Integer(currentCharCount.intValue() - 1));
        }
        inMemoryCount.put(key, currentCharCount);
        persistedCount.put(key, currentCharCount);
    }

    /**
     * A null artist uses the unknown artist's name, so the key matches the one used on insert and
     * delete.
     */
    private String albumArtistStringKey(Album album) {
        Artist artist = album.getArtist();
        return albumArtistStringKey(artist != null ? artist.getName() : CommonArtists.UNKNOWN_ARTIST.getName(),
                album.getName());
    }

    private String artistAlbumStringKey(Album album) {
        Artist artist = album.getArtist();
        return artistAlbumStringKey(artist != null ? artist.getName() : CommonArtists.UNKNOWN_ARTIST.getName(),
                album.getName());
    }

    /**
     * Album name comes first, so the title-order tree sorts by album and then artist. For album
     * "Album A" by "Artist X", the key is "Album A\0Artist X".
     */
    private String albumArtistStringKey(String artistName, String albumName) {
        return albumName + KEY_SEPARATOR + artistName;
    }

    private String artistAlbumStringKey(String artistName, String albumName) {
        return artistName + KEY_SEPARATOR + albumName;
    }

    private Tuple<String, String> artistAlbumFromKey(String key) {
        // Limit -1 keeps trailing empty strings. "Artist X\0" gives ["Artist X", ""] rather than a
        // one-element array, so split[1] exists for an empty album name.
        String[] split = key.split(KEY_SEPARATOR, -1);
        return new Tuple<String, String>(split[0], split[1]);
    }

    /**
     * With a null album the key is just the state text plus the separator.
     * getAlbumsCompliancy(state, …) uses it as a prefix to browse every entry for that state.
     */
    private String createComplianceStateIndexKey(Album album, ComplianceState complianceState) {
        return complianceState + KEY_SEPARATOR + (album != null ? albumArtistStringKey(album) : "");
    }

    private Long generateNewAlbumKey() {
        // getAndIncrement returns the current value and the advanced value is persisted. A counter
        // at 5 hands out 5 and stores 6.
        long newKey = nextAlbumKey.getAndIncrement();
        try {
            getMetaData().put(RECORDED_NEXT_ALBUM_KEY, nextAlbumKey.get());
        } catch (IOException e) {
            LOG.warn("Failed to record next album key, future runs may corrupt database", e);
        }
        return newKey;
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state) {
        return getAlbumsCompliancy(state, 0, Integer.MAX_VALUE - 1);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, int from, int until) {
        List<Compliancy<Album>> compliancy = Lists.newArrayList();
        try {
            BTree<String, Long> allAlbumsForState = getComplianceStateIndex(state);
            String key = createComplianceStateIndexKey(null, state);
            TupleBrowser<String, Long> browser = allAlbumsForState.browse(key);
            loadCompliancyRecordsFromBrowser(compliancy, key, browser, from, LoopShouldContinue.until(until));
        } catch (IOException e) {
            LOG.warn("Failed to access compliance state index", e);
        }
        return compliancy;
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress progress) {
        return getAlbumsCompliancy(progress, 0, LoopShouldContinue.INDEFINITELY);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress progress, int from, int until) {
        return getAlbumsCompliancy(progress, from, LoopShouldContinue.until(until));

    }

    /**
     * Browses the progress secondary index from the progress prefix. Its values are already
     * compliancies, so no album lookup is needed. A failure is logged and a partial list is
     * returned.
     */
    private List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress progress, int from,
            Function<? super Integer, Boolean> shouldContinue) {
        List<Compliancy<Album>> compliancy = Lists.newArrayList();
        try {
            String key = createComplianceProgressIndexKey(null, progress);
            TupleBrowser<String, Compliancy<Album>> browser = complianceStateProgressSecondaryIndex.browse(key);
            loadFromUntil(compliancy, StringPredicates.startsWith(key), browser, from, shouldContinue,
                    JdbmTupleFunctions.<String, Compliancy<Album>>value());
        } catch (IOException e) {
            LOG.warn("Failed to access compliance state index", e);
        }
        return compliancy;
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancyByDateDesc(ComplianceState state, int from, int until) {
        List<Compliancy<Album>> compliancyRecords = Lists.newArrayList();
        try {
            TupleBrowser<Long, Compliancy<Album>> browser = timestampToCompliance.browse(null);
            jdbm.helper.Tuple<Long, Compliancy<Album>> tuple = new jdbm.helper.Tuple<Long, Compliancy<Album>>();
            int recordsTraversed = 0;
            int matchingRecordsFound = 0;
            while (compliancyRecords.size() < until - from + 1 && browser.getPrevious(tuple)) {
                if (tuple.getValue().getCompliance().getState().equals(state)) {
                    if ((matchingRecordsFound++) >= from) {
                        compliancyRecords.add(tuple.getValue());
                    }
                }
            }
        } catch (IOException e) {
            LOG.warn("Failed to access timestamp secondary index", e);
        }
        return compliancyRecords;
    }

    /**
     * Same layout as the state key. A null album gives the bare progress prefix used for browsing.
     */
    private String createComplianceProgressIndexKey(Album album, ComplianceProgress progress) {
        return progress + KEY_SEPARATOR + (album != null ? albumArtistStringKey(album) : "");
    }

    /**
     * Loads the album and compliance for each id found under the prefix. The IOException is
     * rethrown unchecked because the Function cannot declare it.
     */
    private void loadCompliancyRecordsFromBrowser(final List<Compliancy<Album>> compliancyRecords, String key,
            TupleBrowser<String, Long> browser, int from, Function<? super Integer, Boolean> shouldContinue)
            throws IOException {
        final HTree<Long, Album> albumIndex = getAlbumIndex();
        final HTree<Long, Compliance> complianceHashTree = getCompliance();

        loadFromUntil(compliancyRecords, StringPredicates.startsWith(key), browser, from, shouldContinue,
                new Function<jdbm.helper.Tuple<String, Long>, Compliancy<Album>>() {
                    @Override
                    public Compliancy<Album> apply(jdbm.helper.Tuple<String, Long> tuple) {
                        Long albumId = tuple.getValue();
                        try {
                            Compliancy<Album> compliancy = loadCompliancy(albumIndex, complianceHashTree,
                                    albumId);
                            return compliancy;
                        } catch (IOException e) {
                            throw Throwables.propagate(e);
                        }
                    }
                });
    }

    /**
     * Stops at the first of three conditions: the limit function rejects the current position, the
     * browser runs out, or the key no longer matches the prefix. The limit is checked before
     * getNext, so no extra entry is read. recordsAdded also counts skipped entries, so with from 2
     * and until(3), positions 0 and 1 are skipped, 2 and 3 loaded, and apply(4) stops the loop.
     */
    private <K, V, O> void loadFromUntil(List<O> compliancyRecords, Predicate<K> shouldContinue,
            TupleBrowser<K, V> browser, int from, Function<? super Integer, Boolean> loopShouldContinue,
            Function<jdbm.helper.Tuple<K, V>, O> loadFunction) throws IOException {
        int recordsAdded = 0;
        jdbm.helper.Tuple<K, V> tuple = new jdbm.helper.Tuple<K, V>();
        while (loopShouldContinue.apply(recordsAdded) && browser.getNext(tuple) && shouldContinue.apply(tuple.getKey())) {
            if ((recordsAdded++) < from) {
                continue;
            }
            O compliancy = loadFunction.apply(tuple);
            compliancyRecords.add(compliancy);
        }
    }

    /**
     * A missing compliance record becomes NullCompliance.INSTANCE, so callers always get a
     * compliance object. The result is passed to the inherited hookListener before it is returned.
     */
    private Compliancy<Album> loadCompliancy(HTree<Long, Album> albumIndex,
            HTree<Long, Compliance> complianceHashTree, Long albumId) throws IOException {
        Compliance compliance = complianceHashTree.get(albumId);
        if (compliance == null) {
            compliance = NullCompliance.INSTANCE;
        }
        Compliancy<Album> compliancy = IdentifiedImmutableCompliancy.valueOf(albumId, MutableAlbum
                .clone(albumIndex.get(albumId)), compliance);
        hookListener(compliancy);
        return compliancy;
    }

    @Override
    public int size() {
        return (int) albumsSize;
    }

    @Override
    public Compliancy<Album> getCompliancy(final long albumId) {
        try {
            HTree<Long, Compliance> complianceTree = getCompliance();
            HTree<Long, Album> albumIndexTree = getAlbumIndex();
            Compliancy<Album> compliancy = loadCompliancy(albumIndexTree, complianceTree, albumId);
            return compliancy;
        } catch (IOException e) {
            LOG.warn("Couldn't read from JDBM to retrieve compliancy for " + albumId, e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public long getIdForArtistAlbum(String artistName, String albumName) {
        try {
            Long find = getAlbumTitleOrder().find(albumArtistStringKey(artistName, albumName));
            return find != null ? find.longValue() : -1;
        } catch (IOException e) {
            LOG.warn("Couldn't read from JDBM to retrieve album ID for " + artistName + KEY_SEPARATOR + albumName, e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int pendingSize() {
        return (int) pendingProgress;
    }

    @Override
    public synchronized long size(String startRegex) {
        Pattern pattern = Pattern.compile(startRegex);
        Set<Map.Entry<Character, Integer>> entrySet = startCharCount.entrySet();
        long count = 0;
        for (Map.Entry<Character, Integer> entry : entrySet) {
            if (pattern.matcher(entry.getKey().toString()).matches()) {
                count += entry.getValue().intValue();
            }
        }
        return count;
    }

    @Override
    public synchronized long size(ComplianceState state) {
        try {
            return getComplianceStateIndex(state).entryCount();
        } catch (IOException e) {
            LOG.warn("Couldn't read the compliance state index, will return the count of " + state
                    + " compliancies as 0", e);
            return 0;
        }
    }

    @Override
    public synchronized long size(String startRegex, ComplianceState state) {
        Pattern pattern = Pattern.compile(startRegex);
        Set<Map.Entry<Tuple<Character, ComplianceState>, Integer>> entrySet = startCharAndComplianceStateCount
                .entrySet();
        long count = 0;
        for (Map.Entry<Tuple<Character, ComplianceState>, Integer> entry : entrySet) {
            if (entry.getKey().b.equals(state) && pattern.matcher(entry.getKey().a.toString()).matches()) {
                Integer value = entry.getValue();
                count += value != null ? value.intValue() : 0;
            }
        }
        return count;
    }

    @Override
    public synchronized void dump(OutputStream outputStream) throws IOException {
        InputStream dbStream = FileUtils.openInputStream(dbFile);
        try {
            IOUtils.copy(dbStream, outputStream);
        } finally {
            IOUtils.closeQuietly(dbStream);
        }
    }

    @Override
    protected void dumpTextMetadata(Writer writer) throws IOException {
        writer.write("Size: " + albumsSize + ", pending size: " + pendingProgress + "\n");
        super.dumpTextMetadata(writer);
    }

    @Override
    public MusicModelLiveUpdates getLiveUpdates() {
        return updates;
    }

    @Override
    public List<Compliancy<Album>> findByName(String name) {
        try {
            String key = albumArtistStringKey("", name);
            TupleBrowser<String, Long> browser = getAlbumTitleOrder().browse(key);
            jdbm.helper.Tuple<String, Long> tuple = new jdbm.helper.Tuple<String, Long>();
            List<Compliancy<Album>> albumsWithSameName = Lists.newArrayList();
            while (browser.getNext(tuple) && tuple.getKey().startsWith(key)) {
                Compliancy<Album> compliancy = getCompliancy(tuple.getValue());
                if (compliancy != null) {
                    albumsWithSameName.add(compliancy);
                }
            }
            return albumsWithSameName;
        } catch (IOException e) {
            LOG.error("Couldn't browse for album by name of " + name, e);
            return ImmutableList.of();
        }
    }

    @Override
    public List<Compliancy<Artist>> getArtistsCompliancy(int from, int until) {
        try {
            TupleBrowser<String, Long> browser = getArtistAlbumIndex().browse();
            jdbm.helper.Tuple<String, Long> tuple = new jdbm.helper.Tuple<String, Long>();
            List<Compliancy<Artist>> artists = Lists.newArrayList();
            String currentArtist = null;
            List<Compliance> albumsCompliancy = Lists.newArrayList();
            int artistsLoaded = 0;
            while (artists.size() <= until - from && browser.getNext(tuple)) {
                Tuple<String, String> artistAlbumFromKey = artistAlbumFromKey(tuple.getKey());
                if (currentArtist != null && !artistAlbumFromKey.a.equals(currentArtist)
                        && (artistsLoaded++) >= from) {
                    artists.add(new IdentifiedImmutableCompliancy<Artist>(Long.valueOf(0), new ArtistImpl(
                            currentArtist), new AggregatedCompliance(ImmutableList
                            .copyOf(albumsCompliancy))));
                    albumsCompliancy.clear();
                }
                currentArtist = artistAlbumFromKey.a;
                if (artistsLoaded >= from) {
                    albumsCompliancy.add(getCompliancy(Long.valueOf(tuple.getValue())).getCompliance());
                }
            }
            //Last artist if there is one
            if (currentArtist != null && artists.size() <= until - from && artistsLoaded >= from) {
                artists.add(new IdentifiedImmutableCompliancy<Artist>(Long.valueOf(0), new ArtistImpl(
                        currentArtist), new AggregatedCompliance(albumsCompliancy)));
            }
            return artists;
        } catch (IOException e) {
            LOG.error("Couldn't browse artists", e);
            return ImmutableList.of();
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

    /**
     * Gets the artist's album ids with the offset and limit, then loads each compliancy.
     * ImmutableList.copyOf runs the lazy transform at once, so every load happens here. An
     * IOException while listing ids gives an empty list.
     */
    private List<Compliancy<Album>> getAlbumsCompliancy(Artist artist, int from,
            Function<? super Integer, Boolean> shouldContinue) {
        try {
            List<Long> albumIdsForArtist = albumIdsForArtist(artist, from, shouldContinue);
            return ImmutableList.copyOf(Iterables.transform(albumIdsForArtist,
                    new Function<Long, Compliancy<Album>>() {

                        @Override
                        public Compliancy<Album> apply(Long input) {
                            return getCompliancy(input.longValue());
                        }

                    }));
        } catch (IOException e) {
            LOG.error("Couldn't find albums for " + artist.getName(), e);
            return ImmutableList.of();
        }
    }

    @Override
    public int artistsAlbumSize(Artist artist) {
        return getAlbumsCompliancy(artist, 0, LoopShouldContinue.INDEFINITELY).size();
    }

    @Override
    protected Option<Compliancy<Album>> getAlbumForStorageNode(StorageNode sn) {
        Long albumId = null;
        try {
            albumId = getStorageNodeToAlbumId().find(sn.getIdentifer().toString());
        } catch (IOException e) {
            LOG.error("Couldn't find albums for " + sn.getIdentifer().toString(), e);
        }
        return albumId != null ? Option.some(getCompliancy(albumId.longValue()))
                : Option.<Compliancy<Album>>none();
    }

    /**
     * Pairs an album key with whether it was just allocated. key() marks an existing key, and
     * isNew ignores this instance and returns a new pair marked as new.
     */
    private static final class AlbumUpdate {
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

    /**
     * Limit functions receive the number of entries consumed so far, including skipped ones.
     * INDEFINITELY always answers true.
     */
    private static class LoopShouldContinue {
        private static final Function<? super Integer, Boolean> INDEFINITELY = Functions.<Boolean>constant(true);

        /**
         * True while the count is at most until, so positions 0 through until are read. until(2)
         * accepts 0, 1 and 2 and rejects 3.
         */
        private static final Function<? super Integer, Boolean> until(final int until) {
            return new Function<Integer, Boolean>() {
                @Override
                public Boolean apply(Integer count) {
                    if (count.intValue() <= until) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };

        }
    }

}

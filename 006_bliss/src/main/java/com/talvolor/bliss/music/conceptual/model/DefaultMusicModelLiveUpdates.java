/*
 * Keeps paged album compliancy views current as compliancy records change. Each
 * addAlbumsCompliancyListener overload pairs a batch query with a range-listener tuple that
 * applies the same filter (none, start characters, compliance state, both, or artist), fetches the
 * first page, registers the tuple and returns that page. notifyUpdated and notifyDeleted pass each
 * change to every registered tuple, which uses its filter and its known (name, id) pairs to decide
 * whether the change touches its range. Updates also go first to listeners registered for that
 * single compliancy id. Range tuples live in a concurrent multiset, while the per-id listeners sit
 * in a multimap guarded by its own monitor.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.platform.util.PagedLiveUpdatesObserverable;
import com.talvolor.util.Option;
import com.talvolor.util.RangeListener;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultMusicModelLiveUpdates extends PagedLiveUpdatesObserverable implements WriteableMusicModelLiveUpdates {

    /**
     * Source for every page query and single-element fetch made by the batch queries and the
     * tuples.
     */
    private final MusicModel underlyingModel;

    /**
     * Base tuple for the unfiltered album view: album name is the sort field, compliancy id is the
     * identifier, and single elements are fetched from the whole album list.
     */
    private class ComplianceRangeListenerTuple extends RangeListenerTuple<Compliancy<Album>, String, Long> {
        public ComplianceRangeListenerTuple(BatchQuery<Compliancy<Album>> batchQuery, int desiredSize, int startIndex, RangeListener<Compliancy<Album>> listener, List<Compliancy<Album>> initialBatch) {
            super(batchQuery, desiredSize, startIndex, listener, initialBatch);
        }

        @Override
        protected List<Tuple<String, Long>> elementsToTuples(List<Compliancy<Album>> initialBatch) {
            return Lists.newArrayList(
                    ImmutableList.copyOf(Lists.transform(initialBatch, new Function<Compliancy<Album>, Tuple<String, Long>>() {
                        @Override
                        public Tuple<String, Long> apply(Compliancy<Album> input) {
                            return Tuple.newTuple(ModelFunctions.ALBUM_COMPLIANCY_NAMES.apply(input), input.getId());
                        }
                    })));
        }

        @Override
        protected int getIndexForInsert(Compliancy<Album> compliancy) {
            Album album = compliancy.getElement();
            int counter = 0;
            for (Tuple<String, Long> nameAndId : known) {
                if (nameAndId.a.compareTo(album.getName()) > 0) {
                    return counter;
                } else {
                    counter++;
                }
            }
            return counter;
        }

        @Override
        protected Long identifier(Compliancy<Album> element) {
            return element.getId();
        }

        @Override
        protected String sortField(Compliancy<Album> element) {
            return element.getElement().getName();
        }

        @Override
        protected Compliancy<Album> getElementById(Long toRemoveId) {
            return underlyingModel.getCompliancy(toRemoveId);
        }

        @Override
        protected List<Compliancy<Album>> getElementAtIndex(int index) {
            return underlyingModel.getAlbumsCompliancy(index, index);
        }

        @Override
        protected boolean belowHead(final Compliancy<Album> compliancy) {
            return head().map(new Option.Function<String, Boolean>() {
                @Override
                public Boolean run(String contained) {
                    return inRange(contained, new Option.Function<String, Boolean>() {
                        @Override
                        public Boolean run(String contained) {
                            if (contained.compareTo(compliancy.getElement().getName()) > 0) {
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }).getOrElse(Boolean.TRUE);
        }

        @Override
        protected boolean aboveTail(final Compliancy<Album> compliancy) {
            return tail().map(new Option.Function<String, Boolean>() {
                @Override
                public Boolean run(String contained) {
                    return inRange(contained, new Option.Function<String, Boolean>() {
                        @Override
                        public Boolean run(String contained) {
                            if (contained.compareTo(compliancy.getElement().getName()) < 0) {
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }).getOrElse(Boolean.TRUE);
        }

        private Boolean inRange(String contained, Option.Function<String, Boolean> func) {
            return func.run(contained);
        }

        @Override
        protected boolean known(Compliancy<Album> compliancy) {
            return known.contains(Tuple.newTuple(compliancy.getElement().getName(), compliancy.getId()));
        }
    }

    /**
     * Adds a filter to the base tuple, so that a compliancy which stops matching leaves the view.
     */
    private abstract class FilteredRangeListenerTuple extends ComplianceRangeListenerTuple {

        public FilteredRangeListenerTuple(BatchQuery<Compliancy<Album>> query, int desiredSize, int startIndex,
                                          RangeListener<Compliancy<Album>> listener, List<Compliancy<Album>> initialBatch) {
            super(query, desiredSize, startIndex, listener, initialBatch);
        }

        @Override
        public void elementUpdated(Compliancy<Album> compliancy) {
            if (isForThisState(compliancy)) {
                super.elementUpdated(compliancy);
            } else if (known(compliancy)) {
                knownDeleted(compliancy);
            }
        }

        protected abstract boolean isForThisState(Compliancy<Album> compliancy);
    }

    /**
     * ConcurrentHashMultiset lets the notify methods iterate without a lock while tuples are added
     * or removed.
     */
    private Multiset<RangeListenerTuple<Compliancy<Album>, String, Long>> allAlbumListeners =
            ConcurrentHashMultiset.create();
    /**
     * HashMultimap is not thread-safe, so every read and write below synchronizes on this map. The
     * same listener under the same id is stored only once.
     */
    private Multimap<Long, MusicModelCompliancyListener> compliancyListeners = HashMultimap.create();

    public DefaultMusicModelLiveUpdates(MusicModel model) {
        this.underlyingModel = model;
    }

    private final class StateFilteredRangeListenerTuple extends FilteredRangeListenerTuple {
        private final ComplianceState state;
        private final ComplianceAssessmentIdentification capId;

        public StateFilteredRangeListenerTuple(BatchQuery<Compliancy<Album>> query,
                                               ComplianceState state, ComplianceAssessmentIdentification capId, int desiredSize,
                                               int startIndex, RangeListener<Compliancy<Album>> listener, List<Compliancy<Album>> initialBatch) {
            super(query, desiredSize, startIndex, listener, initialBatch);
            this.capId = capId;
            this.state = state;
        }

        @Override
        protected boolean isForThisState(Compliancy<Album> compliancy) {
            Optional<ComplianceAssessment> complianceAssessment = ComplianceAssessmentIdentifications.find(compliancy.getCompliance(), capId);
            return complianceAssessment.transform(ComplianceAssessmentFunctions.isState(state)).or(false);
        }

        @Override
        protected List<Compliancy<Album>> getElementAtIndex(int index) {
            return underlyingModel.getAlbumsCompliancy(state, capId, index, index);
        }

    }

    private final class StartCharFilteredRangeListenerTuple extends FilteredRangeListenerTuple {
        private final String[] startChar;

        public StartCharFilteredRangeListenerTuple(BatchQuery<Compliancy<Album>> query,
                                                   String[] startChar, int desiredSize, int startIndex,
                                                   RangeListener<Compliancy<Album>> listener, List<Compliancy<Album>> initialBatch) {
            super(query, desiredSize, startIndex, listener, initialBatch);
            this.startChar = startChar;
        }

        @Override
        protected boolean isForThisState(Compliancy<Album> compliancy) {
            return albumNameStartsWithAnyChar(compliancy, startChar);
        }

        @Override
        protected List<Compliancy<Album>> getElementAtIndex(int index) {
            return underlyingModel.getAlbumsCompliancy(startChar, index, index);
        }

    }

    /**
     * True when the album name starts with any of the given prefixes. An empty array gives false
     * for every album, and ImmutableList.copyOf throws on a null entry.
     */
    private static boolean albumNameStartsWithAnyChar(Compliancy<Album> compliancy, String[] startChar) {
        return Iterables.any(ImmutableList.copyOf(startChar), CompliancyPredicates.albumNameStartsWith(compliancy));
    }

    private final class StateAndStartCharFilteredRangeListenerTuple extends FilteredRangeListenerTuple {
        private final String[] startChar;
        private final ComplianceState state;
        private final ComplianceAssessmentIdentification capId;

        public StateAndStartCharFilteredRangeListenerTuple(BatchQuery<Compliancy<Album>> query,
                                                           ComplianceState state, ComplianceAssessmentIdentification capId,
                                                           String[] startChar, int desiredSize, int startIndex, RangeListener<Compliancy<Album>> listener, List<Compliancy<Album>> initialBatch) {
            super(query, desiredSize, startIndex, listener, initialBatch);
            this.state = state;
            this.startChar = startChar;
            this.capId = capId;
        }

        @Override
        protected boolean isForThisState(Compliancy<Album> compliancy) {
            if (!albumNameStartsWithAnyChar(compliancy, this.startChar)) {
                return false;
            }
            Optional<ComplianceAssessment> complianceAssessment = ComplianceAssessmentIdentifications.find(compliancy.getCompliance(), capId);
            if (complianceAssessment.transform(ComplianceAssessmentFunctions.isState(state)).or(false)) {
                return true;
            }
            return false;
        }

        @Override
        protected List<Compliancy<Album>> getElementAtIndex(int index) {
            return underlyingModel.getAlbumsCompliancy(state, capId, startChar, index, index);
        }

    }

    private final class AlbumsForArtistRangeListenerTuple extends FilteredRangeListenerTuple {
        private final Artist artist;

        public AlbumsForArtistRangeListenerTuple(BatchQuery<Compliancy<Album>> query, Artist artist, int desiredSize, int startIndex,
                RangeListener<Compliancy<Album>> listener, List<Compliancy<Album>> initialBatch) {
            super(query, desiredSize, startIndex, listener, initialBatch);
            this.artist = artist;
        }

        @Override
        protected boolean isForThisState(Compliancy<Album> compliancy) {
            return Iterables.contains(compliancy.getElement().getArtists(), artist);
        }

        @Override
        protected List<Compliancy<Album>> getElementAtIndex(int index) {
            return underlyingModel.getAlbumsCompliancy(artist, index, index);
        }

    }

    @Override
    public List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> rangeListener, int from, int until) {
        BatchQuery<Compliancy<Album>> batchQuery = new AllBatchQuery();
        int desiredSize = until - from + 1;
        // query takes the size first and the start index second.
        List<Compliancy<Album>> initialBatch = batchQuery.query(desiredSize, from);
        allAlbumListeners.add(new ComplianceRangeListenerTuple(batchQuery, desiredSize, from, rangeListener, initialBatch));
        return initialBatch;
    }

    @Override
    public List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> rangeListener,
            String[] startChars, int from, int until) {
        BatchQuery<Compliancy<Album>> batchQuery = new StartCharBatchQuery(startChars);
        int desiredSize = until - from + 1;
        List<Compliancy<Album>> initialBatch = batchQuery.query(desiredSize, from);
        allAlbumListeners.add(new StartCharFilteredRangeListenerTuple(batchQuery, startChars, desiredSize, from, rangeListener, initialBatch));
        return initialBatch;
    }

    @Override
    public List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> rangeListener,
            ComplianceState state, ComplianceAssessmentIdentification capId, String[] startChars, int from, int until) {
        BatchQuery<Compliancy<Album>> batchQuery = new ComplianceStateAndStartCharBatchQuery(state, capId, startChars);
        int desiredSize = until - from + 1;
        List<Compliancy<Album>> initialBatch = batchQuery.query(desiredSize, from);
        allAlbumListeners.add(new StateAndStartCharFilteredRangeListenerTuple(batchQuery, state, capId, startChars, desiredSize, from, rangeListener, initialBatch));
        return initialBatch;
    }

    @Override
    public List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> rangeListener, Artist artist, int from,
            int until) {
        BatchQuery<Compliancy<Album>> batchQuery = new AlbumsForArtistBatchQuery(artist);
        int desiredSize = until - from + 1;
        List<Compliancy<Album>> initialBatch = batchQuery.query(desiredSize, from);
        allAlbumListeners.add(new AlbumsForArtistRangeListenerTuple(batchQuery, artist, desiredSize, from, rangeListener, initialBatch));
        return initialBatch;
    }

    @Override
    public List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> rangeListener, ComplianceState state,
            ComplianceAssessmentIdentification capId, int from, int until) {
        BatchQuery<Compliancy<Album>> batchQuery = new ComplianceStateBatchQuery(state, capId);
        int desiredSize = until - from + 1;
        List<Compliancy<Album>> initialBatch = batchQuery.query(desiredSize, from);
        allAlbumListeners.add(new StateFilteredRangeListenerTuple(batchQuery, state, capId, desiredSize, from, rangeListener, initialBatch));
        return initialBatch;
    }

    @Override
    public void notifyUpdated(Compliancy<Album> compliancy) {
        List<MusicModelCompliancyListener> listeners;
        synchronized (compliancyListeners) {
            // The snapshot is taken under the lock and the callbacks run after it is released, so
            // a callback can add or remove listeners without changing the map during iteration.
            listeners = ImmutableList.copyOf(compliancyListeners.get(compliancy.getId()));
        }
        for (MusicModelCompliancyListener listener : listeners) {
            listener.compliancyUpdated(compliancy);
        }
        // entrySet visits each distinct tuple once, even if it was added more than once.
        for (Multiset.Entry<RangeListenerTuple<Compliancy<Album>, String, Long>> listenerTupleEntry : allAlbumListeners.entrySet()) {
            RangeListenerTuple<Compliancy<Album>, String, Long> listenerTuple = listenerTupleEntry.getElement();
            listenerTuple.elementUpdated(compliancy);
        }
    }

    @Override
    public void notifyDeleted(Compliancy<Album> compliancy) {
        for (Multiset.Entry<RangeListenerTuple<Compliancy<Album>, String, Long>> listenerTupleEntry : allAlbumListeners.entrySet()) {
            RangeListenerTuple<Compliancy<Album>, String, Long> listenerTuple = listenerTupleEntry.getElement();
            listenerTuple.elementDeleted(compliancy);
        }
    }

    @Override
    public void shutdown() {
        allAlbumListeners.clear();
    }

    @Override
    public void removeListener(RangeListener<Compliancy<Album>> rangeListener) {
        Iterator<RangeListenerTuple<Compliancy<Album>, String, Long>> iterator = allAlbumListeners.iterator();
        while (iterator.hasNext()) {
            RangeListenerTuple<Compliancy<Album>, String, Long> tuple = iterator.next();
            if (tuple.listenerEquals(rangeListener)) {
                iterator.remove();
            }
        }
    }

    /**
     * Each batch query forwards a start and end index to the model with the same filter as its
     * paired tuple's getElementAtIndex.
     */
    private class AllBatchQuery extends BatchQuery<Compliancy<Album>> {
        @Override
        public List<Compliancy<Album>> doQuery(int startIndex, int endIndex) {
            return underlyingModel.getAlbumsCompliancy(startIndex, endIndex);
        }
    }

    private class StartCharBatchQuery extends BatchQuery<Compliancy<Album>> {
        private final String[] startChars;

        private StartCharBatchQuery(String... chars) {
            this.startChars = chars;
        }

        @Override
        public List<Compliancy<Album>> doQuery(int startIndex, int endIndex) {
            return underlyingModel.getAlbumsCompliancy(startChars, startIndex, endIndex);
        }
    }

    private class ComplianceStateBatchQuery extends BatchQuery<Compliancy<Album>> {
        private final ComplianceState state;
        private final ComplianceAssessmentIdentification capId;

        private ComplianceStateBatchQuery(ComplianceState state, ComplianceAssessmentIdentification capId) {
            this.state = state;
            this.capId = capId;
        }

        @Override
        public List<Compliancy<Album>> doQuery(int startIndex, int endIndex) {
            return underlyingModel.getAlbumsCompliancy(state, capId, startIndex, endIndex);
        }
    }

    private class ComplianceStateAndStartCharBatchQuery extends BatchQuery<Compliancy<Album>> {
        private final ComplianceState state;
        private final String[] startChars;
        private final ComplianceAssessmentIdentification capId;

        private ComplianceStateAndStartCharBatchQuery(ComplianceState state, ComplianceAssessmentIdentification capId, String[] startChars) {
            this.state = state;
            this.capId = capId;
            this.startChars = startChars;
        }

        @Override
        public List<Compliancy<Album>> doQuery(int startIndex, int endIndex) {
            return underlyingModel.getAlbumsCompliancy(state, capId, startChars, startIndex, endIndex);
        }
    }

    private class AlbumsForArtistBatchQuery extends BatchQuery<Compliancy<Album>> {
        private final Artist artist;

        private AlbumsForArtistBatchQuery(Artist artist) {
            this.artist = artist;
        }

        @Override
        public List<Compliancy<Album>> doQuery(int startIndex, int endIndex) {
            return underlyingModel.getAlbumsCompliancy(artist, startIndex, endIndex);
        }
    }

    @Override
    public void addCompliancyListener(MusicModelCompliancyListener listener, long compId) {
        synchronized (compliancyListeners) {
            compliancyListeners.put(compId, listener);
        }
    }

    @Override
    public void removeCompliancyListener(final MusicModelCompliancyListener listener) {
        synchronized (compliancyListeners) {
            Iterables.removeIf(compliancyListeners.entries(), new Predicate<Map.Entry<Long, MusicModelCompliancyListener>>() {
                @Override
                public boolean apply(Map.Entry<Long, MusicModelCompliancyListener> input) {
                    return input.getValue().equals(listener);
                }
            });
        }
    }

}

/*
 * Serves live, paged views of album compliancies from a MusicModel and notifies listeners when a
 * compliancy changes. The superclass gets an unfiltered Pageable over the model, plus an adapter
 * that supplies each element's id and album name with natural String ordering. Each
 * addAlbumsCompliancyListener overload builds a BatchQuery for its filter and fetches the first
 * batch. It then registers a filtered tuple that holds the same query and batch, and returns that
 * batch. notifyUpdated first reaches listeners registered for one compliancy id, then the
 * superclass's range listeners, and every access to that per-id map is synchronized on the map
 * itself.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.platform.util.Pageable;
import com.talvolor.bliss.platform.util.PagedLiveUpdates;
import com.talvolor.bliss.platform.util.PagedObjectsAdapter;
import com.talvolor.util.RangeListener;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import java.util.List;
import java.util.Map;

public class DefaultMusicModelLiveUpdates extends PagedLiveUpdates<Compliancy<Album>,String> implements MusicModelLiveUpdates {
	private final MusicModel underlyingModel;
	/**
	 * Keyed by compliancy id, so one listener can sit under several ids; being a HashMultimap,
	 * registering the same listener twice for one id keeps a single entry.
	 */
	private Multimap<Long, MusicModelCompliancyListener> compliancyListeners = HashMultimap.create();
	
	/**
	 * The anonymous Pageable answers range requests with getAlbumsCompliancy(startIndex, endIndex)
	 * and single lookups with getCompliancy, so the superclass only ever sees the unfiltered album
	 * list.
	 */
	public DefaultMusicModelLiveUpdates(final MusicModel model) {
		super(
			// this is a bare bones adapter for an PagedAble
			new Pageable<Compliancy<Album>>() {
				@Override
				public List<Compliancy<Album>> get(int startIndex, int endIndex) {
					return model.getAlbumsCompliancy(startIndex, endIndex);
				}
				@Override
				public Compliancy<Album> getForId(Long toRemoveId) {
					return model.getCompliancy(toRemoveId);
				}
			}, 
			// pure adapter interface for *music specific* case
			new CompliancyAdapter(),
			// expected natural ordering
			Ordering.natural());
		
		// Kept separately because the filtered queries and tuples below must call the model's
		// filtered getAlbumsCompliancy overloads, which the superclass's Pageable does not expose.
		this.underlyingModel = model;
	}
	
	/**
	 * Adapter for extracting relevant bits of a compliancy for purposes in this class
	 */
	private static final class CompliancyAdapter implements PagedObjectsAdapter<Compliancy<Album>,String> {
		@Override
		public Long getId(Compliancy<Album> element) {
			return element.getId();
		}
		@Override
		public String getSortField(Compliancy<Album> element) {
			// Album name is the sort key under Ordering.natural(), so "Abbey Road" sorts before
			// "Blue Train"; a null name would fail that comparison.
			return element.getElement().getName();
		}
	}
	
	// for listening to changes in state
	private final class StateFilteredRangeListenerTuple extends FilteredRangeListenerTuple {
		private final ComplianceState state;
		private final ComplianceAssessmentIdentification capId;
		public StateFilteredRangeListenerTuple(BatchQuery<Compliancy<Album>> query, ComplianceState state,
				                               ComplianceAssessmentIdentification capId, int desiredSize, int startIndex,
				                               RangeListener<Compliancy<Album>> listener, List<Compliancy<Album>> initialBatch) {
			super(query, desiredSize, startIndex, listener, initialBatch);
			this.capId = capId;
			this.state = state;
		}
		@Override
		protected boolean isForThisState(Compliancy<Album> compliancy) {
			// An absent assessment for capId, or one in a different state, both yield false, so an
			// album with no assessment never matches a state filter.
			Optional<ComplianceAssessment> complianceAssessment = ComplianceAssessmentIdentifications.find(compliancy.getCompliance(), capId);
			return complianceAssessment.transform(ComplianceAssessmentFunctions.isState(state)).or(false);
		}
		@Override
		protected List<Compliancy<Album>> getElementAtIndex(int index) {
			// Start and end are both index because ranges here are inclusive, so this fetches
			// exactly the one element at that position in the state-filtered list.
			return underlyingModel.getAlbumsCompliancy(state, capId, index, index);
		}
	}

	// for listening to changes in filtered start char
	private final class StartCharFilteredRangeListenerTuple extends FilteredRangeListenerTuple {
		private final String[] startChar;

		public StartCharFilteredRangeListenerTuple(BatchQuery<Compliancy<Album>> query, String[] startChar,
				int desiredSize, int startIndex, RangeListener<Compliancy<Album>> listener,
				List<Compliancy<Album>> initialBatch) {
			super(query, desiredSize, startIndex, listener, initialBatch);
			this.startChar = startChar;
		}
		@Override
		protected boolean isForThisState(Compliancy<Album> compliancy) {
			return albumNameStartsWithAnyChar(compliancy,startChar);
		}
		@Override
		protected List<Compliancy<Album>> getElementAtIndex(int index) {
			// Same single-element fetch as the state variant, but from the list filtered by start
			// characters.
			return underlyingModel.getAlbumsCompliancy(startChar, index, index);
		}
	}
	
	/**
	 * with start char filter
	 * @param compliancy for album
	 * @param startChar start characters to match the album name against
	 * @return true if the album name starts with any of the given characters
	 */
	private static boolean albumNameStartsWithAnyChar(Compliancy<Album> compliancy, String[] startChar) {
		// The predicate is built from the compliancy and applied to each start character, so any
		// one match is enough; an empty array gives false, and a null array or null entry makes
		// ImmutableList.copyOf throw NullPointerException.
		return Iterables.any(ImmutableList.copyOf(startChar), CompliancyPredicates.albumNameStartsWith(compliancy));
	}
	
	// for listening to changes in filtered both state and start char
	private final class StateAndStartCharFilteredRangeListenerTuple extends FilteredRangeListenerTuple {
		private final String[] startChar;
		private final ComplianceState state;
		private final ComplianceAssessmentIdentification capId;
		
		public StateAndStartCharFilteredRangeListenerTuple(BatchQuery<Compliancy<Album>> query, ComplianceState state,
				ComplianceAssessmentIdentification capId, String[] startChar,
				int desiredSize, int startIndex, RangeListener<Compliancy<Album>> listener,
				List<Compliancy<Album>> initialBatch) {
			super(query, desiredSize, startIndex, listener, initialBatch);
			this.state = state;
			this.startChar = startChar;
			this.capId = capId;
		}
		
		@Override
		protected boolean isForThisState(Compliancy<Album> compliancy) {
			// Both filters must match; the start-char check runs first and short-circuits, so the
			// assessment lookup is skipped for names that do not match.
			return albumNameStartsWithAnyChar(compliancy,startChar) &&
					ComplianceAssessmentIdentifications.find(compliancy.getCompliance(), capId).transform(ComplianceAssessmentFunctions.isState(state)).or(false);
		}
		
		@Override
		protected List<Compliancy<Album>> getElementAtIndex(int index) {
			return underlyingModel.getAlbumsCompliancy(state, capId, startChar, index, index);
		}
	}
	
	// for listening to albums by a single artist
	private final class AlbumsForArtistRangeListenerTuple extends FilteredRangeListenerTuple {
		private final Artist artist;

		public AlbumsForArtistRangeListenerTuple(BatchQuery<Compliancy<Album>> query, Artist artist,
				int desiredSize, int startIndex, RangeListener<Compliancy<Album>> listener,
				List<Compliancy<Album>> initialBatch) {
			super(query, desiredSize, startIndex, listener, initialBatch);
			this.artist = artist;
		}
		@Override
		protected boolean isForThisState(Compliancy<Album> compliancy) {
			// Membership uses Artist.equals, so an artist equal by that method but a different
			// instance still matches.
			return Iterables.contains(compliancy.getElement().getArtists(), artist);
		}
		@Override
		protected List<Compliancy<Album>> getElementAtIndex(int index) {
			return underlyingModel.getAlbumsCompliancy(artist, index, index);
		}
	}
	
	/**
	 * For getting only albums whose names start with one of the given characters
	 */ 
	@Override
	public List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> rangeListener, String[] startChars,
			int from, int until) {

		// Steps run in this order so the batch returned to the caller is the same list the tuple
		// starts from.
		BatchQuery<Compliancy<Album>> batchQuery = new StartCharBatchQuery(startChars);
		
		// from and until are inclusive: from 0, until 9 gives 10 elements; until below from gives
		// zero or a negative size, which is passed on unchecked.
		int desiredSize = (until - from) + 1;

		List<Compliancy<Album>> initialBatch = batchQuery.query(desiredSize, from);
		
		addListener(new StartCharFilteredRangeListenerTuple(batchQuery, startChars, desiredSize, from, rangeListener,initialBatch));
		
		return initialBatch;
	}
	
	/**
	 * For getting only albums in a state with a specific filter
	 */
	@Override
	public List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> rangeListener,
			ComplianceState state, ComplianceAssessmentIdentification capId, String[] startChars, int from, int until) {
		BatchQuery<Compliancy<Album>> batchQuery = new ComplianceStateAndStartCharBatchQuery(state, capId, startChars);
		
		// Same inclusive size as the other overloads, e.g. from 20, until 29 gives 10.
		int desiredSize = (until - from) + 1;
 
		List<Compliancy<Album>> initialBatch = batchQuery.query(desiredSize, from);
		
		addListener(new StateAndStartCharFilteredRangeListenerTuple(batchQuery, state, capId, startChars, desiredSize, from, rangeListener,initialBatch));
		
		return initialBatch;
	}	
	
	/**
	 * For getting only albums for an artist
	 */
	@Override
	public List<Compliancy<Album>> addAlbumsCompliancyListener(
			RangeListener<Compliancy<Album>> rangeListener, Artist artist,
			int from, int until) {

		// Same query, size, batch, register sequence as the other overloads, filtered to albums
		// containing the artist.
		BatchQuery<Compliancy<Album>> batchQuery = new AlbumsForArtistBatchQuery(artist);
		
		int desiredSize = (until - from) + 1;
 
		List<Compliancy<Album>> initialBatch = batchQuery.query(desiredSize, from);
		
		addListener(new AlbumsForArtistRangeListenerTuple(batchQuery, artist, desiredSize, from, rangeListener,initialBatch));
		
		return initialBatch;
	}
	
	/**
	 * For getting only albums in a state with no filter
	 */
	@Override
	public List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> rangeListener,
			ComplianceState state, ComplianceAssessmentIdentification capId, int from, int until) {
		BatchQuery<Compliancy<Album>> batchQuery = new ComplianceStateBatchQuery(state, capId);
		
		int desiredSize = (until - from) + 1;
 
		List<Compliancy<Album>> initialBatch = batchQuery.query(desiredSize, from);
		
		addListener(new StateFilteredRangeListenerTuple(batchQuery, state, capId, desiredSize, from, rangeListener,initialBatch));
		
		return initialBatch;
	}

	@Override
	public void notifyUpdated(Compliancy<Album> compliancy) {
		List<MusicModelCompliancyListener> listeners;
		// The listeners are copied while the lock is held and called after it is released, so a
		// callback can add or remove listeners without a ConcurrentModificationException and
		// without blocking other threads.
		synchronized (compliancyListeners) {
			listeners = ImmutableList.copyOf(compliancyListeners.get(compliancy.getId()));
		}
		for (MusicModelCompliancyListener listener : listeners) {
			listener.compliancyUpdated(compliancy);
		}
		// Runs after the per-id listeners, so they see the change before any range listener does.
		super.notifyUpdated(compliancy);
	}

	private class StartCharBatchQuery extends BatchQuery<Compliancy<Album>> {
		private final String[] startChars;
		/**
		 * Varargs, so callers may pass one or several start characters or an existing array; the
		 * array is kept as given, not copied.
		 */
		private StartCharBatchQuery(String ... chars) {
			startChars = chars;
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
			// Both state and start-char filters are applied by the model in one query over the
			// inclusive index range.
			return underlyingModel.getAlbumsCompliancy(state, capId, startChars, startIndex, endIndex);
		}
	}
	
	private class AlbumsForArtistBatchQuery extends BatchQuery<Compliancy<Album>> {
		private final Artist artist;

		private AlbumsForArtistBatchQuery(Artist artist) {
			super();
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
			// Guarded by the same lock as notifyUpdated and removal; adding an already-present
			// listener and id pair changes nothing.
			compliancyListeners.put(compId, listener);
		}
	}
	
	@Override
	public void removeCompliancyListener(
			final MusicModelCompliancyListener listener) {
		synchronized (compliancyListeners) {
			// Removes the listener from every id it is registered under, matching by equals, by
			// deleting through the multimap's live entries view.
			Iterables.removeIf(compliancyListeners.entries(),new Predicate<Map.Entry<Long,MusicModelCompliancyListener>>() {
				@Override
				public boolean apply(Map.Entry<Long, MusicModelCompliancyListener> input) {
					return input.getValue().equals(listener);
				}
			});
		}
	}
}

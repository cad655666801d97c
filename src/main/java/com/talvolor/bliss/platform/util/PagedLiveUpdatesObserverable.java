/*
 * Supplies the window bookkeeping that PagedLiveUpdates builds on. A RangeListenerTuple holds a
 * sorted list of sort-key and id pairs for one window of a paged source. It turns each incoming
 * update or deletion into added, updated and deleted callbacks on its RangeListener. It either
 * edits the list in place or, when a change lands before the window, re-queries the whole window
 * through its BatchQuery and compares ids. Subclasses supply the key, id, lookup and position
 * tests.
 */
package com.talvolor.bliss.platform.util;

import com.talvolor.util.Option;
import com.talvolor.util.RangeListener;
import com.talvolor.util.Tuple;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class PagedLiveUpdatesObserverable {


	protected abstract class BatchQuery<T> {
		public List<T> query(int desiredSize, int startIndex) {
			// Converts a size into an inclusive end index: startIndex 10 with size 5 asks doQuery
			// for 10 through 14.
			return doQuery(startIndex, startIndex - 1 + desiredSize);
		}

		protected abstract List<T> doQuery(int startIndex,
				int endIndex);
	}

	protected abstract class RangeListenerTuple<T, K extends Comparable<K>, V> implements
			Comparable<RangeListenerTuple<T, K, V>> {
		/**
		 * The window's pairs in ascending key order; addKnown inserts into it and
		 * refreshBatchAndNotifyChanged replaces it wholesale.
		 */
		protected List<Tuple<K, V>> known;
		private final RangeListener<T> listener;
		private final int desiredSize;
		private final int startIndex;
		private final BatchQuery<T> batchQuery;

		
		public RangeListenerTuple(BatchQuery<T> batchQuery, int desiredSize,
				int startIndex, RangeListener<T> listener, List<T> initialBatch) {
			this.batchQuery = batchQuery;
			this.known = elementsToTuples(initialBatch);
			this.desiredSize = desiredSize;
			this.listener = listener;
			this.startIndex = startIndex;
		}

		protected abstract List<Tuple<K, V>> elementsToTuples(List<T> initialBatch);

		@Override
		public int compareTo(
				RangeListenerTuple<T, K, V> o) {
			Option<K> head = head();
			Option<K> compareHead = o.head();
			// Empty windows sort first; once both heads exist both lists are non-empty, so the
			// tail comparison below always has values.
			if(!head.populated() && !compareHead.populated()) return 0;
			if(head.populated() && !compareHead.populated()) return  1;
			if(!head.populated() && compareHead.populated()) return  -1;
			
			int headCompare = head.get().compareTo(compareHead.get());
			if (headCompare < 0)
				return -1;
			else if (headCompare > 0)
				return 1;
			else {
				int tailCompare = tail().get().compareTo(o.tail().get());
				if (tailCompare < 0)
					return -1;
				else if (tailCompare > 0)
					return 1;
				else
					return 0;
			}
		}

		protected Option<K> tail() {
			return known.isEmpty() ? Option.<K>none() : Option.some(known.get(
					known.size() - 1).a);
		}

		protected Option<K> head() {
			return known.isEmpty() ? Option.<K>none() : Option.some(known.get(0).a);
		}

		public void addKnown(T element) {
			known.add(getIndexForInsert(element), newTuple(element));
			listener.added(element);
			// Keeps the window at desiredSize by evicting the last pair; the evicted element is
			// looked up again by id and reported deleted only if found.
			if (known.size() > desiredSize) {
				V toRemoveId = known.remove(known.size() - 1).b;
				T oldElement = getElementById(toRemoveId);
				if (oldElement != null)
					listener.deleted(oldElement);
			}
		}

		protected Tuple<K, V> newTuple(T element) {
			return Tuple.newTuple(sortField(element), identifier(element));
		}

		protected abstract T getElementById(V id);

		protected abstract int getIndexForInsert(T element) ;

		protected abstract K sortField(T element) ;

		protected abstract V identifier(T element);

		public void knownUpdated(T compliancy) {
			listener.updated(compliancy);
		}

		public void knownDeleted(T element) {
			// Removes the pair built from the element's current sort key and id; only a successful
			// removal notifies and refills.
			if (known.remove(newTuple(element))) {
				listener.deleted(element);
				if (known.size() < desiredSize) {
					// The window's last slot: startIndex 20 with size 10 reads index 29, and any
					// element found there goes in through addKnown.
					int index = startIndex + desiredSize - 1;
					List<T> elements = getElementAtIndex(index);
					if(!elements.isEmpty()){
						Iterator<T> iterator = elements.iterator();
						T next = iterator.next();
						addKnown(next);
					}
				}
			}
		}

		protected abstract List<T> getElementAtIndex(int index);

		public void elementUpdated(T element) {
				if (known(element)) {
					knownUpdated(element);
				} else if (belowHead(element)) {
					refreshBatchAndNotifyChanged();
				} else if (aboveTail(element)) {
					// Past the tail the element only fills free space; inside the range it is
					// always inserted and addKnown evicts the last pair on overflow.
					if (known.size() < desiredSize)
						addKnown(element);
				} else {
					addKnown(element);
				}
		}

		public void elementDeleted(T element) {
			if (belowHead(element))
				refreshBatchAndNotifyChanged();
			else if (aboveTail(element))
				return;
			else {
				if (known(element))
					knownDeleted(element);
			}
		}

		protected abstract boolean known(T element);

		protected abstract boolean aboveTail(T element);

		protected abstract boolean belowHead(T element);

		private List<T> refreshBatch() {
			return batchQuery.query(desiredSize, startIndex);
		}

		private void refreshBatchAndNotifyChanged() {
			List<Tuple<K, V>> newKnown = elementsToTuples(refreshBatch());
			// Ids are compared as sets: those only in the new batch are reported added, those only
			// in the old one deleted, and ids in both get no callback even if they moved.
			Set<V> oldIds = ImmutableSet.copyOf(Iterables.transform(known, Tuple.<V>getB()));
			Set<V> newIds = ImmutableSet.copyOf(Iterables.transform(newKnown, Tuple.<V>getB()));
			Sets.SetView<V> toDelete = Sets.difference(oldIds, newIds);
			Sets.SetView<V> toAdd = Sets.difference(newIds, oldIds);
			
			for (V idToAdd : toAdd) {
				listener.added(getElementById(idToAdd));
			}
			for (V idToDelete : toDelete) {
				listener.deleted(getElementById(idToDelete));
			}
			known = newKnown;
		}


		public boolean listenerEquals(RangeListener<T> rangeListener) {
			return listener.equals(rangeListener);
		}
	}
}

/*
 * Keeps a sorted window of desiredSize elements, starting at startIndex, in step with live change
 * events, and tells a RangeListener what entered, changed or left that window. BatchQuery fetches
 * a window by inclusive start and end index. RangeListenerTuple holds the window as (sort key, id)
 * tuples. elementUpdated and elementDeleted route each event by where the element falls against
 * the window's head and tail: either known is edited in place through addKnown and knownDeleted,
 * or the whole window is queried again and the old and new ids are diffed.
 */
package com.talvolor.bliss.platform.util;

import com.talvolor.util.Option;
import com.talvolor.util.RangeListener;
import com.talvolor.util.Tuple;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public abstract class PagedLiveUpdatesObserverable {

	public abstract class BatchQuery<T> {

		protected BatchQuery() {
		}

		public List<T> query(int desiredSize, int startIndex) {
			// The end index is inclusive, so desiredSize 10 at startIndex 20 asks doQuery for 20
			// through 29.
			return doQuery(startIndex, startIndex - 1 + desiredSize);
		}

		protected abstract List<T> doQuery(int startIndex, int endIndex);
	}

	public abstract class RangeListenerTuple<T, K extends Comparable<K>, V> implements Comparable<RangeListenerTuple<T,K,V>> {

		private final RangeListener<T> listener;
		private final int desiredSize;
		private final int startIndex;
		private final BatchQuery<T> batchQuery;
		/**
		 * Kept in window order, with the head first and the tail last; field a of each tuple is
		 * the sort key and b is the id.
		 */
		protected List<Tuple<K, V>> known;

		public RangeListenerTuple(BatchQuery<T> batchQuery, int desiredSize, int startIndex, RangeListener<T> listener, List<T> initialBatch) {
			this.batchQuery = batchQuery;
			this.known = elementsToTuples(initialBatch);
			this.desiredSize = desiredSize;
			this.listener = listener;
			this.startIndex = startIndex;
		}

		protected abstract List<Tuple<K, V>> elementsToTuples(List<T> elements);

		@Override
		public int compareTo(RangeListenerTuple<T, K, V> o) {
			Option<K> head = head();
			Option<K> compareHead = o.head();

			if (!head.populated() && !compareHead.populated()) {
				return 0;
			}

			if (head.populated() && !compareHead.populated()) {
				return 1;
			}

			if (!head.populated() && compareHead.populated()) {
				return -1;
			}


			int headCompare = head.get().compareTo(compareHead.get());
			if (headCompare < 0) {
				return -1;
			} else if (headCompare > 0) {
				return 1;
			}

			int tailCompare = tail().get().compareTo(o.tail().get());

			if (tailCompare < 0) {
				return -1;
			} else if (tailCompare > 0) {
				return 1;
			}

			return 0;
		}

		protected Option<K> tail() {
			return known.isEmpty() ? Option.<K>none() : Option.some(known.get(known.size() - 1).a);
		}

		protected Option<K> head() {
			return known.isEmpty() ? Option.<K>none() : Option.some(known.get(0).a);
		}

		public void addKnown(T element) {
			// Insert first, then trim: with desiredSize 3 and three known, the insert makes four
			// and the last tuple is dropped. The listener hears of the drop only if getElementById
			// still resolves its id.
			known.add(getIndexForInsert(element), newTuple(element));
			listener.added(element);
			if (known.size() > desiredSize) {
				V toRemoveId = known.remove(known.size() - 1).b;
				T oldElement = getElementById(toRemoveId);
				if (oldElement != null) {
					listener.deleted(oldElement);
				}
			}
		}

		protected Tuple<K, V> newTuple(T element) {
			return Tuple.newTuple(sortField(element), identifier(element));
		}

		protected abstract T getElementById(V id);

		protected abstract int getIndexForInsert(T element);

		protected abstract K sortField(T element);

		protected abstract V identifier(T element);

		public void knownUpdated(T compliancy) {
			listener.updated(compliancy);
		}

		public void knownDeleted(T element) {
			// The match is against a tuple built from the element's current sort key and
			// identifier.
			if (known.remove(newTuple(element))) {
				listener.deleted(element);
				if (known.size() < desiredSize) {
					// This is the last slot of the window, for example 20 + 10 - 1 = 29; whatever
					// element now sits there is pulled in to refill it.
					int index = startIndex + desiredSize - 1;
					List<T> elements = getElementAtIndex(index);
					if (!elements.isEmpty()) {
						addKnown(elements.iterator().next());
					}
				}
			}
		}

		protected abstract List<T> getElementAtIndex(int index);

		public void elementUpdated(T element) {
			// A known element only triggers an update. One below the head shifts the whole window,
			// so it is queried again. One above the tail joins only while the window has room;
			// anything else falls inside the window and is inserted.
			if (known(element)) {
				knownUpdated(element);
			} else if (belowHead(element)) {
				refreshBatchAndNotifyChanged();
			} else if (aboveTail(element)) {
				if (known.size() < desiredSize) {
					addKnown(element);
				}
			} else {
				addKnown(element);
			}
		}

		public void elementDeleted(T element) {
			// Deletions above the tail are ignored, since they leave the window unchanged.
			if (belowHead(element)) {
				refreshBatchAndNotifyChanged();
			} else if (!aboveTail(element)) {
				if (known(element)) {
					knownDeleted(element);
				}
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

			// Ids are compared as sets. Added ids are reported before deleted ones, and known is
			// replaced only after both loops.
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

		/**
		 * Compares with the stored listener's equals.
		 */
		public boolean listenerEquals(RangeListener<T> rangeListener) {
			return listener.equals(rangeListener);
		}
	}

}

/*
 * Keeps registered range listeners in step with a paged, sorted model. addListener reads the
 * requested inclusive window from the Pageable and pairs it with the listener in a tuple. The
 * tuple records each element's sort key and id through the adapter. notifyUpdated and
 * notifyRemoved pass every change to each stored tuple, which uses the ordering comparator to
 * place the change before, inside or after its window.
 */
package com.talvolor.bliss.platform.util;

import com.talvolor.util.Option;
import com.talvolor.util.RangeListener;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multiset.Entry;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class PagedLiveUpdates<T,O extends Comparable<O>> extends
		PagedLiveUpdatesObserverable implements LiveUpdates<T,O> {
	private final Pageable<T> pagedModel;
	private final PagedObjectsAdapter<T,O> adapter;
	/**
	 * notifyUpdated, notifyRemoved and removeListener iterate the entry set, so a tuple added
	 * twice is notified once per change, and removing it drops every copy.
	 */
	private final Multiset<RangeListenerTuple<T,O,Long>> allListeners = ConcurrentHashMultiset.create();
	private final Comparator<O> ordering;

	public PagedLiveUpdates(Pageable<T> pagedModel,
			PagedObjectsAdapter<T,O> adapter,Comparator<O> ordering) {
		this.pagedModel = pagedModel;
		this.adapter = adapter;
		this.ordering = ordering;
	}
	

	private class AllBatchQuery extends BatchQuery<T> {
		@Override
		public List<T> doQuery(int startIndex, int endIndex) {
			return pagedModel.get(startIndex, endIndex);
		}
	}
	
	public List<T> addListener(RangeListener<T> rangeListener,
    		int from, int until) {
		BatchQuery<T> batchQuery = new AllBatchQuery();
		// The window is inclusive at both ends: from 5 until 14 gives a size of 10, and
		// BatchQuery.query turns that back into pagedModel.get(5, 14).
		int desiredSize = (until - from + 1);
		List<T> initialBatch = batchQuery.query(desiredSize, from);
		// The tuple keeps this query so it can re-read the same window when a change lands before
		// it.
		RangeListenerTuple<T,O,Long>
	    	newTuple = new RangeListenerTupleImpl(batchQuery,desiredSize,from,rangeListener,initialBatch);
		addListener(newTuple);
		return initialBatch;
	}
	
	protected class RangeListenerTupleImpl extends RangeListenerTuple<T,O,Long>{

		public RangeListenerTupleImpl(BatchQuery<T> batchQuery, int desiredSize,
				int startIndex, RangeListener<T> listener, List<T> initialBatch) {
			super(batchQuery, desiredSize, startIndex, listener, initialBatch);
		}


		@Override
		protected List<Tuple<O, Long>> elementsToTuples(List<T> initialBatch) {
			// The result must be a mutable ArrayList because addKnown inserts into it and
			// knownDeleted removes from it; the adapter runs once per element here rather than
			// lazily.
			return Lists.newArrayList(ImmutableList.copyOf(Lists.transform(initialBatch, new Function<T,Tuple<O,Long>>(){
				@Override
				public Tuple<O, Long> apply(T input) {
					return Tuple.newTuple(sortField(input), adapter.getId(input));
				}
			})));
		}


		/**
		 * Returns the slot after every entry whose sort field is not greater, so equal keys go
		 * behind existing ones. This uses the ordering comparator. An empty
		 * list gives 0.
		 */
		protected int getIndexForInsert(T element) {
			// With known keys 1, 3, 3, 5 and a new key 3, the loop stops at 5 and returns 3, so
			// the element goes after both existing 3s.
			int counter = 0;
			for (Tuple<O,Long> nameAndId : known) {
				if(ordering.compare(nameAndId.a, sortField(element)) > 0)
					return counter;
				else
					counter++;
			}
			return counter;
		}
		
		protected Long identifier(T element){
			return adapter.getId(element);
		}


		protected O sortField(T element) {
			return adapter.getSortField(element);
		}


		@Override
		protected T getElementById(Long toRemoveId) {
			return pagedModel.getForId(toRemoveId);
		}


		@Override
		protected List<T> getElementAtIndex(int index) {
			// knownDeleted treats an empty result as nothing left to refill the window with.
			return pagedModel.get(index,index);
		}


		@Override
		protected boolean belowHead(final T t) {
			// True when the element sorts strictly before the first known key, and also when the
			// window is empty, so any change reaching an empty window forces a full re-query.
			return head().map(new Option.Function<O, Boolean>(){
						@Override
						public Boolean run(O contained) {
							return inRange(contained, new Option.Function<O, Boolean>(){
										@Override
										public Boolean run(O contained) {
											return ordering.compare(contained, sortField(t)) > 0;
										}});
						}}).getOrElse(Boolean.TRUE);
		}


		@Override
		protected boolean aboveTail(final T t) {
			// True when the element sorts strictly after the last known key, and also for an empty
			// window; a key equal to the tail counts as inside the range.
			return tail().map(new Option.Function<O, Boolean>(){
					@Override
					public Boolean run(O contained) {
						return inRange(contained, new Option.Function<O, Boolean>(){
									@Override
									public Boolean run(O contained) {
										return ordering.compare(contained, sortField(t)) < 0;
									}});
					}}).getOrElse(Boolean.TRUE);
		}


		private Boolean inRange(O contained,Option.Function<O,Boolean> func) {
			return func.run(contained);
		}


		@Override
		protected boolean known(final T t) {
			return Iterables.any(known, new Predicate<Tuple<O,Long>>(){
				@Override
				public boolean apply(Tuple<O, Long> input) {
					// Matching is by id alone, so an element whose sort field has changed is still
					// recognised.
					return adapter.getId(t).equals(input.b);
				}
			});
		}


	}

	/**
	 * An update that makes a known element fail isForThisState is handled as its deletion; failing
	 * unknown elements are ignored.
	 */
	protected abstract class FilteredRangeListenerTuple extends RangeListenerTupleImpl {


		public FilteredRangeListenerTuple(BatchQuery<T> query, int desiredSize,
				int startIndex, RangeListener<T> listener, List<T> initialBatch) {
			super(query, desiredSize, startIndex, listener,initialBatch);
		}
		
		@Override
		public void elementUpdated(T element) {
			if(isForThisState(element)){
				super.elementUpdated(element);
			}else if(known(element)){
				knownDeleted(element);
			}
		}


		protected abstract boolean isForThisState(T element) ;

	}

	@Override
	public void notifyUpdated(T t) {
		for (Entry<RangeListenerTuple<T, O,Long>> listenerTupleEntry : allListeners.entrySet()) {
			RangeListenerTuple<T, O,Long> listenerTuple = listenerTupleEntry.getElement();
			listenerTuple.elementUpdated(t);
		}
	}

	@Override
	public void notifyRemoved(T t) {
		for (Entry<RangeListenerTuple<T, O,Long>> listenerTupleEntry : allListeners.entrySet()) {
			RangeListenerTuple<T, O,Long> listenerTuple = listenerTupleEntry.getElement();
			listenerTuple.elementDeleted(t);
		}
	}


	public void removeListener(RangeListener<T> rangeListener) {
		Set<Entry<RangeListenerTuple<T, O,Long>>> entrySet = allListeners.entrySet();
		Iterator<Entry<RangeListenerTuple<T, O,Long>>> iterator = entrySet.iterator();
		while(iterator.hasNext()){
			// Matching uses the listener's equals, and removal through the entry set drops all
			// copies of that tuple.
			if(iterator.next().getElement().listenerEquals(rangeListener)){
				iterator.remove();
			}
		}
	}
	
	public void addListener(RangeListenerTuple<T,O,Long> listenerTuple) {
		allListeners.add(listenerTuple);
	}

	public void clear() {
		allListeners.clear();
	}
}

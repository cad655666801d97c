/*
 * Feeds the activity stream model into the generic PagedLiveUpdates machinery and lets callers
 * register range listeners over a filtered slice of it. The constructor gives the superclass an
 * unfiltered Pageable view of the model, an adapter that uses each activity's id as both identity
 * and sort key, and a highest-id-first ordering. Each addListener variant builds a batch query for
 * one filter and runs it once for the requested range. It then wraps the query, the range and that
 * first batch in a filtered listener tuple, registers the tuple with the superclass and returns
 * the same first batch to the caller.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivitySourceType;
import com.talvolor.bliss.platform.util.Pageable;
import com.talvolor.bliss.platform.util.PagedLiveUpdates;
import com.talvolor.bliss.platform.util.PagedLiveUpdatesObserverable;
import com.talvolor.bliss.platform.util.PagedObjectsAdapter;
import com.talvolor.util.RangeListener;
import com.google.common.collect.Ordering;

import java.util.List;

public class DefaultActivityStreamLiveUpdates extends
		PagedLiveUpdates<Activity, Long> implements
		ActivityStreamLiveUpdates {

	/**
	 * Kept so the non-static inner query and tuple classes can reach the model; the anonymous
	 * Pageable uses the constructor parameter instead.
	 */
	private final ActivityStream model;

	public DefaultActivityStreamLiveUpdates(final ActivityStream model) {
		// Ordering.natural().reverse() sorts ids from highest to lowest, which matches the adapter
		// using the id as the sort field.
		super(
				new Pageable<Activity>() {

					@Override
					public List<Activity> get(int startIndex, int endIndex) {
						return model.getActivities(startIndex, endIndex);
					}

					@Override
					public Activity getForId(Long toRemoveId) {
						return model.getActivityForId(toRemoveId);
					}
				}, new ActivityPagesObjectsAdapter(), Ordering.natural()
						.reverse());
		this.model = model;
	}

	/**
	 * Identity and sort position are the same value here, so two activities compare by id alone.
	 */
	private static final class ActivityPagesObjectsAdapter implements
			PagedObjectsAdapter<Activity, Long> {

		@Override
		public Long getId(Activity element) {
			return element.getId();
		}

		@Override
		public Long getSortField(Activity element) {
			return element.getId();
		}
	}

	@Override
	public List<Activity> addListener(RangeListener<Activity> rangeListener,
			ActivitySourceType source, int from, int until) {
		final PagedLiveUpdatesObserverable.BatchQuery<Activity> batchQuery = new ActivitySourceTypeBatchQuery(
				source);
		// The range is inclusive at both ends: from 0 until 9 gives a size of 10.
		int desiredSize = until - from + 1;
		// The first batch is fetched before registration and is handed both to the tuple and back
		// to the caller, so both start from the same contents.
		List<Activity> initialBatch = batchQuery.query(desiredSize, from);
		ActivitySourceTypeFilteredRangeListenerTuple listenerTuple = new ActivitySourceTypeFilteredRangeListenerTuple(
				batchQuery, source, desiredSize, from, rangeListener,
				initialBatch);
		addListener(listenerTuple);
		return initialBatch;
	}

	private class ActivitySourceTypeBatchQuery extends
			PagedLiveUpdatesObserverable.BatchQuery<Activity> {
		private final ActivitySourceType source;

		public ActivitySourceTypeBatchQuery(ActivitySourceType source) {
			this.source = source;
		}

		@Override
		public List<Activity> doQuery(int startIndex, int endIndex) {
			return model.getActivities(source, startIndex, endIndex);
		}
	}

	private final class ActivitySourceTypeFilteredRangeListenerTuple extends
			PagedLiveUpdates<Activity, Long>.FilteredRangeListenerTuple {
		private final ActivitySourceType source;

		public ActivitySourceTypeFilteredRangeListenerTuple(
				PagedLiveUpdatesObserverable.BatchQuery<Activity> query,
				ActivitySourceType source, int desiredSize, int startIndex,
				RangeListener<Activity> listener, List<Activity> initialBatch) {
			super(query, desiredSize, startIndex, listener, initialBatch);
			this.source = source;
		}

		/**
		 * Decides for each activity whether it belongs to this listener's filtered view by
		 * comparing the activity's target with the source this tuple was built for.
		 */
		@Override
		protected boolean isForThisState(Activity activity) {
			return activity.getTarget().equals(source);
		}

		@Override
		protected List<Activity> getElementAtIndex(int index) {
			return model.getActivities(source, index, index);
		}
	}

	@Override
	public List<Activity> addListenerForCostlyActivies(
			RangeListener<Activity> rangeListener, int from, int until) {
		final PagedLiveUpdatesObserverable.BatchQuery<Activity> batchQuery = new HasCostTypeBatchQuery();
		int desiredSize = until - from + 1;
		List<Activity> initialBatch = batchQuery.query(desiredSize, from);
		HasCostFilteredRangeListenerTuple listenerTuple = new HasCostFilteredRangeListenerTuple(
				batchQuery, desiredSize, from, rangeListener, initialBatch);
		addListener(listenerTuple);
		return initialBatch;
	}

	private class HasCostTypeBatchQuery extends
			PagedLiveUpdatesObserverable.BatchQuery<Activity> {

		@Override
		public List<Activity> doQuery(int startIndex, int endIndex) {
			return model.getActivitiesWithCost(startIndex, endIndex);
		}
	}

	private final class HasCostFilteredRangeListenerTuple extends
	PagedLiveUpdates<Activity, Long>.FilteredRangeListenerTuple {

		public HasCostFilteredRangeListenerTuple(
				PagedLiveUpdatesObserverable.BatchQuery<Activity> query,
				int desiredSize, int startIndex,
				RangeListener<Activity> listener, List<Activity> initialBatch) {
			super(query, desiredSize, startIndex, listener, initialBatch);
		}

		/**
		 * Only compliance activities qualify, and a cost of 0 counts: an execution costing 0 is
		 * included, one costing -1 is not, and any other activity type is excluded.
		 */
		@Override
		protected boolean isForThisState(Activity activity) {
			if (activity instanceof ComplianceActivity) {
				ComplianceActivity compActivity = (ComplianceActivity) activity;
				return compActivity.getExecution().getCost() >= 0;
			}
			return false;
		}

		@Override
		protected List<Activity> getElementAtIndex(int index) {
			return model.getActivitiesWithCost(index, index);
		}
	}

}

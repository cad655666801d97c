/*
 * Holds activities in a TreeMap keyed by id, so iteration runs from lowest to highest id, and
 * serves them as an ActivityStream. Ranged queries return newest first, while counts and lookups
 * read the map directly. Live updates and cost queries throw UnsupportedOperationException, and
 * the lifecycle hooks do nothing.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityBuilder;
import com.talvolor.bliss.platform.activity.ActivitySourceType;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class InMemoryActivityStream implements ActivityStream {
	
	private final Map<Long, Activity> activities = Maps.newTreeMap();

	@Override
	public Activity newActivity(ActivityBuilder activityBuilder) {
		Activity activity = activityBuilder.build();
		activities.put(activity.getId(), activity);
		// Adding an eleventh entry evicts the lowest id, which is the first key in the sorted map,
		// so newActivity keeps the ten highest ids; update does not trim.
		if (activities.size() > 10) {
			activities.remove(activities.keySet().iterator().next());
		}
		return activity;
	}
	
    @Override
    public void update(Activity activity) {
        activities.put(activity.getId(), activity);
    }

	@Override
	public List<Activity> getActivities() {
		return ImmutableList.copyOf(activities.values());
	}
	
	@Override
	public List<Activity> getActivities(int count) {
		List<Activity> activities = getActivities();
		// Returns the last count entries in ascending id order: with 10 stored and count 3,
		// fromIndex is 7, giving positions 7 to 9.
		int fromIndex = (activities.size() > count) ? activities.size() - count : 0;
		return activities.subList(fromIndex, activities.size());
	}
	
	@Override
	public long size() {
		return activities.size();
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void interruptBegin() {
	}

	@Override
	public void interruptEnd() {		
	}

	@Override
	public List<Activity> getActivities(int start, int end) {
		return getActivities(start, end, activities.values());
	}

	@Override
	public Activity getActivityForId(Long toRemoveId) {
		return activities.get(toRemoveId);
	}

	@Override
	public ActivityStreamLiveUpdates getLiveUpdates() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Activity> getActivities(ActivitySourceType source, int start,
			int end) {
		return getActivities(start, end, Iterables.filter(activities.values(), ActivityPredicates.sourceType(source)));
	}

	private List<Activity> getActivities(int start, int end,
			Iterable<Activity> source) {
		// Reversing puts the highest id first; end is inclusive and clipped to the size, so ids 1
		// to 5 with start 0 and end 2 give 5, 4, 3, and a start beyond the size makes subList
		// throw.
		List<Activity> reversed = ImmutableList.copyOf(source).reverse();
		return reversed.subList(start, Math.min(reversed.size(), end + 1));
	}

	@Override
	public long size(ActivitySourceType source) {
		return Collections2.filter(activities.values(), ActivityPredicates.sourceType(source)).size();
	}

	@Override
	public List<Activity> getActivitiesWithCost(int start, int end) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	@Override
	public long sizeOfCostlyActivities() {
		throw new UnsupportedOperationException("not implemented yet");
	}

}

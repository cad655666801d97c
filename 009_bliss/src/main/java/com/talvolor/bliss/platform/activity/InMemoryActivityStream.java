/*
 * Keeps recently built activities in an in-memory list capped at ten, dropping the oldest first.
 * Update, shutdown and interrupt calls have no effect, and adding or removing range listeners
 * throws UnsupportedOperationException.
 */
package com.talvolor.bliss.platform.activity;

import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.activity.model.ActivityBuilder;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.util.RangeListener;
import com.google.common.collect.Lists;

import java.util.List;

class InMemoryActivityStream implements ActivityStream {

	private final List<Activity> activities = Lists.newArrayList();
	
	@Override
	public Activity newActivity(ActivityBuilder activityBuilder) {
		Activity activity = activityBuilder.build();
		// The new activity is appended as newest; with ten already held, adding an eleventh
		// removes index 0, so the size stays at ten.
		activities.add(activity);
		
		//Crop the list to 10 items
		if(activities.size() > 10)
			activities.remove(0);
		return activity;
	}

	@Override
	public void interruptBegin() {
	
	}

	/**
	 * Returns the internal list itself, so changes made through it change the stream.
	 */
	public List<Activity> getActivities() {
		return activities;
	}

	/**
	 * Takes the newest count entries as a view of the list: with 7 held and count 3, fromIndex is
	 * 4, giving the last three; a count of 7 or more returns all of them.
	 */
	public List<Activity> getActivities(int count) {
		List<Activity> all = getActivities();
		int fromIndex = all.size() > count ? all.size()-count: 0;
		return all.subList(fromIndex, all.size());
	}

	public List<Activity> addActivityListener(
			RangeListener<Activity> listener, int from, int until) {
		throw new UnsupportedOperationException();
	}

	public void removeActivityListener(RangeListener<Activity> rangeListener) {
		throw new UnsupportedOperationException();
	}

	public long size() {
		return activities.size();
	}

	/**
	 * Calls from RootActivity reach these update methods and change nothing; the list keeps the
	 * objects returned by the builder.
	 */
	@Override
	public void update(long id, Activity wrapped) {
	}

	@Override
	public void update(long id, Activity notified, Activity stored,
			long oldTimestamp) {
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void interruptEnd() {
	}



}

/*
 * Activity stream that stores nothing. newActivity builds the activity and returns it without
 * adding it. Every query returns an empty immutable list or zero, and getActivityForId returns
 * null. Update, shutdown and the interrupt calls do nothing.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityBuilder;
import com.talvolor.bliss.platform.activity.ActivitySourceType;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Activity stream that keeps nothing: new activities are built and dropped.
 */
public class NullActivityStream implements ActivityStream {

    /**
     * Shared instance; the class holds no state of its own.
     */
    public static final NullActivityStream INSTANCE = new NullActivityStream();

    @Override
    public Activity newActivity(ActivityBuilder activityBuilder) {
        // The built activity still reaches the caller, yet size and the list methods go on
        // reporting zero and empty afterwards.
        return activityBuilder.build();
    }

    @Override
    public void update(Activity activity) {
        // no-op
    }

    @Override
    public List<Activity> getActivities() {
        return ImmutableList.of();
    }

    @Override
    public List<Activity> getActivities(int count) {
        return ImmutableList.of();
    }

    @Override
    public List<Activity> getActivities(int start, int end) {
        return ImmutableList.of();
    }

    @Override
    public List<Activity> getActivities(ActivitySourceType source, int start, int end) {
        return ImmutableList.of();
    }

    @Override
    public List<Activity> getActivitiesWithCost(int start, int end) {
        return ImmutableList.of();
    }

    @Override
    public Activity getActivityForId(Long id) {
        return null;
    }

    @Override
    public long size() {
        return 0;
    }

    @Override
    public long size(ActivitySourceType source) {
        return 0;
    }

    @Override
    public long sizeOfCostlyActivities() {
        return 0;
    }

    @Override
    public ActivityStreamLiveUpdates getLiveUpdates() {
        // Each call makes a new DefaultActivityStreamLiveUpdates over this stream rather than
        // returning a shared one.
        return new DefaultActivityStreamLiveUpdates(this);
    }

    @Override
    public void shutdown() {
        // no-op
    }

    @Override
    public void interruptBegin() {
        // no-op
    }

    @Override
    public void interruptEnd() {
        // no-op
    }
}

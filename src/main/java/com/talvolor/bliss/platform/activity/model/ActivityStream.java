package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityBuilder;
import com.talvolor.bliss.platform.activity.ActivitySourceType;

import java.util.List;

/**
 * What the program did and is doing (scans, assessments, fixes, failures), newest last.
 */
public interface ActivityStream {

    /**
     * Builds the activity and adds it to the stream.
     */
    Activity newActivity(ActivityBuilder activityBuilder);

    /**
     * Stores the current state of an activity of this stream.
     */
    void update(Activity activity);

    List<Activity> getActivities();

    /**
     * The latest count activities.
     */
    List<Activity> getActivities(int count);

    /**
     * The activities from index start to end inclusive, newest first.
     */
    List<Activity> getActivities(int start, int end);

    List<Activity> getActivities(ActivitySourceType source, int start, int end);

    List<Activity> getActivitiesWithCost(int start, int end);

    Activity getActivityForId(Long id);

    long size();

    long size(ActivitySourceType source);

    long sizeOfCostlyActivities();

    ActivityStreamLiveUpdates getLiveUpdates();

    void shutdown();

    void interruptBegin();

    void interruptEnd();
}

package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivitySourceType;
import com.talvolor.bliss.platform.util.LiveUpdates;
import com.talvolor.util.RangeListener;

import java.util.List;

/**
 * Tells listeners of the activities in a range of an activity stream as they change.
 */
public interface ActivityStreamLiveUpdates extends LiveUpdates<Activity, Long> {

    /**
     * As addListener, counting only activities from the given source type.
     */
    List<Activity> addListener(RangeListener<Activity> rangeListener, ActivitySourceType source, int from, int until);

    /**
     * As addListener, counting only activities that carry a cost.
     */
    List<Activity> addListenerForCostlyActivies(RangeListener<Activity> rangeListener, int from, int until);
}

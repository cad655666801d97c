/*
 * Guava predicates for filtering activities. IN_PROGRESS picks long-running activities whose
 * progress is anything but COMPLETED. The id and sourceType factories build predicates that
 * compare an activity's id, or its target's source type, with a fixed value.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivitySourceType;
import com.google.common.base.Predicate;

/**
 * Predicates over activities.
 */
public class ActivityPredicates {

    private ActivityPredicates() {
    }

    /**
     * Activities not yet completed.
     */
    public static final Predicate<LongRunningActivity> IN_PROGRESS = new Predicate<LongRunningActivity>() {
        @Override
        public boolean apply(LongRunningActivity input) {
            return input.getProgress() != ComplianceProgress.COMPLETED;
        }
    };

    public static Predicate<Activity> id(final Long id) {
        return new Predicate<Activity>() {
            @Override
            public boolean apply(Activity input) {
                // Equals is called on the activity's own id, so an activity with a null id throws,
                // while a null argument simply never matches.
                return input.getId().equals(id);
            }
        };
    }

    public static Predicate<Activity> sourceType(final ActivitySourceType type) {
        return new Predicate<Activity>() {
            @Override
            public boolean apply(Activity input) {
                return type.equals(input.getTarget().getType());
            }
        };
    }
}

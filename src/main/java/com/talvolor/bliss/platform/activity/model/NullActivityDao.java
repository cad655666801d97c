/*
 * Wraps one activity and answers every DAO call without storing anything. Setters, commit and
 * child notifications return this unchanged, getRoot returns the DAO itself, and new logs are
 * NullActivityLog.INSTANCE.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityBuilder;
import com.talvolor.bliss.platform.activity.ActivityLog;

import java.util.Date;

/**
 * DAO whose changes have no effect: the activity stays as given and nothing is stored.
 */
public class NullActivityDao<T extends Activity> implements ActivityDao<T> {

    private final T activity;

    public NullActivityDao(T activity) {
        this.activity = activity;
    }

    @Override
    public T getActivity() {
        return activity;
    }

    @Override
    public ActivityDao<T> commit() {
        return this;
    }

    @Override
    public <U extends Activity> ActivityDaoParentAndChild<? extends ActivityDao<T>, ? extends ActivityDao<U>> newChildActivity(
            ActivityBuilder<U> builder) {
        // The child is built straight from the builder and wrapped in its own NullActivityDao, so
        // a tree of activities created this way is never recorded anywhere.
        return new ActivityDaoParentAndChild<ActivityDao<T>, ActivityDao<U>>(this, new NullActivityDao<U>(builder.build()));
    }

    @Override
    public ActivityDao<T> setLastUpdatedTimestamp(Date timestamp) {
        // The timestamp here and the title below are ignored, so getActivity keeps returning the
        // activity exactly as passed to the constructor.
        return this;
    }

    @Override
    public ActivityDao<T> setTitle(String title) {
        return this;
    }

    @Override
    public <U extends Activity> ActivityDao<T> notifyChildChanged(U child) {
        return this;
    }

    @Override
    public ActivityDao<?> getRoot() {
        return this;
    }

    @Override
    public ActivityLog newActivityLog() {
        return NullActivityLog.INSTANCE;
    }
}

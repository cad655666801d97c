package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityBuilder;
import com.talvolor.bliss.platform.activity.ActivityLog;

import java.io.IOException;
import java.util.Date;

/**
 * Changes an activity of a stream. Activities are immutable: each change returns a DAO of the
 * changed activity, and commit stores it in the stream.
 */
public interface ActivityDao<T extends Activity> {

    T getActivity();

    ActivityDao<T> commit() throws IOException;

    <U extends Activity> ActivityDaoParentAndChild<? extends ActivityDao<T>, ? extends ActivityDao<U>> newChildActivity(
            ActivityBuilder<U> builder);

    ActivityDao<T> setLastUpdatedTimestamp(Date timestamp);

    ActivityDao<T> setTitle(String title);

    /**
     * This DAO with the changed child in place of the child with its id.
     */
    <U extends Activity> ActivityDao<T> notifyChildChanged(U child);

    /**
     * The DAO of the activity at the root of this one's parents.
     */
    ActivityDao<?> getRoot();

    /**
     * A log whose entries become child activities of this one.
     */
    ActivityLog newActivityLog();
}

/*
 * Wraps a top-level activity held by JdbmActivityStream. create stores a new activity and adds it
 * to the chronological index, commits, and only then notifies listeners; wrap just wraps a record
 * that was read back. commit and touch stamp the current time, re-save the wrapped activity, move
 * its id in the index from the old timestamp to the new one, commit, and notify listeners, all
 * while holding the stream's lock. Children created from it point back here and commit by touching
 * this root.
 */
package com.talvolor.bliss.platform.activity.jdbm;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.activity.model.Activity;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Only needed on the top level activity so that we know to update the tree with it
 */
public class JdbmRootActivity extends ActivityWrapper<Album> {
    private static final Logger LOG = Logger.getLogger(JdbmRootActivity.class);
    private JdbmActivityStream activityStream;

    public JdbmRootActivity(JdbmActivityStream jdbmActivityStream, Activity activity) {
        super(activity);
        this.activityStream = jdbmActivityStream;
    }

    /**
     * Locks the stream instance, the same monitor its synchronized methods use, so readers never
     * see the record without its index entry. Listeners are notified after the lock is released.
     */
    public static Activity create(JdbmActivityStream jdbmActivityStream, Activity activity) {
        try {
            synchronized (jdbmActivityStream) {
                jdbmActivityStream.getActivity().put(activity.getId(), activity);
                jdbmActivityStream.updateChronologicalIndex(activity);
                jdbmActivityStream.commit();
            }

            if (LOG.isDebugEnabled()) LOG.debug("Added activity: " + activity.getTitle());
        } catch (IOException e) {
            throw new RuntimeException("Failed to insert activity " + activity +" in the JDBM store", e);
        }
        JdbmRootActivity jdbmActivity = new JdbmRootActivity(jdbmActivityStream, activity);
        jdbmActivityStream.notifyActivityAdded(jdbmActivity);
        return jdbmActivity;
    }

    /**
     * Performs no writes and sends no notifications. It is used for records loaded from the store.
     */
    public static Activity wrap(JdbmActivityStream jdbmActivityStream, Activity activity) {
        return new JdbmRootActivity(jdbmActivityStream, activity);
    }

    @Override
    public Activity newChildActivity() {
        Activity childActivity = super.newChildActivity();
        return new JdbmChildActivity(this, childActivity);
    }

    @Override
    public void setEndState(ComplianceState state) {
        super.setEndState(state);
    }

    @Override
    public void setProgress(ComplianceProgress progress) {
        super.setProgress(progress);
    }

    /**
     * The put overwrites the stored record under the same id.
     */
    private void resave() throws IOException {
        synchronized (activityStream) {
            activityStream.getActivity().put(getId(), getWrapped());
        }
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }


    /**
     * The old timestamp must be read before it is replaced, because it is the index key the id is
     * removed from. For example, moving from 1000 to 5000 takes the id out of key 1000 and appends
     * it to key 5000.
     */
    void touch() {
        long oldTimestamp = getLastUpdatedTimestamp().getTime();
        setLastUpdatedTimestamp(new Date());
        update(oldTimestamp);
    }

    /**
     * Listeners are notified after the commit and while the stream lock is still held. Any
     * IOException becomes a RuntimeException.
     */
    private void update(long oldTimestamp) {
        try {
            resave();
            synchronized (activityStream) {
                // The index change is written before this commit, so it is persisted with the
                // activity.
                activityStream.updateChronologicalIndex(getWrapped(), oldTimestamp);
                activityStream.commit();
                activityStream.notifyActivityUpdated(this);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to write update to " + getTitle() + " when setting end state", e);
        }

    }

    /**
     * Every commit refreshes the timestamp, so a committed activity moves to the newest end of the
     * index.
     */
    @Override
    public void commit() {
        touch();
    }

}

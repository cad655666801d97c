/*
 * Wraps a nested activity so that calling commit on it, or on any child it creates, touches the
 * root activity, which then re-saves, re-indexes and notifies on behalf of the whole tree.
 */
package com.talvolor.bliss.platform.activity.jdbm;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.platform.activity.model.Activity;

class JdbmChildActivity extends ActivityWrapper<Album> {
    private final JdbmRootActivity parentActivity;

    public JdbmChildActivity(JdbmRootActivity jdbmActivity, Activity childActivity) {
        super(childActivity);
        this.parentActivity = jdbmActivity;
    }

    @Override
    public Activity newChildActivity() {
        Activity childActivity = super.newChildActivity();
        return new JdbmChildActivity(parentActivity, childActivity);
    }

    @Override
    public void commit() {
        parentActivity.touch();
    }
}

/*
 * Adapts a DAO to the log interface: each non-debug entry adds a text child activity and replaces
 * the held DAO with the returned parent DAO, because DAOs are immutable. flush then commits the
 * latest DAO.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityLog;

import java.io.IOException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Each entry at INFO level or above becomes a child activity of the DAO's activity; flush commits
 * them to the stream.
 */
class ActivityDaoBackedActivityLog implements ActivityLog {

    private static final Logger LOG = Logger.getLogger(ActivityDaoBackedActivityLog.class);

    private ActivityDao<? extends Activity> dao;

    ActivityDaoBackedActivityLog(ActivityDao<? extends Activity> dao) {
        this.dao = dao;
    }

    @Override
    public synchronized void log(Level level, String msg) {
        if (level == Level.DEBUG) {
            return;
        }
        // Reassigned under the lock, so entries from many threads all chain onto the latest DAO.
        dao = dao.newChildActivity(ActivityBuilders.textActivity(msg)).parent();
    }

    @Override
    public void log(Level level, String msg, Throwable t) {
        // The throwable's message is appended, and the locked overload drops DEBUG entries as
        // before.
        log(level, msg + ": " + ExceptionUtils.getMessage(t));
    }

    @Override
    public synchronized void flush() {
        try {
            dao = dao.commit();
        } catch (IOException e) {
            // On failure the previous DAO is kept, so a later flush can commit it again.
            LOG.warn("Failed to commit activity log of " + dao.getActivity(), e);
        }
    }
}

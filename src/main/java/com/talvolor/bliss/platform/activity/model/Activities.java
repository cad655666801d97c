package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.activity.Activity;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Operations on activities and their DAOs.
 */
public class Activities {

    private static final Logger LOG = Logger.getLogger(Activities.class);

    private Activities() {
    }

    /**
     * Stores the current state of the activity in the stream.
     */
    public static void commit(ActivityStream stream, Activity activity) {
        stream.update(activity);
    }

    /**
     * Commits the DAO's activity; a failure is logged and the DAO returned as it was.
     */
    @SuppressWarnings("unchecked")
    public static <D extends ActivityDao<?>> D commitQuietly(D dao) {
        try {
            return (D) dao.commit();
        } catch (IOException e) {
            LOG.warn("Failed to commit activity " + dao.getActivity(), e);
            return dao;
        }
    }

    /**
     * The activity completed with the given title and end state.
     */
    public static <T extends ComplianceActivity> ComplianceActivityDao<T> completed(ComplianceActivityDao<T> dao,
            String title, ComplianceState endState) {
        return dao.setTitle(title).setProgress(ComplianceProgress.COMPLETED).setEndState(endState);
    }

    /**
     * The activity completed with the given title, and the end state and execution of the record.
     */
    public static <T extends ComplianceActivity> ComplianceActivityDao<T> completed(ComplianceActivityDao<T> dao,
            String title, ComplianceExecution executionRecord) {
        return completed(dao, title, executionRecord.getCompliance().getState()).setExecution(executionRecord);
    }

    /**
     * A builder of a new activity, stored in the stream, to record a response's execution under.
     */
    public static ComplianceActivityBuilder<ComplianceActivity> rootActivity(ActivityStream stream) {
        ComplianceActivity activity = (ComplianceActivity) stream.newActivity(ActivityBuilders.complianceTextActivity(""));
        return ActivityBuilders.ofInstanceCompliance(activity);
    }
}

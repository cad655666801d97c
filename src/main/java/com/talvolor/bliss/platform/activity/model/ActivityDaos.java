package com.talvolor.bliss.platform.activity.model;

/**
 * Factories of activity DAOs.
 */
public class ActivityDaos {

    private ActivityDaos() {
    }

    /**
     * Adds the built activity to the stream and returns its DAO.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ComplianceActivity> ComplianceActivityDao<T> createRootComplianceActivity(
            ActivityStream stream, ComplianceActivityBuilder<T> builder) {
        T activity = (T) stream.newActivity(builder);
        return new ComplianceActivityDaoImpl<T>(stream, activity, builder);
    }

    /**
     * The DAO of the activity the builder builds, in the stream; the activity is stored on commit.
     */
    public static <T extends ComplianceActivity> ComplianceActivityDao<T> newComplianceActivityDao(ActivityStream stream,
            ComplianceActivityBuilder<T> builder) {
        return new ComplianceActivityDaoImpl<T>(stream, builder.build(), builder);
    }

    /**
     * The DAO of an activity of the stream.
     */
    public static <T extends ComplianceActivity> ComplianceActivityDao<T> newComplianceActivityDao(ActivityStream stream,
            T activity) {
        return newComplianceActivityDao(stream, ActivityBuilders.ofInstanceCompliance(activity));
    }

    /**
     * The DAO of a child activity of the parent DAO's activity.
     */
    public static <T extends ComplianceActivity> ComplianceActivityDao<T> newChildComplianceActivityDao(T child,
            ComplianceActivityDao<?> parent) {
        return new DescendentComplianceActivityDaoImpl<T>(parent, child, ActivityBuilders.ofInstanceCompliance(child));
    }
}

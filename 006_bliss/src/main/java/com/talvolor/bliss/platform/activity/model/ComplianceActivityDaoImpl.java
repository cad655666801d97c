/*
 * Top-level compliance-activity DAO built on an ActivityStream; it supplies the mixin's derive()
 * hook by deriving a fresh builder from the current root activity.
 */
package com.talvolor.bliss.platform.activity.model;

public class ComplianceActivityDaoImpl<T extends ComplianceActivity, B extends ComplianceActivityBuilder<T, B>> extends ActivityStreamUpdatingActivityDao<T, ComplianceActivityDaoImpl<T, B>, B> implements ComplianceActivityDao<T, ComplianceActivityDaoImpl<T, B>>, ComplianceActivityDaoMixin<T, ComplianceActivityDaoImpl<T, B>,B> {

    public ComplianceActivityDaoImpl(ActivityStream activityStream) {
        super(activityStream);
    }

    @Override
    public B derive() {
        return builder.derive(rootActivity);
    }
}

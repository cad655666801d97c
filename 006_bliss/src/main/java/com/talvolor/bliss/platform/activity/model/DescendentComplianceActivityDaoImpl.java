/*
 * DAO for a compliance activity nested under an ancestor DAO, which it holds as wrapped. Every
 * rebuilt activity is also passed up through wrapped.notifyChildChanged, so the ancestor's tree
 * holds the latest version.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.google.collections.Functions;
import com.google.common.collect.Lists;

import java.util.List;

public class DescendentComplianceActivityDaoImpl<T extends ComplianceActivity, B extends ComplianceActivityBuilder<T, B>, ANCESTOR_TYPE extends ActivityDao<? extends Activity, ANCESTOR_TYPE>> extends AbstractDescendentActivityDaoImpl<T, B, DescendentComplianceActivityDaoImpl<T, B, ANCESTOR_TYPE>, ANCESTOR_TYPE> implements ComplianceActivityDao<T, DescendentComplianceActivityDaoImpl<T, B, ANCESTOR_TYPE>>, ComplianceActivityDaoMixin<T, DescendentComplianceActivityDaoImpl<T, B, ANCESTOR_TYPE>, B> {

    public DescendentComplianceActivityDaoImpl(ANCESTOR_TYPE wrapped) {
        super(wrapped);
    }

    @Override
    public DescendentComplianceActivityDaoImpl<T, B, ANCESTOR_TYPE> createNewWithBuilder(B newBuilder) {
        T newActivity = newBuilder.build();
        // Unlike notifyChildChanged, this returns a new DAO that wraps the ancestor's result and
        // leaves this instance's fields unchanged.
        DescendentComplianceActivityDaoImpl<T, B, ANCESTOR_TYPE> updated = new DescendentComplianceActivityDaoImpl<>(wrapped.notifyChildChanged(newActivity));
        updated.builder = newBuilder;
        updated.rootActivity = newActivity;
        return updated;
    }

    @Override
    public <U extends Activity> DescendentComplianceActivityDaoImpl<T, B, ANCESTOR_TYPE> notifyChildChanged(final U childChanged) {
        // Replaces the child with the matching id in a lazy view of the children, rebuilds this
        // activity, then pushes it upward and stores it on this same instance.
        List<Activity> newChildren = Lists.transform(rootActivity.getChildren(), Functions.overwriteWith(ActivityPredicates.id(childChanged.getId()), childChanged));
        T newActivity = ((B) builder.derive(rootActivity).withChildren(newChildren)).build();
        // The ancestor DAO returned by its own notifyChildChanged becomes the new wrapped DAO.
        this.setWrapped(wrapped.notifyChildChanged(newActivity));
        this.rootActivity = newActivity;
        return getThis();
    }

    @Override
    public B derive() {
        return builder.derive(rootActivity);
    }
}

/*
 * Keeps the current root activity and its builder, and applies each change by deriving a new
 * activity from that builder and storing it in place of the old one. Child DAOs are created with
 * this DAO as their ancestor, and a changed child is folded back into the root's children list
 * through notifyChildChanged.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityBuilder;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.google.collections.Functions;
import com.talvolor.lang.Self;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

abstract class AbstractActivityDao<T extends Activity, D extends AbstractActivityDao<T, D, B>, B extends ActivityBuilder<T, B>> implements ActivityDao<T, D>, Self<D> {

    protected T rootActivity;
    protected ActivityBuilder<T, B> builder;

    @Override
    public T getActivity() {
        return rootActivity;
    }

    @Override
    public <U extends Activity, B2 extends ActivityBuilder<U, B2>> ActivityDaoParentAndChild<D, ?> newChildActivity(final B2 builder) {
        // The child's builder is kept on the child DAO so its later updates derive from it; this
        // DAO's children are then refreshed with the new child before both DAOs are returned.
        U newChildActivity = rootActivity.newChildActivity(builder);
        DescendentActivityDaoImpl<U, B2, D> newChildDao = new DescendentActivityDaoImpl<>(this.getThis());
        newChildDao.rootActivity = newChildActivity;
        newChildDao.builder = builder;
        return new ActivityDaoParentAndChild<>(notifyChildChanged(newChildActivity), newChildDao);
    }

    @Override
    public <U extends Activity> D notifyChildChanged(final U childChanged) {
        // Lists.transform gives a lazy view in which each child passes through overwriteWith,
        // keyed on the changed child's id.
        List<Activity> newChildren = Lists.transform(rootActivity.getChildren(), Functions.overwriteWith(ActivityPredicates.id(childChanged.getId()), childChanged));
        T newActivity = builder.derive(rootActivity).withChildren(newChildren).build();
        this.rootActivity = newActivity;
        return getThis();
    }

    public D createNewWithBuilder(B newBuilder) {
        T newActivity = newBuilder.build();
        this.rootActivity = newActivity;
        // Storing the builder too means later setters derive from the builder that made the
        // current activity.
        this.builder = newBuilder;
        return getThis();
    }

    @Override
    public D setLastUpdatedTimestamp(Date timestamp) {
        return createNewWithBuilder(builder.derive(rootActivity).withTimestamp(timestamp));
    }

    @Override
    public D setTitle(String msg) {
        return createNewWithBuilder(builder.derive(rootActivity).withTitle(msg));
    }

    @Override
    public ActivityLog newActivityLog() {
        return new ActivityDaoBackedActivityLog<>(this);
    }
}

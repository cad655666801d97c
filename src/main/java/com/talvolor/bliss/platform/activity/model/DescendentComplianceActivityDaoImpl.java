/*
 * Edits one compliance activity inside a tree of activities without mutating anything. Every
 * setter derives a new activity from the builder and passes it to the parent DAO's
 * notifyChildChanged, so the parent rebuilds itself with the new child, and that repeats through
 * each wrapped DAO up to the root. The result is a new DAO holding the new activity and the
 * rebuilt parent, while this instance keeps the old state. Children created through it get their
 * own descendant DAO whose wrapped parent is this instance, and commit delegates to the parent
 * chain before rewrapping the unchanged activity.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityBuilder;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.google.collections.Functions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Allows direct modifications to only the deepest descendant. All the way up
 * the hierarchy - the hierarchy object graph is replaced. If two instances fork
 * from a common instance and then both try to commit, there is a risk data is
 * lost. Unfortunately this is not enforceable and it is up to the client to
 * handle this (e.g. with timestamps)
 */
/* package */class DescendentComplianceActivityDaoImpl<T extends ComplianceActivity> implements ComplianceActivityDao<T> {

	/**
	 * Parent DAO; every change and every commit is forwarded to it.
	 */
	private final ComplianceActivityDao<? extends Activity> wrapped;
	private final T activity;
	/**
	 * Builder the activity came from; derive(activity) starts each edit from the current values.
	 */
	private final ComplianceActivityBuilder<T> builder;

	public DescendentComplianceActivityDaoImpl(
			ComplianceActivityDao<? extends Activity> wrapped, T build,
			ComplianceActivityBuilder<T> builder) {
		this.wrapped = wrapped;
		this.activity = build;
		this.builder = builder;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getActivity() {
		return (T) activity;
	}

	@Override
	public DescendentComplianceActivityDaoImpl<T> commit() throws IOException {
		// Committing goes through the parent chain; the activity itself is kept as is and wrapped
		// around the committed parent.
		final ComplianceActivityDao<? extends Activity> commitedParent = wrapped.commit();
		return new DescendentComplianceActivityDaoImpl<T>(commitedParent, activity, builder);
	}

	@Override
	public <U extends Activity> ComplianceActivityDaoParentAndChild<? extends ComplianceActivityDao<T>, ? extends ActivityDao<U>> newChildActivity(
			ActivityBuilder<U> builder) {
		// The new child's DAO wraps this instance, while the parent half of the returned pair is
		// the DAO produced by notifyChildChanged for that child.
		final U newChildActivity = activity.newChildActivity(builder);
		DescendentActivityDaoImpl<U> newChildDao = new DescendentActivityDaoImpl<U>(
				this, newChildActivity, builder);
		return new ComplianceActivityDaoParentAndChild<ComplianceActivityDao<T>, ActivityDao<U>>(
				notifyChildChanged(newChildActivity), newChildDao);
	}

	/**
	 * Same flow as newChildActivity, but the child gets a compliance DAO so the compliance setters
	 * are available on it.
	 */
	@Override
	public <U extends ComplianceActivity>
	ComplianceActivityDaoParentAndChild<? extends ComplianceActivityDao<T>, ? extends ComplianceActivityDao<U>>
		newComplianceChildActivity(ComplianceActivityBuilder<U> builder) {
		final U newChildActivity = activity.newChildActivity(builder);
		DescendentComplianceActivityDaoImpl<U> newChildDao = new DescendentComplianceActivityDaoImpl<U>(
				this, newChildActivity, builder);
		return new ComplianceActivityDaoParentAndChild<ComplianceActivityDao<T>, ComplianceActivityDao<U>>(
				notifyChildChanged(newChildActivity), newChildDao);
	}

	/**
	 * The new DAO keeps newBuilder, so a later edit derives from the builder that produced the
	 * current activity.
	 */
	private <U extends ComplianceActivity> DescendentComplianceActivityDaoImpl<U> createNewWithBuilder(
			ComplianceActivityBuilder<U> newBuilder) {
		U newActivity = newBuilder.build();
		return new DescendentComplianceActivityDaoImpl<U>(wrapped.notifyChildChanged(newActivity), newActivity,
				newBuilder);
	}

	@Override
	public <U extends Activity> ComplianceActivityDao<T>
	notifyChildChanged(U childChanged) {
		// Lists.transform gives a lazy view over the current children, each mapped through
		// overwriteWith with a predicate on the changed child's id; nothing is copied at this
		// point.
		final List<Activity> newChildren = Lists.transform(activity.getChildren(),
				Functions.overwriteWith(ActivityPredicates.id(childChanged.getId()), childChanged));
		T newActivity = builder.derive(activity).withChildren(newChildren).build();
		return new DescendentComplianceActivityDaoImpl<T>(wrapped.notifyChildChanged(newActivity),
				newActivity, builder);
	}

	@Override
	public ComplianceActivityDao<T> setLastUpdatedTimestamp(Date timestamp) {
		return createNewWithBuilder(builder.derive(activity).withTimestamp(timestamp));
	}

	@Override
	public ComplianceActivityDao<T> setExecution(Execution execute) {
		return createNewWithBuilder(builder.derive(activity).withExecution(execute));
	}

	@Override
	public ComplianceActivityDao<T> setTitle(String msg) {
		return createNewWithBuilder(builder.derive(activity).withTitle(msg));
	}

	@Override
	public ComplianceActivityDao<T> setProgress(ComplianceProgress progress) {
		return createNewWithBuilder(builder.derive(activity).withProgress(progress));
	}

	@Override
	public ComplianceActivityDao<T> setEndState(ComplianceState state) {
		return createNewWithBuilder(builder.derive(activity).withEndState(state));
	}

	@Override
	public ComplianceActivityDao<T> setChildren(List<? extends Activity> children) {
		return createNewWithBuilder(builder.derive(activity).withChildren(children));
	}

	@Override
	public ActivityDao<?> getRoot() {
		return wrapped.getRoot();
	}

	@Override
	public ActivityLog newActivityLog() {
		return new ActivityDaoBackedActivityLog(this);
	}

}

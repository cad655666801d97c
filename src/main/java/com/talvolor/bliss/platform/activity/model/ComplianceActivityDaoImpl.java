/*
 * Manages a root compliance activity immutably: each setter derives a new activity through the
 * builder with one field changed and returns a new DAO over it that shares the same
 * ActivityStream. Nothing is written until commit, which stamps the current time and then passes
 * the stamped activity to ActivityStream.update. Child creation asks the root activity for a new
 * child and wraps it in a descendant DAO that refers back to this DAO. notifyChildChanged then
 * produces a new parent DAO whose child list substitutes the changed child.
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

public class ComplianceActivityDaoImpl<T extends ComplianceActivity> implements ComplianceActivityDao<T> {
	/**
	 * Shared by every DAO derived from this one, so all of them write to the same store.
	 */
	private final ActivityStream activityStream;
	private final T rootActivity;
	private final ComplianceActivityBuilder<T> builder;
	
	public ComplianceActivityDaoImpl(ActivityStream position, T activity, ComplianceActivityBuilder<T> builder) {
		this.activityStream = position;
		this.rootActivity = activity;
		this.builder = builder;
	}

	@Override
	public T getActivity() {
		return rootActivity;
	}
	
	/**
	 * Order matters: the timestamp is set first on a new DAO and that DAO is committed, so the
	 * stored activity carries the new time; committing this one would write the old timestamp.
	 */
	@Override
	public ComplianceActivityDaoImpl<T> commit() throws IOException {
		ComplianceActivityDaoImpl<T> result = setLastUpdatedTimestamp(new Date());
		result.doCommit();
		return result;
	}

	private void doCommit() throws IOException {	
		activityStream.update(rootActivity);
	}
	
	/**
	 * The child DAO receives this DAO as its parent, the one from before the child was recorded,
	 * while the parent returned in the pair is the new DAO from notifyChildChanged.
	 */
	@Override
	public <U extends Activity>
	ComplianceActivityDaoParentAndChild<? extends ComplianceActivityDao<T>, ? extends ActivityDao<U>> newChildActivity(final ActivityBuilder<U> builder) {
		final U newChildActivity = rootActivity.newChildActivity(builder);
		final DescendentActivityDaoImpl<U> newChildDao = new DescendentActivityDaoImpl<U>(this, newChildActivity, builder);
		
		return new ComplianceActivityDaoParentAndChild<ComplianceActivityDao<T>, ActivityDao<U>>(
				this.notifyChildChanged(newChildActivity),
				newChildDao);
	}
	
	@Override
	public <U extends ComplianceActivity>
	ComplianceActivityDaoParentAndChild<? extends ComplianceActivityDao<T>, ? extends ComplianceActivityDao<U>> newComplianceChildActivity(final ComplianceActivityBuilder<U> builder) {
		// Same steps as newChildActivity, but the child gets a compliance-capable descendant DAO.
		final U newChildActivity = rootActivity.newChildActivity(builder);
		final DescendentComplianceActivityDaoImpl<U> newChildDao = new DescendentComplianceActivityDaoImpl<U>(this, newChildActivity, builder);
		
		return new ComplianceActivityDaoParentAndChild<ComplianceActivityDao<T>, ComplianceActivityDao<U>>(this.notifyChildChanged(newChildActivity), newChildDao);
	}
	
	@Override
	public <U extends Activity> ComplianceActivityDao<T> notifyChildChanged(
			U childChanged) {
		// replace the child carrying the same id with the changed one
		final List<Activity> newChildren = Lists.transform(
				rootActivity.getChildren(), 
				Functions.overwriteWith(ActivityPredicates.id(childChanged.getId()), childChanged));
		
		// Deriving from the current root keeps every other field and changes only the children.
		final T newActivity = builder.derive(rootActivity).withChildren(newChildren).build();
		return new ComplianceActivityDaoImpl<T>(activityStream, newActivity, builder);
	}
	
	/**
	 * The new DAO keeps newBuilder, the end of the chain, so later derive calls go through that
	 * builder rather than the one this DAO was given.
	 */
	private <U extends ComplianceActivity>
	ComplianceActivityDaoImpl<U> createNewWithBuilder(final ComplianceActivityBuilder<U> newBuilder) {
		final U newActivity = newBuilder.build();
		return new ComplianceActivityDaoImpl<U>(activityStream, newActivity, newBuilder);
	}
	
	/**
	 * Returns the concrete class so that commit can call the private doCommit on the result.
	 */
	@Override
	public ComplianceActivityDaoImpl<T> setLastUpdatedTimestamp(Date timestamp) {
		return createNewWithBuilder(builder
				.derive(rootActivity)
				.withTimestamp(timestamp));
	}
	
	@Override
	public ComplianceActivityDao<T> setExecution(Execution execution) {
		return createNewWithBuilder(builder
				.derive(rootActivity)
				.withExecution(execution));
	}
	
	@Override
	public ComplianceActivityDao<T> setTitle(String title) {
		return createNewWithBuilder(builder
				.derive(rootActivity)
				.withTitle(title));
	}
	
	@Override
	public ComplianceActivityDao<T> setProgress(
			ComplianceProgress progress) {
		return createNewWithBuilder(builder
				.derive(rootActivity)
				.withProgress(progress));
	}

	@Override
	public ComplianceActivityDao<T> setEndState(
			ComplianceState endState) {
		return createNewWithBuilder(builder
				.derive(rootActivity)
				.withEndState(endState));
	}
	
	@Override
	public ComplianceActivityDao<T> setChildren(
			List<? extends Activity> children) {
		return createNewWithBuilder(builder
				.derive(rootActivity)
				.withChildren(children));
	}

	/**
	 * This DAO is the top of its tree, so it is its own root.
	 */
	@Override
	public ActivityDao<T> getRoot() {
		return this;
	}
	
	/**
	 * The log is bound to this DAO and so to the activity snapshot this DAO holds.
	 */
	@Override
	public ActivityLog newActivityLog() {
		return new ActivityDaoBackedActivityLog(this);
	}
}

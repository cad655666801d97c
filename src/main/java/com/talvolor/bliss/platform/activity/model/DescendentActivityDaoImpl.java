package com.talvolor.bliss.platform.activity.model;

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
/* package */class DescendentActivityDaoImpl<T extends Activity> implements
		ActivityDao<T> {

	/**
	 * The parent DAO. Every change to this activity is pushed into it, so the parent is rebuilt as
	 * well.
	 */
	private final ActivityDao<? extends Activity> wrapped;
	private final T activity;
	private final ActivityBuilder<T> builder;

	public DescendentActivityDaoImpl(
			ActivityDao<? extends Activity> wrapped, T build,
			ActivityBuilder<T> builder) {
		this.wrapped = wrapped;
		this.activity = build;
		this.builder = builder;
	}

	/**
	 * Instances are never mutated. Each setter returns a new DAO that holds a new activity, and
	 * this one keeps the old state.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T getActivity() {
		return (T) activity;
	}

	/**
	 * Commits the parent chain, then pairs the committed parent with this same activity and
	 * builder.
	 */
	@Override
	public ActivityDao<T> commit() throws IOException {
		return new DescendentActivityDaoImpl<T>(wrapped.commit(), activity, builder);
	}

	@Override
	public <U extends Activity> ActivityDaoParentAndChild<ActivityDao<T>, ? extends ActivityDao<U>> newChildActivity(
			ActivityBuilder<U> builder) {
		final U newChildActivity = activity.newChildActivity(builder);
		DescendentActivityDaoImpl<U> newChildDao = new DescendentActivityDaoImpl<U>(
				this, newChildActivity, builder);
		return new ActivityDaoParentAndChild<ActivityDao<T>, ActivityDao<U>>(
				notifyChildChanged(newChildActivity), newChildDao);
	}

	/**
	 * Builds the changed activity, passes it up to the parent, and keeps newBuilder for any later
	 * changes.
	 */
	private DescendentActivityDaoImpl<T> createNewWithBuilder(
			ActivityBuilder<T> newBuilder) {
		T newActivity = newBuilder.build();
		return new DescendentActivityDaoImpl<T>(wrapped
				.notifyChildChanged(newActivity), newActivity, newBuilder);
	}

	@Override
	public ActivityDao<T> setLastUpdatedTimestamp(Date timestamp) {
		return createNewWithBuilder(builder.derive(activity).withTimestamp(
				timestamp));
	}

	@Override
	public <U extends Activity> ActivityDao<T> notifyChildChanged(U childChanged) {
		final List<Activity> newChildren = Lists.transform(activity.getChildren(),
				Functions.overwriteWith(ActivityPredicates.id(childChanged
						.getId()), childChanged));
		T newActivity = builder.derive(activity).withChildren(newChildren).build();
		return new DescendentActivityDaoImpl<T>(wrapped.notifyChildChanged(newActivity),
				newActivity, builder);
	}

	@Override
	public ActivityDao<T> setTitle(String msg) {
		return createNewWithBuilder(builder.derive(activity).withTitle(msg));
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

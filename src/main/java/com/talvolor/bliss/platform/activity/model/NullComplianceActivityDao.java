/*
 * Compliance activity DAO that ignores every change: the setters, commit, notifyChildChanged and
 * setChildren all return this unchanged, getRoot returns itself, and newActivityLog returns the
 * shared no-op log. Creating a child builds it from its builder and wraps it in another null DAO,
 * paired with this unchanged parent.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityBuilder;
import com.talvolor.bliss.platform.activity.ActivityLog;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class NullComplianceActivityDao<T extends ComplianceActivity> implements ComplianceActivityDao<T> {

	private final T activity;

	/* package */NullComplianceActivityDao(T activity) {
		this.activity = activity;
	}

	@Override
	public T getActivity() {
		return activity;
	}

	@Override
	public <U extends Activity> ComplianceActivityDaoParentAndChild<? extends ComplianceActivityDao<T>, ? extends ActivityDao<U>> newChildActivity(
			ActivityBuilder<U> builder) {
		// The child is built from the builder alone; this DAO's activity is not asked to create or
		// record it.
		return new ComplianceActivityDaoParentAndChild<ComplianceActivityDao<T>, ActivityDao<U>>(this,									new NullActivityDao<U>(builder.build()));
	}

	@Override
	public ComplianceActivityDao<T> commit() throws IOException {
		return this;
	}

	@Override
	public ComplianceActivityDao<T> setLastUpdatedTimestamp(Date date) {
		return this;
	}

	@Override
	public ComplianceActivityDao<T> setExecution(Execution execute) {
		return this;
	}

	@Override
	public <U extends ComplianceActivity 
			> ComplianceActivityDaoParentAndChild<? extends ComplianceActivityDao<T>, ? extends ComplianceActivityDao<U>> 
			newComplianceChildActivity(ComplianceActivityBuilder<U> builder) {
		// Compliance children get a null compliance DAO of their own, so they ignore edits in the
		// same way.
		return new ComplianceActivityDaoParentAndChild<ComplianceActivityDao<T>, ComplianceActivityDao<U>>(this,									new NullComplianceActivityDao<U>(builder.build()));
	}

	@Override
	public ComplianceActivityDao<T> setTitle(String msg) {
		return this;
	}

	@Override
	public ComplianceActivityDao<T> setProgress(ComplianceProgress completed) {
		return this;
	}

	@Override
	public ComplianceActivityDao<T> setEndState(ComplianceState state) {
		return this;
	}

	@Override
	public <U extends Activity> ComplianceActivityDao<T> notifyChildChanged(U childChanged) {
		return this;
	}

	@Override
	public ComplianceActivityDao<T> setChildren(List<? extends Activity> children) {
		return this;
	}

	@Override
	public ActivityDao<?> getRoot() {
		// With no parent, this DAO is its own root.
		return this;
	}

	@Override
	public ActivityLog newActivityLog() {
		return NullActivityLog.INSTANCE;
	}
}

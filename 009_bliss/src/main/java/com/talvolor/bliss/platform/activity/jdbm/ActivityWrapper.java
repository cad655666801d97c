/*
 * Base for activity decorators. It holds one non-null Activity and forwards every Activity method
 * to it unchanged, so a subclass overrides only the calls it changes and reaches the original
 * through getWrapped. Equality and hash code come from the wrapped activity, so two wrappers
 * around equal activities compare equal even when their classes or type arguments differ.
 */
package com.talvolor.bliss.platform.activity.jdbm;

import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.activity.model.ActivitySource;

import java.util.Date;
import java.util.List;

public abstract class ActivityWrapper<T> implements Activity {
	private final Activity activity;

	public ActivityWrapper(Activity activity) {
		// Rejecting null once here lets every forwarding method below call the wrapped activity
		// without its own check.
		if (activity == null) {
			throw new IllegalArgumentException("Wrapped activity cannot be null");
		}
		this.activity = activity;
	}

	@Override
	public List<Activity> getChildren() {
		return activity.getChildren();
	}

	@Override
	public ComplianceState getEndState() {
		return activity.getEndState();
	}

	@Override
	public Long getId() {
		return activity.getId();
	}

	@Override
	public Date getLastUpdatedTimestamp() {
		return activity.getLastUpdatedTimestamp();
	}

	@Override
	public ComplianceProgress getProgress() {
		return activity.getProgress();
	}

	@Override
	public ActivitySource getTarget() {
		return activity.getTarget();
	}

	@Override
	public String getTitle() {
		return activity.getTitle();
	}

	@Override
	public void setLastUpdatedTimestamp(Date date) {
		activity.setLastUpdatedTimestamp(date);
	}

	@Override
	public void setTitle(String string) {
		activity.setTitle(string);
	}

	@Override
	public Activity newChildActivity() {
		return activity.newChildActivity();
	}

	@Override
	public void setProgress(ComplianceProgress completed) {
		activity.setProgress(completed);
	}

	@Override
	public void setEndState(ComplianceState state) {
		activity.setEndState(state);
	}

	/**
	 * Gives subclasses the original object while the field itself stays private and final.
	 */
	protected Activity getWrapped() {
		return activity;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ActivityWrapper)) {
			return false;
		}
		// Compares the wrapped activities, not the wrappers. An argument that is not an
		// ActivityWrapper, even the wrapped activity itself, is never equal.
		return activity.equals(((ActivityWrapper) obj).activity);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal wrapped activities give equal hash codes.
		return activity.hashCode();
	}
}

/*
 * Wraps another Activity and forwards each Activity getter, setter and newChildActivity call to
 * it, so subclasses override only the behaviour they change. commit is not defined here and is
 * left to subclasses. Equality and hash code also come from the wrapped object, so wrappers are
 * matched by the activity they hold rather than by their own type.
 */
package com.talvolor.bliss.platform.activity;

import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.activity.model.ActivitySource;

import java.util.Date;
import java.util.List;

public abstract class ActivityWrapper<T> implements Activity {
	
	private final Activity activity;
	/**
	 * Rejecting null here lets every delegating method call the wrapped activity without its own
	 * check.
	 */
	public ActivityWrapper(Activity activity) {
		if (activity == null)
			throw new IllegalArgumentException("Wrapped activity cannot be null");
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
	public void setTitle(String title) {
		activity.setTitle(title);
	}

	/**
	 * Returns the wrapped activity's child as is; subclasses override this to wrap the child.
	 */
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
	 * Gives subclasses the raw underlying activity, for calls that need it rather than the
	 * wrapper.
	 */
	protected Activity getWrapped() {
		return activity;
	}

	/**
	 * Any ActivityWrapper subclass can match, so a ChildActivity and a RootActivity around equal
	 * activities are equal, while a bare Activity never equals a wrapper.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof ActivityWrapper))
			return false;
		return activity.equals(((ActivityWrapper<?>)obj).activity);
	}

	/**
	 * Matches equals by hashing the same wrapped object.
	 */
	@Override
	public int hashCode() {
		return activity.hashCode();
	}


}

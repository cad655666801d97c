/*
 * Builds compliance activities by wrapping one built activity instead of holding separate fields.
 * build() returns that exact instance. Every other method constructs a new ComplianceTextActivity
 * from the wrapped activity's getters, with one value replaced, and wraps it in a new builder.
 * Because the cast to T is unchecked under erasure, whatever T a caller names, the activity after
 * any such call is a ComplianceTextActivity.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivitySource;

import java.util.Date;
import java.util.List;

class ComplianceActivityBuilderOfInstance<T extends ComplianceActivity> implements ComplianceActivityBuilder<T> {
	
	/**
	 * Never reassigned; each change produces a new builder that wraps a new activity.
	 */
	private final T activity;

	public ComplianceActivityBuilderOfInstance(T activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Repeated calls return the same object, unlike AlbumActivityBuilder, which constructs a new
	 * activity on each call.
	 */
	@Override
	public T build() {
		return activity;
	}
	
	/**
	 * Only the source is replaced; the id, title, state, timestamp, children and execution come
	 * from the wrapped activity.
	 */
	@Override
	public ComplianceActivityBuilderOfInstance<T> from(ActivitySource instance) {
		return new ComplianceActivityBuilderOfInstance<T>(
				(T) new ComplianceTextActivity(
						instance,
						activity.getId(),
						activity.getTitle(),
						activity.getProgress(),
						activity.getEndState(),
						activity.getLastUpdatedTimestamp(), 
						activity.getChildren(),
						activity.getExecution()));
	}
	
	/**
	 * The parameter shadows the field, so every getter here reads the argument and the currently
	 * wrapped activity plays no part in the result.
	 */
	@Override
	public ComplianceActivityBuilderOfInstance<T> derive(ComplianceActivity activity) {
		return new ComplianceActivityBuilderOfInstance<T>(
				(T) new ComplianceTextActivity(
						activity.getTarget(),
						activity.getId(),
						activity.getTitle(),
						activity.getProgress(),
						activity.getEndState(),
						activity.getLastUpdatedTimestamp(), 
						activity.getChildren(),
						activity.getExecution()));
	}
	
	/**
	 * Only the timestamp changes; all other values are copied from the wrapped activity.
	 */
	@Override
	public ComplianceActivityBuilderOfInstance<T> withTimestamp(Date timestamp) {
		return new ComplianceActivityBuilderOfInstance<T>(
				(T) new ComplianceTextActivity(
						activity.getTarget(),
						activity.getId(),
						activity.getTitle(),
						activity.getProgress(),
						activity.getEndState(),
						timestamp, 
						activity.getChildren(),
						activity.getExecution()));
	}
	
	/**
	 * The new list is passed through as given, with no copy made in this method.
	 */
	@Override
	public ComplianceActivityBuilderOfInstance<T> withChildren(
			List<? extends Activity> children) {
		return new ComplianceActivityBuilderOfInstance<T>(
				(T) new ComplianceTextActivity(
						activity.getTarget(),
						activity.getId(),
						activity.getTitle(),
						activity.getProgress(),
						activity.getEndState(),
						activity.getLastUpdatedTimestamp(), 
						children,
						activity.getExecution()));
	}
	
	/**
	 * Only the execution is replaced.
	 */
	@Override
	public ComplianceActivityBuilderOfInstance<T> withExecution(Execution execution) {
		return new ComplianceActivityBuilderOfInstance<T>(
				(T) new ComplianceTextActivity(
						activity.getTarget(),
						activity.getId(),
						activity.getTitle(),
						activity.getProgress(),
						activity.getEndState(),
						activity.getLastUpdatedTimestamp(), 
						activity.getChildren(),
						execution));
	}
	
	/**
	 * Only the title is replaced.
	 */
	@Override
	public ComplianceActivityBuilder<T> withTitle(
			String title) {
		return new ComplianceActivityBuilderOfInstance<T>(
				(T) new ComplianceTextActivity(
						activity.getTarget(),
						activity.getId(),
						title,
						activity.getProgress(),
						activity.getEndState(),
						activity.getLastUpdatedTimestamp(), 
						activity.getChildren(),
						activity.getExecution()));
	}
	
	
	/**
	 * Only the progress is replaced.
	 */
	@Override
	public ComplianceActivityBuilder<T> withProgress(
			ComplianceProgress progress) {
		return new ComplianceActivityBuilderOfInstance<T>(
				(T) new ComplianceTextActivity(
						activity.getTarget(),
						activity.getId(),
						activity.getTitle(),
						progress,
						activity.getEndState(),
						activity.getLastUpdatedTimestamp(), 
						activity.getChildren(),
						activity.getExecution()));
	}

	/**
	 * Only the end state is replaced.
	 */
	@Override
	public ComplianceActivityBuilder<T> withEndState(ComplianceState endState) {
		return new ComplianceActivityBuilderOfInstance<T>(
				(T) new ComplianceTextActivity(
						activity.getTarget(),
						activity.getId(),
						activity.getTitle(),
						activity.getProgress(),
						endState,
						activity.getLastUpdatedTimestamp(), 
						activity.getChildren(),
						activity.getExecution()));
	}
}

/*
 * Builds album compliance activities immutably: each with-method returns a new builder that
 * carries every field of this one except the replaced value, and build() passes all eight fields
 * to an AlbumActivity constructor. forAlbum seeds a builder from an Album with default values.
 * derive reloads every field from an existing activity, so a caller changes one field of a built
 * activity by chaining derive, a with-method and build, which is how ComplianceActivityDaoImpl
 * uses it.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.NullComplianceExecution;
import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivitySource;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

class AlbumActivityBuilder implements ComplianceActivityBuilder<ComplianceActivity> {

	private final ActivitySource target;
	private final long id;
	private final String title;
	private final ComplianceProgress progress;
	private final ComplianceState endState;
	private final Date lastUpdated;
	/**
	 * The list reference is stored exactly as passed, and every with-method except withChildren
	 * hands the same reference on, so a chain of builders and the activities they build share one
	 * list object.
	 */
	private final List<? extends Activity> children;
	private final Execution execution;

	public AlbumActivityBuilder(
			ActivitySource target,
			long id,
			String title,
			ComplianceProgress progress, 
			ComplianceState endState,
			Date lastUpdatedTimestamp,
			List<? extends Activity> children,
			Execution execution) {
		super();
		this.target = target;
		this.id = id;
		this.title = title;
		this.progress = progress;
		this.endState = endState;
		this.lastUpdated = lastUpdatedTimestamp;
		this.children = children;
		this.execution = execution;
	}
	
	/**
	 * Each call takes a new id from ActivityIdCounter and fixes the timestamp at this call, not at
	 * build(); the other defaults are an empty title, NOT_STARTED progress, UNKNOWN end state, an
	 * empty list and NullComplianceExecution.INSTANCE.
	 */
	public static ComplianceActivityBuilder<ComplianceActivity> forAlbum(Album album) {
		return new AlbumActivityBuilder(
				AlbumActivitySource.of(album),
				ActivityIdCounter.nextId(), 
				"", 
				ComplianceProgress.NOT_STARTED,
				ComplianceState.UNKNOWN,
				new Date(), 
				Lists.newArrayList(), 
				NullComplianceExecution.INSTANCE);
	}
	
	/**
	 * Every call constructs a new AlbumActivity from the same field values, so two calls give two
	 * distinct objects with the same id and the same children list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ComplianceActivity build() {
		return new AlbumActivity(
				target, 
				id,
				title,
				progress,
				endState, 
				lastUpdated, 
				children, 
				execution);
	}
	
	/**
	 * This builder's own fields play no part; the result depends only on the getters of
	 * rootActivity.
	 */
	@Override
	public ComplianceActivityBuilder<ComplianceActivity> derive(
			ComplianceActivity rootActivity) {
		return new AlbumActivityBuilder(
				rootActivity.getTarget(), 
				rootActivity.getId(), 
				rootActivity.getTitle(),
				rootActivity.getProgress(),
				rootActivity.getEndState(),
				rootActivity.getLastUpdatedTimestamp(), 
				rootActivity.getChildren(), 
				rootActivity.getExecution());
	}
	
	/**
	 * Only the source changes; id, title and the other fields are kept, so the result still has
	 * the identity of the current activity but points at another source.
	 */
	@Override
	public ComplianceActivityBuilder<ComplianceActivity> from(
			ActivitySource instance) {
		return new AlbumActivityBuilder(
				instance,
				id, 
				title,
				progress,
				endState,
				lastUpdated, 
				children, 
				execution);
	}
	
	/**
	 * The parameter shadows the field of the same name, so the unqualified lastUpdated in the
	 * constructor call is the new value; the same shadowing makes each following with-method
	 * replace just its own field.
	 */
	@Override
	public ComplianceActivityBuilder<ComplianceActivity> withTimestamp(
			Date lastUpdated) {
		return new AlbumActivityBuilder(
				target, 
				id, 
				title,
				progress,
				endState,
				lastUpdated, 
				children, 
				execution);
	}
	
	@Override
	public ComplianceActivityBuilder<ComplianceActivity> withChildren(
			List<? extends Activity> children) {
		return new AlbumActivityBuilder(
				target, 
				id, 
				title,
				progress,
				endState,
				lastUpdated, 
				children, 
				execution);
	}
	
	@Override
	public ComplianceActivityBuilder<ComplianceActivity> withExecution(
			Execution execution) {
		return new AlbumActivityBuilder(
				target, 
				id, 
				title,
				progress,
				endState,
				lastUpdated, 
				children, 
				execution);
	}
	
	@Override
	public ComplianceActivityBuilder<ComplianceActivity> withTitle(
			String title) {
		return new AlbumActivityBuilder(
				target, 
				id, 
				title,
				progress,
				endState,
				lastUpdated, 
				children, 
				execution);
	}
	
	@Override
	public ComplianceActivityBuilder<ComplianceActivity> withProgress(
			ComplianceProgress progress) {
		return new AlbumActivityBuilder(
				target, 
				id, 
				title,
				progress,
				endState,
				lastUpdated, 
				children, 
				execution);
	}

	@Override
	public ComplianceActivityBuilder<ComplianceActivity> withEndState(
			ComplianceState endState) {
		return new AlbumActivityBuilder(
				target, 
				id, 
				title,
				progress,
				endState,
				lastUpdated, 
				children, 
				execution);
	}
}

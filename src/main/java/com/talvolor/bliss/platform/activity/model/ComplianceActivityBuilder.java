/*
 * Builder contract for compliance activities in which every method returns a builder instead of
 * changing this one, so calls chain as derive(activity).withX(value).build(). derive loads every
 * field from an existing activity, from replaces only the source, and each with-method replaces
 * one field.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityBuilder;
import com.talvolor.bliss.platform.activity.ActivitySource;

import java.util.Date;
import java.util.List;

public interface ComplianceActivityBuilder<T extends ComplianceActivity> extends ActivityBuilder<T> {
	ComplianceActivityBuilder<T> derive(T rootActivity);
	
	ComplianceActivityBuilder<T> withExecution(Execution execution);

	/**
	 * Keeps the id and every other field and swaps the source that the activity refers to.
	 */
	ComplianceActivityBuilder<T> from(ActivitySource instance);
	
	ComplianceActivityBuilder<T> withTimestamp(Date lastUpdated);
	
	ComplianceActivityBuilder<T> withChildren(List<? extends Activity> children);
	
	ComplianceActivityBuilder<T> withTitle(String title);
	
	ComplianceActivityBuilder<T> withProgress(ComplianceProgress progress);
	
	ComplianceActivityBuilder<T> withEndState(ComplianceState endState);
}

/*
 * A handle on one stored compliance activity whose setters each return a handle. In
 * ComplianceActivityDaoImpl, that returned handle holds an updated copy while the original keeps
 * the old activity, so callers must continue with the returned handle. Creating a child returns
 * both a new parent handle and a handle on the child, because adding the child yields a new
 * parent.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityBuilder;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public interface ComplianceActivityDao<T extends ComplianceActivity> extends ActivityDao<T> {
	<U extends Activity>
	ComplianceActivityDaoParentAndChild<? extends ComplianceActivityDao<T>, ? extends ActivityDao<U>> newChildActivity(final ActivityBuilder<U> builder);
	
	<U extends ComplianceActivity>
	ComplianceActivityDaoParentAndChild<? extends ComplianceActivityDao<T>, ? extends ComplianceActivityDao<U>> newComplianceChildActivity(final ComplianceActivityBuilder<U> builder);

	/**
	 * Can fail with IOException from the underlying activity store; in the implementation, the
	 * returned handle carries the fresh timestamp that was written.
	 */
	ComplianceActivityDao<T> commit() throws IOException;
	
	ComplianceActivityDao<T> setLastUpdatedTimestamp(Date timestamp);
	
	ComplianceActivityDao<T> setTitle(String title);
	
	ComplianceActivityDao<T> setExecution(Execution execution);
	
	ComplianceActivityDao<T> setProgress(ComplianceProgress progress);
	
	ComplianceActivityDao<T> setEndState(ComplianceState endState);
	
	ComplianceActivityDao<T> setChildren(List<? extends Activity> children);
	
	<U extends Activity> ComplianceActivityDao<T> notifyChildChanged(U child);
}

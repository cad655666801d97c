/*
 * Contract for an update that exposes an element and its enforceable counterpart, runs a policy
 * command on a platform to produce a ComplianceExecution, and supplies the DAO for its activity
 * records.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.platform.activity.model.ComplianceActivity;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityDao;
import com.talvolor.bliss.platform.model.Platform;

public interface ComplianceUpdate<T> {
	public T getElement();
	
	public T getEnforceable();
	
	public ComplianceExecution execute(PolicyCommand configuration, Platform platform);
	public ComplianceActivityDao<? extends ComplianceActivity> getActivityDao();
}

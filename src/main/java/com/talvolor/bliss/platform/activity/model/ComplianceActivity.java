/*
 * A long-running activity that also reports its compliance children, its final compliance state
 * and the execution it refers to.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;

import java.util.List;

public interface ComplianceActivity extends LongRunningActivity {

	List<ComplianceActivity> getComplianceChildren();
	
	ComplianceState getEndState();
	
	Execution getExecution();

}

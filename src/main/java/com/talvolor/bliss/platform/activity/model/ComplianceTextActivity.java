/*
 * A compliance activity with no fields of its own that passes all its state to
 * AbstractComplianceActivity. The title-only constructor creates a fresh top-level entry. The full
 * constructor is the one ComplianceActivityBuilderOfInstance calls for every changed copy.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.NullComplianceExecution;
import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivitySource;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

class ComplianceTextActivity extends AbstractComplianceActivity implements Serializable {

	/**
	 * Each call takes a new id from ActivityIdCounter and records the current time. The defaults
	 * are AnyActivitySource, NOT_STARTED progress, UNKNOWN end state, an empty child list and
	 * NullComplianceExecution.
	 */
	public ComplianceTextActivity(String title) {
		this(
				AnyActivitySource.INSTANCE,
				ActivityIdCounter.nextId(), 
				title,
				ComplianceProgress.NOT_STARTED,
				ComplianceState.UNKNOWN,
				new Date(), 
				Lists.<Activity>newArrayList(), 
				NullComplianceExecution.INSTANCE);
	}
	
	public ComplianceTextActivity(
			ActivitySource source,
			long id,
			String title,
			ComplianceProgress progress,
			ComplianceState endState,
			Date lastUpdated, 
			List<? extends Activity> children,
			Execution execution) {
		super(source, id, title, progress, endState, lastUpdated, children, execution);
	}
	
	
}

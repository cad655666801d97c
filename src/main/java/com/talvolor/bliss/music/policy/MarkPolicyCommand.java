/*
 * PolicyCommand that ignores the album, platform and activity log it is given. It returns a free
 * compliance execution for the compliance supplied at construction.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;

/**
 * Command that simply marks an album as conforming to a policy
 * 
 */
public class MarkPolicyCommand implements PolicyCommand {

	private final Compliance	compliance;

	public MarkPolicyCommand(Compliance compliance) {
		this.compliance = compliance;
	}

	@Override
	public ComplianceExecution execute(Album album, Platform platform, ActivityLog activityLog) {
		return ComplianceExecutions.free(compliance);
	}
}

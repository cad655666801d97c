/*
 * One operation that evaluates an album on a platform, given its activity log, and returns a
 * ComplianceExecution.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;

public interface PolicyCommand {

    ComplianceExecution execute(Album album, Platform platform, ActivityLog activityLog);

}

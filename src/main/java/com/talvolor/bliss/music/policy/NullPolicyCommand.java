/*
 * PolicyCommand that ignores album, platform and activity log and returns an uncompliant result
 * wrapped by ComplianceExecutions.free; describe returns null.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ComplianceFactory;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;

public class NullPolicyCommand implements PolicyCommand {

    /**
     * Shared instance; the class keeps no state.
     */
    public static final PolicyCommand INSTANCE = new NullPolicyCommand();

    @Override
    public ComplianceExecution execute(Album album, Platform platform, ActivityLog activityLog) {
        return ComplianceExecutions.free(ComplianceFactory.uncompliant());
    }

    public String describe() {
        return null;
    }

}

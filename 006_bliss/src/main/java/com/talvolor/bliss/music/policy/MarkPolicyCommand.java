/*
 * Policy command that ignores the album and activity and, on every call, returns the compliance it
 * was built with, wrapped by ComplianceExecutions.free.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.platform.activity.model.Activity;

public class MarkPolicyCommand implements PolicyCommand {

    private final Compliance compliance;

    public MarkPolicyCommand(Compliance compliance) {
        this.compliance = compliance;
    }

    public ComplianceExecution execute(Album album, Activity activity) {
        return ComplianceExecutions.free(compliance);
    }
}

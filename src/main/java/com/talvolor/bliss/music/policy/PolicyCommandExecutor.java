/*
 * Contract for running a policy command into a ComplianceUpdate and for executing a single
 * Response while building its compliance activity.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceUpdate;
import com.talvolor.bliss.platform.activity.model.ComplianceActivity;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityBuilder;
import com.talvolor.bliss.platform.model.Platform;

public interface PolicyCommandExecutor {

    /**
     * Returns nothing, so results reach the caller only through output.
     */
    void executeCommand(ComplianceUpdate<Album> output, PolicyCommand command);

    Execution executeResponse(Response response,
                              final ComplianceActivityBuilder<? extends ComplianceActivity> responseActivityBuilder,
                              Platform platform);

}

/*
 * Describes an executable action: display texts and images, a probability, a descriptor, flags for
 * whether it can run and whether it needs confirmation, and execute, which returns an Execution.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;

import java.net.URL;

public interface Response {

    String getTitle();

    String getDescription();

    URL getImageLocation();

    URL getThumbnailLocation();

    double getProbability();

    Execution execute(ActivityLog activityLog, Platform platform);

    String getDescriptor();

    boolean canExecute();

    boolean requiresConfirmation();

}

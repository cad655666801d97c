/*
 * Contract for a policy responder: it exposes its type and offered responses, runs chosen
 * responses through choose, and reports whether it has been answered.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.model.Platform;

import java.util.List;

public interface PolicyActivityResponder {

    PolicyActivityResponseType getType();

    List<? extends Response> getResponses();

    Execution choose(Platform platform, ActivityStream activityStream, Response... response);

    boolean isAnswered();
}

/*
 * Contract that takes an album, an activity log and a platform and yields an AssessmentRecord for
 * compliance type T.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;

public interface Assessor<T extends Compliance<?>> {

	AssessmentRecord<T> assess(Album album, ActivityLog activityLog, Platform platform);

}

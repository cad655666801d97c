package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.platform.activity.Activity;

/**
 * An activity that goes from not started through pending to completed.
 */
public interface LongRunningActivity extends Activity {

    ComplianceProgress getProgress();
}

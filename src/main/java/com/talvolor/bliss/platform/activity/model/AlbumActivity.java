/*
 * Activity for one album that adds nothing to AbstractComplianceActivity. The package-private
 * constructor passes source, id, title, progress, end state, timestamp, child activities and
 * execution straight to the superclass, so instances are created from within this package.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivitySource;

import java.util.Date;
import java.util.List;

/**
 * The assessment or fixing of an album.
 */
class AlbumActivity extends AbstractComplianceActivity {

    private static final long serialVersionUID = 1L;

    AlbumActivity(ActivitySource source, long id, String title, ComplianceProgress progress, ComplianceState endState,
            Date lastUpdated, List<? extends Activity> children, Execution execution) {
        super(source, id, title, progress, endState, lastUpdated, children, execution);
    }
}

/*
 * Tests the activity stream that ActivityStreams.forLibrary opens on a WorkingFiles holding only
 * an activity stream file. It checks three things: recorded activities survive a shutdown and
 * reopening, a compliance activity keeps its flushed log line as a child along with a later title
 * change, and activities with an execution cost are counted and listed as costly. Each test opens
 * its stream on a file in a fresh temporary folder and shuts it down when done, so no stream file
 * is shared between tests.
 */
package com.talvolor.bliss.platform.activity.mapdb;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.activity.ActivityStreams;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.ActivityBuilders;
import com.talvolor.bliss.platform.activity.model.ActivityDaos;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.activity.model.ComplianceActivity;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityDao;
import com.talvolor.bliss.platform.activity.model.ScanActivitySource;
import com.talvolor.bliss.platform.activity.model.SystemActivitySource;
import com.talvolor.bliss.platform2.HardcodedWorkingFiles;
import com.google.common.base.Optional;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapDbActivityStreamTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a WorkingFiles in which the activity stream file, the third of the eight constructor
     * arguments, is the only present entry; the other seven are absent.
     */
    private WorkingFiles workingFiles(File activityStreamFile) {
        Optional<File> absent = Optional.absent();
        return new HardcodedWorkingFiles(absent, absent, Optional.of(activityStreamFile), absent, absent, absent, absent,
                absent);
    }

    @Test
    public void keepsRecordedActivitiesAcrossReopening() throws Exception {
        // The file sits in a new folder under the rule's temporary folder, which JUnit removes
        // after the test.
        WorkingFiles files = workingFiles(new File(tmp.newFolder(), "activityStream"));
        ActivityStream stream = ActivityStreams.forLibrary(files);
        stream.newActivity(ActivityBuilders.textActivity(SystemActivitySource.INSTANCE, "Began listening"));
        stream.newActivity(ActivityBuilders.textActivity(ScanActivitySource.INSTANCE, "Scanned 2 files"));
        // The first stream is shut down before a second is opened on the same WorkingFiles, so the
        // counts below come from what the first stream left in the file.
        stream.shutdown();

        stream = ActivityStreams.forLibrary(files);
        try {
            // Two activities in all, and exactly one of the scan source's type: the system
            // activity counts toward the total but not under the scan type.
            assertEquals(2, stream.size());
            assertEquals(1, stream.size(ScanActivitySource.INSTANCE.getType()));
            // Asks for the scan type's activities with the arguments 0 and 9, the same pair used
            // for the costly list below, and takes the first, the only one stored.
            Activity scan = stream.getActivities(ScanActivitySource.INSTANCE.getType(), 0, 9).get(0);
            assertEquals("Scanned 2 files", scan.getTitle());
        } finally {
            stream.shutdown();
        }
    }

    @Test
    public void aFixRecordsItsLogAndOutcomeOnItsActivity() throws Exception {
        ActivityStream stream = ActivityStreams.forLibrary(workingFiles(new File(tmp.newFolder(), "activityStream")));
        try {
            // Creates a root compliance activity and a DAO over it; the log made from that DAO
            // writes its lines under this activity.
            ComplianceActivityDao<ComplianceActivity> dao = ActivityDaos.createRootComplianceActivity(stream,
                    ActivityBuilders.complianceTextActivity("Executing set album name"));
            ActivityLog log = dao.newActivityLog();
            log.log(ActivityLog.Level.INFO, "Wrote album name to 2 files");
            // The log is flushed before the activity is read back by id, and its line is then
            // expected as a child of the stored activity.
            log.flush();

            Long id = dao.getActivity().getId();
            // A second DAO is built over the activity as read back from the stream, cast to
            // ComplianceActivity, and only its title is changed.
            ComplianceActivityDao<ComplianceActivity> updated = ActivityDaos.newComplianceActivityDao(stream,
                    (ComplianceActivity) stream.getActivityForId(id));
            Activities.commitQuietly(updated.setTitle("Executed set album name"));

            // The activity is read by id again, after the commit, to check that the new title and
            // the one log child are both kept.
            Activity stored = stream.getActivityForId(id);
            assertEquals("Executed set album name", stored.getTitle());
            assertEquals(1, stored.getChildren().size());
            assertEquals("Wrote album name to 2 files", stored.getChildren().get(0).getTitle());
            // The log line is a child, not a separate activity, so the stream still holds one.
            assertEquals(1, stream.size());
        } finally {
            stream.shutdown();
        }
    }

    @Test
    public void aFixCosting256IsListedAsCostly() throws Exception {
        ActivityStream stream = ActivityStreams.forLibrary(workingFiles(new File(tmp.newFolder(), "activityStream")));
        try {
            // Two compliance activities with successful executions costing 256 and 3; both are
            // expected among the costly ones, so a cost of 3 counts as well as 256.
            stream.newActivity(ActivityBuilders.complianceTextActivity("Fixed 256 tracks")
                    .withExecution(Execution.success("Fixed 256 tracks", 256)));
            stream.newActivity(ActivityBuilders.complianceTextActivity("Fixed 3 tracks")
                    .withExecution(Execution.success("Fixed 3 tracks", 3)));

            assertEquals(2, stream.sizeOfCostlyActivities());
            // The listing with arguments 0 and 9 returns both, matching the count above.
            assertEquals(2, stream.getActivitiesWithCost(0, 9).size());
        } finally {
            stream.shutdown();
        }
    }
}

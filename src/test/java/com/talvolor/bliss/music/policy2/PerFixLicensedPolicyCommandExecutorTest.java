/*
 * Checks how the per-fix executor spends licensed fixes. A command that costs one fix runs against
 * album updates backed by a MapDB music model. While fixes remain, the command runs and is
 * charged; once they run out, the update is deferred without running. Each test gets a fresh model
 * in a temporary folder, which is shut down afterwards.
 */
package com.talvolor.bliss.music.policy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvolor.bliss.licence.InitialisedInMemoryLicenceStore;
import com.talvolor.bliss.licence.PerFixLicenceStore;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.MapDbMusicModel;
import com.talvolor.bliss.music.conceptual.model.AlbumBuilder;
import com.talvolor.bliss.music.conceptual.model.AlbumComplianceUpdate;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ComplianceFactory;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.Compliancy;
import com.talvolor.bliss.music.policy.ComplianceExecutions;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.activity.ActivityStreams;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.model.Platform;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PerFixLicensedPolicyCommandExecutorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by the model and by each update that updateOf builds.
     */
    private ActivityStream activityStream;
    private MapDbMusicModel model;

    @Before
    public void openModel() throws Exception {
        activityStream = ActivityStreams.inMemory();
        // The model's files go in a new temporary folder, so no state carries over between tests.
        model = new MapDbMusicModel(activityStream, new File(tmp.newFolder(), "musicmodel"));
    }

    @After
    public void closeModel() {
        model.shutdown();
    }

    /**
     * A fix that costs one and leaves the album compliant.
     */
    private static class FixingCommand implements PolicyCommand {
        /**
         * Counts executions, so a deferred update shows up as no extra run.
         */
        int runs;

        @Override
        public ComplianceExecution execute(Album album, Platform platform, ActivityLog activityLog) {
            runs++;
            // The result is compliant and costs one fix, which is what the store is charged.
            return ComplianceExecutions.itllCostYa(ComplianceFactory.compliant(album.getName(), "fixed"), 1);
        }
    }

    /**
     * Each call builds a new album with the given name, tied to this test's model and stream.
     */
    private AlbumComplianceUpdate updateOf(String albumName) {
        Album album = new AlbumBuilder().name(albumName).artist("Joy Division").buildEager();
        return new AlbumComplianceUpdate(model, activityStream, album);
    }

    /**
     * Scans the first page of compliancy records and returns null when the album has none. That
     * null is how an update that never ran shows.
     */
    private ComplianceState stateOf(String albumName) {
        for (Compliancy<Album> compliancy : model.getAlbumsCompliancy(0, 10)) {
            if (compliancy.getElement().getName().equals(albumName)) {
                return compliancy.getCompliance().getState();
            }
        }
        return null;
    }

    @Test
    public void runsAFixWhileFixesAreLeftAndChargesIt() {
        // The store starts with two fixes, so one run leaves "1".
        PerFixLicenceStore store = new InitialisedInMemoryLicenceStore(2);
        PerFixLicensedPolicyCommandExecutor executor = PerFixLicensedPolicyCommandExecutor.create(store);
        FixingCommand command = new FixingCommand();

        executor.executeCommand(updateOf("Closer"), command);

        assertEquals(1, command.runs);
        assertEquals(ComplianceState.COMPLIANT, stateOf("Closer"));
        assertEquals("1", store.remainingFixesAsString());
        // Nothing is deferred, since a fix was available.
        assertTrue(executor.getDeferred().isEmpty());
    }

    @Test
    public void defersAFixWhenNoFixesAreLeft() {
        PerFixLicenceStore store = new InitialisedInMemoryLicenceStore(1);
        PerFixLicensedPolicyCommandExecutor executor = PerFixLicensedPolicyCommandExecutor.create(store);
        FixingCommand command = new FixingCommand();
        // This first update spends the single fix, leaving the store empty.
        executor.executeCommand(updateOf("Closer"), command);
        assertFalse(store.hasAvailableFixes());

        AlbumComplianceUpdate unlicensed = updateOf("Unknown Pleasures");
        executor.executeCommand(unlicensed, command);

        // Still one run: the second update did not execute the command.
        assertEquals(1, command.runs);
        // No compliance was stored for the deferred album.
        assertEquals(null, stateOf("Unknown Pleasures"));
        List<?> deferred = executor.getDeferred();
        assertEquals(1, deferred.size());
        // The deferred entry must equal the update object that was passed in.
        assertEquals(unlicensed, deferred.get(0));
    }
}

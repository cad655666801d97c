/*
 * Checks that the distributor enforces only policies marked active when the music model reports an
 * album update. Two counting policies are registered, one is activated by name, and the
 * distributor listens to a MapDB model. One album update should run the active policy once and
 * store its non-compliant result.
 */
package com.talvolor.bliss.music.policy2;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.licence.InitialisedInMemoryLicenceStore;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.MapDbMusicModel;
import com.talvolor.bliss.music.conceptual.model.AlbumBuilder;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ComplianceFactory;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.Compliancy;
import com.talvolor.bliss.music.policy.ComplianceExecutions;
import com.talvolor.bliss.music.policy.DefaultMusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.NullPolicyContext;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.activity.ActivityStreams;
import com.talvolor.bliss.platform.lookup.QueryModifier;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistedActivationMusicPolicyDistributorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MapDbMusicModel model;

    @Before
    public void openModel() throws Exception {
        model = new MapDbMusicModel(ActivityStreams.inMemory(), new File(tmp.newFolder(), "musicmodel"));
    }

    @After
    public void closeModel() {
        model.shutdown();
    }

    /**
     * Finds every album non-compliant, at no cost.
     */
    private static class CountingPolicy extends DefaultMusicPolicy<PolicyContext> {
        /**
         * Every command this policy hands out increments this field, so it counts enforcements
         * across commands.
         */
        int enforced;

        @Override
        public PolicyCommand enforce() {
            return new PolicyCommand() {
                @Override
                public ComplianceExecution execute(Album album, Platform platform, ActivityLog activityLog) {
                    enforced++;
                    // Free means nothing is charged to the licence store, and the uncompliant
                    // result is what the model later stores.
                    return ComplianceExecutions.free(ComplianceFactory.uncompliant(album.getName(), getFriendlyName() + " failed"));
                }
            };
        }

        @Override
        public QueryModifier updateConfiguration(MusicPolicyConfiguration policyConfiguration) {
            return null;
        }

        @Override
        public void validateConfiguration(MusicPolicyConfiguration policyConfig) {
        }

        @Override
        public String getFriendlyName() {
            // getSimpleName differs per subclass, so CoverArt and FileOrg report different
            // friendly names and failure texts.
            return getClass().getSimpleName();
        }

        @Override
        public PolicyContext getContext(Platform platform) {
            return NullPolicyContext.INSTANCE;
        }
    }

    /**
     * These empty subclasses give two distinct policy classes with the same behaviour.
     */
    private static class CoverArt extends CountingPolicy {
    }

    private static class FileOrg extends CountingPolicy {
    }

    @Test
    public void enforcesOnlyActivePolicies() throws Exception {
        // A new, empty file is given to the distributor as its active-policies file.
        File activePolicies = tmp.newFile("activePolicies");
        CoverArt coverArt = new CoverArt();
        FileOrg fileOrg = new FileOrg();
        List<MusicPolicy<? extends PolicyContext>> policies = ImmutableList.<MusicPolicy<? extends PolicyContext>> of(coverArt, fileOrg);
        PerFixLicensedPolicyCommandExecutor executor = PerFixLicensedPolicyCommandExecutor.create(new InitialisedInMemoryLicenceStore(10));
        PersistedActivationMusicPolicyDistributor distributor = new PersistedActivationMusicPolicyDistributor(activePolicies, policies, executor);
        // Only CoverArt is activated; FileOrg stays inactive.
        distributor.activate(coverArt.getName());

        // Registering the distributor as a listener is what routes the album update below to it.
        model.addMusicModelListener(distributor);
        model.albumUpdated(new AlbumBuilder().name("Closer").artist("Joy Division").buildEager());

        // The active policy ran once for the one album, and the inactive one did not run.
        assertEquals(1, coverArt.enforced);
        assertEquals(0, fileOrg.enforced);
        // Closer is the only album added, so it is the first record.
        Compliancy<Album> closer = model.getAlbumsCompliancy(0, 10).get(0);
        assertEquals(ComplianceState.NONCOMPLIANT, closer.getCompliance().getState());
    }
}

/*
 * Checks that failures survive persistence in two places. The first test runs a response that
 * always fails through the per-fix executor. Proxies send its activity to a file-backed stream,
 * and the test then reopens that stream from the same files and reads back the state, message and
 * root cause. The second test builds a MapDB lookup service over an immediate lookup and fails one
 * lookup against an unreachable endpoint. It then points the endpoint at a local server and
 * expects the same album to be answered, so a failed answer does not block a later request.
 */
package com.talvolor.bliss.music.policy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvolor.apache.commons.httpclient.HttpClientConfigurations;
import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.client.NullClient;
import com.talvolor.bliss.licence.InitialisedInMemoryLicenceStore;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.AlbumBuilder;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.common.ReleaseDescriptions;
import com.talvolor.bliss.music.info.onemusicapi.OneMusicApiInformationSource;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.platform.LocalOneMusicApi;
import com.talvolor.bliss.platform.NullPlatform;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.activity.ActivityStreams;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.activity.model.ComplianceActivity;
import com.talvolor.bliss.platform.lookup.ImmediateReleaseLookupService;
import com.talvolor.bliss.platform.lookup.WriteableLookupService;
import com.talvolor.bliss.platform.lookup.mapdb.MapDbLookupService;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform2.HardcodedWorkingFiles;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.AccessDeniedException;

import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scala.runtime.AbstractFunction1;

/**
 * A fix that fails and a lookup that fails are stored as failed (MapDB writes them field by field,
 * which needs the JVM's --add-opens of the program's start and surefire's argLine).
 */
public class FailuresStoredAsFailedTest {

    /**
     * Used both as the failure message and as the message expected after reading back.
     */
    private static final String MESSAGE = "Failed to update GENRE in 01.mp3 to Indie";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public LocalOneMusicApi server = new LocalOneMusicApi();

    /**
     * A tag fix on a file that can't be written, failing as SetTagResponse fails.
     */
    private static class ReadOnlyFileResponse extends DefaultResponse {
        @Override
        public Execution execute(ActivityLog activityLog, Platform platform) {
            // The write exception wraps an AccessDeniedException, which the first test later finds
            // as the root cause after the round trip.
            return FailedResponseExecution.message(MESSAGE, new CannotWriteException(new AccessDeniedException("/music/01.mp3")));
        }

        @Override
        public String getDescription() {
            return "Set GENRE in 01.mp3 to \"Indie\"";
        }

        @Override
        public URL getImageLocation() {
            return null;
        }

        @Override
        public URL getThumbnailLocation() {
            return null;
        }

        @Override
        public double getProbability() {
            return 0.5;
        }
    }

    @Test
    public void aFixThatFailsIsStoredWithItsMessage() throws Exception {
        WorkingFiles files = workingFiles(tmp.newFolder());
        ActivityStream stream = ActivityStreams.forLibrary(files);
        // Only getActivityStream is answered with the real stream; every other call is passed by
        // reflection to NullClient.INSTANCE.
        Client client = (Client) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Client.class},
                (proxy, method, args) -> method.getName().equals("getActivityStream") ? stream : method.invoke(NullClient.INSTANCE, args));
        // getClient returns the proxied client, and every other method goes to
        // NullPlatform.INSTANCE. A caller that asks this platform for its client therefore gets
        // the one holding the file-backed stream.
        Platform platform = (Platform) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Platform.class},
                (proxy, method, args) -> method.getName().equals("getClient") ? client : method.invoke(NullPlatform.INSTANCE, args));
        // With one fix in the store the response runs rather than being deferred; the executor's
        // own test shows deferral once the store is empty.
        PerFixLicensedPolicyCommandExecutor.create(new InitialisedInMemoryLicenceStore(1))
                .executeResponse(new ReadOnlyFileResponse(), Activities.rootActivity(stream), platform);
        // The first stream is shut down before a second is opened on the same files, so the
        // assertions read what was stored, not the live instance.
        stream.shutdown();

        ActivityStream reopened = ActivityStreams.forLibrary(files);
        try {
            // Reads the first activity from the reopened stream and expects it to hold the failed
            // execution.
            Execution stored = ((ComplianceActivity) reopened.getActivities(0, 9).get(0)).getExecution();
            assertEquals(Execution.State.FAILURE, stored.getState());
            assertEquals(MESSAGE, stored.getMessage());
            // getRootCause follows the cause chain past the CannotWriteException to the
            // AccessDeniedException.
            assertTrue(Throwables.getRootCause(stored.getException().get()) instanceof AccessDeniedException);
        } finally {
            // Shuts the reopened stream down even when an assertion fails.
            reopened.shutdown();
        }
    }

    @Test
    public void aLookupThatFailsIsAnsweredAsFailedAndAskedAgain() throws Exception {
        // Results are keyed by the release's toString, so both lookups of the same album use one
        // key. The immediate service is given an identity query modifier and a null HTTP
        // configuration.
        WriteableLookupService<ReleaseDescription, AlbumInfo> lookups = MapDbLookupService.apply(workingFiles(tmp.newFolder()),
                new ImmediateReleaseLookupService(new OneMusicApiInformationSource(), query -> query, HttpClientConfigurations.nullConfig()),
                new AbstractFunction1<ReleaseDescription, String>() {
                    @Override
                    public String apply(ReleaseDescription release) {
                        return release.toString();
                    }
                });
        ReleaseDescription album = ReleaseDescriptions.justAlbum(new AlbumBuilder().name("Northern Lights").artist("The Aurora Ensemble").buildEager());
        try {
            // The .invalid top-level domain never resolves, so this lookup fails and carries an
            // exception.
            System.setProperty("bliss.onemusicapi.endpoint", "http://onemusicapi.invalid");
            assertTrue(lookups.lookup(album).getException().isPresent());

            // The same album is looked up again, now against the local server. One linked release
            // shows the earlier failure was asked again rather than returned as stored.
            System.setProperty("bliss.onemusicapi.endpoint", server.url());
            assertEquals(1, lookups.lookup(album).getLinkedReleases().count());
        } finally {
            // Shuts the lookup service down even when an assertion fails.
            lookups.shutdown();
        }
    }

    /**
     * Only the activity stream, lookup service and explicit release locations are set, each under
     * the given folder; the other slots stay absent.
     */
    private static WorkingFiles workingFiles(File dir) {
        return new HardcodedWorkingFiles(Optional.absent(), Optional.absent(), Optional.of(new File(dir, "activityStream")), Optional.absent(),
                Optional.absent(), Optional.absent(), Optional.of(new File(dir, "lookupService")), Optional.of(new File(dir, "explicitReleases")));
    }
}

/*
 * Runs the untagged-files flow end to end. It writes three generated WAV tracks into a folder,
 * points the client at the library root and starts it. It then polls until a suggestion is listed,
 * restarts the library, and polls again with the new client. The only candidate's file tag
 * suggestions are wrapped in a TagUntaggedFilesResponse and run through the executor built from
 * the library's licences. Finally the test reads the tags back from track2.wav with jaudiotagger.
 */
package com.talvolor.bliss.untagged2;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.ScannedLibrary;
import com.talvolor.bliss.music.policy2.PerFixLicensedPolicyCommandExecutor;
import com.talvolor.bliss.platform.LocalOneMusicApi;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.policy.tag.auto.GeneratedAudio;
import com.talvolor.bliss.untagged.Candidate;
import com.talvolor.bliss.untagged.UntaggedSuggestion;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

/**
 * A folder of untagged files in a scanned library gets the suggestion of the program's bound
 * recognition strategy, still listed after a restart, and applying it through the licensed executor tags the files.
 */
public class TagUntaggedFilesResponseTest {

    @Rule
    public ScannedLibrary library = new ScannedLibrary();

    @Rule
    public LocalOneMusicApi server = new LocalOneMusicApi();

    private Client client;

    @BeforeClass
    public static void inTemporaryWorkingDirectory() throws Exception {
        // Runs once, before the first test of the class.
        ScannedLibrary.inTemporaryWorkingDirectory();
    }

    @Before
    public void start() throws Exception {
        client = library.client();
    }

    @Test
    public void appliedSuggestionTagsTheFiles() throws Exception {
        File folder = library.newFolder("untagged");
        // Writes track1.wav to track3.wav with n as the track argument; only track2 is checked
        // below.
        for (int n = 1; n <= 3; n++) {
            GeneratedAudio.writeTrack(n, new File(folder, "track" + n + ".wav"));
        }
        client.setMusicLibraries(ImmutableList.of(library.getRoot().getAbsolutePath()));
        client.start();
        // This call only waits for a suggestion to exist before the restart; its result is
        // discarded.
        listedSuggestion();
        library.restart();
        // The field is reassigned after the restart, so later calls go to the restarted library's
        // client.
        client = library.client();
        // getOnlyElement throws unless exactly one candidate is listed.
        Candidate candidate = Iterables.getOnlyElement(listedSuggestion().getCandidates());

        Execution execution = PerFixLicensedPolicyCommandExecutor.create(library.licences).executeResponse(
                new TagUntaggedFilesResponse(candidate.getFileTagSuggestions()), Activities.rootActivity(client.getActivityStream()),
                client.getContext());

        // The execution's message becomes the failure text when the state is not SUCCESS.
        assertEquals(execution.getMessage(), Execution.State.SUCCESS, execution.getState());
        Tag tag = AudioFileIO.read(new File(folder, "track2.wav")).getTag();
        assertEquals("Harbour Songs", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Quayside Choir", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Rope and Anchor", tag.getFirst(FieldKey.TITLE));
    }

    /** The first suggestion listed, as the untagged page lists them */
    private UntaggedSuggestion listedSuggestion() throws Exception {
        // Polls every 200 ms for up to 60 seconds, asking for one suggestion from offset 0. If
        // none has appeared by then it throws AssertionError, so a missing suggestion fails the
        // test instead of hanging it.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            Iterable<UntaggedSuggestion> listed = client.getUntaggedSuggestionMapper().suggestions(0, 1);
            if (!Iterables.isEmpty(listed)) {
                return listed.iterator().next();
            }
            Thread.sleep(200);
        }
        throw new AssertionError("No suggestion was listed");
    }
}

/*
 * Writes a four-track album of tagged FLAC files, scans it into the test library, and runs the
 * cover art policy and the tag sync policy over it while the stub server rule answers the lookups.
 * The ScannedLibrary rule owns the working folder, the scanning and the enforcing. offered turns
 * each policy's compliance result into text lines, and the test searches those lines for the
 * server's image address and for a genre.
 */
package com.talvolor.bliss.platform.lookup;

import static com.talvolor.bliss.platform.TaggedAudioFiles.tagged;
import static org.junit.Assert.assertTrue;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ScannedLibrary;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy;
import com.talvolor.bliss.music.policy.tagsync.TagSyncPolicy;
import com.talvolor.bliss.platform.LocalOneMusicApi;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.tag.FieldKey;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

/**
 * A scanned album assessed by the program's cover art and tag policies, which look it up through
 * the platform's lookup service against the replacement OneMusicAPI server.
 */
public class PoliciesLookUpAlbumsOnlineTest {

    @Rule
    public ScannedLibrary library = new ScannedLibrary();

    /**
     * Starts the stub server before each test and sets the endpoint property to its address; after
     * the test the property is cleared and the server stopped.
     */
    @Rule
    public LocalOneMusicApi server = new LocalOneMusicApi();

    @BeforeClass
    public static void inTemporaryWorkingDirectory() throws Exception {
        // Runs once for the class, before any test or its rules, so the working directory is in
        // place for every test.
        ScannedLibrary.inTemporaryWorkingDirectory();
    }

    @Test
    public void albumIsOfferedTheServersCoverArtAndGenre() throws Exception {
        File folder = library.newFolder("Northern Lights");
        // Four titles give the files 01.flac to 04.flac, each numbered by its index plus one and
        // tagged with that track number.
        String[] titles = { "First Glow", "Magnetic Field", "Solar Wind", "Corona" };
        for (int i = 0; i < titles.length; i++) {
            // The leading "0" is fixed, so names stay two digits only while there are nine titles
            // or fewer.
            tagged(new File(folder, "0" + (i + 1) + ".flac"), FieldKey.ARTIST, "The Aurora Ensemble", FieldKey.ALBUM, "Northern Lights",
                    FieldKey.TITLE, titles[i], FieldKey.TRACK, "" + (i + 1));
        }
        // Passes the album name and the number of files written, four.
        Album album = library.scan("Northern Lights", titles.length);

        List<String> coverArt = offered(library.policy(CoverArtPolicy.NAME), album);
        // The tag policy gets two settings making genre required and allowing it to be filled in,
        // the case in which the test expects a genre among the offers.
        List<String> tags = offered(library.policy(TagSyncPolicy.NAME, "tag.genre.required", "true", "tag.genre.autopopulate", "true"), album);

        // The expected image address is built from the running server's address, because the port
        // is chosen afresh on each run.
        String image = server.url() + "/image/northern-lights-600.jpg";
        // Passing the list as the message prints every offered response when the assertion fails.
        assertTrue(coverArt.toString(), coverArt.stream().anyMatch(r -> r.contains(image)));
        assertTrue(tags.toString(), tags.stream().anyMatch(r -> r.contains("Ambient")));
    }

    /** The responses the policy's assessment offers, each as its title, description and image */
    private List<String> offered(MusicPolicy<?> policy, Album album) throws Exception {
        // Collects the responses of the compliance itself and then those of each assessment part,
        // and writes each one as "title | description | image location".
        Compliance<?> compliance = library.enforce(policy, album);
        Platform platform = library.platform();
        List<ResponseHolder> holders = Lists.newArrayList(compliance.getResponses(platform.getResponseBroker()));
        // Parts that are not ComplianceAssessmentPart offer no responses here and are skipped.
        for (Object part : compliance.getParts()) {
            // as the cover art alternatives views read them
            if (part instanceof ComplianceAssessmentPart) {
                Iterables.addAll(holders, ((ComplianceAssessmentPart) part).getResponses(platform.getResponseBroker()));
            }
        }
        List<String> offered = new ArrayList<>();
        for (ResponseHolder holder : holders) {
            for (Response response : holder.getResponses()) {
                offered.add(response.getTitle() + " | " + response.getDescription() + " | " + response.getImageLocation());
            }
        }
        return offered;
    }
}

package com.talvolor.bliss.platform.lookup;

import static com.talvolor.bliss.platform.TaggedAudioFiles.flac;
import static org.junit.Assert.assertTrue;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.main.DevelopmentModule;
import com.talvolor.bliss.main.GuavaSupplierModule;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.Compliancy;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy;
import com.talvolor.bliss.music.policy.tagsync.TagSyncPolicy;
import com.talvolor.bliss.music.policy2.MusicPolicyClientInternal;
import com.talvolor.bliss.music.policy2.MusicPolicyConfigurationFromMap;
import com.talvolor.bliss.platform.activity.model.NullActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.onemusicapi.server.OneMusicApiServer;

/**
 * A scanned album assessed by the program's cover art and tag policies, which look it up through
 * the platform's lookup service against the replacement OneMusicAPI server.
 */
public class PoliciesLookUpAlbumsOnlineTest {

    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    private OneMusicApiServer server;
    private Injector injector;
    private Client client;

    @Before
    public void start() throws Exception {
        File workDir = Files.createTempDir();
        System.setProperty("user.dir", workDir.getAbsolutePath());
        System.setProperty("java.util.prefs.userRoot", new File(workDir, "prefs").getAbsolutePath());
        server = new OneMusicApiServer(0, new File("stubs/onemusicapi"));
        server.start();
        System.setProperty("bliss.onemusicapi.endpoint", "http://127.0.0.1:" + server.getPort());
        injector = Guice.createInjector(new DevelopmentModule(), new GuavaSupplierModule());
        client = injector.getInstance(Client.class);
    }

    @After
    public void stop() {
        client.shutdown();
        server.stop();
    }

    @Test
    public void albumIsOfferedTheServersCoverArtAndGenre() throws Exception {
        File folder = library.newFolder("Northern Lights");
        String[] titles = { "First Glow", "Magnetic Field", "Solar Wind", "Corona" };
        for (int i = 0; i < titles.length; i++) {
            flac(folder, "0" + (i + 1) + ".flac", FieldKey.ARTIST, "The Aurora Ensemble", FieldKey.ALBUM, "Northern Lights",
                    FieldKey.TITLE, titles[i], FieldKey.TRACK, "" + (i + 1));
        }
        Album album = scan("Northern Lights", titles.length);

        List<String> coverArt = offered(policy(CoverArtPolicy.NAME), album);
        List<String> tags = offered(policy(TagSyncPolicy.NAME, "tag.genre.required", "true", "tag.genre.autopopulate", "true"), album);

        String image = "http://127.0.0.1:" + server.getPort() + "/image/northern-lights-600.jpg";
        assertTrue(coverArt.toString(), coverArt.stream().anyMatch(r -> r.contains(image)));
        assertTrue(tags.toString(), tags.stream().anyMatch(r -> r.contains("Ambient")));
    }

    private Album scan(String albumName, int tracks) throws Exception {
        client.setMusicLibraries(ImmutableList.of(library.getRoot().getAbsolutePath()));
        client.start();
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            List<Compliancy<Album>> found = client.getMusicModel().findByName(albumName);
            if (!found.isEmpty() && found.get(0).getElement().getTracks().size() == tracks) {
                return found.get(0).getElement();
            }
            Thread.sleep(200);
        }
        throw new AssertionError(albumName + " was not scanned");
    }

    private MusicPolicy<?> policy(MusicPolicyName name, String... keysAndValues) {
        ImmutableMap.Builder<String, String> properties = ImmutableMap.builder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put(name + "." + keysAndValues[i], keysAndValues[i + 1]);
        }
        MusicPolicy<?> policy = injector.getInstance(MusicPolicyClientInternal.class).findPolicy(name);
        policy.updateConfiguration(new MusicPolicyConfigurationFromMap(name, properties.build()));
        return policy;
    }

    /** The responses the policy's assessment offers, each as its title, description and image */
    private List<String> offered(MusicPolicy<?> policy, Album album) {
        Platform platform = client.getContext();
        Compliance<?> compliance = policy.enforce().execute(album, platform, NullActivityLog.INSTANCE).getCompliance();
        List<ResponseHolder> holders = Lists.newArrayList(compliance.getResponses(platform.getResponseBroker()));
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

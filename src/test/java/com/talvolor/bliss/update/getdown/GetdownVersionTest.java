package com.talvolor.bliss.update.getdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talvolor.bliss.platform.model.Version;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scala.Option;
import stubs.update.server.UpdateServer;

/**
 * The installed version read from the install's getdown.txt against the one the update server offers.
 */
public class GetdownVersionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File appDir;
    private File updateDir;
    private UpdateServer server;

    @Before
    public void setUp() throws IOException {
        appDir = tmp.newFolder("app");
        updateDir = tmp.newFolder("update");
        write(new File(appDir, "getdown.txt"), "# installed\nappbase = http://update.invalid/\nversion = 20180213093000\n");
        server = new UpdateServer(0, updateDir);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newerVersionOnServerIsOfferedAndSameIsNot() throws IOException {
        GetdownUpdater updater = updater();
        assertEquals("20180213", updater.currentVersion().getAsString());

        write(new File(updateDir, "getdown.txt"), "version = 20180213093000\n");
        assertFalse(updater.currentVersion().earlierThan(updater.availableVersion()));

        write(new File(updateDir, "getdown.txt"), "version = 20180301000000\n");
        assertEquals("20180301", updater.availableVersion().getAsString());
        assertTrue(updater.currentVersion().earlierThan(updater.availableVersion()));
        assertFalse(updater.availableVersion().earlierThan(updater.currentVersion()));
    }

    @Test
    public void unreadableServerOffersNoUpdate() {
        GetdownUpdater updater = updater();
        // No getdown.txt on the server.
        assertFalse(updater.currentVersion().earlierThan(updater.availableVersion()));
    }

    @Test
    public void missingInstallIsFailedToReadAndOffersNoUpdate() throws IOException {
        write(new File(updateDir, "getdown.txt"), "version = 20991231000000\n");
        GetdownUpdater updater = new GetdownUpdater(tmp.newFolder("empty"),
                Option.apply(new URL("http://127.0.0.1:" + server.getPort() + "/")), () -> { });
        assertSame(Version.FAILED_TO_READ, updater.currentVersion());
        assertFalse(updater.currentVersion().earlierThan(updater.availableVersion()));
    }

    private GetdownUpdater updater() {
        try {
            return new GetdownUpdater(appDir, Option.apply(new URL("http://127.0.0.1:" + server.getPort() + "/")), () -> { });
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}

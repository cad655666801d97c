package com.talvolor.bliss.update.getdown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvolor.bliss.platform.model.Updater;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scala.Option;
import stubs.update.server.UpdateServer;

/**
 * An update run against the local update server: download of the patch into the install, the listener's
 * reports, the UI stop and the restart.
 */
public class GetdownUpdaterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File appDir;
    private File updateDir;
    private UpdateServer server;
    private final AtomicInteger restarts = new AtomicInteger();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        appDir = tmp.newFolder("app");
        updateDir = tmp.newFolder("update");
        Files.write(new File(appDir, "getdown.txt").toPath(), "version = 20180213093000\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(updateDir, "getdown.txt").toPath(), "version = 20180301000000\n".getBytes(StandardCharsets.UTF_8));
        server = new UpdateServer(0, updateDir);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void updateDownloadsThePatchStopsTheUiAndRestarts() throws IOException {
        byte[] patch = new byte[100_000];
        new Random(1).nextBytes(patch);
        Files.write(new File(updateDir, "patch20180213093000.dat").toPath(), patch);

        GetdownUpdater updater = updater();
        updater.updateTo(updater.availableVersion(), new RecordingListener());

        assertArrayEquals(patch, Files.readAllBytes(new File(appDir, "patch20180213093000.dat").toPath()));
        assertEquals("size " + patch.length, events.get(0));
        assertEquals("downloaded " + patch.length, events.get(events.size() - 3));
        assertEquals(List.of("complete", "uiStopping"), events.subList(events.size() - 2, events.size()));
        assertEquals(1, restarts.get());
    }

    @Test
    public void missingPatchFailsWithoutRestart() {
        GetdownUpdater updater = updater();
        updater.updateTo(updater.availableVersion(), new RecordingListener());

        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("failed"));
        assertFalse(new File(appDir, "patch20180213093000.dat").exists());
        assertEquals(0, restarts.get());
    }

    @Test
    public void noUpdateToTheInstalledVersion() {
        GetdownUpdater updater = updater();
        updater.updateTo(updater.currentVersion(), new RecordingListener());

        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("failed"));
        assertEquals(0, restarts.get());
    }

    private GetdownUpdater updater() {
        try {
            return new GetdownUpdater(appDir, Option.apply(new URL("http://127.0.0.1:" + server.getPort() + "/")),
                    restarts::incrementAndGet);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private class RecordingListener implements Updater.UpdateListener {
        @Override
        public void downloadSize(int totalSize) {
            events.add("size " + totalSize);
        }

        @Override
        public void downloaded(int size) {
            events.add("downloaded " + size);
        }

        @Override
        public void uiStopping(Semaphore uiClosedSemaphore) {
            events.add("uiStopping");
            uiClosedSemaphore.release();
        }

        @Override
        public void downloadComplete() {
            events.add("complete");
        }

        @Override
        public void updateFailed(String reason) {
            events.add("failed " + reason);
        }
    }
}

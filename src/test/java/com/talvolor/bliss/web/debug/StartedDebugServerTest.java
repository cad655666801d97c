package com.talvolor.bliss.web.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvolor.bliss.main.DevelopmentModule;
import com.talvolor.bliss.main.MainBase;
import com.talvolor.bliss.music.policy.config.ConfigFileLocator;
import com.talvolor.bliss.platform.LocalOneMusicApi;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The debug server as the program's start brings it up, on an empty library.
 */
public class StartedDebugServerTest {

    @ClassRule
    public static LocalOneMusicApi oneMusicApi = new LocalOneMusicApi();

    private static MainBase main;
    private static int debugPort;

    @BeforeClass
    public static void start() throws Exception {
        // Set before anything logs: the log file lies in the working folder's settings folder.
        File workDir = Files.createTempDir();
        System.setProperty("user.dir", workDir.getAbsolutePath());
        System.setProperty("java.util.prefs.userRoot", new File(workDir, "prefs").getAbsolutePath());
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("bliss.ui.port", Integer.toString(free.getLocalPort()));
            debugPort = free.getLocalPort() + 1;
        }
        File library = new File(workDir, "music");
        library.mkdirs();
        Files.asCharSink(new ConfigFileLocator().findSettingsFile(), StandardCharsets.ISO_8859_1)
                .write("musicLibrary=" + library.getAbsolutePath() + "\n");
        main = new MainBase(new DevelopmentModule()) {
        };
        main.start();
    }

    @AfterClass
    public static void stop() {
        main.stop();
    }

    @Test
    public void logsShowTheProgramsLog() throws IOException {
        String logs = request("/logs", null);
        assertTrue(logs, logs.contains("/.bliss/bliss.log <==") && logs.contains("bliss version: "));
    }

    @Test
    public void policySyncStillLooksAlbumsUpAfterAClearAndRescan() throws IOException {
        assertEquals("Clear and rescan started", request("/rescan?clear=true", null));

        String fixed = request("/policy/sync?sync=TRACK_NAME&find-missing=YEAR", "[{\"id\":\"Northern Lights/01.flac\","
                + "\"duration\":\"180\",\"properties\":{\"ARTIST\":\"The Aurora Ensemble\",\"ALBUM_NAME\":\"Northern Lights\","
                + "\"TRACK_NAME\":\"first glow\",\"TRACK_NUMBER\":\"1\"}}]");
        assertTrue(fixed, fixed.contains("\"TRACK_NAME\":\"First Glow\"") && fixed.contains("\"YEAR\":\"2011\""));
    }

    /** GETs the path, or POSTs the JSON body to it when one is given. */
    private static String request(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + debugPort + path).openConnection();
        if (json != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(path, 200, connection.getResponseCode());
        return new String(ByteStreams.toByteArray(connection.getInputStream()), StandardCharsets.UTF_8);
    }
}

package com.talvolor.bliss.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.music.policy.config.ConfigFileLocator;
import com.talvolor.bliss.platform.model.PlatformUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.google.inject.Injector;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program from the development module, as EclipseMain does, on a library given in the
 * settings file.
 */
public class MainBaseTest {

	private static File workDir;
	private MainBase main;

	@BeforeClass
	public static void inTemporaryWorkingDirectory() throws Exception {
		// The configuration lives in .bliss under the working directory, and licences in the
		// user preferences: both are pointed at a temporary folder, unless the JVM was started
		// with them already elsewhere.
		workDir = Files.createTempDir();
		System.setProperty("user.dir", workDir.getAbsolutePath());
		System.setProperty("java.util.prefs.userRoot", new File(workDir, "prefs").getAbsolutePath());
		String confRoot = PlatformUtils.BLISS_CONF_DIR_ROOT.getAbsolutePath();
		Assume.assumeTrue("configuration must not be written outside a temporary or build folder",
				confRoot.startsWith(System.getProperty("java.io.tmpdir")) || confRoot.contains("/target/"));
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("bliss.ui.port", Integer.toString(free.getLocalPort()));
		}
	}

	@After
	public void stop() {
		if (main != null) {
			main.stop();
		}
	}

	@Test
	public void startsTheClientOnTheSavedLibraryAndTheDebugServer() throws Exception {
		File library = new File(workDir, "music");
		library.mkdirs();
		File settings = new ConfigFileLocator().findSettingsFile();
		Files.asCharSink(settings, StandardCharsets.ISO_8859_1).write("musicLibrary=" + library.getAbsolutePath() + "\n");

		main = new MainBase(new DevelopmentModule()) {
		};
		Injector injector = main.start();

		Client client = main.client().get();
		assertSame(injector.getInstance(Client.class), client);
		assertEquals(ImmutableList.of(library.getAbsolutePath()), ImmutableList.copyOf(client.getMusicLibraries()));

		int debugPort = Integer.parseInt(System.getProperty("bliss.ui.port")) + 1;
		HttpURLConnection about = (HttpURLConnection) new URL("http://127.0.0.1:" + debugPort + "/about").openConnection();
		assertEquals(200, about.getResponseCode());
		assertTrue(new String(com.google.common.io.ByteStreams.toByteArray(about.getInputStream()), StandardCharsets.UTF_8).contains("development"));
	}
}

package com.talvolor.bliss.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.licence.LicenceException;
import com.talvolor.bliss.licence.PerFixLicenceStore;
import com.talvolor.bliss.main.DevelopmentModule;
import com.talvolor.bliss.main.GuavaSupplierModule;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy;
import com.talvolor.bliss.platform.model.PlatformUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client as the program's module creates it, over settings in a temporary working directory.
 */
public class ConfigurationClientImplTest {

	private static File workDir;
	private Injector injector;
	private Client client;

	@BeforeClass
	public static void inTemporaryWorkingDirectory() {
		// The configuration lives in .bliss under the working directory, and licences in the
		// user preferences: both are pointed at a temporary folder, unless the JVM was started
		// with them already elsewhere.
		workDir = Files.createTempDir();
		System.setProperty("user.dir", workDir.getAbsolutePath());
		System.setProperty("java.util.prefs.userRoot", new File(workDir, "prefs").getAbsolutePath());
		String confRoot = PlatformUtils.BLISS_CONF_DIR_ROOT.getAbsolutePath();
		Assume.assumeTrue("configuration must not be written outside a temporary or build folder",
				confRoot.startsWith(System.getProperty("java.io.tmpdir")) || confRoot.contains("/target/"));
	}

	@Before
	public void start() {
		startClient();
	}

	private void startClient() {
		injector = Guice.createInjector(new DevelopmentModule(), new GuavaSupplierModule());
		client = injector.getInstance(Client.class);
	}

	private void restart() {
		client.shutdown();
		startClient();
	}

	@After
	public void shutdown() {
		client.shutdown();
	}

	@Test
	public void libraryFolderIsSetScannedAndKept() throws Exception {
		File library = new File(workDir, "library");
		writeTaggedMp3(new File(library, "Artist/Album/01 Track.mp3"));
		List<String> libraries = ImmutableList.of(library.getAbsolutePath());

		client.setMusicLibraries(libraries);
		client.start();

		long deadline = System.currentTimeMillis() + 60000;
		while (client.getMusicModel().size() < 1 && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertEquals(1, client.getMusicModel().size());

		restart();
		assertEquals(libraries, ImmutableList.copyOf(injector.getInstance(MusicPolicyConfigurationProvider.class).getMusicDirectory()));
	}

	@Test
	public void policyIsSwitchedOffAndOnAndItsSettingKeptAcrossRestart() throws Exception {
		MusicPolicyConfiguration coverArt = client.findPolicyConfigurations(CoverArtPolicy.NAME);

		client.startConfigurationEdit(coverArt).activate().commit();
		assertTrue(client.isEnabled(coverArt));
		client.startConfigurationEdit(coverArt).deactivate().commit();
		assertFalse(client.isEnabled(coverArt));

		client.startConfigurationEdit(coverArt).setConfiguration(coverArt.updateProperty("filenames", "folder")).activate().commit();

		restart();
		MusicPolicyConfiguration afterRestart = client.findPolicyConfigurations(CoverArtPolicy.NAME);
		assertEquals("folder", afterRestart.getProperty("filenames"));
		assertTrue(client.isEnabled(afterRestart));
	}

	@Test
	public void licenceCodeIsRefusedWithoutKeyAndFixesStay() {
		PerFixLicenceStore store = injector.getInstance(PerFixLicenceStore.class);
		String before = store.remainingFixesAsString();
		try {
			store.addFixLicence(Base64.decodeBase64("c29tZSBsaWNlbmNlIGNvZGUhIQ=="));
			fail("a licence code can't be installed without the licence key");
		} catch (LicenceException e) {
			// reported to the caller
		}
		assertEquals(before, store.remainingFixesAsString());
		assertEquals("0", store.remainingFixesAsString());
		assertFalse(store.hasAvailableFixes());
	}

	/**
	 * A short silent MPEG-1 layer III stream (128 kbit/s, 44.1 kHz frames of 417 bytes), tagged.
	 */
	private static void writeTaggedMp3(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xFB;
			frame[2] = (byte) 0x90;
			frame[3] = (byte) 0x00;
			for (int i = 0; i < 40; i++) {
				out.write(frame);
			}
		}
		AudioFile audioFile = AudioFileIO.read(file);
		Tag tag = audioFile.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.ARTIST, "Artist");
		tag.setField(FieldKey.ALBUM_ARTIST, "Artist");
		tag.setField(FieldKey.ALBUM, "Album");
		tag.setField(FieldKey.TITLE, "Track");
		tag.setField(FieldKey.TRACK, "1");
		audioFile.commit();
	}
}

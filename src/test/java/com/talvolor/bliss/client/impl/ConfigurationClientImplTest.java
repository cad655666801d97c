/*
 * Tests the client's library settings, scanning, policy switching, shutdown and licence handling,
 * each against a fresh ScannedLibrary that is restarted wherever a setting must survive.
 */
package com.talvolor.bliss.client.impl;

import static com.talvolor.bliss.platform.TaggedAudioFiles.tagged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.licence.LicenceException;
import com.talvolor.bliss.licence.PerFixLicenceStore;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.music.conceptual.model.Compliancy;
import com.talvolor.bliss.music.policy.ScannedLibrary;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.jaudiotagger.tag.FieldKey;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

/**
 * The client as the program's module creates it, over settings in a temporary working directory.
 */
public class ConfigurationClientImplTest {

	/**
	 * Because the rule sits on a fresh test instance, each test gets its own library, whose root,
	 * client and platform the tests use.
	 */
	@Rule
	public ScannedLibrary library = new ScannedLibrary();

	@BeforeClass
	public static void inTemporaryWorkingDirectory() throws Exception {
		// Runs once before any test in the class, so all the tests share the one temporary working
		// directory.
		ScannedLibrary.inTemporaryWorkingDirectory();
	}

	@Test
	public void libraryFolderIsSetScannedAndKept() throws Exception {
		tagged(new File(library.getRoot(), "Artist/Album/01 Track.mp3"), FieldKey.ARTIST, "Artist", FieldKey.ALBUM_ARTIST, "Artist",
				FieldKey.ALBUM, "Album", FieldKey.TITLE, "Track", FieldKey.TRACK, "1");

		// The scan must leave exactly one entry in the client's music model.
		library.scan("Album", 1);
		assertEquals(1, library.client().getMusicModel().size());

		// After the restart, the configured library folder must still be listed, given as the
		// absolute path of the root.
		library.restart();
		assertEquals(ImmutableList.of(library.getRoot().getAbsolutePath()), ImmutableList.copyOf(library.client().getMusicLibraries()));
	}

	@Test
	public void changingAnAlbumsArtistListsTheAlbumUnderTheNewArtistOnly() throws Exception {
		tagged(new File(library.getRoot(), "Artist/Album/01 Track.mp3"), FieldKey.ARTIST, "Artist", FieldKey.ALBUM, "Album", FieldKey.TITLE, "Track");
		Album album = library.scan("Album", 1);

		// As the album page changes it: through the album mapper of the scanning client.
		library.platform().getAlbumMapper().setArtistName(album, "Other Artist");

		// A single entry, not two, shows that the album moved to the new artist and was not also
		// kept under the old one.
		List<Compliancy<Album>> listed = library.client().getMusicModel().findByName("Album");
		assertEquals(1, listed.size());
		assertEquals("Other Artist", Artists.artistIterableName(listed.get(0).getElement().getArtists()));
	}

	@Test
	public void policyIsSwitchedOffAndOnAndItsSettingKeptAcrossRestart() throws Exception {
		Client client = library.client();
		MusicPolicyConfiguration coverArt = client.findPolicyConfigurations(CoverArtPolicy.NAME);

		// Each edit is committed before isEnabled is checked, so the client is seen to follow both
		// switching on and switching off.
		client.startConfigurationEdit(coverArt).activate().commit();
		assertTrue(client.isEnabled(coverArt));
		client.startConfigurationEdit(coverArt).deactivate().commit();
		assertFalse(client.isEnabled(coverArt));

		// The property change and the activation go in one edit, and both are checked on the
		// configuration found after the restart.
		client.startConfigurationEdit(coverArt).setConfiguration(coverArt.updateProperty("filenames", "folder")).activate().commit();

		library.restart();
		MusicPolicyConfiguration afterRestart = library.client().findPolicyConfigurations(CoverArtPolicy.NAME);
		assertEquals("folder", afterRestart.getProperty("filenames"));
		assertTrue(library.client().isEnabled(afterRestart));
	}

	@Test
	public void shutdownStopsARunningReEvaluation() throws Exception {
		Client client = library.client();
		client.setMusicLibraries(ImmutableList.of(library.getRoot().getAbsolutePath()));
		CountDownLatch running = new CountDownLatch(1);
		CountDownLatch stopped = new CountDownLatch(1);
		// The task waits on a latch that nothing counts down, so only an interrupt ends it, and
		// only then is stopped counted down.
		library.platform().runMusicModelOp(() -> {
			running.countDown();
			try {
				new CountDownLatch(1).await();
			} catch (InterruptedException e) {
				stopped.countDown();
			}
		});
		// Waiting on running makes sure the task has started before shutdown, allowing ten seconds
		// for it.
		assertTrue(running.await(10, TimeUnit.SECONDS));

		client.shutdown();
		assertTrue("the re-evaluation outlived the client", stopped.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void licenceCodeIsRefusedWithoutKeyAndFixesStay() {
		PerFixLicenceStore store = library.instance(PerFixLicenceStore.class);
		try {
			// The code is expected to be refused with a LicenceException; reaching fail means it
			// was accepted.
			store.addFixLicence(Base64.decodeBase64("c29tZSBsaWNlbmNlIGNvZGUhIQ=="));
			fail("a licence code can't be installed without the licence key");
		} catch (LicenceException e) {
			// reported to the caller
		}
		// A refused code must leave the fix count at zero.
		assertEquals("0", store.remainingFixesAsString());
		assertFalse(store.hasAvailableFixes());
	}
}

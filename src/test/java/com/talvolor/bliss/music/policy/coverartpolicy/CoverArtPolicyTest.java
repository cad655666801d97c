/*
 * Tests for the cover art policy, which judges and fixes an album's cover image file and embedded
 * art. Some tests build an album in memory and run the policy's enforce step directly. Others
 * write real audio and image files into a temporary library, scan them, enforce, apply the offered
 * fix, and then inspect the files on disk. The rest call single collaborators directly: the
 * scaler, the file writer, the format conversion, serialisation round trips, the art count
 * installer and grouped assessment details. The ScannedLibrary rule supplies the folder, scanning,
 * policy configuration, fix application and the licence counter.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import static com.talvolor.bliss.platform.TaggedAudioFiles.tagged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.ImmutableTrack;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ScannedLibrary;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CorrectImageFormatCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.DefaultGroupedCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedMissingArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.IncorrectImageFormatCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ConvertImageTypeResponse;
import com.talvolor.bliss.music.policy2.MusicPolicyConfigurationFromMap;
import com.talvolor.bliss.platform.LocalOneMusicApi;
import com.talvolor.bliss.platform.NullPlatform;
import com.talvolor.bliss.platform.activity.model.NullActivityLog;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.Tuple;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.SerializationUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

public class CoverArtPolicyTest {

	/**
	 * Rule that gives each test its own library folder, plus the scan, enforce, fix and licence
	 * helpers the file-based tests rely on.
	 */
	@Rule
	public ScannedLibrary library = new ScannedLibrary();

	/**
	 * This rule is never referenced by name; it takes part in tests only through JUnit's rule
	 * lifecycle around each test.
	 */
	@Rule
	public LocalOneMusicApi server = new LocalOneMusicApi();

	/**
	 * Runs once before any test in the class, so every test resolves relative paths against the
	 * same temporary working directory.
	 */
	@BeforeClass
	public static void inTemporaryWorkingDirectory() throws Exception {
		ScannedLibrary.inTemporaryWorkingDirectory();
	}

	/**
	 * Builds a policy that looks for a file named "cover", and an album whose single track points
	 * at Animals/02 Dogs.mp3 under the library root. No file is written here, so the result
	 * depends only on what the calling test has put in that folder. Enforcement runs with the null
	 * platform and activity log, so nothing is recorded.
	 */
	private ComplianceState assess() {
		final CoverArtPolicy policy = new CoverArtPolicy();
		// Keys given straight to MusicPolicyConfigurationFromMap carry the policy name and a dot
		// as prefix, whereas library.policy below takes the bare keys.
		policy.updateConfiguration(new MusicPolicyConfigurationFromMap(CoverArtPolicy.NAME, ImmutableMap.of(
				CoverArtPolicy.NAME + "." + CoverArtPolicy.FILENAME_CONFIGURATION_KEY, "cover")));
		final Album album = Albums.build("Animals", ArtistFunctions.FOR_STRING.apply("Pink Floyd"), ImmutableList.<Track>of(
				new ImmutableTrack().setName("Dogs").setTrackNumber(2)
						.setStorageNode(new MutablePropertyStorageNode(library.getRoot().getPath(), "Animals" + File.separator + "02 Dogs.mp3"))));

		return policy.enforce().execute(album, NullPlatform.INSTANCE, NullActivityLog.INSTANCE).getCompliance().getState();
	}

	@Test
	public void albumWithoutAnyArtIsNoncompliant() throws Exception {
		// Only an empty folder exists, so there is neither a cover file nor a track that could
		// hold embedded art.
		library.newFolder("Animals");

		assertEquals(ComplianceState.NONCOMPLIANT, assess());
	}

	@Test
	public void fixScalesAScannedAlbumsTooLargeArt() throws Exception {
		final File folder = library.newFolder("Animals");
		tagged(new File(folder, "02 Dogs.flac"), FieldKey.ARTIST, "Pink Floyd", FieldKey.ALBUM, "Animals", FieldKey.TITLE, "Dogs", FieldKey.TRACK, "2");
		final File cover = new File(folder, "cover.jpg");
		// At 1500 by 1500 the image is above the 900 maximum configured next, which is what makes
		// the album noncompliant.
		ImageIO.write(new BufferedImage(1500, 1500, BufferedImage.TYPE_INT_RGB), "jpg", cover);
		// Embedded art is ignored, so only the cover file is judged, against approximate bounds of
		// 300 to 900 in each dimension.
		final CoverArtPolicy policy = library.policy(CoverArtPolicy.NAME, CoverArtPolicy.FILENAME_CONFIGURATION_KEY, "cover",
				CoverArtPolicy.EMBED_COVER_ART_CONFIGURATION_KEY, CoverArtPolicy.EMBED_IGNORE,
				CoverArtPolicy.APPROX_MIN_WIDTH_CONFIGURATION_KEY, "300", CoverArtPolicy.APPROX_MIN_HEIGHT_CONFIGURATION_KEY, "300",
				CoverArtPolicy.APPROX_MAX_WIDTH_CONFIGURATION_KEY, "900", CoverArtPolicy.APPROX_MAX_HEIGHT_CONFIGURATION_KEY, "900");
		final Album album = library.scan("Animals", 1);
		final Compliance<?> compliance = library.enforce(policy, album);
		assertEquals(ComplianceState.NONCOMPLIANT, compliance.getState());

		// Applies the response offered for the noncompliance and returns the updated album, which
		// is then enforced again.
		final Album fixed = library.fix(library.offeredResponse(compliance), album);

		// The 1500 pixel width is scaled down to the 900 maximum.
		assertEquals(900, ImageIO.read(cover).getWidth());
		assertEquals(ComplianceState.COMPLIANT, library.enforce(policy, fixed).getState());
		// The test expects one fix left on the licence counter after this single fix.
		assertEquals("1", library.licences.remainingFixesAsString());
	}

	@Test
	public void automaticFixSavesTheEmbeddedArtAsTheMissingFile() throws Exception {
		final File folder = library.newFolder("Animals");
		final File track = tagged(new File(folder, "02 Dogs.flac"), FieldKey.ARTIST, "Pink Floyd", FieldKey.ALBUM, "Animals", FieldKey.TITLE, "Dogs", FieldKey.TRACK, "2");
		// The source image is created in the library root, outside the album folder, so it can
		// reach the album only through the tag it is embedded in.
		final File art = File.createTempFile("art", ".jpg", library.getRoot());
		ImageIO.write(new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB), "jpg", art);
		final AudioFile audioFile = AudioFileIO.read(track);
		// The art is written into the track's tag and committed to disk before scanning, so the
		// scan sees it.
		audioFile.getTag().setField(ArtworkFactory.createArtworkFromFile(art));
		audioFile.commit();
		final CoverArtPolicy policy = library.policy(CoverArtPolicy.NAME, CoverArtPolicy.FILENAME_CONFIGURATION_KEY, "cover");

		// Enforcement alone yields COMPLIANT here, with no call to library.fix, so the fix is
		// applied as part of enforcement.
		assertEquals(ComplianceState.COMPLIANT, library.enforce(policy, library.scan("Animals", 1)).getState());

		// The new cover.jpg has the embedded image's 500 pixel width.
		assertEquals(500, ImageIO.read(new File(folder, "cover.jpg")).getWidth());
		assertEquals("1", library.licences.remainingFixesAsString());
	}

	@Test
	public void automaticFixSavesArtFoundOnlineAsTheMissingFile() throws Exception {
		final File folder = library.newFolder("Northern Lights");
		// The folder holds only the tagged track: no cover file and no embedded art.
		tagged(new File(folder, "01 First Glow.flac"), FieldKey.ARTIST, "The Aurora Ensemble", FieldKey.ALBUM, "Northern Lights", FieldKey.TITLE, "First Glow",
				FieldKey.TRACK, "1");
		final CoverArtPolicy policy = library.policy(CoverArtPolicy.NAME, CoverArtPolicy.FILENAME_CONFIGURATION_KEY, "cover",
				CoverArtPolicy.EMBED_COVER_ART_CONFIGURATION_KEY, CoverArtPolicy.EMBED_IGNORE);

		assertEquals(ComplianceState.COMPLIANT, library.enforce(policy, library.scan("Northern Lights", 1)).getState());

		// The 600 pixel width comes from the art the lookup returns, not from anything this test
		// writes.
		assertEquals(600, ImageIO.read(new File(folder, "cover.jpg")).getWidth());
		assertEquals("1", library.licences.remainingFixesAsString());
	}

	@Test
	public void aBackupCreatingInstallerIsStillOneAfterSerialisation() throws Exception {
		// Serialisation round trip; the assertion compares exact classes, so getting back any
		// other class would fail it.
		final Object copy = SerializationUtils.deserialize(SerializationUtils.serialize(
				new BackupCreatingFileStorageStrategyInstaller(ImmutableList.of(new File(library.getRoot(), "cover.jpg")))));
		assertEquals(BackupCreatingFileStorageStrategyInstaller.class, copy.getClass());
	}

	@Test
	public void aTallImageIsSubsampledByItsHeightToFitTheTarget() {
		// Fitting 1000 by 3000 into 500 by 500 needs a factor of 2 for width and 6 for height; the
		// expected 6 is the larger of the two, so the height governs.
		assertEquals(6, ScalerImpl.scaleSubsamplingMaintainAspectRatio(new CoverArtDimension(1000, 3000), new CoverArtDimension(500, 500)));
	}

	@Test
	public void writingArtRemovesOnlyFilesOfTheSameBaseName() throws Exception {
		final File folder = library.newFolder("Animals");
		final File art = new File(folder, "art.jpg");
		ImageIO.write(new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB), "jpg", art);
		final File older = new File(folder, "cover.png");
		ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", older);
		final File otherBaseName = new File(folder, "cover2.png");
		ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", otherBaseName);

		// Copies art.jpg to cover.jpg. The older cover.png shares the base name "cover" and is
		// removed, while cover2.png has a different base name and is kept.
		new WriteToFileWork(new File(folder, "cover.jpg")).run(CoverArtLocations.createQuietly(art), new CoverArtSaveStrategyResultsImpl());

		assertEquals(500, ImageIO.read(new File(folder, "cover.jpg")).getWidth());
		assertFalse(older.exists());
		assertTrue(otherBaseName.exists());
	}

	@Test
	public void correctAndIncorrectImageFormatsAreIdentifiedApart() {
		// The two format assessments must not compare equal, or one could stand in for the other
		// in sets and lookups.
		assertFalse(CorrectImageFormatCoverArtAssessment.CORRECT_IMAGE_FORMAT.equals(IncorrectImageFormatCoverArtAssessment.INCORRECT_IMAGE_FORMAT));
	}

	@Test
	public void aConversionWithNoSuitableWriterInstallsNothing() throws Exception {
		final File art = new File(library.newFolder("Animals"), "art.png");
		// TYPE_INT_ARGB carries an alpha channel, which the expected failure below relies on.
		ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_ARGB), "png", art);
		// A one-element array is used because the lambda cannot assign a captured local variable.
		final boolean[] installed = { false };

		try {
			// The installer callback only sets the flag; the test requires that the conversion
			// fails before it is ever called.
			ConvertImageTypeResponse.convertAndInstall(CoverArtLocations.createQuietly(art), ImageFormat.BMP, (location, results) -> installed[0] = true,
					"Animals_Pink_Floyd.BMP", new CoverArtSaveStrategyResultsImpl());
			fail("An image with alpha has no BMP writer");
		} catch (IOException expected) {
		}
		assertFalse(installed[0]);
	}

	@Test
	public void aCoverArtComplianceKeepsItsTimestampThroughSerialisation() throws Exception {
		final Album album = Albums.build("Animals", ArtistFunctions.FOR_STRING.apply("Pink Floyd"), ImmutableList.<Track>of());
		// Every argument except the album and the timestamp is null or empty, so the check covers
		// only the timestamp surviving a serialisation round trip.
		final Compliance<?> copy = SerializationUtils.deserialize(SerializationUtils.serialize(
				new AlbumCoverArtComplianceFromParts(album, 1500000000000L, new CoverArtConstraints[0], null, NullStorageStrategyInstaller.INSTANCE,
						ImmutableList.<CoverArtLocation>of(), ImmutableList.<CoverArtLocation>of(), new ComplianceAssessmentPart[0])));
		// getTime returns the milliseconds given to the constructor, so a match means the
		// timestamp was not replaced while deserialising.
		assertEquals(1500000000000L, copy.getTimestamp().getTime());
	}

	@Test
	public void aMaximumSizeBeyondIntRangeStillListsTheAssessmentTypes() {
		final CoverArtPolicy policy = new CoverArtPolicy();
		// 99999999999 is above Integer.MAX_VALUE (2147483647), so these values cannot be held as
		// an int.
		final MusicPolicyConfigurationFromMap configuration = new MusicPolicyConfigurationFromMap(CoverArtPolicy.NAME, ImmutableMap.of(
				CoverArtPolicy.NAME + "." + CoverArtPolicy.APPROX_MAX_WIDTH_CONFIGURATION_KEY, "99999999999",
				CoverArtPolicy.NAME + "." + CoverArtPolicy.APPROX_MAX_HEIGHT_CONFIGURATION_KEY, "99999999999"));
		// Validation runs before the update, so an out-of-range value must get past both steps
		// without an exception.
		policy.validateConfiguration(configuration);
		policy.updateConfiguration(configuration);

		// Even with the oversized limits, the missing-art assessment type is still listed.
		assertTrue(Iterables.contains(policy.getAppliedComplianceAssessmentTypes(), GroupedMissingArtAssessment.MISSING));
	}

	@Test
	public void aScalingThatFailsInstallsNothing() throws Exception {
		final File art = new File(library.newFolder("Animals"), "art.jpg");
		// The file has a .jpg name but holds ASCII text, so it cannot be decoded as an image.
		Files.write(art.toPath(), "not an image".getBytes(StandardCharsets.US_ASCII));
		final Album album = Albums.build("Animals", ArtistFunctions.FOR_STRING.apply("Pink Floyd"), ImmutableList.<Track>of());
		final List<CoverArtLocation> installed = new ArrayList<>();

		// The scale call returns a Tuple whose a field is the success flag; the installer only
		// collects the locations it is handed.
		final Tuple<Boolean, String> result = new ScalerImpl(album, CoverArtLocations.createQuietly(art), new CoverArtDimension(300, 300))
				.scale((location, results) -> installed.add(location));

		assertFalse(result.a);
		// No location may reach the installer when the image could not be read.
		assertTrue(installed.isEmpty());
	}

	@Test
	public void anArtCountInstallerThatFailsToWriteReportsNoSuccess() throws Exception {
		final File art = new File(library.newFolder("Animals"), "art.jpg");
		ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "jpg", art);
		final List<String> reported = new ArrayList<>();
		// The proxy records the name of each method called on the results and returns null. That
		// only works for void or reference-returning methods; a primitive return type would make
		// the call throw.
		final CoverArtStorageStrategyResults results = (CoverArtStorageStrategyResults) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CoverArtStorageStrategyResults.class }, (proxy, method, args) -> {
					reported.add(method.getName());
					return null;
				});

		// An anonymous subclass makes every artwork write throw, which simulates a read-only file.
		// The installer gets a count of 1 and no preparatory work.
		new EnforceArtCountStorageStrategyInstaller(1, new MutablePropertyStorageNode(library.getRoot().getPath(), "Animals" + File.separator + "02 Dogs.mp3") {
			@Override
			public void setArtwork(List<? extends Artwork> artwork) throws StorageNodeStoreException {
				throw new StorageNodeStoreException("Read-only file");
			}
		}, CoverArtPreWork.NoopWork.INSTANCE).install(CoverArtLocations.createQuietly(art), results);

		// Exactly one call is expected, failedToComply, so no success or other report may be made.
		assertEquals(ImmutableList.of("failedToComply"), reported);
	}

	@Test
	public void aGroupSkipsAChildWithoutADescription() {
		final List<CoverArtAssessment> children = new ArrayList<>();
		// Two children are created: every call on the first returns null, and every call on the
		// second returns "Too small".
		for (final String description : new String[] { null, "Too small" }) {
			children.add((CoverArtAssessment) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CoverArtAssessment.class },
					(proxy, method, args) -> description));
		}

		// The group has no responses and the title "Size". A detail of exactly "Too small" shows
		// that the null child adds nothing, not even a separator.
		assertEquals("Too small", new DefaultGroupedCoverArtAssessment<CoverArtAssessment>(children, ImmutableList.<Response> of(), "Size", null).getDetail());
	}
}

/*
 * Tags short audio files of five formats with the same six fields and opens them as storage nodes
 * through JaudioTaggerBasedFactory. The tests check reading, visiting and writing tags, changing
 * an MP3's ID3 containers, tag support for MP3s that carry only an ID3v1 tag, and the file lock
 * taken by writes. The audio file cache is cleared before each test, and flushCache is called
 * before a new node reads a file that has been rewritten.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger;

import static com.talvolor.bliss.platform.TaggedAudioFiles.tagged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.PropertyContainer;
import com.talvolor.bliss.platform.storage.PropertyVisitor;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.tag.AudioFileCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v11Tag;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Music files of each format, tagged by jaudiotagger, read and written through the program's own
 * storage node factory and its per-format tag adapters.
 */
public class JaudioTaggerStorageNodeTest {

	/**
	 * Key and value pairs in the order TaggedAudioFiles.tagged reads them, each FieldKey followed
	 * by its String value.
	 */
	private static final Object[] FIELDS = { FieldKey.ARTIST, "The Testers", FieldKey.ALBUM, "First Light", FieldKey.TITLE, "Opening",
			FieldKey.TRACK, "3", FieldKey.YEAR, "2001", FieldKey.GENRE, "Jazz" };

	/**
	 * One file per format; each extension tells sox which format to make.
	 */
	private static final List<String> FILE_NAMES = ImmutableList.of("track.wav", "track.aiff", "track.mp3", "track.flac", "track.ogg");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final JaudioTaggerBasedFactory factory = new JaudioTaggerBasedFactory();

	@Before
	public void forgetCachedFiles() {
		// Cleared before each test, so no cached entry from an earlier test is read in place of a
		// newly made file of the same name.
		AudioFileCache.invalidateAll();
	}

	@Test
	public void storageNodesOfTaggedFilesGiveTheirTags() throws Exception {
		for (String name : FILE_NAMES) {
			// Each file is made and tagged in place, then opened with a path relative to the
			// temporary root.
			tagged(new File(folder.getRoot(), name), FIELDS);

			StorageNode node = factory.createNode(folder.getRoot(), new File(name));

			// The file name is the assertion message, so a failure names the format.
			assertEquals(name, "The Testers", node.getProperty(CommonTags.ARTIST));
			assertEquals(name, "First Light", node.getProperty(CommonTags.ALBUM_NAME));
			assertEquals(name, "Opening", node.getProperty(CommonTags.TRACK_NAME));
			// Track number and year come back as the strings written, "3" and "2001".
			assertEquals(name, "3", node.getProperty(CommonTags.TRACK_NUMBER));
			assertEquals(name, "2001", node.getProperty(CommonTags.YEAR));
			assertEquals(name, "Jazz", node.getProperty(CommonTags.GENRE));

			// The tag index reads nodes by visiting their properties.
			final Map<Tag, String> visited = Maps.newHashMap();
			// Gathers each visited tag and value into the map; three of the six tags are then
			// checked.
			node.visitEntityProperties(new PropertyVisitor() {
				@Override
				public void property(Tag tag, String value) {
					visited.put(tag, value);
				}
			});
			assertEquals(name, "The Testers", visited.get(CommonTags.ARTIST));
			assertEquals(name, "First Light", visited.get(CommonTags.ALBUM_NAME));
			assertEquals(name, "Opening", visited.get(CommonTags.TRACK_NAME));
		}
	}

	@Test
	public void tagsWrittenThroughStorageNodesAreInTheFile() throws Exception {
		for (String name : FILE_NAMES) {
			File file = tagged(new File(folder.getRoot(), name), FIELDS);
			StorageNode node = factory.createNode(folder.getRoot(), new File(name));
			// Read first, so the write goes through the cached file as it does in the program.
			assertEquals(name, "First Light", node.getProperty(CommonTags.ALBUM_NAME));

			// Three fields are changed, and the title is left alone and must survive the write.
			node.setProperty(CommonTags.ALBUM_NAME, "Second Light");
			node.setProperty(CommonTags.ARTIST, "The Writers");
			node.setProperty(CommonTags.TRACK_NUMBER, "7");

			// Reads the file again with jaudiotagger itself, not through the node, so the values
			// below are what the write left on disk.
			org.jaudiotagger.tag.Tag written = AudioFileIO.read(file).getTag();
			assertEquals(name, "Second Light", written.getFirst(FieldKey.ALBUM));
			assertEquals(name, "The Writers", written.getFirst(FieldKey.ARTIST));
			assertEquals(name, "7", written.getFirst(FieldKey.TRACK));
			assertEquals(name, "Opening", written.getFirst(FieldKey.TITLE));

			// Flushes the node's cache before a new node is created for the same file, so the new
			// node's album name comes from the rewritten file.
			node.flushCache();
			StorageNode reread = factory.createNode(folder.getRoot(), new File(name));
			assertEquals(name, "Second Light", reread.getProperty(CommonTags.ALBUM_NAME));
		}
	}

	/**
	 * An MP3 track number must be numeric; setting "A3" is expected to throw
	 * StorageNodeStoreException.
	 */
	@Test(expected = StorageNodeStoreException.class)
	public void anMp3RefusesATrackNumberItCannotStore() throws Exception {
		tagged(new File(folder.getRoot(), "track.mp3"), FIELDS);
		StorageNode node = factory.createNode(folder.getRoot(), new File("track.mp3"));

		node.setProperty(CommonTags.TRACK_NUMBER, "A3");
	}

	@Test
	public void addingAnId3ContainerToAnMp3KeepsItsTags() throws Exception {
		tagged(new File(folder.getRoot(), "track.mp3"), FIELDS);
		StorageNode node = factory.createNode(folder.getRoot(), new File("track.mp3"));
		// A freshly tagged MP3 holds one container, of type ID3v23.
		assertEquals(ImmutableList.of("ID3v23"), containerTypes(node));

		// Adding ID3v24 and then ID3v1 is expected to leave exactly those two, listed ID3v1 first;
		// the ID3v23 container is gone.
		node.addPropertyContainer("ID3v24");
		node.addPropertyContainer("ID3v1");

		assertEquals(ImmutableList.of("ID3v1", "ID3v24"), containerTypes(node));
		node.flushCache();
		// The album name survives the container change, read through a new node after the cache
		// flush.
		assertEquals("First Light", factory.createNode(folder.getRoot(), new File("track.mp3")).getProperty(CommonTags.ALBUM_NAME));
		MP3File written = (MP3File) AudioFileIO.read(new File(folder.getRoot(), "track.mp3"));
		// Both the v1 and the v2 tag in the file carry the original artist.
		assertEquals("The Testers", written.getID3v1Tag().getFirst(FieldKey.ARTIST));
		assertEquals("The Testers", written.getID3v2Tag().getFirst(FieldKey.ARTIST));
	}

	@Test
	public void anMp3WithOnlyAnId3v1TagNeedsAnId3v2TagForTrackNumbersAndArt() throws Exception {
		// Called with no fields, tagged only makes the silent file and writes no tag.
		File file = tagged(new File(folder.getRoot(), "old.mp3"));
		MP3File mp3File = (MP3File) AudioFileIO.read(file);
		// Writes a plain ID3v1 tag holding only an artist, straight through jaudiotagger, so the
		// node opens an MP3 whose only tag is that ID3v1 tag.
		ID3v1Tag id3v1 = new ID3v1Tag();
		id3v1.setField(FieldKey.ARTIST, "The Testers");
		mp3File.setID3v1Tag(id3v1);
		mp3File.commit();

		StorageNode node = factory.createNode(folder.getRoot(), new File("old.mp3"));

		assertEquals("The Testers", node.getProperty(CommonTags.ARTIST));
		assertEquals(TagSupport.OK, node.supports(CommonTags.ARTIST));
		// Artist is OK, while track number and cover art are reported as needing an ID3v2 tag.
		assertEquals(TagSupport.ID3V1_REQUIRES_ID3V2, node.supports(CommonTags.TRACK_NUMBER));
		assertEquals(TagSupport.ID3V1_REQUIRES_ID3V2, node.supports(CommonTags.COVER_ART));
	}

	@Test
	public void anMp3WithOnlyAnId3v11TagGivesItsTrackNumber() throws Exception {
		File file = tagged(new File(folder.getRoot(), "old11.mp3"));
		MP3File mp3File = (MP3File) AudioFileIO.read(file);
		// ID3v11Tag is the ID3v1.1 variant, which has a track field, so here the track number is
		// supported and read back as "4".
		ID3v11Tag id3v11 = new ID3v11Tag();
		id3v11.setField(FieldKey.ARTIST, "The Testers");
		id3v11.setField(FieldKey.TRACK, "4");
		mp3File.setID3v1Tag(id3v11);
		mp3File.commit();

		StorageNode node = factory.createNode(folder.getRoot(), new File("old11.mp3"));

		assertEquals("The Testers", node.getProperty(CommonTags.ARTIST));
		assertEquals(TagSupport.OK, node.supports(CommonTags.TRACK_NUMBER));
		assertEquals("4", node.getProperty(CommonTags.TRACK_NUMBER));
	}

	/**
	 * A write that cannot get the file lock because the lock is already held and the thread is
	 * interrupted; the failed write must not release a lock it never took.
	 */
	@Test
	public void aWriteThatCannotLockLeavesTheLockItDidNotTake() throws Exception {
		final File file = tagged(new File(folder.getRoot(), "track.mp3"), FIELDS);
		StorageNode node = factory.createNode(folder.getRoot(), new File("track.mp3"));
		assertEquals("First Light", node.getProperty(CommonTags.ALBUM_NAME));
		// An outer write on this thread holds the lock, and the thread is interrupted.
		assertTrue(FileLocker.lock(file, 0));
		ExecutorService otherWriter = Executors.newSingleThreadExecutor();
		try {
			// With the lock held and the thread interrupted, the write is expected to fail with
			// StorageNodeStoreException.
			Thread.currentThread().interrupt();
			try {
				node.setProperty(CommonTags.ALBUM_NAME, "Second Light");
				fail();
			} catch (StorageNodeStoreException expected) {
			}
			// A lock attempt from another thread must fail, showing the lock is still held after
			// the failed write.
			assertFalse(otherWriter.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return FileLocker.lock(file, 0);
				}
			}).get());
		} finally {
			// Clears the interrupt flag before the lock is released and the executor shut down, so
			// the flag does not stay set on the test thread.
			Thread.interrupted();
			FileLocker.release(file);
			otherWriter.shutdownNow();
		}
	}

	/**
	 * Lists each container's type in the order getPropertyContainers gives them.
	 */
	private static List<String> containerTypes(StorageNode node) throws Exception {
		List<String> types = Lists.newArrayList();
		for (PropertyContainer container : node.getPropertyContainers()) {
			types.add(container.getContainerType());
		}
		return types;
	}
}

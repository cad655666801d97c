package com.talvolor.bliss.platform.storage.file.observer.filewatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talvolor.bliss.platform.activity.ActivityStreams;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.bus.StorageNotificationBusName;
import com.talvolor.bliss.platform.storage.bus.StorageNotificationBusNotifiables;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerBasedFactory;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.MusicFiles;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserver;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.storage.model.StorageNotificationListener;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The observer that PlatformModule binds: it reports the tagged files of a music folder as storage
 * nodes, and then a file added to and one removed from the folder.
 */
public class FileWatcherFileSystemObserverTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FileSystemObserver observer;

	@After
	public void stop() {
		if (observer != null) {
			observer.stop();
		}
	}

	private static Map<FieldKey, String> track(String title, String number) {
		return ImmutableMap.of(FieldKey.ARTIST, "The Testers", FieldKey.ALBUM, "First Light", FieldKey.TITLE, title,
				FieldKey.TRACK, number);
	}

	@Test
	public void reportsTheFilesOfTheFolderThenAnAddedFile() throws Exception {
		File album = folder.newFolder("music", "The Testers", "First Light");
		File library = album.getParentFile().getParentFile();
		MusicFiles.taggedAudio(new File(album, "01.wav"), track("Opening", "1"));
		MusicFiles.taggedAudio(new File(album, "02.wav"), track("Closing", "2"));
		new File(album, "cover.txt").createNewFile();

		final BlockingQueue<StorageNode> updated = new LinkedBlockingQueue<StorageNode>();
		final BlockingQueue<StorageNode> removed = new LinkedBlockingQueue<StorageNode>();
		StorageNotificationBusNotifiable bus = StorageNotificationBusNotifiables
				.blockingSynchronousBus(StorageNotificationBusName.of("test"), null);
		bus.registerInterest(new StorageNotificationListener() {
			@Override
			public void nodeUpdated(StorageNode... nodes) {
				updated.addAll(Arrays.asList(nodes));
			}

			@Override
			public void nodeRemoved(StorageNode node) {
				removed.add(node);
			}
		});

		observer = new FileWatcherFileSystemObserverFactory().newFileSystemObserver(ActivityStreams.inMemory(), library,
				new JaudioTaggerBasedFactory(), bus);
		observer.startAndNotifyExisting(bus);

		Map<String, StorageNode> byTitle = Maps.newHashMap();
		for (StorageNode node : updated) {
			byTitle.put(node.getProperty(CommonTags.TRACK_NAME), node);
		}
		assertEquals(2, byTitle.size());
		assertEquals("First Light", byTitle.get("Opening").getProperty(CommonTags.ALBUM_NAME));
		assertEquals(new File("The Testers/First Light/02.wav"), byTitle.get("Closing").getLibraryRelativePath());
		assertEquals(library.getAbsoluteFile(), byTitle.get("Closing").getLibraryPath().getAbsoluteFile());
		updated.clear();

		// Made elsewhere and moved in whole, as a copy finishing would.
		File made = MusicFiles.taggedAudio(new File(folder.newFolder("elsewhere"), "03.wav"), track("Encore", "3"));
		Files.move(made.toPath(), new File(album, "03.wav").toPath());

		StorageNode added = updated.poll(30, TimeUnit.SECONDS);
		assertNotNull("the added file was not noticed", added);
		assertEquals(new File("The Testers/First Light/03.wav"), added.getLibraryRelativePath());
		assertEquals("Encore", added.getProperty(CommonTags.TRACK_NAME));

		new File(album, "01.wav").delete();
		StorageNode gone = removed.poll(30, TimeUnit.SECONDS);
		assertNotNull("the removed file was not noticed", gone);
		assertEquals(new File("The Testers/First Light/01.wav"), gone.getLibraryRelativePath());
	}
}

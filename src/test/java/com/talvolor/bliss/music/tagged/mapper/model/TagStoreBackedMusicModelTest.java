/*
 * Checks that a music model backed by a MapDB tag index groups stored audio files into albums,
 * artists and tracks, and that an album's conceptual tracks can reach beyond its own folder. Each
 * test writes real tags into FLAC files in a temporary library and stores their nodes in the
 * index. It then reads the result through the model's mappers, while a listener on the model sees
 * the albums it updates. The index is shut down after each test.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import static com.talvolor.bliss.platform.TaggedAudioFiles.tagged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.mapper.TaggedModelFactory;
import com.talvolor.bliss.music.tagged.mapper.musicimpl.CacheingTaggedAlbum;
import com.talvolor.bliss.platform.activity.ActivityStreams;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerBasedFactory;
import com.talvolor.bliss.platform.tagindex.TagIndexFactories;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.platform2.HardcodedWorkingFiles;
import com.talvolor.bliss.untagged.NullUntaggedRecognitionStrategy;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TagStoreBackedMusicModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same factory is used to create the nodes and to build the tag index.
     */
    private final JaudioTaggerBasedFactory snFactory = new JaudioTaggerBasedFactory();
    private File library;
    private TagIndex tagIndex;
    private TaggedModel model;

    @Before
    public void openModel() throws Exception {
        library = tmp.newFolder("library");
        // The index lives in a tagindex folder under a separate work folder, apart from the
        // library.
        tagIndex = TagIndexFactories.newMapDbTagIndex().newTagStore(snFactory,
                new HardcodedWorkingFiles().tagIndexInIn(new File(tmp.newFolder("work"), "tagindex")));
        // NullUntaggedRecognitionStrategy is passed as the strategy for untagged files; every file
        // in these tests is tagged.
        model = TaggedModelFactory.newMusicModelFactory(ActivityStreams.inMemory(),
                NullUntaggedRecognitionStrategy.INSTANCE).backedByTagStore(tagIndex);
    }

    @After
    public void closeIndex() {
        tagIndex.shutdown();
    }

    /**
     * Collects names into a set, so order and repeats in the model's results don't matter.
     */
    private static Set<String> names(Iterable<? extends Tagged> tagged) {
        Set<String> names = new HashSet<>();
        for (Tagged t : tagged) {
            names.add(t.getName());
        }
        return names;
    }

    @Test
    public void groupsStoredNodesIntoArtistsAlbumsAndTracks() throws Exception {
        final List<Tagged> updated = new ArrayList<>();
        // Records every updated item; the other callbacks do nothing here.
        model.addModelListener(new TaggedListener() {
            @Override
            public void updated(Tagged... tagged) {
                updated.addAll(Arrays.asList(tagged));
            }

            @Override
            public void deleted(Tagged... tagged) {
            }

            @Override
            public void taggedModelCleared() {
            }

            @Override
            public void shutdown() {
            }

            @Override
            public void stop() {
            }
        });

        // Nodes are created with paths relative to the library folder.
        StorageNode[] nodes = {
                snFactory.createNode(library, new File("A/X/01.flac")),
                snFactory.createNode(library, new File("A/X/02.flac")),
                snFactory.createNode(library, new File("B/Y/01.flac")) };
        tagged(new File(library, "A/X/01.flac"), FieldKey.ARTIST, "Artist A", FieldKey.ALBUM, "Album X",
                FieldKey.TITLE, "First");
        tagged(new File(library, "A/X/02.flac"), FieldKey.ARTIST, "Artist A", FieldKey.ALBUM, "Album X",
                FieldKey.TITLE, "Second");
        // This file alone has an album artist, Band B, which differs from its track artist.
        tagged(new File(library, "B/Y/01.flac"), FieldKey.ARTIST, "Artist B", FieldKey.ALBUM_ARTIST, "Band B",
                FieldKey.ALBUM, "Album Y", FieldKey.TITLE, "Other");
        // The nodes are stored only after every file has been tagged.
        tagIndex.store(nodes);

        assertEquals(ImmutableSet.of("Album X", "Album Y"), names(model.getAlbumMapper().retrieveAll()));
        // Band B counts as an artist alongside both track artists.
        assertEquals(ImmutableSet.of("Artist A", "Artist B", "Band B"), names(model.getArtistMapper().retrieveAll()));

        TaggedAlbum albumX = model.getAlbumMapper().retrieve("Album X").iterator().next();
        assertEquals(ImmutableSet.of("First", "Second"), names(albumX.getAllConceptualTracks()));
        // Both tracks of Album X name Artist A.
        assertEquals("Artist A", albumX.deduceArtist().getName());
        TaggedAlbum albumY = model.getAlbumMapper().retrieve("Album Y").iterator().next();
        // Album Y's deduced artist is its album artist, Band B, not the track artist, Artist B.
        assertEquals("Band B", albumY.deduceArtist().getName());

        Set<String> updatedAlbums = new HashSet<>();
        for (Tagged tagged : updated) {
            if (tagged instanceof TaggedAlbum) {
                updatedAlbums.add(tagged.getName());
            }
        }
        // containsAll allows other updated items besides these two; it only requires both albums
        // to be among them.
        assertTrue(updatedAlbums.containsAll(ImmutableSet.of("Album X", "Album Y")));
    }

    @Test
    public void conceptualTracksOfAnAlbumWithTwoTrackArtistsIncludeTheirTracksInOtherFolders() throws Exception {
        StorageNode[] nodes = {
                snFactory.createNode(library, new File("Split/01.flac")),
                snFactory.createNode(library, new File("Split/02.flac")),
                snFactory.createNode(library, new File("Elsewhere/03.flac")) };
        // One and Two share a folder but have different track artists, A and C.
        tagged(new File(library, "Split/01.flac"), FieldKey.ARTIST, "Artist A", FieldKey.ALBUM, "Split Single",
                FieldKey.TITLE, "One");
        tagged(new File(library, "Split/02.flac"), FieldKey.ARTIST, "Artist C", FieldKey.ALBUM, "Split Single",
                FieldKey.TITLE, "Two");
        tagged(new File(library, "Elsewhere/03.flac"), FieldKey.ARTIST, "Artist A", FieldKey.ALBUM, "Split Single",
                FieldKey.TITLE, "Three");
        tagIndex.store(nodes);

        // The album is built from the two Split folder nodes only; Three lives in another folder.
        TaggedAlbum split = new CacheingTaggedAlbum(model, "Split Single", nodes[0], nodes[1]);
        // Three shares the album name and Artist A with One, and it is expected even though it is
        // not among the album's nodes.
        assertEquals(ImmutableSet.of("One", "Two", "Three"), names(split.getAllConceptualTracks()));
    }
}

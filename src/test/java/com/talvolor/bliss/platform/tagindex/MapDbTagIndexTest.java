/*
 * Opens a MapDB-backed tag index on a temporary file before each test and shuts it down after.
 * Each test feeds file nodes to the index through a TagStoreStorageListener as added, updated or
 * removed, then looks them up by album name. The cases are: a change of album moves a node from
 * its old album to its new one, a removal leaves no stored values for the node, and a file with an
 * empty or NUL composer field is still indexed and can still be updated.
 */
package com.talvolor.bliss.platform.tagindex;

import static com.talvolor.bliss.platform.TaggedAudioFiles.tagged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.mapper.TagStoreStorageListener;
import com.talvolor.bliss.music.tagged.mapper.model.ListeningUnsupportedMusicModel;
import com.talvolor.bliss.music.tagged.query.QueryForTagStoreValues;
import com.talvolor.bliss.music.tagged.query.QueryForTagValue;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerBasedFactory;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.platform2.HardcodedWorkingFiles;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapDbTagIndexTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same factory makes the test's nodes and is handed to the index.
     */
    private final JaudioTaggerBasedFactory snFactory = new JaudioTaggerBasedFactory();
    private File library;
    private TagIndex tagIndex;

    @Before
    public void openIndex() throws Exception {
        library = tmp.newFolder("library");
        File tagIndexFile = new File(tmp.newFolder("work"), "tagindex");
        // The index gets the factory and a WorkingFiles pointing at the index file in the work
        // folder, kept apart from the library folder.
        tagIndex = TagIndexFactories.newMapDbTagIndex().newTagStore(snFactory,
                new HardcodedWorkingFiles().tagIndexInIn(tagIndexFile));
    }

    @After
    public void closeIndex() {
        // Shut down after each test; the next test opens a new index file in a new temporary
        // folder.
        tagIndex.shutdown();
    }

    private StorageNode node(File file) {
        // Turns an absolute file into a path relative to the library root, e.g.
        // library/A/X/01.flac becomes A/X/01.flac, which createNode takes together with the root.
        return snFactory.createNode(library, new File(library.toURI().relativize(file.toURI()).getPath()));
    }

    private Set<StorageNode> nodesOfAlbum(String name) {
        // Queries for Tagged items whose album name tag equals the name and gathers all their
        // storage nodes; a name not in the index gives an empty set.
        Collection<Tagged> albums = tagIndex.retrieve(QueryForTagValue.<Tagged>create(new ListeningUnsupportedMusicModel(tagIndex))
                .tagged(name, CommonTags.ALBUM_NAME)).unmodifiableCollection();
        Set<StorageNode> nodes = new HashSet<>();
        for (Tagged album : albums) {
            nodes.addAll(album.getStorageNodes());
        }
        return nodes;
    }

    @Test
    public void aChangedFileReplacesItsOldValuesAndARemovedFileLeavesNone() throws Exception {
        TagStoreStorageListener listener = new TagStoreStorageListener(tagIndex);
        File file = tagged(new File(library, "A/X/01.flac"), FieldKey.ARTIST, "Artist A", FieldKey.ALBUM, "Album X",
                FieldKey.TITLE, "First");
        StorageNode one = node(file);
        // Reported as added, the node is indexed under Album X.
        listener.nodeAdded(one);
        assertEquals(ImmutableSet.of(one), nodesOfAlbum("Album X"));

        // Rewrites the album tag in the same file and reports a newly built node for it as
        // updated; the old album value must then be gone, not kept beside the new one.
        tagged(file, FieldKey.ALBUM, "Album Z");
        listener.nodeUpdated(node(file));

        assertTrue(nodesOfAlbum("Album X").isEmpty());
        // The set must equal one holding the first node object, so a node built again for the same
        // path must equal it.
        assertEquals(ImmutableSet.of(one), nodesOfAlbum("Album Z"));

        // Removing the node empties its album and leaves no stored values for it.
        listener.nodeRemoved(one);

        assertTrue(nodesOfAlbum("Album Z").isEmpty());
        assertTrue(tagIndex.retrieve(QueryForTagStoreValues.forStorageNode(one)).unmodifiableCollection().isEmpty());
    }

    @Test
    public void aFileWithAnEmptyFieldIsIndexedUnderItsAlbum() throws Exception {
        StorageNode one = node(tagged(new File(library, "A/X/01.mp3"), FieldKey.ARTIST, "Artist A", FieldKey.ALBUM, "Album X",
                FieldKey.COMPOSER, ""));

        new TagStoreStorageListener(tagIndex).nodeAdded(one);

        assertEquals(ImmutableSet.of(one), nodesOfAlbum("Album X"));
    }

    @Test
    public void aFileWithAnEmptyFieldCanBeUpdatedAndLookedUp() throws Exception {
        TagStoreStorageListener listener = new TagStoreStorageListener(tagIndex);
        // The index strips the trailing NUL, so the composer is stored with an empty value.
        File file = tagged(new File(library, "A/X/01.flac"), FieldKey.ARTIST, "Artist A", FieldKey.ALBUM, "Album X",
                FieldKey.COMPOSER, "\0");
        StorageNode one = node(file);
        listener.nodeAdded(one);
        assertEquals(ImmutableSet.of(one), nodesOfAlbum("Album X"));
        // Values were stored for the node in spite of the NUL composer.
        assertTrue(!tagIndex.retrieve(QueryForTagStoreValues.forStorageNode(one)).unmodifiableCollection().isEmpty());

        // A later update must still move the node from Album X to Album Z.
        tagged(file, FieldKey.ALBUM, "Album Z");
        listener.nodeUpdated(node(file));

        assertTrue(nodesOfAlbum("Album X").isEmpty());
        assertEquals(ImmutableSet.of(one), nodesOfAlbum("Album Z"));
    }
}

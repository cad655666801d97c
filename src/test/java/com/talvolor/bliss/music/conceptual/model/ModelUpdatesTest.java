/*
 * Checks that the delete command for an album whose storage nodes are gone deletes every album the
 * model finds under its name whose nodes are all deleted. The model is a NullMusicModel stub:
 * findByName returns both albums, and albumDeleted records them.
 */
package com.talvolor.bliss.music.conceptual.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;

public class ModelUpdatesTest {

    @Test
    public void deletesEachAlbumWithTheSameNameAndArtistWhoseStorageNodesAreAllDeleted() {
        MutablePropertyStorageNode first = new MutablePropertyStorageNode("/library", "closer/1.mp3");
        MutablePropertyStorageNode second = new MutablePropertyStorageNode("/library", "closer/2.mp3");
        // Both nodes are marked as not existing, so every node of both albums is deleted.
        first.setExists(false);
        second.setExists(false);
        final Album album = new AlbumBuilder().name("Closer").artist("Joy Division").track("Atrocity Exhibition", first).buildEager();
        // Same name, artist and first node as album, plus a second node.
        final Album other = new AlbumBuilder().name("Closer").artist("Joy Division").track("Atrocity Exhibition", first)
                .track("Isolation", second).buildEager();
        final List<Album> deleted = Lists.newArrayList();
        WriteableMusicModel model = new NullMusicModel() {
            @Override
            public List<Compliancy<Album>> findByName(String name) {
                // Ids 1 and 2, with null compliance.
                return ImmutableList.of(IdentifiedImmutableCompliancy.valueOf(1L, album, null),
                        IdentifiedImmutableCompliancy.valueOf(2L, other, null));
            }

            @Override
            public void albumDeleted(Iterable<? extends Album> albums) {
                Iterables.addAll(deleted, albums);
            }
        };

        new ModelUpdates.DeleteMusicModelLiteralBecauseSnsDeleted(model, album).run();

        // Both albums are deleted, as the same instances and in the order findByName gave them.
        assertEquals(2, deleted.size());
        assertSame(album, deleted.get(0));
        assertSame(other, deleted.get(1));
    }
}

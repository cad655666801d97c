/*
 * Tests that a deletion failing part way still hands the platform the album update for the nodes
 * already deleted. The platform is a proxy that answers getAlbumMapper with a mapper proxy and
 * passes every other call to NullPlatform. Any mapper call returns the updates for the remaining
 * album, so the test can check that exactly that album comes back.
 */
package com.talvolor.bliss.music.policy.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.AlbumUpdates;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.AlbumBuilder;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.platform.NullPlatform;
import com.talvolor.bliss.platform.activity.model.NullActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class StorageNodeChangesTest {

    @Test
    public void aDeletionThatFailsPartWayKeepsTheAlbumUpdateForTheNodesAlreadyDeleted() throws Exception {
        StorageNode deleted = new MutablePropertyStorageNode("/library", "closer/1.mp3");
        Album remaining = new AlbumBuilder().name("Closer").artist("Joy Division")
                .track("Isolation", new MutablePropertyStorageNode("/library", "closer/2.mp3")).buildEager();
        // Every mapper method returns the same AlbumUpdates, whatever arguments it gets.
        AlbumMapper mapper = (AlbumMapper) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AlbumMapper.class},
                (proxy, method, args) -> AlbumUpdates.of(remaining));
        Platform platform = (Platform) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Platform.class},
                (proxy, method, args) -> method.getName().equals("getAlbumMapper") ? mapper : method.invoke(NullPlatform.INSTANCE, args));

        // The failed execution carries the message and an IOException, and the list names the one
        // node already removed before the failure.
        Execution execution = StorageNodeChanges.deleted(FailedResponseExecution.message("Failed to delete 2.mp3", new IOException("in use")),
                ImmutableList.of(deleted), NullActivityLog.INSTANCE).updatePlatform(platform);

        assertEquals(Execution.State.FAILURE, execution.getState());
        // assertSame checks identity, so the update must carry the mapper's album object itself,
        // not a copy.
        assertSame(remaining, execution.anyUpdate().getLatestAlbum().get());
    }
}

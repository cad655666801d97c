/*
 * Checks path joining, folder listing and the directory-stream filter of a filesystem that is
 * given the same two storage nodes before each test.
 */
package com.talvolor.bliss.baas;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The filesystem over the nodes of two albums whose folder names share a prefix.
 */
public class BaasFilesystemTest {

    private final BaasFilesystem fs = BaasFilesystem.empty();

    {
        // JUnit makes a new instance for each test, so this initialiser gives every test its own
        // filesystem holding both nodes.
        fs.setStorageNodes(ImmutableList.of(new MutablePropertyStorageNode("/", "Album/01 Track.mp3"),
                new MutablePropertyStorageNode("/", "Album II/01 Track.mp3")));
    }

    @Test
    public void extraPathElementsAreSeparateNames() {
        assertEquals("/Album/01 Track.mp3", fs.getPath("/", "Album", "01 Track.mp3").toString());
    }

    @Test
    public void listingAFolderGivesOnlyItsOwnEntries() throws IOException {
        // Listing "/Album" must not pick up "/Album II/01 Track.mp3", although its path begins
        // with the same characters.
        assertEquals(ImmutableList.of("/Album/01 Track.mp3"), list(fs.getPath("/Album"), p -> true));
    }

    @Test
    public void listingAppliesTheFilter() throws IOException {
        // The filter is applied to the listing of the root, and only the path starting "/Album II"
        // is expected to pass it.
        assertEquals(ImmutableList.of("/Album II/01 Track.mp3"), list(fs.getPath("/"), p -> p.toString().startsWith("/Album II")));
    }

    /**
     * Collects the stream's paths as strings, in the order the stream gives them.
     */
    private List<String> list(Path dir, DirectoryStream.Filter<Path> filter) throws IOException {
        List<String> listed = new ArrayList<>();
        for (Path p : fs.newDirectoryStream(dir, filter)) {
            listed.add(p.toString());
        }
        return listed;
    }
}

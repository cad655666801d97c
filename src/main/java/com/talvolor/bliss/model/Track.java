/*
 * Declares the track model. It covers reads (name, storage nodes, parsed and raw track number,
 * artists, duration, CD offset, tag properties, file-format check) and setters that return a Track
 * for chaining. moveTo relocates the track from a FileSystemAccess source to a target node and
 * returns the resulting Track.
 */
package com.talvolor.bliss.model;

import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.MusicFileFormat;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;

import java.io.IOException;
import java.util.Collection;

public interface Track {

    public Option<String> getName();

    public Collection<? extends StorageNode> getStorageNodes();

    /**
     * Parsed form of the track number; getRawTrackNumber returns the unparsed text. Both can throw
     * IOException, which the predicates in TrackPredicates rethrow unchecked.
     */
    public Option<Integer> getTrackNumber()
        throws IOException;

    public Option<String> getRawTrackNumber()
        throws IOException;

    public Track moveTo(FileSystemAccess from, StorageNode to)
        throws StorageNodeStoreException, IOException;

    public Collection<? extends Artist> getTrackArtist()
        throws IOException;

    public boolean is(MusicFileFormat fileFormat);

    public Option<Long> getCdOffset();

    public Iterable<String> getProperties(Tag tag);

    public Track setName(String update);

    public Track setRawTrackNumber(String number);

    public Track setTrackNumber(int number);

    public Track setTrackArtists(Collection<Artist> list);

    public Track setDuration(long updated);

    public long getDuration()
        throws IOException;

}

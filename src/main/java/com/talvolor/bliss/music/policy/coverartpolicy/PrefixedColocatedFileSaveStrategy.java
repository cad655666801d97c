package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.tagged.MusicTagUtils;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.File;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * 
 * <p>
 * This strategy allows for cover art that's colocated with a track, requiring the album name to match.
 * This strategy checks that the album name matches the name found in <i>all</i> album tags found within
 * a particular directory.
 * </p>
 * <p>
 * Only the album name is considered; track listings are not.
 * </p>
 *
 */
public class PrefixedColocatedFileSaveStrategy extends FileSaveStrategy {
    private final String filenamePrefix;
    
    /**
     * Cached per instance and transient, so it is never serialised. The soft reference lets the
     * set be dropped under memory pressure and rebuilt on the next call. While the referent
     * survives, later calls return the same set without consulting the album or platform passed
     * in.
     */
    private transient SoftReference<Set<File>> cachedAmbiguousTargetFiles;

    public PrefixedColocatedFileSaveStrategy(final Album album,
            final String filenamePrefix, Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints,
            Function<StorageStrategyInstaller, StorageStrategyInstaller> ssiFunc) {
        this(album, filenamePrefix, constraints, false, ssiFunc);
    }

    public PrefixedColocatedFileSaveStrategy(final Album album,
            final String filenamePrefix, Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints,
            boolean backupExisting,
            Function<StorageStrategyInstaller, StorageStrategyInstaller> ssiFunc) {
        
        super(constraints, backupExisting, ssiFunc);
        if (filenamePrefix==null || filenamePrefix.length() < 1) {
            throw new IllegalArgumentException(
                    "Filename prefix must be at least one character");
        }
        // Any image extension is removed so the prefix names a file without one. For example,
        // "folder.jpg" becomes "folder" if jpg is among the image extension names.
        this.filenamePrefix = stripImageExtensions(filenamePrefix);
    }

    /**
     * If we can see _any_ candidate image files for the given file, 
     * then it has been saved.
     */
    @Override
    protected boolean isFileAlreadySaved(File file) {
        // Any candidate image file beside the target counts as already saved, whatever its format.
        return !candidateImageFiles(file).isEmpty();
    }

    /**
     * Only a final extension that is a known image extension is removed; "cover.txt" is returned
     * unchanged.
     */
    public static String stripImageExtensions(String filenamePrefix) {
        if (FilenameUtils.isExtension(filenamePrefix,ImageFilenameExtensions.allNames())) {
            filenamePrefix = filenamePrefix.substring(0,
                    FilenameUtils.indexOfExtension(filenamePrefix));
        }
        return filenamePrefix;
    }

    /**
     * <p>
     * Find all the possible places cover art files could be for the corresponding album. 
     * That's the parent directories containing the probable album tracks, plus the filename
     * prefix supplied.
     * </p>
     */
    @Override
    protected Set<File> calculateAmbiguousTargetFiles(final Album album, Platform platform) {
        final Set<File> cached = cachedAmbiguousTargetFiles!=null ? cachedAmbiguousTargetFiles.get() : null;
        if (cached!=null) {
            return cached;
        }
        
        //create an index of parent directory to track.
        final Multimap<StorageNode,StorageNode> parentDirIndex = ModelUtils.getDirectoryToTrackMap(album);
        //these are just the parents, not where the tags are located...
        Set<StorageNode> candidateParentDirs = Sets.newHashSet();
        
        //run through the directories and find if the album tag matches
        Set<Map.Entry<StorageNode, Collection<StorageNode>>> entries = parentDirIndex.asMap().entrySet();
        for (Map.Entry<StorageNode, Collection<StorageNode>> parentWithChildren : entries) {
            // Album tags are looked up from the track nodes grouped under this directory.
            Collection<TaggedAlbum> siblingAlbumTags = platform.getTaggedModel().getAlbumMapper().retrieveAlbumsInStorageNodeParent(parentWithChildren.getValue());
            
            // This check must come first. Iterables.all is true for an empty collection, so
            // without it a directory with no tags would become a candidate.
            if (siblingAlbumTags.size()<1) {
                LOG.info("Found no album tags for " + ModelUtils.getAlbumByArtistString(album) + " in parent of " + parentWithChildren.getValue() +
                        ". Unexpected, because we must've been told of a tag in this directory for us to calculate the album art location. Will not save a file.");
                continue;
            }

            // Every tag in the directory must match the album name. A single tag naming another
            // album rules out the whole directory, so art is not written where it would also apply
            // to that album.
            if (Iterables.all(siblingAlbumTags,new Predicate<TaggedAlbum>(){
                @Override
                public boolean apply(TaggedAlbum taggedAlbum) {
                    return MusicTagUtils.albumNameMatchesEnough(album.getName(), taggedAlbum.getName());
                }
            }) 
            ) {
                candidateParentDirs.add(parentWithChildren.getKey());
            }
        }
        //now that we've got the parent dirs, we can place the cover art here 
        final HashSet<File> ambiguousTargetFiles = Sets.newHashSet(Iterables.transform(candidateParentDirs, new Function<StorageNode,File>(){
            @Override
            public File apply(StorageNode parent) {
                // The target is the directory plus the bare prefix, with no extension.
                return new File(parent.getIdentifer().getPath(),filenamePrefix);
            }
        } ));
        
        cachedAmbiguousTargetFiles = new SoftReference(ambiguousTargetFiles);
        return ambiguousTargetFiles;
    }
    /**
     * Works backwards through the parents of the storage node's file until
     * something that looks like our album is found.
     */
    public static File deduceCoverImageFilename(final String filenamePrefix,
            final Album album, StorageNode storageNode) {
        
        // Only file URIs can be mapped to a directory. Any other scheme gives null rather than an
        // exception.
        URI uri = storageNode.getIdentifer();
        if (!uri.getScheme().equals("file")) {
            LOG.info("Cannot deduce location of album " + album + " because its " + StorageNode.class.getSimpleName() +
                    " does not appear to be a file");
            return null;
        }
        String path = uri.getPath();
        
        // A file URI without a path, such as an opaque one, is treated as a caller error.
        if ( null == path ) {
            throw new IllegalArgumentException("Location for album in " + storageNode + " was not deducable because the URI path was null");
        }
        // The search starts at the track's own directory, not at the track file.
        File parent = new File(uri).getParentFile();
        final File container = recurseThroughParentsUntilFound(parent,album);
        if (null != container) {
            return new File(container,filenamePrefix);
        }
        //nothing matched up
        return null;
    }
    
    /**
     * Walks up one directory at a time, so depth is bounded by the path length. Reaching the
     * filesystem root without a match gives null.
     */
    private static File recurseThroughParentsUntilFound(File file, Album album) {
        if (MusicTagUtils.albumNameMatchesEnough(album,file.getName())) {
            return file;
        }
        //the filename didn't match up, so try the parent of the file
        final File parent = file.getParentFile();
        if (null != parent) {
            return recurseThroughParentsUntilFound(parent,album);
        }
        return null;
    }

}

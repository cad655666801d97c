package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.tagged.MusicTagUtils;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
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
 * A save strategy that saves to a file with the given filename prefix, colocated with the album's
 * tracks. The strategy is necessarily 'lenient' if there's more than one candidate directory, as
 * it doesn't know deterministically which may be the correct cover for our album.
 *
 */
public class PrefixedColocatedFileSaveStrategy extends FileSaveStrategy {
    /**
     * The prefix never ends in an image extension once the constructor has run.
     */
    private final String filenamePrefix;
    private final TaggedModel taggedModel;
    // cache of the computed ambiguous target files, rebuilt if the reference is cleared
    private transient SoftReference<Set<File>> cachedAmbiguousTargetFiles;

    /** Does not back up existing files.
     * 
     * @param album
     * @param filenamePrefix filename prefix of the target filenames to use
     * @param constraintsToCheckFirst
     * @param taggedModel
     */
    public PrefixedColocatedFileSaveStrategy(Album album, String filenamePrefix,
            Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraintsToCheckFirst, TaggedModel taggedModel) {
        // Passes false, so no backup of extant files with this prefix is requested.
        this(album, filenamePrefix, constraintsToCheckFirst, taggedModel, false);
    }

    /**
     * @param album
     * @param filenamePrefix filename prefix of the target filenames to use. If it ends in an image
     *            filename extension, that extension will be <strong>stripped</strong>.
     * @param constraintsToCheckFirst
     * @param taggedModel
     * @param backupExtantFiles backup an extant file matching this prefix
     * @throws IllegalArgumentException if the prefix is null or empty
     */
    public PrefixedColocatedFileSaveStrategy(Album album, String filenamePrefix,
            Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraintsToCheckFirst, TaggedModel taggedModel,
            boolean backupExtantFiles) {
        super(constraintsToCheckFirst, backupExtantFiles);
        // The check runs on the raw prefix, before any image extension is stripped.
        if (filenamePrefix == null || filenamePrefix.length() < 1) {
            throw new IllegalArgumentException("Filename prefix must be at least one character");
        }
        this.taggedModel = taggedModel;
        // in case the caller passed an extension :-(
        this.filenamePrefix = stripImageExtensions(filenamePrefix);
    }

    @Override
    protected boolean isFileAlreadySaved(File file) {
        return !candidateImageFiles(file).isEmpty();
    }

    /**
     * Checks the filename against the list of image file extensions {@link ImageFilenameExtensions}.
     * If it matches, we assume it was an extension and remove it along with its preceding dot.
     * 
     * @param filename
     * @return filename without any image extension suffix
     */
    public static String stripImageExtensions(String filename) {
        // Only the final extension is looked at: with jpg and png among ImageFilenameExtensions,
        // "cover.jpg" gives "cover" and "cover.jpg.png" gives "cover.jpg". A name like "cover.txt"
        // comes back unchanged.
        return FilenameUtils.isExtension(filename, ImageFilenameExtensions.allNames()) ? filename.substring(0,
            FilenameUtils.indexOfExtension(filename)) : filename;
    }

    /**
     * Returns one target file per directory that holds the album's tracks, but only where every
     * tagged album name in that directory matches the album's name closely enough. The set is
     * empty when no directory qualifies.
     */
    @Override
    protected Set<File> calculateAmbiguousTargetFiles(Album album) {
        // A cached set is reused whatever album is passed, so one instance works for one album.
        // The soft reference lets the set be dropped under memory pressure, and it is then rebuilt
        // below.
        if (cachedAmbiguousTargetFiles != null && cachedAmbiguousTargetFiles.get() != null) {
            return cachedAmbiguousTargetFiles.get();
        }

        // Find directories which have music in them, and where the actual names
        // of the found album tags are similar enough to the given album's name.
        // That is:
        // * find all the dirs that have this album's tracks in
        // * among these dirs, check their album tags - which dirs consist only of tracks that
        // share a similar album name? Return those dirs.

        Multimap<StorageNode, StorageNode> parentDirIndex = ModelUtils.getDirectoryToTrackMap(album);
        Set<StorageNode> candidateParentDirs = Sets.newHashSet();

        // compare the raw tagged album titles of the files in each directory, leniently
        for (Map.Entry<StorageNode, Collection<StorageNode>> parentWithChildren : parentDirIndex.asMap().entrySet()) {
            Collection<TaggedAlbum> siblingAlbumTags = taggedModel.getAlbumMapper().retrieveAlbumsInStorageNodeParent(parentWithChildren.getValue());
            // A directory with no album tags is skipped, so it never gets a target file.
            if (siblingAlbumTags.size() < 1) {
                LOG.info(new StringBuilder("Found no album tags for ").append(ModelUtils.getAlbumByArtistString(album)).append(" in parent of ").append(parentWithChildren.getValue())
                        .append(". Unexpected, because we must've been told of a tag in this directory for us to calculate the album art location. ").append("Will not save a file.").toString());
                continue;
            }
            // Every tag in the directory must match. A single differing album name, as in a
            // directory that mixes albums, drops the whole directory.
            if (Iterables.all(siblingAlbumTags, new Predicate<TaggedAlbum>() {
                @Override
                public boolean apply(TaggedAlbum sibling) {
                    return MusicTagUtils.albumNameMatchesEnough(album.getName(), sibling.getName());
                }
            })) {
                candidateParentDirs.add(parentWithChildren.getKey());
            }
        }
        HashSet<File> ambiguousTargetFiles = Sets.newHashSet(Iterables.transform(candidateParentDirs, new Function<StorageNode, File>() {
            @Override
			public File apply(StorageNode parent) {
                // The target name is the bare prefix, with no image extension.
                return new File(parent.getIdentifer().getPath(), filenamePrefix);
            }
        }));
        cachedAmbiguousTargetFiles = new SoftReference<Set<File>>(ambiguousTargetFiles);
        return ambiguousTargetFiles;
    }

    /**
     * Given a final explicit cover filename, of a simple form, try to verify that it does match the
     * album. Walk up the directories from the track, checking on the way whether the directory name
     * matches the name of the given album.
     * 
     * @param filename
     * @param album
     * @param storageNode
     * @return java.io.File given by the filename in the matching directory, or null if we fail to
     *         deduce the location validly
     */
    public static File deduceCoverImageFilename(String filename, Album album, StorageNode storageNode) {
        URI identifer = storageNode.getIdentifer();
        // Only file URIs can be walked up as directories. Any other scheme gives null rather than
        // an error.
        if (!identifer.getScheme().equals("file")) {
            LOG.info(new StringBuilder("Cannot deduce location of album ").append(album).append(" because its ").append(StorageNode.class.getSimpleName())
                    .append(" does not appear to be a file").toString());
            return null;
        }
        String path = identifer.getPath();
        // A file URI with no path cannot become a File, so this is treated as a caller error.
        if (path == null) {
            throw new IllegalArgumentException(new StringBuilder("Location for album in ").append(storageNode).append(" was not deducable because the URI path was null").toString());
        }
        // The walk starts from the track's own directory, not the track file. E.g.
        // /music/Artist/Album/CD1/01.flac tries CD1, then Album, then Artist. If Album is the
        // first name that matches enough, the result is /music/Artist/Album/<filename>.
        File parent = new File(identifer).getParentFile();
        File container = recurseThroughParentsUntilFound(parent, album);
        if (container != null) {
            return new File(container, filename);
        } else {
            return null;
        }
    }

    /**
     * Recursion depth is bounded by the number of path components. Reaching the root without a
     * match gives null.
     */
    private static File recurseThroughParentsUntilFound(File file, Album album) {
        if (MusicTagUtils.albumNameMatchesEnough(album, file.getName())) {
            return file;
        } else {
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                return recurseThroughParentsUntilFound(parentFile, album);
            } else {
                return null;
            }
        }
    }

}

/*
 * Copies a cover image from a cover art location into a fixed target file, then deletes sibling
 * images whose names start with the target's base name. run skips the copy when the source is the
 * target; otherwise it runs the pre-work hook, streams the bytes in, removes the other images and
 * reports success. An IOException in that sequence is logged and reported as a write failure
 * instead.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.log4j.Logger;

/**
 * Write to the given file, deleting other images with the same name prefix in its directory.
 * 
 * Strategy pattern.
 * 
 */
public class WriteToFileWork implements FileWriteWork {

    private static final Logger LOG = Logger.getLogger(WriteToFileWork.class);
    private final File fileToWriteTo;
    private final CoverArtPreWork preWork;

    public WriteToFileWork(File fileToWriteTo) {
        // Uses the no-op pre-work, so nothing runs before the file is written.
        this(fileToWriteTo, CoverArtPreWork.NoopWork.INSTANCE);
    }

    public WriteToFileWork(File fileToWriteTo, CoverArtPreWork preWork) {
        this.fileToWriteTo = fileToWriteTo;
        this.preWork = preWork;
    }

    @Override
    public void run(CoverArtLocation url, CoverArtStorageStrategyResults logger) {
        // When the source location already is the target file, success is reported without reading
        // or writing anything.
        if (url.getIdentifier().equals(fileToWriteTo.toURI())) {
            logger.successfullyComplied(fileToWriteTo.toURI());
        } else {
            InputStream input = null;
            try {
                input = url.getInput();
                preWork.preWriteToCoverArtLocation(CoverArtLocations.createQuietly(fileToWriteTo));
                // Old images are removed only after the new file is fully written; if the copy
                // throws, the cleanup and the success report are skipped and existing covers stay
                // in place.
                downloadToFile(input, fileToWriteTo);
                removeExtantFiles(fileToWriteTo);
                logger.successfullyComplied(fileToWriteTo.toURI());
                LOG.debug(new StringBuilder("Successfully installed art from ").append(url.getIdentifier()).append(" to ").append(fileToWriteTo.getAbsolutePath()).toString());
            } catch (IOException e) {
                LOG.warn(new StringBuilder("Couldn't write ").append(url.toString()).append(" to ").append(fileToWriteTo.getAbsolutePath()).toString(), e);
                logger.failedToComply(new CoverArtStorageStrategyResults.CouldntWriteToFileCoverArtDownloadFailure(fileToWriteTo, e));
            } finally {
                // Closes the source stream on both the success and failure paths, ignoring any
                // error from close.
                IOUtils.closeQuietly(input);
            }
        }
    }

    private void removeExtantFiles(final File exclusiveFile) {
        // For a target named cover.jpg the prefix is cover and the extension is jpg.
        String prefix = FilenameUtils.removeExtension(exclusiveFile.getName());
        String extension = FilenameUtils.getExtension(exclusiveFile.getName());
        // Lists only direct children of the target's directory, since the directory filter is
        // FalseFileFilter. A file matches if its name starts with the prefix and ends, ignoring
        // case, with one of the image suffixes other than the target's extension: for cover.jpg,
        // cover.png, cover.jpeg and coverBack.gif are deleted, while cover.JPG and the target
        // itself are kept.
        Collection<File> filesToDelete = FileUtils.listFiles(exclusiveFile.getParentFile(),
            FileFilterUtils.andFileFilter(FileFilterUtils.prefixFileFilter(prefix), new SuffixFileFilter(getLowerCaseExclusiveSuffixes(extension), IOCase.INSENSITIVE)), FalseFileFilter.INSTANCE);
        // but keep the 'actualImageFilename'
        CollectionUtils.forAllDo(filesToDelete, new Closure() {
            @Override
            public void execute(Object candidate) {
                final File toDel = (File) candidate;
                try {
                    // A failed delete is only logged, so the remaining files are still processed
                    // and run still reports success.
                    FileUtils.forceDelete(toDel);
                } catch (IOException e) {
                    LOG.warn(new StringBuilder("Couldn't delete ").append(toDel.getAbsolutePath()).append(" - it may be erroneously reported as cover art later").toString());
				}
			}
        });
    }

    private String[] getLowerCaseExclusiveSuffixes(String extension) {
        // Returns the six known suffixes minus the one equal, ignoring case, to the target's
        // extension; an extension not in the list, such as webp, leaves all six.
        return Iterables.toArray(Sets.filter(Sets.newHashSet("jpg", "jpeg", "bmp", "gif", "png", "tiff"), new Predicate<String>() {
			@Override
            public boolean apply(String candidate) {
                return !candidate.equalsIgnoreCase(extension);
            }
        }), String.class);
    }


    /**
     * Copies the image from the stream to the file.
     * 
     * @param actualImageFilename filename completely determined
     */
    private void downloadToFile(InputStream stream, File actualImageFilename) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(actualImageFilename);
        try {
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int read = -1;
            while ((read = stream.read(buffer)) > -1) {
                fileOutputStream.write(buffer, 0, read);
            }
            fileOutputStream.flush();
            fileOutputStream.close();
        } finally {
            fileOutputStream.close();
        }
    }

}

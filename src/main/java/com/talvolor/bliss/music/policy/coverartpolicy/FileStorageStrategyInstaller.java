/*
 * Writes one cover image to each of a fixed collection of target files, choosing each file's
 * extension from the source image's format. install walks the targets and turns each one into a
 * unit of work. That work is either a write to the resolved path, with preparatory work from an
 * overridable hook, or a failure reported through the results when the format is unsupported or
 * cannot be read. Serialisation goes through a proxy that carries only the target files and
 * rebuilds an installer from them.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.util.ImageFormat;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class FileStorageStrategyInstaller implements StorageStrategyInstaller,
        Serializable {
    private static final Logger LOG = Logger
            .getLogger(FileStorageStrategyInstaller.class);
    /**
     * The target files must be images
     */
    protected final Collection<File> targetFiles;

    public FileStorageStrategyInstaller(Collection<File> targetFiles) {
        super();
        // The given collection is stored by reference, so later changes to it change what install
        // writes to.
        this.targetFiles = targetFiles;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("targetFiles", targetFiles)
                .toString();
    }

    /**
     * Serialisation writes the proxy in place of this object, so only targetFiles goes into the
     * stream; the static Logger never does.
     */
    @SuppressWarnings("unused")
    private Object writeReplace() throws ObjectStreamException {
        return FileStorageStrategyInstallerSerialisationProxy.create()
                .targetFiles(targetFiles);
    }

    /**
     * Immutable carrier of targetFiles: create starts with null, and targetFiles returns a new
     * proxy rather than changing the existing one.
     */
    protected static class FileStorageStrategyInstallerSerialisationProxy
            implements Serializable {

        protected final Collection<File> targetFiles;

        public FileStorageStrategyInstallerSerialisationProxy(
                Collection<File> targetFiles) {
            super();
            this.targetFiles = targetFiles;
        }

        public static FileStorageStrategyInstallerSerialisationProxy create() {
            return new FileStorageStrategyInstallerSerialisationProxy(null);
        }

        public FileStorageStrategyInstallerSerialisationProxy targetFiles(
                Collection<File> targetFiles) {
            return new FileStorageStrategyInstallerSerialisationProxy(
                    targetFiles);
        }

        /**
         * On deserialisation the proxy is swapped back for a FileStorageStrategyInstaller over the
         * same targets.
         */
        @SuppressWarnings("unused")
        private Object readResolve() throws ObjectStreamException {
            return new FileStorageStrategyInstaller(targetFiles);
        }
    }

    @Override
    public void install(CoverArtLocation coverArtLocation,
            CoverArtStorageStrategyResults results) {
        // The source format is read again for each target, and a format failure for one target is
        // recorded in results while the loop goes on to the rest.
        for (File file : targetFiles) {
            FileWriteWork work = calculateWorkToSaveImage(file,
                    coverArtLocation);
            work.run(coverArtLocation, results);
        }
    }

    /**
     * Work that writes nothing and only reports its reason as a non-exceptional failure.
     */
    private static class CantWriteToFileWriteWork implements FileWriteWork {

        private final String reason;

        public CantWriteToFileWriteWork(String reason) {
            this.reason = reason;
        }

        @Override
        public void run(CoverArtLocation url,
                CoverArtStorageStrategyResults logger) {
            logger.failedToComply(
                    new CoverArtStorageStrategyResults.NotExceptionalCoverArtDownloadFailure(reason));
        }

    }

    private static class CantWriteBecauseSourceIsNotAnImage
            extends CantWriteToFileWriteWork implements FileWriteWork {

        public CantWriteBecauseSourceIsNotAnImage(CoverArtLocation location) {
            super("The source image did not appear to be a supported image format (jpg, gif, bmp, png): "
                    + location.getIdentifier());
        }
    }

    private static class CantWriteBecauseCouldntReadSourceImage
            extends CantWriteToFileWriteWork implements FileWriteWork {

        public CantWriteBecauseCouldntReadSourceImage(
                CoverArtLocation location) {
            super("The source image could not be read: "
                    + location.getIdentifier());
        }
    }

    // Picks the file extension to write from the source image's format
    private FileWriteWork calculateWorkToSaveImage(
            File ambiguousTargetCoverImageFile, CoverArtLocation location) {
        // An IOException while reading the source format becomes a reported failure instead of
        // propagating out of install.
        try {
            ImageFormat format = location.imageFormat();
            switch (format) {
            case BMP:
                return createWriteToFileWork(ambiguousTargetCoverImageFile,
                        "bmp");
            case JPG:
                // JPG reuses the spelling of an existing jpg or jpeg file beside the target, so a
                // present cover.JPEG is written as cover.JPEG rather than as a second file,
                // cover.jpg.
                return createWriteToFileWork(ambiguousTargetCoverImageFile,
                        workOutJpgSuffix(ambiguousTargetCoverImageFile));
            case PNG:
                return createWriteToFileWork(ambiguousTargetCoverImageFile,
                        "png");
            case GIF:
                return createWriteToFileWork(ambiguousTargetCoverImageFile,
                        "gif");
            // Formats without a case here are reported as unsupported.
            default:
                return new CantWriteBecauseSourceIsNotAnImage(location);
            }
        } catch (IOException e) {
            return new CantWriteBecauseCouldntReadSourceImage(location);
        }
    }

    protected WriteToFileWork createWriteToFileWork(
            File ambiguousTargetCoverImageFile, String suffix) {
        return new WriteToFileWork(
                addExtension(ambiguousTargetCoverImageFile, suffix),
                getPreWork());
    }

    /**
     * Hook for work run before each write; this installer does none.
     */
    protected CoverArtPreWork getPreWork() {
        return CoverArtPreWork.NoopWork.INSTANCE;
    }

    private File addExtension(File targetCoverImageFile, String extension) {
        // Appends the extension unless it is null or the name already ends with it, e.g.
        // /music/a/cover with png gives /music/a/cover.png, while /music/a/cover.png stays as it
        // is. An appended result is built from the absolute path.
        return null == extension
                || targetCoverImageFile.getName().endsWith("." + extension)
                        ? targetCoverImageFile
                        : new File(targetCoverImageFile.getAbsolutePath() + '.'
                                + extension);
    }

    private String workOutJpgSuffix(File ambiguousTargetCoverImageFile) {
        String suffix = null;
        Collection<File> candidateImageFiles = candidateImageFiles(
                ambiguousTargetCoverImageFile);
        // The first existing file named target plus dot decides. A jpg or jpeg extension is kept
        // in its own case, and any other extension, or no match, gives jpg. For example, a present
        // cover.Jpeg gives Jpeg, while a present cover.png gives jpg.
        if (!candidateImageFiles.isEmpty()) {
            // At this point things have gone a little wrong but use the first
            // one to work out the suffix
            File firstCandidateImageFile = candidateImageFiles.iterator()
                    .next();
            suffix = FilenameUtils
                    .getExtension(firstCandidateImageFile.getAbsolutePath());
            if (!suffix.equalsIgnoreCase("jpg")
                    && !suffix.equalsIgnoreCase("jpeg")) {
                suffix = "jpg";
            }
        } else {
            suffix = "jpg";
        }
        return suffix;
    }

    /**
     * Unlike the strategy's version, returns every prefix match as listed, with no extension
     * shortcut or existence filter, and an empty set when the parent is not a directory.
     */
    protected Collection<File> candidateImageFiles(File file) {
        File parentDir = file.getParentFile();
        if (LOG.isDebugEnabled() && parentDir.isDirectory()) {
            LOG.debug("Contents of parentDir: " + FileUtils.listFiles(parentDir,
                    TrueFileFilter.INSTANCE, FalseFileFilter.INSTANCE));
        }
        if (!parentDir.isDirectory()) {
            // At this point, things have definitely gone a little awry
            LOG.error(
                    parentDir + " is not a directory, so can't return candidate"
                            + " image files within");
        }
        // Lists only direct children whose names start with the target name plus a dot, ignoring
        // case.
        Collection<File> filesWithSamePrefix = !parentDir.isDirectory()
                ? Collections.<File>emptySet()
                : FileUtils.listFiles(parentDir,
                        new PrefixFileFilter(file.getName()
                                + FilenameUtils.EXTENSION_SEPARATOR_STR,
                                IOCase.INSENSITIVE),
                        FalseFileFilter.INSTANCE);

        return filesWithSamePrefix;
    }
}

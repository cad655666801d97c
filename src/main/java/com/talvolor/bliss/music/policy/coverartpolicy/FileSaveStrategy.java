/*
 * Decides where an album's cover art lives as image files on disk and judges whether those files
 * meet a set of constraints. Subclasses supply calculateAmbiguousTargetFiles, the target paths,
 * which may lack an extension. Every lookup starts from these paths and resolves each one to a
 * real file by matching the name plus any extension in its directory. getLocationForSavedCoverArt
 * prefers an existing file that passes every constraint, then any existing file, then a bare
 * target path. assess reports one of three things: no targets, missing files, or the constraint
 * results for one existing file. The installer it builds writes to the same target paths.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CompliantFileCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessmentPredicates;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.MissingFileArtCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.NoFileButCompliantCoverArtAssessment;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocationFunctions;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableFrontCoverArtwork;
import com.talvolor.google.collections.Maps;
import com.talvolor.util.FileFunctions;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.log4j.Logger;

public abstract class FileSaveStrategy extends BaseCoverArtSaveStrategy {

    static final Logger LOG = Logger
            .getLogger(FileSaveStrategy.class);
    /**
     * Assessors applied to each existing file; both assess and the compliance filter use them, so
     * both judge files by the same rules.
     */
    private final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints;
    /**
     * When true, the installer wraps writes with backup creation; otherwise it does plain file
     * writes. Read only when an installer is built.
     */
    private final boolean backupExisting;

    public FileSaveStrategy(
            Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints,
            boolean backupExisting,
            Function<StorageStrategyInstaller, StorageStrategyInstaller> ssiFunc) {
        super(ssiFunc);
        this.constraints = constraints;
        this.backupExisting = backupExisting;

    }

    @Override
    public CoverArtLocation getLocationForSavedCoverArt(Album album,
            Platform platform) {
        // Copying the filtered view runs the image-opening compliance check once per file.
        // Collections2.filter is lazy, so isEmpty and iterator would otherwise each rerun it.
        Collection<File> targetFiles = ImmutableList
                .copyOf(getCompliantExtantFiles(album, platform));
        // With no compliant file, falls back to an existing file of any compliance, then to an
        // unresolved target path, so the returned location can name a file that does not exist
        // yet.
        if (targetFiles.isEmpty()) {
            return getLocationForPossiblyCompliantExtantFiles(album, platform)
                    .orNull();
        }
        if (targetFiles.isEmpty()) {
            return null;
        }
        // The files come from a HashSet, so which compliant file is returned when several exist is
        // unspecified.
        return CoverArtLocations.createQuietly(targetFiles.iterator().next());
    }

    private Optional<CoverArtLocation> getLocationForPossiblyCompliantExtantFiles(
            Album album, Platform platform) {
        Collection<File> targetFiles = getPossiblyCompliantExtantFiles(album,
                platform);
        if (targetFiles.isEmpty()) {
            // These are the raw target paths, possibly without an extension, e.g.
            // /music/album/cover rather than /music/album/cover.jpg.
            targetFiles = calculateAmbiguousTargetFiles(album, platform);
        }
        if (targetFiles.isEmpty()) {
            return Optional.absent();
        }
        return Optional.of(
                CoverArtLocations.createQuietly(targetFiles.iterator().next()));
    }

    protected boolean isFileAlreadySaved(File file) {
        return file.exists();
    }

    @Override
    protected StorageStrategyInstaller getWrappedStorageStrategyInstaller(
            Album album, Platform platform) {
        // Both installers receive the raw target paths; the plain installer chooses the extension
        // at install time from the source image's format.
        return backupExisting
                ? new BackupCreatingFileStorageStrategyInstaller(
                        calculateAmbiguousTargetFiles(album, platform))
                : new FileStorageStrategyInstaller(
                        calculateAmbiguousTargetFiles(album, platform));
    }

    /**
     * Subclass hook giving the files cover art should occupy for this album and platform; entries
     * may omit the extension, which lookups resolve by prefix. assess treats an empty set as
     * compliant with no file needed.
     */
    protected abstract Set<File> calculateAmbiguousTargetFiles(Album album,
            Platform platform);

    @Override
    public CoverArtAssessment assess(Album album, Platform platform) {
        Set<File> ambiguousTargetFiles = calculateAmbiguousTargetFiles(album,
                platform);
        // With no target paths the album counts as compliant, reported against the directories
        // that hold its tracks.
        if (ambiguousTargetFiles.isEmpty()) {
            return new NoFileButCompliantCoverArtAssessment(
                    ModelUtils.getDirectoryToTrackMap(album).keySet());
        }
        Set<File> missingFiles = Sets.newHashSet();
        Collection<File> extantFiles = new HashSet<>();
        // Each target is resolved to an on-disk file; a single unresolved target is enough to
        // report missing art below, before any constraint is checked.
        for (File file : ambiguousTargetFiles) {
            File fullFilenameIfExists = getFullFilenameIfExists(file);
            if (null != fullFilenameIfExists) {
                extantFiles.add(fullFilenameIfExists);
            } else {
                missingFiles.add(file);
            }
        }
        if (!missingFiles.isEmpty()) {
            return new MissingFileArtCoverArtAssessment(
                    getInstaller(album, platform), missingFiles);
        }
        // Reached only when every target resolved, so extantFiles holds at least one file.
        Iterable<CoverArtLocation> extantLocs = Iterables.transform(extantFiles,
                CoverArtLocationFunctions.FROM_FILE);
        ImmutableMap<CoverArtLocation, Iterable<CoverArtAssessment>> fileAssessments = Maps
                .toMap(extantLocs, CoverArtConstraintsAssessorFunctions
                        .assessLocations(constraints,
                                getInstaller(album, platform),
                                createContext(album, platform)));
        // Only the first map entry is reported. With several resolved files, the choice follows
        // the HashSet's unspecified order and the other files' assessments are not returned.
        Map.Entry<CoverArtLocation, Iterable<CoverArtAssessment>> first = fileAssessments
                .entrySet().iterator().next();
        return new CompliantFileCoverArtAssessment(first.getKey(),
                Iterables.toArray(first.getValue(), CoverArtAssessment.class));
    }

    private Collection<File> getCompliantExtantFiles(Album album,
            Platform platform) {
        Collection<File> extantFiles = getPossiblyCompliantExtantFiles(album,
                platform);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Existing, possibly uncompliant cover art files for "
                    + album.getName() + ": " + extantFiles);
        }
        // The result is a lazy filtered view, so callers copy it before using it more than once.
        return compliantExtantFiles(extantFiles, album, platform);
    }

    private Collection<File> compliantExtantFiles(Collection<File> extantFiles,
            final Album album, final Platform platform) {
        // Keeps a file only when every assessment is compliant. Iterables.all is true when there
        // are no assessments, so with an empty constraints iterable every existing file passes.
        return Collections2.filter(extantFiles, new Predicate<File>() {
            @Override
            public boolean apply(File file) {
                try {
                    CoverArtLocation location = CoverArtLocations
                            .createQuietly(file);
                    // Checked with the null context, unlike assess, which passes a context built
                    // from the album and platform.
                    CoverArtAssessment[] assessments = CoverArtUtils
                            .assessAgainstConstraints(ImmutableFrontCoverArtwork
                                    .fromCoverArtLocation(location),
                                    getInstaller(album, platform),
                                    NullStorageStrategyContext.INSTANCE,
                                    constraints);
                    return Iterables.all(ImmutableList.copyOf(assessments),
                            CoverArtAssessmentPredicates.COMPLIANT);
                } catch (IOException e) {
                    LOG.warn("Couldn't open image file '"
                            + file.getAbsolutePath()
                            + "' to inspect whether it conforms to constraints. Will state that it does not conform",
                            e);
                    return false;
                }
            }
        });
    }

    protected Collection<File> getPossiblyCompliantExtantFiles(Album album,
            Platform platform) {
        Set<File> targetFiles = calculateAmbiguousTargetFiles(album, platform);
        if (LOG.isDebugEnabled()) {
            LOG.debug(
                    "Target files for " + album.getName() + ": " + targetFiles);
        }
        // A set, so two targets that resolve to the same file give one entry; unresolved targets
        // are skipped silently here, unlike in assess.
        Collection<File> extantFiles = new HashSet<>();
        for (File file : targetFiles) {
            File fullFilenameIfExists = getFullFilenameIfExists(file);
            if (null != fullFilenameIfExists) {
                extantFiles.add(fullFilenameIfExists);
            }
        }
        return extantFiles;
    }

    /**
     * Returns null when nothing matches. With several matches, e.g. cover.jpg and cover.png for
     * target cover, it logs a warning and returns whichever the listing gives first.
     */
    protected File getFullFilenameIfExists(File file) {
        Collection<File> filesWithSamePrefix = candidateImageFiles(file);
        switch (filesWithSamePrefix.size()) {
        case 0:
            return null;
        case 1:
            return filesWithSamePrefix.iterator().next();
        default:
            // Things have probably gone a little awry at this point, but
            // just return the first
            LOG.warn("More than one candidate image file: "
                    + filesWithSamePrefix + ". Will return first");
            return filesWithSamePrefix.iterator().next();
        }
    }

    protected Collection<File> candidateImageFiles(File file) {
        File parentDir = file.getParentFile();
        // A parent that is not a directory, such as a folder that does not exist, yields no
        // candidates instead of a listing error.
        if (!parentDir.isDirectory()) {
            // At this point, things have definitely gone a little awry
            return Collections.emptyList();
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Contents of parentDir: " + FileUtils.listFiles(parentDir,
                    TrueFileFilter.INSTANCE, FalseFileFilter.INSTANCE));
        }
        // A target that already has an extension and exists as a file is its own only candidate.
        // An extensioned target that does not exist still falls through, so cover.jpg would then
        // match only names like cover.jpg.png.
        if (FilenameUtils.getExtension(file.getName()).length() > 0
                && file.isFile()) {
            return ImmutableList.of(file);
        }
        // Matches a filename before the extension e.g. /tmp/foo should match
        // /tmp/foo.jpg
        Collection<File> filesWithSamePrefix = FileUtils.listFiles(parentDir,
                new PrefixFileFilter(
                        file.getName() + FilenameUtils.EXTENSION_SEPARATOR_STR,
                        IOCase.INSENSITIVE),
                FalseFileFilter.INSTANCE);
        // Lists only direct children (FalseFileFilter stops recursion) whose names start with the
        // target name plus a dot, ignoring case. Each match is rebuilt as the target path plus
        // that match's extension, and only rebuilt paths that exist are kept, e.g. target /tmp/foo
        // with /tmp/foo.jpg present yields /tmp/foo.jpg. The result is a lazy view, evaluated
        // again on each traversal.
        return Collections2.filter(
                Collections2.transform(
                        Collections2.transform(filesWithSamePrefix,
                                FileFunctions.EXTENSION),
                        new Function<String, File>() {
                            @Override
                            public File apply(String extension) {
                                return new File(
                                        file.getPath() + '.' + extension);
                            }
                        }),
                new Predicate<File>() {

                    @Override
                    public boolean apply(File file) {
                        return file.exists();
                    }
                });
    }

}

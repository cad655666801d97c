package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkExistenceCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkMissingCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ImageLocation;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.activity.model.ActivityLogs;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations;
import com.talvolor.bliss.policy.coverart.lookup.common.ImageInfos;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.log4j.Logger;

/**
 * An {@link SaveStrategy} for saving images and finding extant ones on the file system.
 */
public abstract class ExtantFileSaveStrategy extends ExtantArtSaveStrategy<ArtworkExistenceCompliance> {
    
    static final Logger LOG = Logger.getLogger(ExtantFileSaveStrategy.class);

    private final boolean backupExisting;
    private final Function<Path, CoverArtLocation> calCreator;
    
    public ExtantFileSaveStrategy(boolean backupExisting, Function<StorageStrategyInstaller, StorageStrategyInstaller> ssiFunc) {
        this(backupExisting, ssiFunc, CoverArtLocations::createQuietly);
    }
    
    public ExtantFileSaveStrategy(boolean backupExisting, Function<StorageStrategyInstaller, StorageStrategyInstaller> ssiFunc, Function<Path, CoverArtLocation> calCreator) {
        super(ssiFunc);
        this.backupExisting = backupExisting;
        this.calCreator = calCreator;
    }
    
    /**
     * Prefers an image file that already exists for one of the targets. If none exists, it falls
     * back to a target path even when no file is there yet, and returns null only when there are
     * no targets at all. With several candidates the pick follows HashSet iteration, so which one
     * wins is not fixed.
     */
    protected CoverArtLocation getLocationForSavedCoverArt(Album album, Platform platform) throws InterruptedException, IOException  {
        Collection<Path> targetFiles = ImmutableList.copyOf(getCompliantExtantFiles(album, platform));
        if (targetFiles.isEmpty()) {
            return getLocationForPossiblyCompliantExtantFiles(album, platform).orNull();
        }
        if (targetFiles.isEmpty())
            return null;
        return CoverArtLocations.createQuietly(targetFiles.iterator().next());
    }    
    
    /**
     * Returns the <code>Optional&lt;CoverArtLocation&gt;</code> for the first file that exists and hopefully is compliant, or <code>Optional.absent()</code>
     *  if could be determined no files are installed.
     *  
     * @param album
     * @param platform
     * @return
     * @throws InterruptedException
     * @throws IOException
     */
    private Optional<CoverArtLocation> getLocationForPossiblyCompliantExtantFiles(Album album, Platform platform) throws InterruptedException, IOException {
        // This repeats the file search. If nothing is found, it falls back to the raw target
        // paths, which need not exist on disk.
        Collection<Path> targetFiles = getPossiblyCompliantExtantFiles(album, platform);
        if (targetFiles.isEmpty()) {
            targetFiles = calculateAmbiguousTargetFiles(album, platform);
        }
        if (targetFiles.isEmpty())
            return Optional.absent();
        return Optional.of(CoverArtLocations.createQuietly(targetFiles.iterator().next()));
    }

    protected boolean isFileAlreadySaved(Path file) throws IOException {
        return Files.exists(file);
    }
    
    @Override
    protected StorageStrategyInstaller getWrappedStorageStrategyInstaller(Platform platform) throws InterruptedException {
        // When backing up, CoverArtPreWork.MakeBackup runs before the installer writes. Otherwise
        // the installer runs with no pre-work.
        return backupExisting ? 
                new WithPreWorkStorageStrategyInstaller(new CoverArtPreWork.MakeBackup())
        :
            WithPreWorkStorageStrategyInstaller.noPreWork();
    }
    
    
    /**
     * Where art COULD be saved without any consideration of whether it already exists, is in directories with multiple albums (which would mean cover art
     * files shouldn't be used) etc. Used by both {@link #assess} and {@link #getPossiblyCompliantExtantFiles} to find any possible existing art.  
     */
    protected abstract Set <Path> calculateAmbiguousTargetFiles(Album album, Platform platform) throws InterruptedException ;
    
    /**
     * Assess whether/where to save images based on various methods abstract methods implemented in this class or the superclass.
     */
    @Override
    public ArtworkExistenceCompliance assess(Album album, ActivityLog activityLog, Platform platform) throws InterruptedException {

        // Based on our heuristics or according to any overridden subclass methods, where would we save cover art for this album.
        Set <Path> ambiguousTargetFiles = calculateAmbiguousTargetFiles(album, platform);
        
        // However if the album tracks themselves all in a directory outside of the album, then none of those targets are suitable.
        // so short circuit it
        if (ambiguousTargetFiles.isEmpty()) {
            // No targets means the tracks' directories hold other albums too, so saving nothing
            // counts as compliant. The description lists those directories.
            return noFileButCompliant(ModelUtils.getDirectoryToTrackMap(album).keySet());
        }
        
        Set <Path> missingFiles = new HashSet<>();
        Collection<ImageLocation> extantFiles = new HashSet<>();
        
        // Each target is either extant, carrying every matching image file, or missing. One
        // IOException ends the whole assessment with an UNKNOWN result, and no activity is logged
        // for it.
        for (Path file: ambiguousTargetFiles) {
            try {
                Collection<Path> fullFilenameIfExists = getFullFilenameIfExists(file);
                if (!fullFilenameIfExists.isEmpty()) {
                    extantFiles.add(ImageLocation.imageFile(file, 
                         fullFilenameIfExists.stream().
                            map(calCreator).
                            map(ImageInfos::withoutDimensions).collect(Collectors.toSet())));
                } else {
                    missingFiles.add(file);
                }
            }
            catch (IOException e) {
                String msg = "Failed to work out the full filename of " + file;
                LOG.error(msg, e);
                return error(msg + ": " + e.getMessage());
            }
        }

        ArtworkExistenceCompliance extantCompliance;
        // A single missing target makes the whole result a missing-file one, even if other targets
        // have images.
        if (missingFiles.isEmpty()) {
            extantCompliance = ExtantArtSaveStrategy.extantCompliance(getInstaller(platform), extantFiles);
        } else {
            extantCompliance = missingFileCompliance(getInstaller(platform), missingFiles);
        }            
            
        // Only reached when every target was resolved without an IOException.
        ActivityLogs.logActivityComplete(CoverArtPolicy.MISSING_DESCRIPTOR, java.util.Optional.of("file"), extantCompliance.getState(), activityLog);

        return extantCompliance;
    }

    public static ArtworkExistenceCompliance noFileButCompliant(Set<StorageNode> parentDirs) {
        return ((ArtworkExistenceCompliance.BuilderImpl)ArtworkExistenceCompliance.builder().
                noInstaller()).
                is(ComplianceState.COMPLIANT).
                policyDescription(CoverArtPolicy.MISSING_DESCRIPTOR).
                description("Artwork file not saved - other tracks in " + Joiner.on(",").
                join(parentDirs.stream().map(from -> from.getLibraryRelativePath().getPath()).collect(Collectors.toList()))
                + " are from different albums.").
                build();
    }

    /**
     * Errors are UNKNOWN rather than NONCOMPLIANT and have no installer, so no fix is offered.
     */
    public static ArtworkExistenceCompliance error(String msg) {
        return ((ArtworkExistenceCompliance.BuilderImpl)ArtworkExistenceCompliance.builder().
                noInstaller()).
                is(ComplianceState.UNKNOWN).
                policyDescription(CoverArtPolicy.MISSING_DESCRIPTOR).
                description(msg).
                build();
    }

    /**
     * Each missing path becomes an image location with no images attached.
     */
    public static ArtworkExistenceCompliance missingFileCompliance(StorageStrategyInstaller installer, Set<Path> missingFiles) {
        return ((ArtworkMissingCompliance.MissingBuilder)
                ArtworkMissingCompliance.builder().
                description(missingFilesDescription(missingFiles))).
                missingFrom(missingFiles.stream().map(p -> ImageLocation.imageFile(p, ImmutableSet.of())).collect(Collectors.toList())).installer(installer).
                build();
    }
    
    private Collection<Path> getCompliantExtantFiles(final Album album, Platform platform) throws InterruptedException, IOException {
        Collection<Path> extantFiles = getPossiblyCompliantExtantFiles(album, platform);
        if (LOG.isDebugEnabled())
            LOG.debug("Existing, possibly uncompliant cover art files for " + album.getName()  + ": " + extantFiles );
        return extantFiles;
    }

    /**
     * Collects every existing image for all targets into one set, so a file matched by two targets
     * appears once and order is undefined.
     */
    protected Collection<Path> getPossiblyCompliantExtantFiles(Album album, Platform platform) throws InterruptedException, IOException {
        Set<Path> targetFiles = calculateAmbiguousTargetFiles(album, platform);
        if (LOG.isDebugEnabled())
            LOG.debug("Target files for " + album.getName()  + ": " + targetFiles );
        
        Collection<Path> extantFiles = new HashSet<>();
        for (Path file: targetFiles) {
        
            Collection<Path> fullFilenameIfExists = getFullFilenameIfExists(file);
            if (!fullFilenameIfExists.isEmpty()) {
                extantFiles.addAll(fullFilenameIfExists);
            }
        }
 
        return extantFiles;
    }

    /**
     * Subclasses can override this to change how a target maps to real files.
     */
    protected Collection<Path> getFullFilenameIfExists(Path file) throws IOException {
        Collection<Path> filesWithSamePrefix = candidateImageFiles(file);
        return filesWithSamePrefix;
    }
    
    /**
     * Searches for files with same prefix as the potential extant file, with an extension that is a known image format and
     * returns a populated collection. All are returned for later pruning
     * 
     * <p>
     * If the result is not empty, then we can assume there is an image <b>somewhere</b>, but not that it is the one we're looking for.
     * The caller will need some extra logic to filter out files for which it cannot get the image data.
     * 
     * @param file
     * @return
     * @throws IOException
     */
    protected Collection<Path> candidateImageFiles(Path file) throws IOException {
        // A parent that is not a directory gives an empty list instead of an IOException from
        // Files.list.
        Path parentDir = file.getParent();
        if (!Files.isDirectory(parentDir))
            return Collections.EMPTY_LIST;
        
        // if there already is an extension this must be for an exact filename. 
        // so just test it if we can.
        if (FilenameUtils.getExtension(file.toString()).length() > 0 
                && Files.isRegularFile(file)) {
            return ImmutableList.of(file);
        }
        
        // For target "folder", this keeps names starting "folder." that end in an
        // ImageFilenameExtensions name, both ignoring case. The path is then rebuilt from the
        // target plus the found extension. The final exists check drops rebuilt paths that don't
        // resolve, so a file whose prefix differs in case survives only where the file system
        // ignores case.
        try (Stream<Path> filesWithSamePrefix = Files.list(parentDir) 
                // first test the fileName prefix plus separator, and a known image extension
                .filter (p -> FileFilterUtils.andFileFilter(
                        new PrefixFileFilter(file.getFileName().toString()+FilenameUtils.EXTENSION_SEPARATOR_STR, IOCase.INSENSITIVE)
                    ,   new SuffixFileFilter(Stream.of(ImageFilenameExtensions.values()).map(Enum::name).collect(Collectors.<String>toList()), IOCase.INSENSITIVE)
                    ).accept(p.toFile()))
                // now test the whole file, which may be missing
                .filter(candidate -> Files.isRegularFile(candidate))
                // map to the extension from the actual file, not the prefix, and convert to the full filename
                .map(p ->FilenameUtils.getExtension(p.toString())) 
                .map(ext -> file.getFileSystem().getPath(file.toString() + FilenameUtils.EXTENSION_SEPARATOR_STR + ext))
                .filter (p -> Files.exists(p))) {
            return filesWithSamePrefix.collect(Collectors.<Path>toList());
        }
    }



    /**
     * Every path gets ".jpg" appended. For example, two targets give "/a/folder.jpg,/b/folder.jpg
     * are missing", and an empty collection gives "File is missing".
     */
    public static String missingFilesDescription(Collection<Path> targetFiles) {
        
        Collection<String> paths = targetFiles.stream().map(p -> p.toAbsolutePath().toString() + ".jpg").collect(Collectors.toList());
        String fileList = Joiner.on(",").skipNulls().join(paths);
        switch (paths.size()) {
        case 0:
            return "File is missing";
        case 1:
            return "Missing " + fileList;
        default:
            return fileList + " are missing";
        }
    }

}

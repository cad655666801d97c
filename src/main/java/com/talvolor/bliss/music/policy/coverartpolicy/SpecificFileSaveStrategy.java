/*
 * Saves cover art to exactly one file chosen by the caller, checked against one constraint
 * assessor. The target set and the set of existing files to inspect are both that single file. The
 * album and platform arguments therefore play no part in choosing the location.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class SpecificFileSaveStrategy extends FileSaveStrategy {

    private static final Logger LOG = Logger.getLogger(SpecificFileSaveStrategy.class);
    private final File specificFile;

    /**
     * @param specificFile a specific file to be used as a location
     */
    public SpecificFileSaveStrategy(Album album, File specificFile,
            CoverArtConstraintsAssessor<? extends CoverArtConstraints> constraints,
            Function<StorageStrategyInstaller, StorageStrategyInstaller> ssiFunc) {
        // The single assessor is wrapped in an immutable list for the superclass, and existing
        // files are never backed up.
        super(ImmutableList.<CoverArtConstraintsAssessor<? extends CoverArtConstraints>>of(constraints), false,ssiFunc);
        this.specificFile = specificFile;
    }
    
    /**
     * @param specificFile a specific file to be used as a location
     */
    public SpecificFileSaveStrategy(Album album, File specificFile,
          Function<StorageStrategyInstaller, StorageStrategyInstaller> ssiFunc) {
        // Without an explicit assessor, the generic no-constraints assessor is used.
        this(album, specificFile,NoConstraintsCoverArtConstraintsAssessor.GENERIC_CONSTRAINTS,ssiFunc);
    }

    @Override
    protected Collection<File> getPossiblyCompliantExtantFiles(Album album, Platform platform) {
        // The file to check for existing compliant art is the same file as the target. It is
        // included even when nothing exists there yet.
        return calculateAmbiguousTargetFiles(album, platform);
    }

    @Override
    protected Set<File> calculateAmbiguousTargetFiles(Album album, Platform platform) {
        HashSet<File> targetFiles = new HashSet<File>();
        // A new mutable set is built on every call, so callers never share the returned set.
        targetFiles.add(specificFile);
        return targetFiles;
    }

}

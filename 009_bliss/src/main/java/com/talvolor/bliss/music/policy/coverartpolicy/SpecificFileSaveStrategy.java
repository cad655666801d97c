/*
 * Saves cover art to one fixed file given at construction, which can be anywhere on disk. Both the
 * possibly compliant existing files and the ambiguous targets reduce to a set holding only that
 * file, so no other file is treated as a match.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * File save strategy that stores covers to one specific file, which can be anywhere on disk.
 * 
 * 
 */
public class SpecificFileSaveStrategy extends FileSaveStrategy {
    private static final Logger LOG = Logger.getLogger(SpecificFileSaveStrategy.class);
    private final File specificFile;

    /**
     * Wraps the single assessor in a one-element immutable list and passes false, so an existing
     * file at the target is not backed up.
     */
    public SpecificFileSaveStrategy(Album album, File specificFile, CoverArtConstraintsAssessor<? extends CoverArtConstraints> constraints) {
        super(ImmutableList.<CoverArtConstraintsAssessor<? extends CoverArtConstraints>>of(constraints), false);
        this.specificFile = specificFile;
    }

    public SpecificFileSaveStrategy(Album album, File specificFile) {
        this(album, specificFile, NoConstraintsCoverArtConstraintsAssessor.GENERIC_CONSTRAINTS);
    }

    /**
     * We are explicit - no other existing files will be possibly valid.
     */
    @Override
    protected Collection<File> getPossiblyCompliantExtantFiles(Album album) {
        // The album is passed as null because the target calculation below does not read it.
        return calculateAmbiguousTargetFiles(null);
    }


    @Override
    protected Set<File> calculateAmbiguousTargetFiles(Album album) {
        // Each call builds a new set, so a caller that changes it does not affect later results.
        HashSet<File> targetFiles = new HashSet<File>();
        targetFiles.add(specificFile);
        return targetFiles;
    }


}

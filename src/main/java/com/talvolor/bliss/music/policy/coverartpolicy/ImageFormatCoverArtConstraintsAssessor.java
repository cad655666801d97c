/*
 * Judges a piece of artwork by its image format alone, reading the format from the artwork and
 * comparing it with the allowed formats of the wrapped constraints. A read error, an unknown
 * format, an allowed format and a disallowed one each map to their own assessment. Only the
 * disallowed case carries the target format and installer, along with the art's location.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CorrectImageFormatCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CouldntDetermineImageFormatCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CouldntReadCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.IncorrectImageFormatCoverArtAssessment;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtImageFormatConstraints;
import com.talvolor.util.ImageFormat;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.IOException;

/**
 * Assess an image format against a set of constraints
 * 
 */
public class ImageFormatCoverArtConstraintsAssessor extends
        WrappingCoverArtConstraintsAssessor<CoverArtImageFormatConstraints> {

    /**
     * Handed only to a disallowed-format assessment; it plays no part in judging compliance.
     */
    private final ImageFormat targetFormat;

    public ImageFormatCoverArtConstraintsAssessor(
            CoverArtImageFormatConstraints constraints, ImageFormat targetFormat) {
        super(constraints);
        this.targetFormat = targetFormat;
    }

    @Override
    public CoverArtAssessment assess(final Artwork existingArt,
            final StorageStrategyInstaller installer,
            StorageStrategyContext storageStrategyContext) throws IOException {
        // Two callbacks are passed. One turns a Throwable from opening the art into a
        // could-not-read assessment; the other maps the detected format, which may be absent, to a
        // result.
        return com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.openImageFormat(existingArt,
                new Function<Throwable, CoverArtAssessment>() {
                    @Override
                    public CoverArtAssessment apply(Throwable t) {
                        return new CouldntReadCoverArtAssessment(
                                existingArt.getCoverArtLocation(), t);
                    }

                }, new Function<Optional<ImageFormat>, CoverArtAssessment>() {

                    @Override
                    public CoverArtAssessment apply(
                            Optional<ImageFormat> optFormat) {
                        CoverArtImageFormatConstraints constraints = getConstraints();
                        // An absent format gets its own assessment rather than counting as
                        // disallowed.
                        if (!optFormat.isPresent()) {
                            return new CouldntDetermineImageFormatCoverArtAssessment(
                                    false);
                        }
                        ImageFormat format = optFormat.get();
                        // Membership in the allowable set decides compliance, e.g. PNG passes when
                        // the constraints allow JPG and PNG.
                        if (constraints.getAllowableFormats().contains(format)) {
                            return new CorrectImageFormatCoverArtAssessment(
                                    format);
                        }
                        return new IncorrectImageFormatCoverArtAssessment(
                                format, constraints.getAllowableFormats(),
                                existingArt.getCoverArtLocation(), targetFormat,
                                installer);
                    }
                });
    }

}

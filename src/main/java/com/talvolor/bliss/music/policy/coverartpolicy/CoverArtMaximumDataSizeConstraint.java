/*
 * Checks an artwork's data size against a byte limit. The check is made by constraints from
 * `CommonCoverArtConstraints.maxDataSize`, which are held by the wrapping base class, while
 * `maxBytes` is kept only for reporting. The result is one of three outcomes: too large, correct
 * or failed. Serialization goes through a proxy that stores both the limit and the constraints.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CorrectDataSizeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.FailedDataSizeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.TooLargeDataSizeCoverArtAssessment;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CoverArtException;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CommonCoverArtConstraints;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class CoverArtMaximumDataSizeConstraint extends
        WrappingCoverArtConstraintsAssessor<CoverArtConstraints>
        implements Serializable {

    private static final Logger LOG = Logger
            .getLogger(CoverArtMaximumDataSizeConstraint.class);

    private final long maxBytes;

    public CoverArtMaximumDataSizeConstraint(final long maxBytes) {
        // The public constructor derives the constraints from the limit so both agree, while
        // deserialization restores them through the private constructor.
        this(maxBytes, CommonCoverArtConstraints.maxDataSize(maxBytes));
    }

    private CoverArtMaximumDataSizeConstraint(final long maxBytes, CoverArtConstraints constraints) {
        super(constraints);
        this.maxBytes = maxBytes;
    }

    private static final class CoverArtMaximumDataSizeConstraintSerialisationProxy extends WrappingCoverArtConstraintsAssessorSerializationProxy<CoverArtConstraints> {

        private final long maxBytes;

        public CoverArtMaximumDataSizeConstraintSerialisationProxy(long maxBytes, CoverArtConstraints coverArtConstraints) {
            super(coverArtConstraints);
            this.maxBytes = maxBytes;
        }

        private Object readResolve() throws ObjectStreamException {
            return new CoverArtMaximumDataSizeConstraint(maxBytes, constraints);
        }
    }

    private Object writeReplace() throws ObjectStreamException {
        // Captures the current constraints together with the limit, so `readResolve` can rebuild
        // an equal instance.
        return new CoverArtMaximumDataSizeConstraintSerialisationProxy(maxBytes, getConstraints());
    }

    @Override
    public CoverArtAssessment assess(
            Artwork existingArt,
            StorageStrategyInstaller installer,
            StorageStrategyContext storageStrategyContext
    ) throws IOException {
        try {
            // `complies` alone decides the outcome, and `maxBytes` is only copied into the
            // too-large result.
            if (!getConstraints().complies(existingArt)) {
                return new TooLargeDataSizeCoverArtAssessment(
                        storageStrategyContext.getAlbum(),
                        maxBytes,
                        existingArt.getSizeBytes(null),
                        existingArt,
                        installer);
            } else {
                return new CorrectDataSizeCoverArtAssessment(
                        existingArt.getSizeBytes(null));
            }
        } catch (CoverArtException e) {
            return new FailedDataSizeCoverArtAssessment(e.getMessage());
        }
    }
}

/*
 * Decides whether the embedded cover art of a track complies with policy, and returns an
 * assessment object instead of throwing for the expected failures. assess works on the track's
 * first storage node. It checks that the node exists and can carry art, then defers to the art
 * count strategy, picks the first readable embedded image, runs it through every constraint
 * assessor and finally checks its mime type. The helpers in CoverArtUtils supply the missing-file
 * outcome, the per-constraint loop and the search for the size assessment. The inherited
 * embedded-art strategy supplies the storage node, the existing art and the target location.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CompliantCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CompliantEmbeddedCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CouldntDetermineSizeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.FailedEmbeddedCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.IncorrectMimetypeForArtworkAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.MissingEmbeddedArtCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.RequiresId3v2TagForEmbeddedArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.SizeCoverArtAssessment;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.Option;
import com.google.common.base.Function;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class EmbedArtCoverSaveStrategy extends EmbeddedArtCoverSaveStrategy {
    private static final Logger LOG = Logger.getLogger(EmbedArtCoverSaveStrategy.class);


    /**
     * Assessors applied in iteration order to the chosen artwork. Each one yields one entry in the
     * assessment array that the compliant result carries.
     */
    private final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints;
    /**
     * Consulted before any art is read, and a non-compliant count result is returned as is. It
     * also supplies the installer that gets wrapped.
     */
    private final CoverArtStorageStrategy artCountStrategy;


    public EmbedArtCoverSaveStrategy(Track track, Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints, CoverArtStorageStrategy artCountStrategy, boolean takeBackups,
            Function<StorageStrategyInstaller, StorageStrategyInstaller> ssiFunc) {
        super(track, takeBackups, ssiFunc);
        this.constraints = constraints;
        this.artCountStrategy = artCountStrategy;
    }

    @Override
    protected StorageStrategyInstaller getWrappedStorageStrategyInstaller(Album album, Platform platform) {
        // The installer to wrap comes from the art count strategy, so art installed through it
        // follows that strategy's rules.
        return artCountStrategy.getInstaller(album, platform);
    }

    /**
     * Assesses the art embedded in the first storage node of the track against the art count and the constraints.
     */
    @Override
    public CoverArtAssessment assess(Album album, final Platform platform) {
        // Assumes the track has at least one storage node. The identifier for the message is read
        // before the try, so a failure there is not turned into a failed assessment.
        StorageNode firstStorageNode = getFirstStorageNode();
        String msg = "Failed to assess embedded art for " + firstStorageNode.getIdentifer();
        try {
            // A missing file is treated as a sign that the data model is stale, and is reported as
            // compliant rather than failed.
            if (!firstStorageNode.exists()) {
                return CoverArtUtils.handleFileNotFoundWhenAssessing(firstStorageNode, album);
            }
            CompliantEmbeddedCoverArtAssessment assessment;
            switch (firstStorageNode.supports(CommonTags.COVER_ART)) {
                // A file with only an ID3v1 tag cannot hold embedded art until it gets an ID3v2
                // tag, so nothing else is checked for it.
                case ID3V1_REQUIRES_ID3V2:
                    // need id3v2 to embed art
                    return new RequiresId3v2TagForEmbeddedArtAssessment(firstStorageNode);
                default:

                    // The count is checked first, so a count violation takes precedence over any
                    // problem with the art itself.
                    CoverArtAssessment countAssessment = artCountStrategy.assess(album, platform);
                    if (!countAssessment.isCompliant()) {
                        return countAssessment;
                    }
                    
                    // Only art with a positive size that can be read passes this filter. An empty
                    // list therefore covers both no art at all and only broken art.
                    final List<Artwork> existingArt = getExistingReadableArt(firstStorageNode);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("All art for " + firstStorageNode + ": " + existingArt);
                    }

                    if (existingArt.isEmpty()) {
                        return new MissingEmbeddedArtCoverArtAssessment(getInstaller(album, platform), firstStorageNode);
                    }
                    // Only the first readable image is assessed; any further embedded images are
                    // ignored here.
                    Artwork artwork = existingArt.iterator().next();

                    if (!com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.canBeRead(artwork)) {
                        return new MissingEmbeddedArtCoverArtAssessment(getInstaller(album, platform), firstStorageNode);
                    }
                    // The stream is opened only to prove that the data is reachable. A null stream
                    // counts as missing art, and the stream is closed straight away in either
                    // case.
                    InputStream is = artwork.openInputStream();
                    try {
                        if (is == null) {
                            return new MissingEmbeddedArtCoverArtAssessment(getInstaller(album, platform), firstStorageNode);
                        }
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                    StorageStrategyInstaller installer = getInstaller(album, platform);
                    // An IOException inside one assessor becomes a
                    // FailedDataSizeCoverArtAssessment in that slot instead of aborting the whole
                    // assessment.
                    CoverArtAssessment[] constraintAssessment = CoverArtUtils.assessAgainstConstraints(artwork, installer, createContext(album, platform), constraints);
                    CoverArtLocation locationForSavedCoverArt = getLocationForSavedCoverArt(album, platform);

                    // When no size assessment is among the results, a
                    // CouldntDetermineSizeCoverArtAssessment is passed instead, so the mime-type
                    // check always receives one.
                    Option<SizeCoverArtAssessment> sizeAssessmentOption = CoverArtUtils.findSizeAssessment(constraintAssessment);
                    CoverArtAssessment metadataAssessment = assessArtworkMetadata(artwork, (CoverArtAssessment) sizeAssessmentOption.getOrElse(new CouldntDetermineSizeCoverArtAssessment()), album, platform);
                    // A bad mime type takes precedence over the constraint results, which are only
                    // reported when the metadata passes.
                    if (!metadataAssessment.isCompliant()) {
                        return metadataAssessment;
                    }

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Constraint assessments: " + Arrays.toString(constraintAssessment));
                    }

                    // The compliant result carries every constraint assessment, including
                    // non-compliant ones, together with the embedded location.
                    assessment = new CompliantEmbeddedCoverArtAssessment(locationForSavedCoverArt, constraintAssessment);

            }
            return assessment;
        } catch (IOException e) {
            // Read errors and unsupported tag retrieval both map to the same failed assessment,
            // with the node's identifier in the message.
            LOG.warn(msg, e);
            return new FailedEmbeddedCoverArtAssessment(msg);
        } catch (UnsupportedPropertyRetrievalException e) {
            LOG.warn(msg, e);
            return new FailedEmbeddedCoverArtAssessment(msg);
        }
    }


    /**
     * Checks the mime type of the artwork. A missing or generic "image" mime type is reported as incorrect, carrying
     * the size assessment along; any other mime type is compliant.
     */
    private CoverArtAssessment assessArtworkMetadata(final Artwork existingArt, CoverArtAssessment sizeAssessment, Album album, Platform platform) {
        ImageFormat imageFormat = existingArt.getImageFormat();
        // A mime type of "image/jpeg" passes, while exactly "image" or null is reported as
        // incorrect; the test is exact string equality.
        String mt = imageFormat.getMimeType();
        if (null == mt || mt.equals("image")) {
            return new IncorrectMimetypeForArtworkAssessment(mt, getLocationForSavedCoverArt(album, platform), sizeAssessment, getInstaller(album, platform));
        }
        return CompliantCoverArtAssessment.INSTANCE;
    }

}

/*
 * Classifies artwork as too small, too large or within size by reading its image dimensions and
 * comparing them with size constraints built from a minimum, a maximum and a leniency. The public
 * constructors turn those inputs into CoverArtSizeConstraints through
 * CommonCoverArtConstraints.approximateSize. Only those constraints are serialised, through a
 * proxy whose readResolve rebuilds the assessor. assess reads the image through CoverArtUtils and
 * maps either a Throwable or the dimension comparison to one of four assessment types.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CorrectSizeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CouldntReadCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.TooLargeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.TooSmallCoverArtAssessment;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CommonCoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;
import com.google.common.base.Function;

import java.awt.geom.Dimension2D;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Assesses artwork dimensions against approximate minimum and maximum size constraints.
 */
public class ApproximateDimensionsCoverArtConstraintsAssessor extends WrappingCoverArtConstraintsAssessor<CoverArtSizeConstraints> implements Serializable {
  @SuppressWarnings("unused")
  private static final Logger LOG = Logger.getLogger(ApproximateDimensionsCoverArtConstraintsAssessor.class);
  
  /**
   * Declared as a byte but widened to int when the three-argument constructor passes it on as the
   * absolute limit.
   */
  public static final byte DEFAULT_LENIENCY_ALLOWABLE_ABSOLUTE_LIMIT = 10;          
  
  /**
   * Uses {@link #DEFAULT_LENIENCY_ALLOWABLE_ABSOLUTE_LIMIT} as the absolute leniency limit.
   *
   * @param leniencyAsPercentage -- percent less/more than the min/max that is still considered acceptable
   */
  public ApproximateDimensionsCoverArtConstraintsAssessor(Dimension2D minDimension, Dimension2D maxDimension, int leniencyAsPercentage) {
    this(minDimension, maxDimension, leniencyAsPercentage, DEFAULT_LENIENCY_ALLOWABLE_ABSOLUTE_LIMIT);
  }

  /**
   * @param leniencyAsPercentage -- percent less/more than the min/max that is still considered acceptable
   * @param valueToUseIfLeniencyScalingIsLowerThanThis -- absolute leniency limit passed to the size constraints
   */
  public ApproximateDimensionsCoverArtConstraintsAssessor(Dimension2D minDimension, Dimension2D maxDimension, int leniencyAsPercentage, int valueToUseIfLeniencyScalingIsLowerThanThis) {
    // Builds the constraints first so the private constructor only has to wrap them; how the
    // leniency widens the bounds is left to approximateSize.
    this(CommonCoverArtConstraints.approximateSize(minDimension, maxDimension, leniencyAsPercentage, valueToUseIfLeniencyScalingIsLowerThanThis));
  }

  private ApproximateDimensionsCoverArtConstraintsAssessor(CoverArtSizeConstraints constraints) {
    super(constraints);
  }
  
  /**
   * Writes only the constraints; the proxy's readResolve goes back through the private
   * constructor, so the deserialised assessor is an ordinary new instance.
   */
  private Object writeReplace() throws ObjectStreamException {
    return new ApproximateDimensionsCoverArtConstraintsSerialisationProxy(getConstraints());
  }
  
  private static final class ApproximateDimensionsCoverArtConstraintsSerialisationProxy extends WrappingCoverArtConstraintsAssessor.WrappingCoverArtConstraintsAssessorSerializationProxy<CoverArtSizeConstraints> {
    
    public ApproximateDimensionsCoverArtConstraintsSerialisationProxy(CoverArtSizeConstraints constraints) {
      super(constraints);
    }
    
    private Object readResolve() throws ObjectStreamException {
      return new ApproximateDimensionsCoverArtConstraintsAssessor(constraints);
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public CoverArtAssessment assess(final Artwork existingArt, final StorageStrategyInstaller installer, final StorageStrategyContext storageStrategyContext) throws IOException {
    // Two callbacks go to the utility. The first turns a Throwable into a
    // CouldntReadCoverArtAssessment for the art's location. The second classifies a dimension that
    // was read. Too-small and too-large results carry the source description, the constraints and
    // the installer, and too-large also receives the storage context.
    return com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.openImageDimensionCheckSize(existingArt, new Function<Throwable, CoverArtAssessment>() {

      @Override
      public CoverArtAssessment apply(Throwable t) {
        return new CouldntReadCoverArtAssessment(existingArt.getCoverArtLocation(), t);
      }
      
    }, new Function<CoverArtDimension, CoverArtAssessment>() {
      @Override
      public CoverArtAssessment apply(CoverArtDimension dimension) {
        // The sign of compareDimensionsTo picks the assessment: negative is too small, positive
        // too large, zero correct size.
        int compareTo = compareDimensionsTo(dimension);
        if (compareTo < 0) {
          return new TooSmallCoverArtAssessment(com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.getSourceDescription(existingArt), dimension, getConstraints(), installer);
        }
        else if (compareTo > 0) {
          return new TooLargeCoverArtAssessment(com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.getSourceDescription(existingArt), dimension, storageStrategyContext, getConstraints(), installer);
        }
        else {
          return new CorrectSizeCoverArtAssessment(dimension);
        }
      }
    });
  }

  /**
   * Checks the minimum first, so an image under the minimum in one direction counts as too small
   * even if it exceeds the maximum in the other. Comparisons are strict, so a size equal to a
   * bound passes. For example, with allowable bounds of 300x300 to 1000x1000, 250x1200 gives -1,
   * 1200x500 gives 1 and 300x1000 gives 0.
   */
  public int compareDimensionsTo(Dimension2D dimension) {
    if (dimension.getWidth() < getConstraints().getMinimumAllowable().getWidth() ||
        dimension.getHeight() < getConstraints().getMinimumAllowable().getHeight()) {
      return -1;
    }
    else if (dimension.getWidth() > getConstraints().getMaximumAllowable().getWidth() ||
             dimension.getHeight() > getConstraints().getMaximumAllowable().getHeight()) {
      return 1;
    }
    else {
      return 0;
    }
  }

}

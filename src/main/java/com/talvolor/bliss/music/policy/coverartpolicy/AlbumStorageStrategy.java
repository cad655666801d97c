/*
 * Assesses an album's cover art by running each wrapped storage strategy and combining their child
 * assessments into one AlbumCoverArtAssessmentImpl. That aggregate also carries the configured
 * constraint assessors, the size assessor and a visitor built from the response decorator. The
 * composite superclass drives the loop over strategies; this class supplies the strategy set and
 * builds the aggregate.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessmentImpl;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.FlattenedComplianceAssessmentVisitor;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ResponseDecorator;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class AlbumStorageStrategy extends AbstractCompositeSaveStrategy<AlbumCoverArtAssessment> {
  private static final Logger LOG = Logger.getLogger(AlbumStorageStrategy.class);

  private final CoverArtStorageStrategy[] wrapped;
  
  private final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints;
  
  private final CoverArtConstraintsAssessor<CoverArtSizeConstraints> sizeConstraints;
  
  private final ResponseDecorator responseDecorator;
  
  public AlbumStorageStrategy(Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints, CoverArtConstraintsAssessor<CoverArtSizeConstraints> sizeConstraints, ResponseDecorator responseDecorator, CoverArtStorageStrategy... wrapped) {
    this.responseDecorator = responseDecorator;
    this.constraints = constraints;
    this.sizeConstraints = sizeConstraints;
    this.wrapped = wrapped;
  }
  
  @Override
  protected Set<CoverArtStorageStrategy> getSaveStrategies() {
    // Builds a fresh HashSet on each call, so duplicate entries in wrapped collapse into one,
    // iteration follows hash order rather than the order given, and callers may change the
    // returned set freely.
    return new HashSet<>(Arrays.asList(wrapped));
  }

  @Override
  protected AlbumCoverArtAssessment createAggregatedCoverArtAssessmentWithChildAssessments(Album album, Collection<CoverArtAssessment> childAssessments, Platform platform) {
    // Superclass hook that passes this strategy's own constraint fields to createAssessment, which
    // subclasses can override.
    return createAssessment(album, childAssessments, constraints, sizeConstraints, platform);
  }

  protected AlbumCoverArtAssessmentImpl createAssessment(Album album, Collection<CoverArtAssessment> childAssessments, Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints, CoverArtConstraintsAssessor<CoverArtSizeConstraints> sizeConstraints, Platform platform) {
    // getInstaller asks every wrapped strategy for its installer again, so one assess call runs
    // both assess and getInstaller on each wrapped strategy; the resulting composite installer is
    // stored in the new assessment.
    return new AlbumCoverArtAssessmentImpl(album, constraints, sizeConstraints, getInstaller(album, platform), childAssessments, new FlattenedComplianceAssessmentVisitor(responseDecorator));
  }
  
}

package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Used for policies which require the composite assessment of cover art -- such as an album where the whole album
 * is associated with an item of cover art, and may be composed of disc and track storage assessments. Or a traversal
 * strategy - for example traversing track assessments, album assessments, playlist assessments.
 */
abstract class AbstractCompositeSaveStrategy<T extends CoverArtAssessment> implements CoverArtStorageStrategy<T> {
  /**
   * Declared but not used by the code here; subclasses have their own loggers.
   */
  private static final Logger LOG = Logger.getLogger(AbstractCompositeSaveStrategy.class);
  
  /**
   * Returned as a Set, so a strategy that appears twice (by equals) is prepared, assessed and
   * installed only once. Iteration order is not the order strategies were supplied.
   */
  protected abstract Set<CoverArtStorageStrategy> getSaveStrategies();  

  @Override
  public void prepareForAssessment() {
    for (CoverArtStorageStrategy<?> strategy : getSaveStrategies()) {
      strategy.prepareForAssessment();
    }
  }
  
  @Override
  public T assess(Album album, Platform platform) {
    // Child assessments that are equal collapse into one, and the aggregator receives them in hash
    // order, not strategy order.
    Set<CoverArtAssessment> assessments = Sets.newHashSet();
    for (CoverArtStorageStrategy<?> strategy : getSaveStrategies()) {
      assessments.add(strategy.assess(album, platform));
    }
    return createAggregatedCoverArtAssessmentWithChildAssessments(album, assessments, platform);
  }

  protected abstract T createAggregatedCoverArtAssessmentWithChildAssessments(Album album, Collection<CoverArtAssessment> assessments, Platform platform);

  @Override
  public StorageStrategyInstaller getInstaller(Album album, Platform platform) {
    // A list, so every strategy contributes an installer even when two installers are equal.
    Collection<StorageStrategyInstaller> installers = Lists.newArrayList();
    for (CoverArtStorageStrategy coverArtStorageStrategy : getSaveStrategies()) {
      installers.add(coverArtStorageStrategy.getInstaller(album, platform));
    }
    CompositeStorageStrategyInstaller compositeStorageStrategyInstaller = new CompositeStorageStrategyInstaller(installers);
    // The guard skips building the joined strings when debug is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug("Created a " + compositeStorageStrategyInstaller.getClass().getSimpleName() + " with " + Joiner.on(",").join(installers) + " from " + Joiner.on(",").join(getSaveStrategies()));
    }
    return compositeStorageStrategyInstaller;
  }


}

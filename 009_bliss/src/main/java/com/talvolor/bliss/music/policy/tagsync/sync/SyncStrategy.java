/*
 * Decides how one tag of an album is judged against a linked release and returns the TagCompliance
 * for it. Strategies reads the tag's TagPolicyConfiguration and builds one of four things: a
 * missing-value check, an accuracy check, both chained through SerialReturnEarlySyncStrategy, or a
 * fixed synced result. Missing checks read per-track values through the currentValues function.
 * Accuracy checks pull expected values through GetExpectedProperties, score each one with
 * SyncScorer and hand the outcome to a SyncCompliancePartCreator. Each strategy holds only final
 * fields set at construction and works from its SyncAssessmentInput alone.
 */
package com.talvolor.bliss.music.policy.tagsync.sync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.music.info.tagsource.impl.TagResultFunctions;
import com.talvolor.bliss.music.info.tagsource.impl.TagResults;
import com.talvolor.bliss.music.policy.tagsync.IndividualTagSyncComplianceAssessmentPart.Suggestion;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration;
import com.talvolor.bliss.music.policy.tagsync.model.TagCompliance;
import com.talvolor.google.base.OptionalPredicates;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import io.vavr.Tuple2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.talvolor.bliss.music.conceptual.model.ComplianceState.COMPLIANT;
import static io.vavr.API.Tuple;
import static java.util.Comparator.comparingDouble;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

@FunctionalInterface
interface SyncStrategy<T>
{
  /**
   * Returns the verdict for one album; composed strategies read its getState(), and any state
   * other than COMPLIANT ends a composed chain early.
   */
  public TagCompliance assess(SyncAssessmentInput input);
  
  /**
   * Factories that pair a missing-value check with an accuracy check for three kinds of field,
   * leaving forConfig to choose which of them actually run.
   */
  static class Strategies
  {
    /**
     * For mandatory fields a track without a value is reported as missing, and the accuracy pass
     * reports synced-because-no-local-data instead of judging whenever any track lacks a value.
     */
    static <T> SyncStrategy<T> nonOptionalFields(TagPolicyConfiguration tagConfig,
      Function<Album, Map<Track, Optional<Iterable<T>>>> currentValues,
      GetExpectedProperties<T> getExpectedProperties, SyncScorer<T> scorer,
      SyncCompliancePartCreator complianceCreator
    )
    {
      return forConfig(
        tagConfig,
        () -> missing(tagConfig, currentValues, complianceCreator),
        () -> compliantIfNoLocalDataAccuracy(tagConfig, currentValues, getExpectedProperties, scorer, complianceCreator)
      );
    }
    /**
     * For optional fields a missing value does not fail on its own: when any track lacks a value,
     * the full accuracy assessment decides instead.
     */
    static <T> SyncStrategy<T> optionalFields(TagPolicyConfiguration tagConfig, Function<Album, Map<Track, Optional<Iterable<T>>>> currentValues,
      GetExpectedProperties<T> getExpectedProperties, SyncScorer<T> scorer,
      SyncCompliancePartCreator complianceCreator)
    {
      return forConfig(
        tagConfig,
        () -> missingOptional(tagConfig, currentValues, getExpectedProperties, scorer, complianceCreator),
        () -> accuracy(tagConfig, currentValues, getExpectedProperties, scorer, complianceCreator)
      );
    }
    /**
     * Like optionalFields, but the missing-value branch judges accuracy with
     * BinaryAccuracyAssessment, which looks only at results tied for the top tag result score; the
     * accuracy-only branch still uses the plain assessment.
     */
    static <T> SyncStrategy<T> optionalBinaryFields(TagPolicyConfiguration tagConfig, Function<Album, Map<Track, Optional<Iterable<T>>>> currentValues,
      GetExpectedProperties<T> getExpectedProperties, SyncScorer<T> scorer,
      SyncCompliancePartCreator complianceCreator
    )
    {
      return forConfig(
        tagConfig,
        () -> missingOptionalBinary(tagConfig, currentValues, getExpectedProperties, scorer, complianceCreator),
        () -> accuracy(tagConfig, currentValues, getExpectedProperties, scorer, complianceCreator)
      );
    }
    /**
     * Strategies run in argument order and the first non-COMPLIANT result wins; an empty argument
     * list is rejected by the SerialReturnEarlySyncStrategy constructor.
     */
    static <T> SyncStrategy<T> compose(SyncStrategy<T>... syncStrategies)
    {
      return new SerialReturnEarlySyncStrategy<>(ImmutableList.copyOf(syncStrategies));
    }
    
    /**
     * The suppliers keep an unused strategy from being built. Required and SYNCED gives missing
     * then accuracy; required alone gives missing; SYNCED alone gives accuracy; neither gives a
     * fixed synced result for every album.
     */
    private static <T> SyncStrategy<T> forConfig(TagPolicyConfiguration tagConfig, java.util.function.Supplier<? extends SyncStrategy<T>> missingStrategySupplier,
      java.util.function.Supplier<? extends SyncStrategy<T>> accuracyStrategySupplier
    )
    {
      if (tagConfig.required) {
        SyncStrategy<T> missingStrategy = missingStrategySupplier.get();
        if (tagConfig.linkedReleaseSync.equals(TagPolicyConfiguration.LinkedReleaseSync.SYNCED)) {
          // only do this if we have values
          return compose(
            missingStrategy,
            accuracyStrategySupplier.get()
          );
        }
        return missingStrategy;
      }
      if (!tagConfig.required && tagConfig.linkedReleaseSync.equals(TagPolicyConfiguration.LinkedReleaseSync.SYNCED)) {
        return accuracyStrategySupplier.get();
      }
      
      // ok we don't do anything
      return returning(album -> SyncedTagCompliancePart.synced(tagConfig.tag, album));
    }
    
    /**
     * Flags tracks whose current value is absent and never consults expected values from the
     * linked release.
     */
    static <T> MissingStrategy<T> missing(TagPolicyConfiguration tagConfig, Function<Album, Map<Track, Optional<Iterable<T>>>> currentValues,
      SyncCompliancePartCreator complianceCreator
    )
    {
      return new MissingStrategy<>(tagConfig, currentValues, complianceCreator);
    }
    
    /**
     * Absent values fall through to the accuracy assessment rather than being reported as missing.
     */
    static <T> MissingOptionalStrategy<T> missingOptional(TagPolicyConfiguration tagConfig, Function<Album, Map<Track, Optional<Iterable<T>>>> currentValues,
      GetExpectedProperties<T> getExpectedProperties, SyncScorer<T> scorer,
      SyncCompliancePartCreator complianceCreator
    )
    {
      return new MissingOptionalStrategy<>(tagConfig, currentValues, new AccuracyAssessment<>(tagConfig, getExpectedProperties, scorer, complianceCreator));
    }
    
    static <T> MissingOptionalStrategy<T> missingOptionalBinary(TagPolicyConfiguration tagConfig, Function<Album, Map<Track, Optional<Iterable<T>>>> currentValues,
      GetExpectedProperties<T> getExpectedProperties, SyncScorer<T> scorer,
      SyncCompliancePartCreator complianceCreator
    )
    {
      return new MissingOptionalStrategy<>(tagConfig, currentValues,
        new BinaryAccuracyAssessment<>(tagConfig, getExpectedProperties, scorer, complianceCreator)
      );
    }
    
    
    /**
     * Reuses a MissingStrategy only as a guard, so accuracy is judged only when every track has a
     * value.
     */
    static <T> AccuracyStrategy<T> compliantIfNoLocalDataAccuracy(TagPolicyConfiguration tagConfig,
      Function<Album, Map<Track, Optional<Iterable<T>>>> currentValues,
      GetExpectedProperties<T> getExpectedProperties, SyncScorer<T> scorer,
      SyncCompliancePartCreator complianceCreator)
    {
      return new CompliantWithNoLocalDataAccuracyStrategy<>(
        tagConfig, missing(tagConfig, currentValues, complianceCreator),
        new AccuracyAssessment<>(tagConfig, getExpectedProperties, scorer, complianceCreator), complianceCreator
      );
    }
    
    static <T> AccuracyStrategy<T> accuracy(TagPolicyConfiguration tagConfig, Function<Album, Map<Track, Optional<Iterable<T>>>> currentValues,
      GetExpectedProperties<T> getExpectedProperties, SyncScorer<T> scorer,
      SyncCompliancePartCreator complianceCreator)
    {
      return new AccuracyStrategy<>(new AccuracyAssessment<>(tagConfig, getExpectedProperties, scorer, complianceCreator));
    }
    
    /**
     * Builds a strategy that ignores everything in the input except the album; forConfig uses it
     * when the tag is neither required nor SYNCED.
     */
    static <T> SyncStrategy<T> returning(Function<Album, TagCompliance> compCreator)
    {
      return new SyncStrategy<T>() {
        @Override
        public TagCompliance assess(SyncAssessmentInput input)
        {
          return compCreator.apply(input.album);
        }
      };
    }
  }

  static abstract class AbstractSyncStrategy<T> implements SyncStrategy<T>
  {
  
  }
  /**
   * Reports present when every track in the album map has a value, and otherwise reports missing
   * along with the tracks that lack one; an album with no tracks in the map counts as present.
   */
  static class MissingStrategy<T> extends AbstractSyncStrategy<T>
  {
    private final TagPolicyConfiguration tagConfig;
    private final Function<Album, Map<Track, Optional<Iterable<T>>>> currentValues;
    private final SyncCompliancePartCreator complianceCreator;
  
    public MissingStrategy(TagPolicyConfiguration tagConfig, Function<Album, Map<Track, Optional<Iterable<T>>>> currentValues,
      SyncCompliancePartCreator complianceCreator)
    {
      this.tagConfig = tagConfig;
      this.currentValues = currentValues;
      this.complianceCreator = complianceCreator;
    }
  
    @Override
    public TagCompliance assess(SyncAssessmentInput input) {
      Map<Track, Optional<Iterable<T>>> currentAlbumTagValues = currentValues.apply(input.album);
      
      // Absent Guava Optionals are converted to java.util.Optional while collecting. The keys come
      // from a map, so toMap never sees duplicates, and the resulting track list has no guaranteed
      // order.
      Collection<Entry<Track, java.util.Optional<Iterable<T>>>> tracksWithMissingValues = currentAlbumTagValues.entrySet().stream()
        .filter(e -> !e.getValue().isPresent()).collect(toMap(e -> e.getKey(), e -> e.getValue().toJavaUtil()))
        .entrySet();
      
      boolean allTracksHaveValues = tracksWithMissingValues.isEmpty();
      if (allTracksHaveValues) {
        return complianceCreator.present(tagConfig.tag, input.album);
      }
      
      return complianceCreator.missing(tagConfig.tag, input,
        tracksWithMissingValues.stream().map(Entry::getKey).collect(toList())
      );
    }
  }
  
  /**
   * Unlike MissingStrategy, absence is not reported here: full presence returns present, and
   * otherwise the accuracy assessment decides the result.
   */
  static class MissingOptionalStrategy<T> extends AbstractSyncStrategy<T>
  {
    private final TagPolicyConfiguration tagConfig;
    private final Function<Album, Map<Track, Optional<Iterable<T>>>> currentValues;
    private final Function<SyncAssessmentInput, TagCompliance> accuracyAssessment;
    
    public MissingOptionalStrategy(TagPolicyConfiguration tagConfig, Function<Album, Map<Track, Optional<Iterable<T>>>> currentValues,
      Function<SyncAssessmentInput, TagCompliance> accuracyAssessment)
    {
      this.tagConfig = tagConfig;
      this.currentValues = currentValues;
      this.accuracyAssessment = accuracyAssessment;
    }
    
    @Override
    public TagCompliance assess(SyncAssessmentInput input) {
      Map<Track, Optional<Iterable<T>>> currentAlbumTagValues = currentValues.apply(input.album);
      // Iterables.all is true for an empty map, so an album with no track entries counts as
      // present.
      boolean hasValues = Iterables.all(currentAlbumTagValues.values(), OptionalPredicates.IS_PRESENT);
      if (hasValues) {
        // Built with SyncedTagCompliancePart directly rather than through a
        // SyncCompliancePartCreator.
        return SyncedTagCompliancePart.present(tagConfig.tag, input.album);
      }
      
      return accuracyAssessment.apply(input);
    }
  }
  
  /**
   * Guards accuracy with a missing check: if any track lacks a value, the album is reported synced
   * because there is no local data to compare.
   */
  static class CompliantWithNoLocalDataAccuracyStrategy<T> extends AccuracyStrategy<T>
  {
    private final TagPolicyConfiguration tagConfig;
    private final MissingStrategy<T> missingStrategy;
    private final SyncCompliancePartCreator complianceCreator;
    
    private CompliantWithNoLocalDataAccuracyStrategy(TagPolicyConfiguration tagConfig, MissingStrategy<T> missingStrategy,
      Function<SyncAssessmentInput, TagCompliance> accuracyAssessment, SyncCompliancePartCreator complianceCreator)
    {
      super(accuracyAssessment);
      this.tagConfig = tagConfig;
      this.missingStrategy = missingStrategy;
      this.complianceCreator = complianceCreator;
    }
    
    @Override
    public TagCompliance assess(SyncAssessmentInput input) {
      
      // Only the state of this result is used; its content is discarded.
      TagCompliance missingComp = missingStrategy.assess(input);
      if (!COMPLIANT.equals(missingComp.getState())) {
        // return this as we cant check their album if we dont even have data here
        return complianceCreator.syncedBecauseNoLocalData(tagConfig.tag, input.album);
      }
      return super.assess(input);
    }
  }
  
  /**
   * Thin strategy adapter around an accuracy function; its constructor is private, so instances
   * come from Strategies or from the subclass.
   */
  static class AccuracyStrategy<T> extends AbstractSyncStrategy<T>
  {
    private final Function<SyncAssessmentInput, TagCompliance> accuracyAssessment;
    
    private AccuracyStrategy(Function<SyncAssessmentInput, TagCompliance> accuracyAssessment)
    {
      this.accuracyAssessment = accuracyAssessment;
    }
    
    @Override
    public TagCompliance assess(SyncAssessmentInput input) {
      return accuracyAssessment.apply(input);
    }
  }
  
  /**
   * Replaces the any-result-is-accurate rule with one that considers only the results tied for the
   * highest tag result score.
   */
  static class BinaryAccuracyAssessment<T> extends AccuracyAssessment<T>
  {
    public BinaryAccuracyAssessment(TagPolicyConfiguration tagConfig,
      GetExpectedProperties<T> getExpectedProperties, SyncScorer<T> scorer,
      SyncCompliancePartCreator complianceCreator)
    {
      super(tagConfig, getExpectedProperties, scorer, complianceCreator);
    }
    
    @Override
    protected boolean hasAccurateTagResult(Stream<Tuple2<Double, SyncScore<T>>> scoredTagAndSyncResults) {
      // Reversed as a whole, so both keys sort descending: tag result score first, then sync
      // score.
      final Comparator<Tuple2<Double, SyncScore<T>>> orderByTagResultScoreThenSyncScore = Ordering.<Double>natural()
        .onResultOf((Tuple2<Double, SyncScore<T>> t2) -> t2._1).thenComparing(t2 -> t2._2.getScore()).reversed(); // so we get most confident first
      
      // keeps only the results tied for the highest tag result score
      final ArrayList<Tuple2<Double, SyncScore<T>>> topScored = scoredTagAndSyncResults
        .sorted(orderByTagResultScoreThenSyncScore)
        .reduce(new ArrayList<>(), (topSoFar, thisScore) -> {
          // Input arrives sorted descending, so every earlier entry survives, and a new entry
          // joins only while it matches their tag result score. For tag scores 0.9, 0.9 and 0.5
          // the list ends as the two 0.9 entries. The combiner below only matters for a parallel
          // stream.
          List<Tuple2<Double, SyncScore<T>>> survivors = topSoFar.stream().filter(top -> top._1 >= thisScore._1).collect(Collectors.toList());
          ArrayList<Tuple2<Double, SyncScore<T>>> updatedScores = new ArrayList<>(survivors);
          if (updatedScores.isEmpty() || updatedScores.stream().allMatch(top -> top._1.equals(thisScore._1))) {
            updatedScores.add(thisScore);
          }
          return updatedScores;
        }, (list1, list2) -> new ArrayList<>(ImmutableList.<Tuple2<Double, SyncScore<T>>>builder().addAll(list1).addAll(list2).build()));
      
      // Because topScored is ordered by descending sync score, this is the inaccurate top result
      // with the highest sync score, or empty if every top result scores at least 1.
      final java.util.Optional<Tuple2<Double, SyncScore<T>>> topInaccurateTagResultScore = topScored.stream().filter(t -> t._2.getScore() < 1)
        .findFirst();
      // accurate if a top result has a better sync score and at least the tag result score of the most confident inaccurate one
      final boolean accurate = topScored.stream()
        .filter(trScoreToSyncScore -> {
          // With no inaccurate top result both filters pass, so any top result makes the field
          // accurate and an empty stream makes it inaccurate. Top sync scores 1.0 and 0.4 give
          // accurate, since 1.0 exceeds 0.4; scores 0.7 and 0.4 give inaccurate, since nothing
          // exceeds 0.7.
          return topInaccurateTagResultScore.map(inaccurateTopTrScore -> trScoreToSyncScore._2.getScore() > inaccurateTopTrScore._2.getScore())
            .orElse(true );
        }).anyMatch(trScoreToSyncScore -> {
          return topInaccurateTagResultScore.map(inaccurateTopTrScore -> trScoreToSyncScore._1 >= inaccurateTopTrScore._1).orElse(true);
        });
      return accurate;
    }
  }

  /**
   * Turns the scored expected values into a compliance: synced to the linked release when some
   * result is accurate, otherwise inaccurate with ranked suggestions or a no-data outcome.
   */
  static class AccuracyAssessment<T> implements Function<SyncAssessmentInput, TagCompliance>
  {
    private final TagPolicyConfiguration tagConfig;
    protected final GetExpectedProperties<T> getExpectedProperties;
    protected final SyncScorer<T> scorer;
    private final SyncCompliancePartCreator complianceCreator;
  
    public AccuracyAssessment(TagPolicyConfiguration tagConfig,
      GetExpectedProperties<T> getExpectedProperties, SyncScorer<T> scorer,
      SyncCompliancePartCreator complianceCreator)
    {
      this.tagConfig = tagConfig;
      this.getExpectedProperties = getExpectedProperties;
      this.scorer = scorer;
      this.complianceCreator = complianceCreator;
    }
  
    @Override
    public TagCompliance apply(SyncAssessmentInput input) {
      // getExpectedProperties is applied again inside inaccurate, because a stream can be consumed
      // only once.
      return hasAccurateTagResult(input)
        ? complianceCreator.syncedToLinkedRelease(tagConfig.tag, input.album)
        :inaccurate(input);
    }
    
    private TagCompliance inaccurate(SyncAssessmentInput input)
    {
      // An empty list means the album gave no expected properties; a list of only absent entries
      // means properties existed but none carried a tag result.
      final List<Optional<TagResult<Optional<T>>>> expectedProperties = getExpectedProperties.apply(input.album).collect(Collectors.toList());
      
      final List<TagResult<Optional<T>>> flattened = expectedProperties.stream()
        .<TagResult<Optional<T>>>flatMap(optTr -> optTr.transform(tagResult -> Stream.of(tagResult)).or(
          Stream::empty)).collect(Collectors.toList());
      
      // Checked before flattened, because an empty expectedProperties also leaves flattened empty
      // and would otherwise be reported as noDataMatch.
      if (expectedProperties.isEmpty()) {
        return complianceCreator.unsyncedNoSuggestions(tagConfig.tag, input.album);
      }
      if (flattened.isEmpty()) {
        return complianceCreator.noDataMatch(tagConfig.tag, input.album);
      }
      
      // Groups results by their value, so several sources agreeing on one value become a single
      // suggestion.
      ImmutableListMultimap<Optional<T>, TagResult<Optional<T>>> indexedByValue = Multimaps.index(flattened,
        TagResultFunctions.value());
      Stream<Entry<Optional<T>, Collection<TagResult<Optional<T>>>>> indexedEntries = Stream.of(indexedByValue.asMap().entrySet().toArray(new Entry[0]));
      // Each group is ranked by the score of its minimum under TagResults.ORDER_BY_SCORE, then by
      // group size, both descending after reversed(). Two groups whose chosen results both score
      // 0.8 are ordered by size, with 3 results before 1. That same chosen result supplies the
      // suggestion's probability and its value as text, and an absent value gives an empty
      // Optional.
      final List<Suggestion> suggs = indexedEntries
        .sorted(comparingDouble((Entry<Optional<T>, Collection<TagResult<Optional<T>>>> e) -> TagResults.ORDER_BY_SCORE
          .min(e.getValue()).getScore())
          .thenComparing(e -> e.getValue().size()).reversed()
        )
        .<TagResult<Optional<T>>>map(entry -> TagResults.ORDER_BY_SCORE.min(entry.getValue()))
          .map(tr -> Suggestion.withProbability(tr.getScore()).apply(tr.getValue().transform(Object::toString).toJavaUtil())
        ).collect(Collectors.toList());
      
      return complianceCreator.inaccurate(tagConfig.tag, input.album, suggs);
    }

    private boolean hasAccurateTagResult(SyncAssessmentInput input)
    {
      // An absent tag result gets a tag result score of 0 but is still passed to the scorer.
      final Stream<Tuple2<Double, SyncScore<T>>> scoredTagAndSyncResults = getExpectedProperties.apply(input.album).map(tagResult -> {
        final SyncScore<T> cas = scorer.apply(tagResult);
        return Tuple(
          tagResult.transform(TagResult::getScore).or(0d), cas
        );
      });
      return hasAccurateTagResult(scoredTagAndSyncResults);
    }

    /**
     * Accurate if any result has a sync score of at least 1, whatever its tag result score;
     * findAny stops at the first one, so later results may never be scored.
     */
    protected boolean hasAccurateTagResult(Stream<Tuple2<Double, SyncScore<T>>> scoredTagAndSyncResults) {
      return scoredTagAndSyncResults // look for any accurate result
        .filter(trScoreToSyncScore -> trScoreToSyncScore._2.getScore() >= 1).findAny().isPresent();
    }
  }
  
  /**
   * Runs strategies in order and stops at the first result not in the COMPLIANT state; if all are
   * compliant, the last result is returned.
   */
  static class SerialReturnEarlySyncStrategy<T> implements SyncStrategy<T>
  {
    private final List<SyncStrategy<T>> strategies;
    
    public SerialReturnEarlySyncStrategy(List<SyncStrategy<T>> strategies)
    {
      // Rejecting an empty list keeps assessment non-null at the final return.
      if (strategies.isEmpty()) {
        throw new IllegalArgumentException("strategies cannot be empty");
      }
      this.strategies = strategies;
    }
    
    @Override
    public TagCompliance assess(SyncAssessmentInput input) {
      TagCompliance assessment = null;
      for (SyncStrategy<T> syncStrategy : strategies) {
        assessment = syncStrategy.assess(input);
        if (!COMPLIANT.equals(assessment.getState())) {
          return assessment;
        }
      }
      return assessment;
    }
  }
  
  /**
   * Returns a stream on each call, and AccuracyAssessment calls it again when it needs the
   * expected properties a second time.
   */
  interface GetExpectedProperties<T> extends Function<Album, Stream<Optional<TagResult<Optional<T>>>> >,
    Serializable {}
  
  /**
   * Scores one expected property, absent ones included; a score of at least 1 counts as accurate.
   */
  interface SyncScorer<T> extends Function<Optional<TagResult<Optional<T>>>, SyncScore<T> > {}
}

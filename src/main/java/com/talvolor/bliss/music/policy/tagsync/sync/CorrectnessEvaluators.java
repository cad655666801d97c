/*
 * Builds, per tag, a function that judges whether an album's tag values agree with candidate
 * values from a TagSource and returns a compliance part. newEvaluator looks up the factory for the
 * configured tag. Album-level evaluators pool every track's values and accept the album when any
 * expected value matches any of them. Track-level evaluators pair local tracks with candidate
 * tracks, score each pair, keep the best-scoring candidate release and report each track that
 * disagrees. When nothing matches, a TagNonCompliantAssessmentPartCreator is given one of the part
 * factories at the bottom, which shape the suggestions, their probability and the response title;
 * evaluators hold only their configuration and the platform-to-source function, which they apply
 * on each call.
 */
package com.talvolor.bliss.music.policy.tagsync.sync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.TrackFunctions;
import com.talvolor.bliss.model.TrackPredicates;
import com.talvolor.bliss.music.conceptual.model.DiscNumberArtifactParsers;
import com.talvolor.bliss.music.conceptual.model.Tracks;
import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.info.tagsource.impl.TagResultPredicates;
import com.talvolor.bliss.music.info.tagsource.impl.TagResults;
import com.talvolor.bliss.music.info.tagsource.impl.TagSourceKeys;
import com.talvolor.bliss.music.info.tagsource.impl.TagSourceTrack;
import com.talvolor.bliss.music.info.tagsource.impl.TagSourceTracks;
import com.talvolor.bliss.music.policy.tagsync.GroupedTagComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.IndividualTagSyncComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.IndividualTagSyncComplianceAssessmentPart.Suggestion;
import com.talvolor.bliss.music.policy.tagsync.TagNonCompliantAssessmentPartCreator;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.LinkedReleaseSync;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.SyncOption;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.music.tagged.MusicTagUtils;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.Tags;
import com.talvolor.google.base.OptionalPredicates;
import com.talvolor.google.base.Optionals;
import com.talvolor.google.collections.Functions;
import com.talvolor.google.collections.StringFunctions;
import com.talvolor.google.collections.TableFunctions;
import com.talvolor.google.collections.TablePredicates;
import com.talvolor.lang.Ints;
import com.talvolor.util.Calendars;
import com.talvolor.util.Option;
import com.talvolor.util.Tuple;
import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.Table.Cell;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class CorrectnessEvaluators 
{
	/**
	 * Each factory builds one evaluator from a tag configuration and a function that resolves a
	 * TagSource per platform; the evaluator maps an assessment input to a compliance part.
	 */
	private interface FunctionFactory
	{
		public Function<SyncAssessmentInput, TagComplianceAssessmentPart> createEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource);
	}

	private static class PlainStringFunctionFactory implements FunctionFactory
	{
		@Override
		public Function<SyncAssessmentInput, TagComplianceAssessmentPart> createEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource)
		{
			return new StringEvaluator(tagConfig, tagSource);
		}
	}

	private static class DateFunctionFactory implements FunctionFactory
	{
		@Override
		public Function<SyncAssessmentInput, TagComplianceAssessmentPart> createEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource)
		{
			return new DateEvaluator(tagConfig, tagSource);
		}
	}

	private static class BooleanFunctionFactory implements FunctionFactory
	{
		@Override
		public Function<SyncAssessmentInput, TagComplianceAssessmentPart> createEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource)
		{
			return new BooleanEvaluator(tagConfig, tagSource);
		}
	}

	/**
	 * Stateless factories shared by several tags in the map below; tags that need a dedicated
	 * evaluator get an anonymous factory inline instead.
	 */
	private static final PlainStringFunctionFactory RAW_PROPERTY = new PlainStringFunctionFactory();
	private static final DateFunctionFactory DATE = new DateFunctionFactory();
	private static final BooleanFunctionFactory BOOLEAN = new BooleanFunctionFactory();
	/**
	 * Dispatch table from tag to evaluator kind, and only these tags are supported. Text tags
	 * compare album-wide values, YEAR compares by parsed year, GENRE ignores placeholder genres
	 * and COMPILATION is boolean, while DISC_NUMBER, TRACK_NAME and TRACK_NUMBER are judged track
	 * by track.
	 */
	private static final Map<Tag, FunctionFactory> tagBasedEvaluator = ImmutableMap.<Tag, FunctionFactory>builder()
				.put(CommonTags.ALBUM_NAME, RAW_PROPERTY)
				.put(CommonTags.ALBUM_ARTIST, RAW_PROPERTY)
				.put(CommonTags.ARTIST, RAW_PROPERTY)
				.put(CommonTags.COMPOSER, RAW_PROPERTY)
				.put(CommonTags.RECORD_LABEL, RAW_PROPERTY)
				.put(CommonTags.YEAR, DATE)
				.put(CommonTags.GENRE, new FunctionFactory()
				{
					@Override
					public Function<SyncAssessmentInput, TagComplianceAssessmentPart> createEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource)
					{
						return new GenreEvaluator(tagConfig, tagSource);
					}
				})
				.put(CommonTags.COMPILATION, BOOLEAN)
				.put(CommonTags.DISC_NUMBER, new FunctionFactory()
				{
					@Override
					public Function<SyncAssessmentInput, TagComplianceAssessmentPart> createEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource)
					{
						return new DiscNumberEvaluator(tagConfig, tagSource);
					}
				})
				.put(CommonTags.TRACK_NAME, new FunctionFactory()
				{
					@Override
					public Function<SyncAssessmentInput, TagComplianceAssessmentPart> createEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource)
					{
						return new TrackNameEvaluator(tagConfig, tagSource);
					}
				})
				.put(CommonTags.TRACK_NUMBER, new FunctionFactory()
				{
					@Override
					public Function<SyncAssessmentInput, TagComplianceAssessmentPart> createEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource)
					{
						return new TrackNumberEvaluator(tagConfig, tagSource);
					}
				})
				.build();

	/**
	 * ImmutableMap.get returns null for a tag missing from the table, so calling this with an
	 * unmapped tag throws a NullPointerException. The TagSource function is passed on untouched
	 * and is applied only when the evaluator runs.
	 */
	public static Function<SyncAssessmentInput, TagComplianceAssessmentPart> newEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> pipelineTs)
	{
		return tagBasedEvaluator.get(tagConfig.tag).createEvaluator(tagConfig, pipelineTs);
	}

	/**
	 * Extends AlwaysSyncProperty, so it always compares with the tag source and skips the "not
	 * required" and "present" shortcuts; its part factory words the fix as a mark or unmark
	 * action.
	 */
	private static class BooleanEvaluator extends AlwaysSyncProperty<Boolean>
	{
		public BooleanEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource)
		{
			super(tagConfig, tagSource, new BooleanCorrectnessTagSyncComplianceAssessmentPartFactory(true));
		}

		@Override
		protected Map<Track, Optional<Iterable<Boolean>>> getCurrentProperties(Album album, Tag tag)
		{
			// One entry per track. A value is true when Boolean.parseBoolean accepts it
			// (case-insensitive "true") or it is exactly "1"; any other value, such as "yes" or
			// "0", becomes false. A track with no values maps to absent.
			Map<Track, Optional<Iterable<Boolean>>> returnVal = new HashMap<>();
			for (Track track: album.getTracks())
			{
				Iterable<Boolean> props = Iterables.transform(track.getProperties(tag), new Function<String, Boolean>() {

					@Override
					public Boolean apply(String input)
					{
						return Boolean.parseBoolean(input) || input.equals("1");
					}});
				returnVal.put(track, Optionals.absentIfEmpty(props));
			}
			return returnVal;
		}

		@Override
		protected Stream<TagResult<Boolean>> getExpectedProperties(TagSource tagSourceentity,
				Album releaseInEntities, Tag tag) {
			// Queries the tag source with the boolean key for this tag and adapts the returned
			// Iterable to a Stream.
			return com.google.common.collect.Streams.stream(tagSourceentity.getExpected(releaseInEntities, TagSourceKeys.forBooleanTag(tag)));
		}

		/**
		 * An expected false counts as a match when no track carries the tag at all, so an unset
		 * flag agrees with a source that says false; otherwise the expected value must equal one
		 * of the parsed local values. Example: local [] and expected false give a match, local
		 * [true] and expected false do not.
		 */
		@Override
		protected Predicate<? super TagResult<Boolean>> findLocalMatch(final Iterable<Boolean> currentAlbumTagValues)
		{
			return new Predicate<TagResult<Boolean>>() {
				@Override
				public boolean apply(TagResult<Boolean> input)
				{
					if (!input.getValue() && Iterables.isEmpty(currentAlbumTagValues))
					{
						return true;
					}

					return TagResultPredicates.<Boolean>valueEqualsAny(currentAlbumTagValues).apply(input);
				}};
		}
	}

	/**
	 * Base for the string-valued album evaluators: it reads raw tag strings from the tracks,
	 * queries the source with the string key, and keeps the required and linked-release shortcuts
	 * of RawPropertyEvaluator.
	 */
	private static abstract class SyncedNonExtantStringProperty extends SyncedNonExtantProperty<String>
	{
		public SyncedNonExtantStringProperty(TagPolicyConfiguration tagConfig,
				Function<? super Platform, ? extends TagSource> tagSource) {
			super(tagConfig, tagSource);
		}

		@Override
		protected Map<Track, Optional<Iterable<String>>> getCurrentProperties(
				Album album, Tag tag)
		{
			Map<Track, Optional<Iterable<String>>> returnVal = new HashMap<>();
			for (Track track: album.getTracks())
			{
				// Values are kept as the track returns them; a track with no value for the tag
				// maps to absent, which makes hasValues false in the base class.
				returnVal.put(track, Optionals.absentIfEmpty(track.getProperties(tag)));
			}
			return returnVal;
		}

		@Override
		protected Stream<TagResult<String>> getExpectedProperties(
				TagSource tagSourceentity, Album releaseInEntities, Tag tag) {
			return com.google.common.collect.Streams.stream(tagSourceentity.getExpected(releaseInEntities, TagSourceKeys.forStringTag(tag)));
		}
	}


	private static class StringEvaluator extends SyncedNonExtantStringProperty
	{

		public StringEvaluator(
				TagPolicyConfiguration tagConfig,
				Function<? super Platform, ? extends TagSource> ts) {
			super(tagConfig, ts);
		}

		/**
		 * Each expected value and each local value are normalised with the tag's sync options and
		 * then compared with equals. With IGNORE_CAPITALISATION and IGNORE_PUNCTUATION, "The
		 * Band!" and "the band" both become "theband" and match. A null expected value never
		 * matches.
		 */
		@Override
		protected Predicate<? super TagResult<String>> findLocalMatch(final Iterable<String> currentAlbumTagValues)
		{
			return new Predicate<TagResult<String>>() {
				@Override
				public boolean apply(TagResult<String> input)
				{
					String candidateValue = input.getValue();
					if (candidateValue == null)
					{
						return false;
					}
					for (String currentValue: currentAlbumTagValues)
					{
						// These normalisations give the same string when applied again, so
						// re-normalising the candidate on each pass of the loop does not change
						// it.
						currentValue = forSyncOptions(currentValue, getTagConfig().syncOptions);
						candidateValue = forSyncOptions(candidateValue, getTagConfig().syncOptions);

						if (candidateValue.equals(currentValue))
						{
							return true;
						} 
					}
					return false;
				}};
		}
	}

	/**
	 * Same comparison as StringEvaluator, but placeholder genres are dropped from the local values
	 * first, so a track tagged only "unknown" is treated as having no genre.
	 */
	private static class GenreEvaluator extends StringEvaluator
	{
		public GenreEvaluator(TagPolicyConfiguration tagConfig,
				Function<? super Platform, ? extends TagSource> ts)
		{
			super(tagConfig, ts);
		}

		@Override
		protected Map<Track, Optional<Iterable<String>>> getCurrentProperties(Album album, Tag tag)
		{
			// Maps.transformValues returns a lazy view over the superclass's HashMap, so the
			// filtering below runs again each time a value is read.
			Map<Track, Optional<Iterable<String>>> currentProperties = super.getCurrentProperties(album, tag);
			return Maps.transformValues(currentProperties, new Function<Optional<Iterable<String>>, Optional<Iterable<String>>>()
					{

						@Override
						public Optional<Iterable<String>> apply(Optional<Iterable<String>> input)
						{
							Optional<Iterable<String>> optVals = input.transform(new Function<Iterable<String>, Iterable<String>>()
							{
								@Override
								public Iterable<String> apply(Iterable<String> input)
								{
									// Predicates.in tests with equals against the list, so only
									// the exact spellings in BLANK_SYNONYMS are removed; "Unknown"
									// or "none" are kept.
									return Iterables.filter(input, Predicates.not(Predicates.in(BLANK_SYNONYMS_LIST)));
								}});
							// When the filter leaves nothing, the track becomes absent; an input
							// that was already absent stays absent.
							return Optionals.absentIfEmpty(optVals);
						}});
		}
	}

	/**
	 * Placeholder genre values that GenreEvaluator treats as no genre; the list form is the one
	 * the filter tests against.
	 */
	public static final String [] BLANK_SYNONYMS = {"other", "unknown", "No Genre", "NONE"};
	public static final List<String> BLANK_SYNONYMS_LIST = ImmutableList.copyOf(BLANK_SYNONYMS);

	/**
	 * Matches every character that is not a Java letter or digit, including spaces, so removing it
	 * leaves only letters and digits.
	 */
	private static final CharMatcher IGNORE_PUNCTUATION = CharMatcher.JAVA_LETTER_OR_DIGIT.negate();

	/**
	 * Applies the configured normalisations in a fixed order, lower-casing before stripping
	 * non-letter/digit characters; with neither option set the string is returned unchanged.
	 * Example with both options: "Don't Stop" becomes "don't stop" and then "dontstop".
	 */
	private static String forSyncOptions(String currentValue, Set<SyncOption> syncOptions)
	{
		String workingVal = currentValue;
		if (syncOptions.contains(SyncOption.IGNORE_CAPITALISATION))
		{
			workingVal = workingVal.toLowerCase();
		}
		if (syncOptions.contains(SyncOption.IGNORE_PUNCTUATION))
		{
			workingVal = IGNORE_PUNCTUATION.removeFrom(workingVal);
		}
		return workingVal;
	}

	/**
	 * Compares values by the year they parse to, so a full date on one side can match a bare year
	 * on the other.
	 */
	private static class DateEvaluator extends SyncedNonExtantStringProperty
	{
		private static final Logger LOG = Logger.getLogger(DateEvaluator.class);
		/**
		 * Parsers are tried in this order. DateFormat.parse(String) need not consume the whole
		 * string, so "yyyy" already reads the year from "2004-06-01"; the longer patterns are
		 * reached only when it fails.
		 */
		private static final List<? extends DateFormat> PARSERS = ImmutableList.of(
				new SimpleDateFormat("yyyy"),
				new SimpleDateFormat("yyyy-MM-dd"),
				new SimpleDateFormat("yyyy-MM"));

		public DateEvaluator(TagPolicyConfiguration tagConfig,
				Function<? super Platform, ? extends TagSource> ts) {
			super(tagConfig, ts);
		}

		@Override
		protected Predicate<? super TagResult<String>> findLocalMatch(final Iterable<String> currentAlbumTagValues)
		{
			// A candidate matches when it equals a local value exactly, or when one side parses to
			// a year equal to the other side once trimmed. Example: candidate "1999-03-12" with
			// local "1999" matches because the candidate parses to 1999; candidate "1999" with
			// local "1999-03-12" matches through the reverse check.
			return Predicates.<TagResult<String>>or(
				TagResultPredicates.<String>valueEqualsAny(currentAlbumTagValues),
				new Predicate<TagResult<String>>(){
					@Override
					public boolean apply(TagResult<String> input)
					{
						String candidateDate = input.getValue();
						for (final String currentYear: currentAlbumTagValues)
						{
							if (parseComparingYear(candidateDate, currentYear))
							{
								return true;
							}
							if (parseComparingYear(currentYear, candidateDate))
							{
								return true;
							}
						}
						return false;
					}

					// Each parser that fails is logged at info and the next one is tried. The
					// parsed year is compared as a string with the trimmed comparison, so a
					// comparison that holds a full date never equals a parsed year and the method
					// returns false.
					private boolean parseComparingYear(String parseSubject, final String comparison) {
						for (DateFormat parser: PARSERS)
						{
							try 
							{
								Calendar calendar = Calendars.forDate(parser.parse(parseSubject));
								String year = calendar.get(Calendar.YEAR) + "";
								if (year.trim().equals(comparison.trim()))
								{
									return true;
								}
							} catch (ParseException e) {
								LOG.info("Problem parsing " + parseSubject + " will ignore", e);
							}
						} 
						return false;
					}});
		}

		/**
		 * Suggestions for this tag are reduced to a year. Each expected value is parsed with the
		 * first parser that succeeds and replaced by that year, keeping its score, while a value
		 * that no parser accepts is passed through unchanged. Example: "2004-06-01" becomes
		 * "2004".
		 */
		@Override
		protected Iterable<TagResult<Optional<String>>> valuesPopulatedAsPresent(
				Iterable<TagResult<String>> linkedReleaseTagValues) {
			return Iterables.transform(linkedReleaseTagValues, new Function<TagResult<String>, TagResult<Optional<String>>>()
			{

				@Override
				public TagResult<Optional<String>> apply(TagResult<String> input)
				{
					for (DateFormat parser: PARSERS)
					{
						try 
						{
							Calendar calendar = Calendars.forDate(parser.parse(input.getValue()));
							String year = calendar.get(Calendar.YEAR) + "";
							return TagResults.maybe(input.getScore(), Optional.fromNullable(year));
						} catch (ParseException e) {
							LOG.info("Problem parsing " + input.getValue() + " will ignore", e);
						}
					}
					return TagResults.maybe(input.getScore(), Optional.fromNullable(input.getValue()));
				}});
		}
		
	} 

	/**
	 * Album-level evaluator that uses the plain part factory and keeps the base apply, shortcuts
	 * included.
	 */
	private static abstract class SyncedNonExtantProperty<T> extends RawPropertyEvaluator<T>
	{	
		public SyncedNonExtantProperty(TagPolicyConfiguration tagConfig,
				Function<? super Platform, ? extends TagSource> tagSource) {
			super(tagConfig, tagSource, new TagSyncComplianceAssessmentPartFactory(false));
		}
	}

	/**
	 * Overrides apply to go straight to the comparison, so even an optional tag that tracks lack
	 * is checked against the tag source.
	 */
	private static abstract class AlwaysSyncProperty<T> extends RawPropertyEvaluator<T>
	{
		public AlwaysSyncProperty(TagPolicyConfiguration tagConfig,
				Function<? super Platform, ? extends TagSource> tagSource,
				TagSyncComplianceAssessmentPartFactory assessmentPartFactory) {
			super(tagConfig, tagSource, assessmentPartFactory);
		}

		@Override
		public TagComplianceAssessmentPart apply(SyncAssessmentInput input)
		{
			final Map<Track, Optional<Iterable<T>>> currentAlbumTagValues = getCurrentProperties(input.album, getTag());
			return compareWithExpectedProperties(input, currentAlbumTagValues);
		}
	}

	/**
	 * Holds the function from platform to TagSource; getTagSource applies it on each call, so each
	 * assessment queries the source of the platform named in its input.
	 */
	private static abstract class LookupServiceEvaluator
	{
		private final Function<? super Platform, ? extends TagSource> tagSource;
		public LookupServiceEvaluator(Function<? super Platform, ? extends TagSource> tagSource)
		{
			this.tagSource = tagSource;
		}

		protected final TagSource getTagSource(Platform platform)
		{
			return tagSource.apply(platform);
		}
	}

	/**
	 * Base for album-wide evaluators. Subclasses supply how local values are read and how expected
	 * values are fetched. The base decides from the configuration and the presence of values
	 * whether to compare at all, then looks for any expected value that matches any local value
	 * from any track.
	 */
	private static abstract class RawPropertyEvaluator<T> extends LookupServiceEvaluator implements Function<SyncAssessmentInput, TagComplianceAssessmentPart>
	{
		/**
		 * Builds the parts reported when the comparison fails; each subclass constructor chooses
		 * it.
		 */
		private final TagSyncComplianceAssessmentPartFactory assessmentPartFactory;

		private final TagPolicyConfiguration tagConfig;

		public RawPropertyEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource, TagSyncComplianceAssessmentPartFactory assessmentPartFactory)
		{
			super(tagSource);
			this.tagConfig = tagConfig;
			this.assessmentPartFactory = assessmentPartFactory;
		}

		@Override
		public TagComplianceAssessmentPart apply(SyncAssessmentInput input)
		{
			final Map<Track, Optional<Iterable<T>>> currentAlbumTagValues = getCurrentProperties(input.album, getTag());
			// True only when every track has at least one value; an album with no tracks also
			// yields true, because Iterables.all over nothing is true.
			final boolean hasValues = Iterables.all(currentAlbumTagValues.values(), OptionalPredicates.IS_PRESENT);

			// An optional tag that some track lacks is reported as synced without consulting the
			// tag source.
			if (!hasValues && !tagConfig.required)
				return SyncedTagCompliancePart.synced(getTag(), input.album);

			// A required tag held by every track is accepted as present without comparison, unless
			// the configuration asks for values to be synced with the linked release.
			if (hasValues && tagConfig.required && tagConfig.linkedReleaseSync != LinkedReleaseSync.SYNCED)
				return SyncedTagCompliancePart.present(getTag(), input.album);

			return compareWithExpectedProperties(input, currentAlbumTagValues);
		}

		protected TagComplianceAssessmentPart compareWithExpectedProperties(SyncAssessmentInput input,
				final Map<Track, Optional<Iterable<T>>> currentAlbumTagValues) {
			Album releaseInEntities = input.album;
			// Fetches the expected values for this tag from the source belonging to the input's
			// platform.
			Stream<TagResult<T>> linkedReleaseTagValueStream = this.getExpectedProperties(getTagSource(input.platform), releaseInEntities, tagConfig.tag);


			boolean hasValues = Iterables.all(currentAlbumTagValues.values(), OptionalPredicates.IS_PRESENT);

			// flatten list of multivalent properties
			final List<T> vals = currentAlbumTagValues.values().stream().flatMap(oVal -> oVal.asSet().stream()).flatMap(v -> StreamSupport.stream(v.spliterator(), false)).collect(Collectors.toList());
			// The first expected value, in source order, that matches any local value makes the
			// album synced; values from all tracks are pooled, so a match on one track is enough.
			java.util.Optional<TagResult<T>> findFirst = linkedReleaseTagValueStream.filter(findLocalMatch(vals)).findFirst();


			TagComplianceAssessmentPart tagCompliance = null;
			if (findFirst.isPresent())
			{
				tagCompliance = SyncedTagCompliancePart.synced(tagConfig.tag, releaseInEntities);
			} 
			else
			{
				// A Stream can be consumed only once and the one above is spent by findFirst, so
				// the source is queried again to collect every candidate for the suggestions.
				List<TagResult<T>> linkedReleaseCandidateTagValues = this.getExpectedProperties(getTagSource(input.platform), releaseInEntities, tagConfig.tag).collect(Collectors.toList());

				// A required tag, no expected values and at least one track lacking the tag:
				// reported as missing with no suggestions, naming the storage nodes of the tracks
				// that lack it.
				if (linkedReleaseCandidateTagValues.isEmpty() && tagConfig.required && !hasValues)
				{
					TagNonCompliantAssessmentPartCreator creator = new TagNonCompliantAssessmentPartCreator(releaseInEntities, assessmentPartFactory);
					// Maps.filterValues keeps the tracks whose entry is absent; their storage
					// nodes are then copied into one immutable list.
					Iterable<Track> snsWithoutTag = Maps.filterValues(currentAlbumTagValues, Predicates.not(OptionalPredicates.IS_PRESENT)).keySet();
					Iterable<StorageNode> affectedNodes = ImmutableList.copyOf(Iterables.concat(Iterables.transform(snsWithoutTag, TrackFunctions.STORAGE_NODES)));
					return creator.createPart(getTag(), !hasValues, ImmutableList.<TagResult<Optional<T>>>of(), Optional.<Iterable<? extends StorageNode>>of(affectedNodes), tagConfig.autopopulate);
				}
				else if (linkedReleaseCandidateTagValues.isEmpty())
				{
					// nothing? then not a problem.
					tagCompliance = SyncedTagCompliancePart.synced(getTag(), releaseInEntities);
				}
				else
				{
					// Offered for automatic fixing only when some track lacks the tag, the tag is
					// required and autopopulate is set. Example: required, autopopulate and one
					// track missing give true; every track holding a wrong value gives false.
					boolean automatable = !hasValues && tagConfig.required && tagConfig.autopopulate;

					TagNonCompliantAssessmentPartCreator creator = new TagNonCompliantAssessmentPartCreator(releaseInEntities, assessmentPartFactory);
					// No affected nodes are passed, so the part covers the whole album; the
					// missing flag is set when any track lacks the tag.
					tagCompliance = creator.createPart(tagConfig.tag, !hasValues, valuesPopulatedAsPresent(linkedReleaseCandidateTagValues), Optional.<Iterable<? extends StorageNode>>absent(), automatable);
				}
			}
			return tagCompliance;
		}

		/**
		 * Wraps each expected value in an Optional, so a null value becomes absent, and keeps its
		 * score.
		 */
		protected Iterable<TagResult<Optional<T>>> valuesPopulatedAsPresent(
				Iterable<TagResult<T>> linkedReleaseTagValues) {
			return Iterables.transform(linkedReleaseTagValues, new Function<TagResult<T>, TagResult<Optional<T>>>()
			{
				@Override
				public TagResult<Optional<T>> apply(TagResult<T> input)
				{
					return TagResults.maybe(input.getScore(), Optional.fromNullable(input.getValue()));
				}});
		}


		/**
		 * Default match: the expected value must equal one of the local values.
		 */
		protected Predicate<? super TagResult<T>> findLocalMatch(final Iterable<T> currentAlbumTagValues)
		{
			return TagResultPredicates.<T>valueEqualsAny(currentAlbumTagValues);
		}

		protected abstract Stream<TagResult<T>> getExpectedProperties(TagSource tagSourceentity,
				Album releaseInEntities, Tag tag);

		protected abstract Map<Track, Optional<Iterable<T>>> getCurrentProperties(
				Album album, Tag tag);

		protected Tag getTag()
		{
			return tagConfig.tag;
		}

		protected TagPolicyConfiguration getTagConfig()
		{
			return tagConfig;
		}
	}
	
	/**
	 * Scores how well a local track agrees with a candidate track for one tag; the track-level
	 * evaluator accepts only a score of exactly 1.
	 */
	static interface Scorer
	{
		public Tag getTag();
		public Double score(final Track localTrack, final TagSourceTrack candidateTrack); 
	}
	private static final class TrackTitleScorer implements Scorer
	{
		private static final TrackTitleScorer INSTANCE = new TrackTitleScorer();

		public Tag getTag() {
			return CommonTags.TRACK_NAME;
		}

		/**
		 * The score is one minus MusicTagUtils.differenceRatio of the two titles. A title missing
		 * on either side scores 0 and is therefore reported as incorrect.
		 */
		public Double score(final Track localTrack,
				final TagSourceTrack candidateTrack) {
			Option<String> localTrackTitle = localTrack.getName();
			com.google.common.base.Optional<String> candidateTrackTitle = candidateTrack.title();
			
			if (localTrackTitle.populated() && candidateTrackTitle.isPresent())
			{
				return 1 - MusicTagUtils.differenceRatio(localTrackTitle.get(), candidateTrackTitle.get());
			}
			else
			{
				return 0.0d;
			}
		}
	}
	/**
	 * Normalises both titles with the sync options before delegating to TrackTitleScorer, so
	 * differences those options ignore cannot lower the score.
	 */
	private static final class SyncOptionsTitleScorer implements Scorer
	{
		private static final Scorer wrapped = TrackTitleScorer.INSTANCE;
		private final Set<SyncOption> syncOptions;

		SyncOptionsTitleScorer(Set<SyncOption> syncOptions)
		{
			this.syncOptions = syncOptions;
		}

		public Tag getTag() {
			return CommonTags.TRACK_NAME;
		}

		public Double score(final Track localTrack,
				final TagSourceTrack candidateTrack) {
			Track plocal = localTrack;
			TagSourceTrack pcandidate = candidateTrack;
			if (localTrack.getName().populated())
			{
				String newNameForComparison = forSyncOptions(localTrack.getName().get(), syncOptions);
				// Builds a new Track from the normalised name only for the comparison; the local
				// track passed in is not modified here.
				plocal = Tracks.build(newNameForComparison);
			}
			if (candidateTrack.title().isPresent())
			{
				String newNameForComparison = forSyncOptions(candidateTrack.title().get(), syncOptions);
				pcandidate = TagSourceTracks.immutable(candidateTrack).withTitle(newNameForComparison);
			}
			return wrapped.score(plocal, pcandidate);
		}
	}

	/**
	 * Compares a numeric tag as sets of strings with leading zeros removed. Local values go
	 * through the disc-number tag parser for both disc and track numbers. The score is 1 when the
	 * sets share a value or both are empty, and 0 otherwise. Example: local "03" with candidate
	 * "3" gives {"3"} and {"3"}, so 1; no local value with candidate "4" gives 0.
	 */
	private static abstract class NumberScorer implements Scorer
	{
		public Double score(final Track localTrack, final TagSourceTrack candidateTrack)
		{
			Iterable<String> localNumber = Iterables.transform(Iterables.<Option<Integer>>concat(Iterables.transform(localTrack.getProperties(getTag()), new Function<String, Option<Integer>>()
			{
				@Override
				public Option<Integer> apply(String input)
				{
					return DiscNumberArtifactParsers.tagParser().getDiskNumber(input);
				}
			})), com.google.common.base.Functions.toStringFunction());
			Optional<String> candidateNumber = getNumber(candidateTrack);
			Set<String> unpaddedLocal = ImmutableSet.copyOf(Iterables.transform(localNumber, StringFunctions.REMOVE_LEADING_ZEROES));
			Set<String> unpaddedCandidate = candidateNumber.transform(StringFunctions.REMOVE_LEADING_ZEROES).asSet();
			com.google.common.collect.Sets.SetView<String> intersection = Sets.intersection(unpaddedLocal, unpaddedCandidate);
			// An empty intersection is accepted only when neither side has any number.
			if (intersection.isEmpty() && (!unpaddedLocal.isEmpty() || !unpaddedCandidate.isEmpty()))
			{
				return 0.0d;
			}
			return 1d;
		}
		protected abstract Optional<String> getNumber(TagSourceTrack candidateTrack);
	}
	/**
	 * Compares DISC_NUMBER with the candidate's media number.
	 */
	private static final class MediaNumberScorer extends NumberScorer
	{
		private MediaNumberScorer() {}

		private static final MediaNumberScorer	INSTANCE = new MediaNumberScorer();

		public Tag getTag() {
			return CommonTags.DISC_NUMBER;
		}


		@Override
		protected Optional<String> getNumber(TagSourceTrack candidateTrack) {
			return candidateTrack.mediaNumber();
		}
	}
	/**
	 * Compares TRACK_NUMBER with the candidate's position.
	 */
	private static final class TrackNumberScorer extends NumberScorer
	{
		private TrackNumberScorer() {}

		private static final TrackNumberScorer	INSTANCE = new TrackNumberScorer();

		public Tag getTag() {
			return CommonTags.TRACK_NUMBER;
		}

		@Override
		protected Optional<String> getNumber(TagSourceTrack candidateTrack) {
			return candidateTrack.position();
		}
	}

	/**
	 * Row key of the score tables; getSource returns the object the row was built from.
	 */
	static interface RowKey<T>
	{
		public T getSource();
	}


	/**
	 * Pairs a source object with a set of storage nodes. Equality and hash use only the node set
	 * and ignore the source, so a key built from a candidate TagSourceTrack equals the key of the
	 * local Track with the same nodes. The track-level evaluator relies on this to look up local
	 * tracks by candidate row keys.
	 */
	static class StorageNodeRowKey<T> implements RowKey<T>
	{
		private final Set<? extends StorageNode> sns;
		private final T source;

		public StorageNodeRowKey(T source, Set<? extends StorageNode> sns)
		{
			this.source = source;
			this.sns = sns;
		}

		/**
		 * Copies the nodes into an ImmutableSet, so their order and any duplicates do not affect
		 * equality.
		 */
		public static <T> StorageNodeRowKey<T> create(T source, Iterable<? extends StorageNode> nodes)
		{
			return new StorageNodeRowKey<T>(source, ImmutableSet.copyOf(nodes));
		}
		public static <T> StorageNodeRowKey<T> create(T source, StorageNode node)
		{
			return new StorageNodeRowKey<T>(source, ImmutableSet.of(node));
		}

		public T getSource()
		{
			return source;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Any StorageNodeRowKey with an equal node set is equal, whatever its source or type
			// parameter.
			if (!(obj instanceof StorageNodeRowKey<?>))
				return false;
			@SuppressWarnings("unchecked")
			StorageNodeRowKey<T> compare = (StorageNodeRowKey<T>) obj; 
			return new EqualsBuilder()
			.append(sns, compare.sns)
			.isEquals();
		}

		@Override
		public int hashCode()
		{
			return new HashCodeBuilder()
			.append(sns)
			.toHashCode();
		}

		@Override
		public String toString()
		{
			return sns.toString();
		}
	}

	/**
	 * Pairs each local track with at most one track of each candidate release and scores the pairs
	 * with getScorers. It then keeps the release with the highest total and reports every local
	 * track whose score is not exactly 1, suggesting the value given by getSuggestion.
	 */
	static abstract class TracksEvaluatorIdentifiedByTrackCorrelation extends LookupServiceEvaluator implements Function<SyncAssessmentInput, TagComplianceAssessmentPart>
	{
		private final TagPolicyConfiguration tagConfig;
		private final TagSyncComplianceAssessmentPartFactory assessmentPartFactory;
		private static final Logger LOG = Logger.getLogger(TracksEvaluatorIdentifiedByTrackCorrelation.class);

		public TracksEvaluatorIdentifiedByTrackCorrelation(final TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> ts,
				TagSyncComplianceAssessmentPartFactory assessmentPartFactory)
		{
			super(ts);
			this.tagConfig = tagConfig;
			this.assessmentPartFactory = assessmentPartFactory;
		}

		protected TagPolicyConfiguration getTagConfig()
		{
			return tagConfig;
		}

		/**
		 * Used when the tag is required, some tracks lack it and the source offers no release: a
		 * missing part with no suggestions over the given nodes, automatable when autopopulate is
		 * set. Subclasses may replace it.
		 */
		protected TagComplianceAssessmentPart missingNoSuggestionsButRequired(Album album, Iterable<StorageNode> affectedNodes)
		{
			TagNonCompliantAssessmentPartCreator creator = new TagNonCompliantAssessmentPartCreator(album, assessmentPartFactory);
			return creator.createPart(tagConfig.tag, true, ImmutableList.<TagResult<Optional<String>>>of(), Optional.<Iterable<? extends StorageNode>>of(affectedNodes), tagConfig.autopopulate);	
		}

		@Override
		public TagComplianceAssessmentPart apply(SyncAssessmentInput input)
		{
			final Tag tag = tagConfig.tag;
			final Album album = input.album;
			final Collection<Track> albumTracks = album.getTracks();

			// An album without tracks has nothing to check.
			if (Iterables.isEmpty(albumTracks))
				return SyncedTagCompliancePart.synced(tag, album);

			final boolean allTracksHaveValues = Iterables.all(albumTracks, TrackPredicates.<Track>hasProperties(tagConfig.tag));
			// As in the album-level evaluators, a required tag present on every track is accepted
			// unless linked-release syncing is on.
			if (tagConfig.required && allTracksHaveValues
					&& tagConfig.linkedReleaseSync != LinkedReleaseSync.SYNCED)
			{
				return SyncedTagCompliancePart.synced(tag, album);
			}
			// Collected into a list because the candidates are read twice, once for the emptiness
			// check and once for scoring.
			Iterable<TagResult<Iterable<TagSourceTrack>>> linkedReleaseTagValues = com.google.common.collect.Streams.stream(getTagSource(input.platform).getExpected(album, TagSourceKeys.tracks())).collect(Collectors.toList());
			if (Iterables.isEmpty(linkedReleaseTagValues))
			{
				// With no candidate release, only a required tag missing from some track is
				// reported, and the nodes listed are those of the tracks that lack it.
				if (tagConfig.required && !allTracksHaveValues)
				{
					// suggest missing
					final Iterable<StorageNode> affectedNodes = ImmutableList.copyOf(Iterables.concat(Iterables.transform(Iterables.filter(albumTracks, Predicates.not(TrackPredicates.<Track>hasProperties(tagConfig.tag))), TrackFunctions.STORAGE_NODES)));
					return missingNoSuggestionsButRequired(album, affectedNodes);
				}
				// we're in synced mode
				return SyncedTagCompliancePart.synced(tag, album);
			}

			final Function<Track, StorageNodeRowKey<Track>> rowKeyForTrack = new Function<Track, StorageNodeRowKey<Track>>(){
				@Override
				public StorageNodeRowKey<Track> apply(Track track)
				{
					return StorageNodeRowKey.create(track, track.getStorageNodes());
				}};
			// uniqueIndex throws IllegalArgumentException when two tracks have the same set of
			// storage nodes, so each node set must identify one track.
			final Map<StorageNodeRowKey<Track>, Track> albumTracksByKey = FluentIterable.from(albumTracks).uniqueIndex(rowKeyForTrack);

			// a candidate release from the tag source with its per track, per tag scores
			class CandidateAndScore<C>
			{
				final TagResult<C> candidate;
				final Table<RowKey<TagSourceTrack>, Tag, Double> scores;

				CandidateAndScore(TagResult<C> candidate, Table<RowKey<TagSourceTrack>, Tag, Double> scores)
				{
					this.candidate = candidate;
					this.scores = scores;
				}
			}

			// One CandidateAndScore per candidate release, copied so the scoring runs once rather
			// than each time the results are iterated.
			Iterable<CandidateAndScore<Iterable<com.talvolor.bliss.music.info.tagsource.impl.TagSourceTrack>>> results = ImmutableList.copyOf(Iterables.transform(linkedReleaseTagValues, new Function<TagResult<Iterable<TagSourceTrack>>, CandidateAndScore<Iterable<TagSourceTrack>>>() {

				@Override
				public CandidateAndScore<Iterable<TagSourceTrack>> apply(TagResult<Iterable<TagSourceTrack>> input)
				{
					// Rows are keyed by the candidate track plus the local track's nodes. A cell
					// that already exists for the same row and tag is kept when it is higher, so
					// the table holds the best score seen.
					Table<StorageNodeRowKey<TagSourceTrack>, Tag, Double> table = HashBasedTable.create();
					for (Track track: albumTracks)
					{
						// A local track with no matching candidate track gets no row, so it adds
						// nothing to this release's total and cannot be reported as incorrect.
						Optional<TagSourceTrack> optTagSourceTrack = findTagSourceTrack(track, input, album.getDiscNumber());
						for (final TagSourceTrack tagSourceTrack: optTagSourceTrack.asSet())
						{
							StorageNodeRowKey<TagSourceTrack> rowKey = StorageNodeRowKey.create(tagSourceTrack, track.getStorageNodes());
							// The key equals the local track's own key in albumTracksByKey because
							// only the nodes count; when no entry is found the score is 0.
							Optional<Track> albumTrack = Optional.fromNullable(albumTracksByKey.get(rowKey));
							for (Scorer scorer: getScorers())
							{
								Double score = albumTrack.transform(new Function<Track, Double>()
								{
									@Override
									public Double apply(Track track)
									{
										return scorer.score(track, tagSourceTrack);
									}}).or(0d);
								Optional<Double> currentScore = Optional.fromNullable(table.get(rowKey, scorer.getTag()));
								if (currentScore.isPresent() && score < currentScore.get())
								{
									score = currentScore.get();
								}
								table.put(rowKey, scorer.getTag(), score);
							}
						}
					}
					// The raw cast widens the row type of the table from StorageNodeRowKey to
					// RowKey.
					return new CandidateAndScore<Iterable<TagSourceTrack>>(input, (Table) table);
				}

				// A candidate whose track correlation equals the local track is returned at once.
				// Candidates without a correlation are tried against four rules: position alone
				// when there is no media number, media number and position against the track, a
				// media number equal as an integer to the album's disc number plus position, or a
				// unique title equal ignoring case. Each later candidate that meets a rule
				// replaces the earlier one, so the last match wins. Candidates correlated to
				// another track are skipped.
				private Optional<TagSourceTrack> findTagSourceTrack(Track track, TagResult<Iterable<TagSourceTrack>> input, Option<String> albumLevelDiscNumber) {
					Optional<TagSourceTrack> bestFoundSoFar = Optional.<TagSourceTrack>absent();
					for (TagSourceTrack candidate: input.getValue())
					{
						if (candidate.trackCorrelation().isPresent())
						{
							if (candidate.trackCorrelation().get().equals(track))
								return Optional.of(candidate);
						} else {
							if (!candidate.mediaNumber().isPresent() && candidate.position().isPresent()
									&& TrackPredicates.trackNumIs(candidate.position().get()).apply(track))
							{
								bestFoundSoFar = Optional.of(candidate);
							} 
							else if (candidate.mediaNumber().isPresent() && candidate.position().isPresent()
									&& TrackPredicates.discNumberIs(candidate.mediaNumber().get()).apply(track)
									&& TrackPredicates.trackNumIs(candidate.position().get()).apply(track))
							{
								bestFoundSoFar = Optional.of(candidate);
							}
							else if (candidate.mediaNumber().isPresent() && albumLevelDiscNumber.populated()
									&& Ints.stripStringToInt(albumLevelDiscNumber.get()).equals(Ints.stripStringToInt(candidate.mediaNumber().get()))
									&& candidate.position().isPresent()
									&& TrackPredicates.trackNumIs(candidate.position().get()).apply(track))
							{
								bestFoundSoFar = Optional.of(candidate);
							}
							else if (candidate.title().isPresent()
									&& (candidate.title().get().length() >= 3)
									&& trackNameUnique(candidate.title().get(), input)
									&& TrackPredicates.trackTitleIsIgnoreCase(candidate.title().get()).apply(track))
							{
								bestFoundSoFar = Optional.of(candidate);
							}
						}
					}
					return bestFoundSoFar;
				}

				// True when at most one track of the release has this title ignoring case; the
				// loop stops at the second hit.
				private boolean trackNameUnique(String trackName,
						TagResult<Iterable<TagSourceTrack>> collection) {
					Iterable<TagSourceTrack> tracks = collection.getValue();
					boolean found = false;
					for (TagSourceTrack compare: tracks)
					{
						if (compare.title().isPresent() && compare.title().get().equalsIgnoreCase(trackName))
						{
							if (found)
								return false;
							found = true;
						}
					}
					return true;
				}}));


			// Sorts candidate releases by the sum of all their score cells, highest first.
			// Example: a release scoring 1, 1 and 0.4 (total 2.4) ranks above one scoring 1 and 1
			// (total 2.0), even though the second has no incorrect cell.
			final List<CandidateAndScore<Iterable<TagSourceTrack>>> sortedResults = Ordering.natural().onResultOf(com.google.common.base.Functions.compose(TableFunctions.sumCellDoubleValues(), new Function<CandidateAndScore<Iterable<TagSourceTrack>>, Table<RowKey<TagSourceTrack>, Tag, Double>>()
					{ public Table<RowKey<TagSourceTrack>, Tag, Double> apply(CandidateAndScore<Iterable<TagSourceTrack>> input)
					{return input.scores;}})).reverse().sortedCopy(results);

			TagComplianceAssessmentPart tagCompliance = null;
			// Keeps cells whose row key equals a local track's key, that is, rows built from a
			// local track's storage nodes.
			final Predicate<Cell<RowKey<TagSourceTrack>, Tag, Double>> tracksInLocalAlbum = new Predicate<Cell<RowKey<TagSourceTrack>, Tag, Double>>() {
				public boolean apply(Cell<RowKey<TagSourceTrack>, Tag, Double> input) {
					return albumTracksByKey.containsKey(input.getRowKey());
				}};

			// There is one result per candidate release and the candidate list is not empty at
			// this point, so this branch is always taken.
			if (!sortedResults.isEmpty())
			{
				// else do the best we can
				CandidateAndScore<Iterable<TagSourceTrack>> topCandidate = sortedResults.iterator().next();
				Set<Cell<RowKey<TagSourceTrack>, Tag, Double>> cellSet = topCandidate.scores.cellSet();
				// A cell counts as incorrect unless it is exactly 1.0; only the top release is
				// examined, and the others serve only in the ranking.
				List<Cell<RowKey<TagSourceTrack>, Tag, Double>> incorrectCells = ImmutableList.copyOf(Iterables.filter(Iterables.filter(cellSet, Predicates.not(TablePredicates.cellValueEquals(1d))), tracksInLocalAlbum));

				if (Iterables.isEmpty(incorrectCells))
				{
					tagCompliance = SyncedTagCompliancePart.synced(tag, album);
				}
				else
				{
					TagNonCompliantAssessmentPartCreator creator = new TagNonCompliantAssessmentPartCreator(album, assessmentPartFactory);
					Set<TagComplianceAssessmentPart> parts = Sets.newHashSetWithExpectedSize(incorrectCells.size());

					for (Cell<RowKey<TagSourceTrack>, Tag, Double> incorrectCell: incorrectCells)
					{
						TagSourceTrack sugg = incorrectCell.getRowKey().getSource();
						// A missing suggestion is only logged; the part is still created with an
						// absent value.
						Optional<String> tagValSugg = getSuggestion(sugg);
						if (!tagValSugg.isPresent())
							LOG.warn("Couldn't find a suggestion for " + sugg.title() + " from incorrect cells: " + incorrectCells);
						Optional<Track> optAffectedTrack = Optional.fromNullable(albumTracksByKey.get(incorrectCell.getRowKey()));
						for (Track track: optAffectedTrack.asSet())
						{
							Iterable<? extends StorageNode> affected = track.getStorageNodes();
							// The track holds the value only if every one of its storage nodes
							// supports the tag and has it; otherwise the part is flagged as
							// missing and is automatable when autopopulate is set.
							boolean thisTrackHasValue = Iterables.all(affected, Predicates.and(StorageNodePredicates.supports(tagConfig.tag), StorageNodePredicates.has(tagConfig.tag)));
							// Each part takes the cell's column tag and the top release's score;
							// the parts are collected in a set and returned as one grouped part.
							parts.add(creator.createPart(incorrectCell.getColumnKey(), !thisTrackHasValue, ImmutableList.of(TagResults.maybe(topCandidate.candidate.getScore(), tagValSugg)),
									Optional.fromNullable(affected),
									tagConfig.autopopulate && !thisTrackHasValue));
						}
					}
					tagCompliance = new GroupedTagComplianceAssessmentPart(parts);
				}
			}
			return tagCompliance;
		}

		/**
		 * The value to suggest from the matched candidate track for this tag; it may be absent.
		 */
		protected abstract Optional<String> getSuggestion(TagSourceTrack sugg);

		/**
		 * Scorers applied to each matched pair; each one writes to the column of its own tag.
		 */
		protected abstract Iterable<? extends Scorer> getScorers();
	}

	/**
	 * Compares titles after applying the sync options and suggests the candidate's title.
	 */
	static class TrackNameEvaluator extends TracksEvaluatorIdentifiedByTrackCorrelation
	{
		public TrackNameEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> ts)
		{
			super(tagConfig, ts, new TrackLevelCorrectnessTagSyncComplianceAssessmentPartFactory(tagConfig.required));
		}

		protected Iterable<? extends Scorer> getScorers()
		{
			return ImmutableList.<Scorer>of(new SyncOptionsTitleScorer(getTagConfig().syncOptions));
		}

		protected Optional<String> getSuggestion(TagSourceTrack sugg)
		{
			return sugg.title();
		}
	}
	/**
	 * Compares track positions and suggests the candidate's position.
	 */
	static class TrackNumberEvaluator extends TracksEvaluatorIdentifiedByTrackCorrelation
	{
		public TrackNumberEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> ts)
		{
			super(tagConfig, ts, new TrackLevelCorrectnessTagSyncComplianceAssessmentPartFactory(tagConfig.required));
		}

		protected Iterable<? extends Scorer> getScorers()
		{
			return ImmutableList.<Scorer>of(TrackNumberScorer.INSTANCE);
		}

		protected Optional<String> getSuggestion(TagSourceTrack sugg)
		{
			return sugg.position();
		}
	}

	/**
	 * Compares disc numbers with media numbers and suggests the candidate's media number.
	 */
	static class DiscNumberEvaluator extends TracksEvaluatorIdentifiedByTrackCorrelation
	{
		public DiscNumberEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> ts)
		{
			super(tagConfig, ts, new TrackLevelCorrectnessTagSyncComplianceAssessmentPartFactory(tagConfig.required));
		}
		
		protected Iterable<? extends Scorer> getScorers()
		{
			return ImmutableList.<Scorer>of(MediaNumberScorer.INSTANCE);
		}

		protected Optional<String> getSuggestion(TagSourceTrack sugg)
		{
			return sugg.mediaNumber();
		}

		/**
		 * With no candidate release, missing disc numbers are reported as synced rather than
		 * missing.
		 */
		protected TagComplianceAssessmentPart missingNoSuggestionsButRequired(
				Album releaseInEntities, Iterable<StorageNode> affectedNodes)
		{
			return SyncedTagCompliancePart.synced(getTagConfig().tag, releaseInEntities);
		}

	}


	/**
	 * Factory the non-compliant part creator calls back into. Each outcome becomes an incorrect or
	 * missing UnsyncedTagCompliancePart, scoped to the given storage nodes when present and
	 * otherwise to the whole album. Subclasses change the suggestions and response title through
	 * the customise function.
	 */
	private static class TagSyncComplianceAssessmentPartFactory implements TagNonCompliantAssessmentPartCreator.TagSyncComplianceAssessmentPartFactory
	{
		private TagSyncComplianceAssessmentPartFactory(boolean isRequired)
		{
		}

		/**
		 * Chooses whether a part is built as incorrect or as missing, so the suggestion logic can
		 * be shared between both.
		 */
		private static interface PartCreator
		{
			public UnsyncedTagCompliancePart createPart(Album album, Tag tag, Optional<Iterable<? extends StorageNode>> affectedNodes);
		}

		protected class MissingPartCreator implements PartCreator
		{
			public UnsyncedTagCompliancePart createPart(Album album, Tag tag,
					Optional<Iterable<? extends StorageNode>> affectedNodes) {
				return createMissingPart(album, tag, affectedNodes);
			}
		}

		protected class IncorrectPartCreator implements PartCreator {
			public UnsyncedTagCompliancePart createPart(Album album, Tag tag,
					Optional<Iterable<? extends StorageNode>> affectedNodes) {
				return createUnsyncedPart(album, tag, affectedNodes);
			}
		}

		@Override
		public TagComplianceAssessmentPart unsyncedNoInformation(Album album,
				Tag tag, Optional<Iterable<? extends StorageNode>> affectedNodes)
		{
			return createUnsyncedPart(album, tag, affectedNodes);
		}

		protected UnsyncedTagCompliancePart createUnsyncedPart(Album album,
				Tag tag, Optional<Iterable<? extends StorageNode>> affectedNodes) {
			// With nodes the part covers those nodes; without them it covers the album.
			return affectedNodes.isPresent() ? UnsyncedTagCompliancePart.incorrect(tag, album, affectedNodes.get()) : UnsyncedTagCompliancePart.incorrect(tag, album);
		}

		protected UnsyncedTagCompliancePart createMissingPart(Album album,
				Tag tag, Optional<Iterable<? extends StorageNode>> affectedNodes) {
			return affectedNodes.isPresent() ? UnsyncedTagCompliancePart.missing(tag, album, affectedNodes.get()) : UnsyncedTagCompliancePart.missing(tag, album);
		}

		@Override
		public TagComplianceAssessmentPart unsyncedFoundInformation(
				Album album, Tag tag, Iterable<String> newSuggestions,
				String currentValue, boolean automatable,
				Optional<Iterable<? extends StorageNode>> affectedNodes) {

			return unsyncedFoundInformation(album, tag, newSuggestions,
					currentValue, automatable, affectedNodes, new IncorrectPartCreator(), com.google.common.base.Functions.<UnsyncedTagCompliancePart>identity());
		}

		@Override
		public TagComplianceAssessmentPart unsyncedRemoveTag(Album album,
				Tag tag, String currentValue, boolean automatable,
				Optional<Iterable<? extends StorageNode>> affectedNodes) {

			return unsyncedRemoveTag(album, tag, currentValue, automatable,	affectedNodes, new IncorrectPartCreator(), com.google.common.base.Functions.<UnsyncedTagCompliancePart>identity());
		}

		/**
		 * Suggestions carry probability 1.0 when the fix is automatable and 0.6 otherwise.
		 */
		private Iterable<IndividualTagSyncComplianceAssessmentPart.Suggestion> createSuggestions(
				Iterable<Optional<String>> newSuggestions,
				boolean automatable) {
			return automatable ? Iterables.transform(newSuggestions, Suggestion.withProbability(1.0)) : Iterables.transform(newSuggestions, Suggestion.withProbability(0.6));
		}

		/**
		 * Builds the part with the chosen creator, attaches one suggestion per new value wrapped
		 * as present, then applies the customise function; the two branches differ only in whether
		 * nodes are passed on.
		 */
		protected TagComplianceAssessmentPart unsyncedFoundInformation(
				final Album album,
				final Tag tag,
				final Iterable<String> newSuggestions,
				final String currentValue,
				final boolean automatable,
				final Optional<Iterable<? extends StorageNode>> affectedNodes,
				final PartCreator creator,
				final Function<UnsyncedTagCompliancePart, UnsyncedTagCompliancePart> customiseUnsyncedFoundInfo
				)
		{
			return affectedNodes.transform(new Function<Iterable<? extends StorageNode>, TagComplianceAssessmentPart>() {
				public TagComplianceAssessmentPart apply(
						Iterable<? extends StorageNode> input) {
					Iterable<Suggestion> sugg = createSuggestions(Optionals.wrapAsPresent(newSuggestions), automatable);
					return customiseUnsyncedFoundInfo.apply(creator.createPart(album, tag, Optional.<Iterable<? extends StorageNode>>of(input)).withSuggestions(sugg));
				}
			}).or(new Supplier<TagComplianceAssessmentPart>() {
				@Override
				public TagComplianceAssessmentPart get() {
					Iterable<Suggestion> sugg = createSuggestions(Optionals.wrapAsPresent(newSuggestions), automatable);
					return customiseUnsyncedFoundInfo.apply(creator
							.createPart(album, tag, Optional.<Iterable<? extends StorageNode>>absent()).withSuggestions(sugg));
				}
			});
		}

		protected TagComplianceAssessmentPart unsyncedRemoveTag(
				final Album album,
				final Tag tag,
				final String currentValue,
				final boolean automatable,
				final Optional<Iterable<? extends StorageNode>> affectedNodes,
				final PartCreator creator,
				final Function<UnsyncedTagCompliancePart, UnsyncedTagCompliancePart> customiseUnsyncedFoundInfo) {

			// Same shape as unsyncedFoundInformation, but with a single absent suggestion, that
			// is, removing the tag.
			return affectedNodes.transform(new Function<Iterable<? extends StorageNode>, TagComplianceAssessmentPart>() {
				public TagComplianceAssessmentPart apply(
						Iterable<? extends StorageNode> input) {
					Iterable<Suggestion> sugg = createSuggestions(ImmutableList.of(Optional.<String>absent()), automatable);
					return customiseUnsyncedFoundInfo.apply(creator.createPart(album, tag, Optional.<Iterable<? extends StorageNode>>of(input)).withSuggestions(sugg));
				}
			}).or(new Supplier<TagComplianceAssessmentPart>() {
				@Override
				public TagComplianceAssessmentPart get() {
					Iterable<Suggestion> sugg = createSuggestions(ImmutableList.of(Optional.<String>absent()), automatable);
					return customiseUnsyncedFoundInfo.apply(creator
							.createPart(album, tag, Optional.<Iterable<? extends StorageNode>>absent()).withSuggestions(sugg));
				}
			});
		}


		@Override
		public TagComplianceAssessmentPart missingNoInformation(Album album,
				Tag tag, Optional<Iterable<? extends StorageNode>> affectedNodes) {
			return createMissingPart(album, tag, affectedNodes);
		}

		@Override
		public TagComplianceAssessmentPart missingFoundInformation(
				Album album,
				Tag tag,
				Iterable<String> newSuggestions,
				boolean automatable,
				Optional<Iterable<? extends StorageNode>> affectedNodes) {

			// Missing values reuse the found-information path with a missing part and an empty
			// current value.
			return unsyncedFoundInformation(album, tag, newSuggestions, "", automatable, affectedNodes, new MissingPartCreator(), com.google.common.base.Functions.<UnsyncedTagCompliancePart>identity());
		}
	}

	/**
	 * Writes suggestions as "1" and "0" and turns the response title into a mark, unmark or fix
	 * action.
	 */
	private static class BooleanCorrectnessTagSyncComplianceAssessmentPartFactory extends TagSyncComplianceAssessmentPartFactory
	{
		BooleanCorrectnessTagSyncComplianceAssessmentPartFactory(boolean require)
		{
			super(require);
		}

		public TagComplianceAssessmentPart unsyncedFoundInformation(
				final Album album,
				final Tag tag,
				Iterable<String> newSuggestions,
				String currentValue,
				boolean automatable,
				Optional<Iterable<? extends StorageNode>> affectedNodes) {

			// "true" and "false" are mapped to "1" and "0"; the result is copied once because it
			// is read by the checks below and again for the suggestions.
			Iterable<String> convertBooleansToIntegers = ImmutableList.copyOf(Iterables.transform(newSuggestions, StringFunctions.replace(ImmutableList.of(Tuple.create("true", "1"), Tuple.create("false", "0")))));
			String btnPrefix = null;
			// Iterables.all is true for an empty list, so no suggestions gives "Unmark as".
			// Example: ["1","1"] gives "Mark as" and ["0","1"] gives "Fix".
			if (Iterables.all(convertBooleansToIntegers,  Predicates.equalTo("0")))
			{
				btnPrefix = "Unmark as";
			}
			else if (Iterables.all(convertBooleansToIntegers,  Predicates.equalTo("1")))
			{
				btnPrefix = "Mark as";
			}
			else
			{
				btnPrefix = "Fix";
			}

			// The title is the prefix plus the tag's friendly name in lower case; the override
			// below ignores the original title.
			final String btnText = btnPrefix + " " + Tags.toFriendlyName(tag).toLowerCase();

			return super.unsyncedFoundInformation(album, tag, convertBooleansToIntegers, currentValue, automatable, affectedNodes, 
					new IncorrectPartCreator(),
					new Function<UnsyncedTagCompliancePart, UnsyncedTagCompliancePart>()
					{
						public UnsyncedTagCompliancePart apply(
								UnsyncedTagCompliancePart input) {
							return input.overrideResponseTitle(title -> btnText);
						}
					});
		}

		@Override
		public TagComplianceAssessmentPart missingFoundInformation(
				Album album,
				Tag tag,
				Iterable<String> newSuggestions,
				boolean automatable,
				Optional<Iterable<? extends StorageNode>> affectedNodes) {

			// Missing boolean values go through the incorrect-part path, so they get the same mark
			// or unmark title.
			return unsyncedFoundInformation(album, tag, newSuggestions, "", automatable, affectedNodes);
		}
	}

	/**
	 * Used by the track-level evaluators: suggestions get the same true/false conversion, and the
	 * response title names the value to set.
	 */
	private static class TrackLevelCorrectnessTagSyncComplianceAssessmentPartFactory extends TagSyncComplianceAssessmentPartFactory
	{
		TrackLevelCorrectnessTagSyncComplianceAssessmentPartFactory(boolean require)
		{
			super(require);
		}
		private static class IncludeValueInResponseTitle implements Function<String, String>, Serializable {
			private final Tag tag;

			private IncludeValueInResponseTitle(Tag tag) {
				this.tag = tag;
			}

			/**
			 * Builds "Set ", the tag's friendly name in lower case and " to " followed by the
			 * input; given "5", the title ends in "to 5".
			 */
			public String apply(String input) {
				return "Set " + Tags.toFriendlyName(tag).toLowerCase() + " to " + input;
			}
		}

		public TagComplianceAssessmentPart unsyncedFoundInformation(
				final Album album,
				final Tag tag,
				Iterable<String> newSuggestions,
				String currentValue,
				boolean automatable,
				Optional<Iterable<? extends StorageNode>> affectedNodes) {

			Iterable<String> convertBooleansToIntegers = ImmutableList.copyOf(Iterables.transform(newSuggestions, StringFunctions.replace(ImmutableList.of(Tuple.create("true", "1"), Tuple.create("false", "0")))));
			return super.unsyncedFoundInformation(album, tag, convertBooleansToIntegers, currentValue, automatable, affectedNodes, 
					new IncorrectPartCreator(),
					new Function<UnsyncedTagCompliancePart, UnsyncedTagCompliancePart>()
					{
						public UnsyncedTagCompliancePart apply(
								UnsyncedTagCompliancePart input) {
							return input.overrideResponseTitle(new IncludeValueInResponseTitle(tag));
						}
					});
		}
	}

	/**
	 * Reports every album as synced for the given tag and never consults a tag source.
	 */
	public static Function<SyncAssessmentInput, TagComplianceAssessmentPart> noopEvaluator(final Tag tag)
	{
		return new Function<SyncAssessmentInput, TagComplianceAssessmentPart>() {

			@Override
			public TagComplianceAssessmentPart apply(
					SyncAssessmentInput input) {
				return SyncedTagCompliancePart.synced(tag, input.album);
			}
		};
	}
}

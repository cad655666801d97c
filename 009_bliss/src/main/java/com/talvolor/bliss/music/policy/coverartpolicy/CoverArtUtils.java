/*
 * Static helpers for the cover-art policy: they run constraint assessors against existing artwork,
 * pick out a size result, and query a web lookup strategy for cover-art candidates that they turn
 * into user responses. A lookup builds an album query that asks for ten results at a given
 * certainty. It keeps candidates scoring at least the threshold and passes them to
 * Iterables2.guardedIterable with a preferred-score predicate and a score ordering. The quiet
 * variants turn lookup failures into an empty result, and the response builders map each candidate
 * to a UserResponseCoverArtAssist bound to the given installer.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.music.info.QueryCertainties;
import com.talvolor.bliss.music.info.common.ReleaseDescriptions;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CompliantNotEmbeddedCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.FailedDataSizeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.MissingArtCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.SizeCoverArtAssessment;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupException;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtResultFunctions;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtResultPredicates;
import com.talvolor.bliss.policy.coverart.lookup.common.MusicInfoLookupStrategy;
import com.talvolor.collections.Iterables2;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.io.IOException;

import org.apache.log4j.Logger;

public class CoverArtUtils {
	private static final Logger LOG = Logger.getLogger(CoverArtUtils.class);

	/**
	 * Score at or above which a lookup result is treated as definite.
	 */
	public static final double DEFINITE_RESULT = 0.75;

	/**
	 * Runs every assessor over the same artwork, installer and context and returns their results
	 * in assessor order. An assessor that throws IOException yields a
	 * FailedDataSizeCoverArtAssessment in its slot instead of stopping the rest.
	 */
	public static CoverArtAssessment[] assessAgainstConstraints(
			final Artwork existingArt,
			final StorageStrategyInstaller installer,
			final StorageStrategyContext storageStrategyContext,
			Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints) throws IOException {
		// The copy fixes the assessor list, and toArray forces the lazy transform, so each
		// assessor runs once, inside this call.
		return Iterables.toArray(Iterables
				.transform(
						ImmutableList.copyOf(constraints),
						new Function<CoverArtConstraintsAssessor, CoverArtAssessment>() {

							@Override
							public CoverArtAssessment apply(
									CoverArtConstraintsAssessor input) {
								try {
									return input.assess(existingArt, installer, storageStrategyContext);
								} catch (IOException e) {
									String string = "Failed to read "
											+ existingArt
											+ "; will return not compliant";
									LOG.warn(string, e);
									return new FailedDataSizeCoverArtAssessment(
											string);
								}
							}
						}), CoverArtAssessment.class);
	}

	/**
	 * Used when the node's file no longer exists: it logs a warning and reports compliant without
	 * embedded art, treating the stored model as stale rather than the album as failing.
	 */
	public static CoverArtAssessment handleFileNotFoundWhenAssessing(
			StorageNode sn, Album album) {
		RemoveEmbeddedArtCoverSaveStrategy.LOG.warn(sn
				+ " could not be found. Will assume the data model is out of date and return compliant. Full album: "
				+ album);
		return new CompliantNotEmbeddedCoverArtAssessment();
	}

	/**
	 * Finds the first size assessment among the given constraint assessments.
	 * 
	 * @param constraintAssessment
	 * @return the first size assessment, or none if there is none
	 */
	public static Option<SizeCoverArtAssessment> findSizeAssessment(
			CoverArtAssessment[] constraintAssessment) {
		// Keeps only SizeCoverArtAssessment instances, in array order. For [compliant, size A,
		// failed, size B] this returns some(size A), and an array with no size result gives none.
		Iterable<SizeCoverArtAssessment> filter = Iterables.filter(
				ImmutableList.copyOf(constraintAssessment),
				SizeCoverArtAssessment.class);
		if (Iterables.isEmpty(filter)) {
			return Option.none();
		}
		return Option.some(Iterables.get(filter, 0));
	}

	/**
	 * Unlike the overload without probabilityOverride, every response here carries
	 * probabilityOverride as its score instead of the candidate's own score. A result scored 0.8
	 * with an override of 1.0 is therefore offered at 1.0.
	 */
	public static Iterable<? extends Response> createResponsesFromCacheAndLookup(
			final Album album, WebCoverArtLookupStrategy webCoverArtLookupStrategy,
			final StorageStrategyInstaller ssi,
			HttpClientConfiguration httpConfig,
			final double queryProbability,
			final double probabilityOverride,
			final double preferredProbability,
			CoverArtConstraints[] constraints) {
		
		return createResponsesFromCacheAndLookup(album, webCoverArtLookupStrategy, httpConfig,
				queryProbability, preferredProbability, constraints, new Function<CoverArtResult, Response>() {
			
			@Override
			public Response apply(CoverArtResult result) {
				return new UserResponseCoverArtAssist(result.getImageInfo(),
						probabilityOverride, ssi);
			}
		});
		
	}

	/**
	 * Shared path for both public overloads. The lookup is quiet, so a lookup failure gives no
	 * responses, and the transform is lazy, so responseCreator runs only as the caller iterates.
	 */
	private static Iterable<? extends Response> createResponsesFromCacheAndLookup(
			final Album album, WebCoverArtLookupStrategy webCoverArtLookupStrategy,
			HttpClientConfiguration httpConfig,
			double queryProbability,
			double preferredProbability,
			CoverArtConstraints[] constraints,
			Function<CoverArtResult, Response> responseCreator) {
		
		Iterable<CoverArtResult> lookupResults = lookupResultsQuietly(
				album, webCoverArtLookupStrategy, constraints,
				queryProbability, preferredProbability, httpConfig);
		
		return Iterables.transform(lookupResults, responseCreator);
		
	}

	/**
	 * Each response keeps the score the lookup gave its candidate.
	 */
	public static Iterable<? extends Response> createResponsesFromCacheAndLookup(
			final Album album, WebCoverArtLookupStrategy webCoverArtLookupStrategy,
			final StorageStrategyInstaller ssi,
			HttpClientConfiguration httpConfig,
			final double queryProbability,
			final double preferredProbability,
			CoverArtConstraints[] constraints) {
		
		return createResponsesFromCacheAndLookup(album, webCoverArtLookupStrategy, httpConfig, queryProbability,
				preferredProbability, constraints, new Function<CoverArtResult, Response>() {

					@Override
					public Response apply(CoverArtResult result) {
						return new UserResponseCoverArtAssist(result.getImageInfo(), result.getScore(), ssi);
					}
					
				});
	}

	/**
	 * Uses one threshold both as the minimum score and as the preferred score.
	 */
	public static Iterable<CoverArtResult> lookupResultsQuietly(final Album album,
			WebCoverArtLookupStrategy webCoverArtLookupStrategy,
			CoverArtConstraints[] constraints,
			double probability,
			HttpClientConfiguration httpConfig) {
		return lookupResultsQuietly(album, webCoverArtLookupStrategy,
				constraints, probability, probability, httpConfig);
	}

	public static Iterable<CoverArtResult> lookupResultsQuietly(
			final Album album, WebCoverArtLookupStrategy webCoverArtLookupStrategy,
			CoverArtConstraints[] constraints,
			double probability,
			double preferredProbabilty,
			HttpClientConfiguration httpConfig) {
		// A WebCoverArtLookupException from lookupResults is logged here, and an empty list is
		// returned, the same as a lookup with no matches.
		try {
			Iterable<CoverArtResult> filter = Iterables.filter(lookupResults(album, webCoverArtLookupStrategy,
							constraints, probability, preferredProbabilty, httpConfig),
							CoverArtResultPredicates.scoreAtLeast(probability));
			return filter;
		} catch (WebCoverArtLookupException e) {
			String string = "Error while looking up results for "
					+ album
					+ ". Will not be able to install new art.";
			MissingArtCoverArtAssessment.LOG.warn(string, e);
			return ImmutableList.of();
		}
	}

	public static Iterable<CoverArtResult> lookupResults(Album album,
			WebCoverArtLookupStrategy webCoverArtLookupStrategy,
			CoverArtConstraints[] constraints, double probability,
			HttpClientConfiguration httpConfig) throws WebCoverArtLookupException {
		return lookupResults(album, webCoverArtLookupStrategy, constraints, probability, probability, httpConfig);
	}

	/**
	 * Candidates below probability are dropped before guardedIterable sees them, and
	 * preferredProbability and the natural order on SCORE are passed to it along with them. With
	 * probability 0.5 and preferred 0.75, scores 0.4, 0.6 and 0.9 leave 0.6 and 0.9 for it.
	 */
	public static Iterable<CoverArtResult> lookupResults(Album album,
			WebCoverArtLookupStrategy webCoverArtLookupStrategy,
			CoverArtConstraints[] constraints, double probability, double preferredProbability,
			HttpClientConfiguration httpConfig) throws WebCoverArtLookupException {
		return Iterables2.guardedIterable(Iterables.filter(webCoverArtLookupStrategy
				.lookupResults(coverArtAlbumQuery(album, constraints, probability, httpConfig), httpConfig),
				CoverArtResultPredicates.scoreAtLeast(probability)),
				CoverArtResultPredicates.scoreAtLeast(preferredProbability),
				Ordering.natural().onResultOf(CoverArtResultFunctions.SCORE));
	}

	/**
	 * The query describes just the album, carries the constraints and HTTP settings, maps
	 * probability to a query certainty and requests 10 results.
	 */
	private static AlbumQuery coverArtAlbumQuery(Album album,
			CoverArtConstraints[] constraints, double probability,
			HttpClientConfiguration httpConfig) {
		AlbumQuery query = MusicInfoLookupStrategy
				.albumQuery(ReleaseDescriptions.justAlbum(album), constraints,
						httpConfig)
				.certainty(QueryCertainties.fromDouble(probability))
				.results(10);
		return query;
	}

}

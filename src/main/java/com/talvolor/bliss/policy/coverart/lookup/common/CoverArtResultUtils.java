/*
 * Static helpers for classifying, converting and ordering CoverArtResults, with a score of 1.0
 * marking a definite match. getDefiniteMatches requires exactly 1.0, while DefinitePredicate and
 * findFirstDefiniteInCollection accept 1.0 or more, and getUncertainMatches takes scores below
 * 1.0. Other helpers build results with zero dimensions around caching locations, sort results by
 * pixel area, and expose Functions that extract the ImageInfo or URL.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public final class CoverArtResultUtils {
	/**
	 * Implemented in CoverArtResultFactories by fixed-score and definite-match factories.
	 */
	public static interface CoverArtResultFactory {
		public CoverArtResult createCoverArtResult(ImageInfo image);
	}
	
	/**
	 * The threshold is at least 1.0, so a score of 1.2 counts as definite here but not in
	 * getDefiniteMatches.
	 */
	static class DefinitePredicate implements com.google.common.base.Predicate<CoverArtResult> {
		private static DefinitePredicate INSTANCE = new DefinitePredicate();
		
		@Override
		public boolean apply(CoverArtResult input) {
			if(input.getScore() >= 1.0) {
				return true;
			}
			return false;
		}
	}
	
	private CoverArtResultUtils() {
		
	}
	
	public static Collection<CoverArtResult> getUncertainMatches(Collection<? extends CoverArtResult> latestResults) {
		// CollectionUtils.select returns a new collection. Null input is not special-cased here,
		// while getDefiniteMatches returns an empty set for it.
		return CollectionUtils.select(latestResults, new Predicate() {
			@Override public boolean evaluate(Object input) {
				CoverArtResult result = (CoverArtResult) input;
				if(result.getScore() < 1.0) {
					return true;
				}
				return false;
			}
		});
	}
	
	public static Collection<CoverArtResult> getDefiniteMatches(Collection<? extends CoverArtResult> latestResults) {
		if(latestResults==null)
			return Collections.<CoverArtResult>emptySet();
		return CollectionUtils.select(latestResults, new Predicate() {
			@Override public boolean evaluate(Object input) {
				CoverArtResult result = (CoverArtResult) input;
				// Exact double equality, so 0.9999 and 1.2 are both excluded.
				if(result.getScore() == 1.0) {
					return true;
				}
				return false;
			}
		});
	}
	
	public static URL urlForResult(CoverArtResult result) {
		try {
			// The identifier URI is converted with toURL; a MalformedURLException is rethrown as
			// IllegalArgumentException.
			return result.getImageInfo().getLocation().getIdentifier().toURL();
		}catch(MalformedURLException e) {
			throw new IllegalArgumentException(CoverArtResult.class.getSimpleName()
											+ " did not have a legal URL", e);
		}
	}
	
	public static ImageInfo createImageInfoWithNoDimensions(URL url, HttpClientConfiguration httpClientConfiguration) {
		// Width and height are both zero, and the location is a caching wrapper around the URL.
		return new ImmutableImageInfo(
				CoverArtLocations.createCacheing(url,httpClientConfiguration), 
				BigDecimal.ZERO, 
				BigDecimal.ZERO);
	}

	public static CoverArtResult createCoverArtResultWithNoDimensions(URL url, double score, HttpClientConfiguration httpConfig) {
		return new ImmutableCoverArtResult(createImageInfoWithNoDimensions(url,httpConfig),score);
	}

	public static Option<CoverArtResult> findFirstDefiniteInCollection(
			Collection<CoverArtResult> collection) {
		// The collection is scanned twice; find returns the first match in iteration order.
		if(Iterables.any(collection, DefinitePredicate.INSTANCE)) {
			return Option.<CoverArtResult>some(Iterables.find(collection, DefinitePredicate.INSTANCE));
		}
		return Option.<CoverArtResult>none();
	}

	public static List<CoverArtResult> sortCoverArtResultsBySize(
			Iterable<CoverArtResult> permittedResults) {
		ArrayList<CoverArtResult> toSort = Lists.newArrayList(permittedResults);
		// Sorts by descending area: for 100x100 (10000) against 200x200 (40000), compare returns
		// 30000, so the larger image goes first. intValue truncates the difference, so areas that
		// differ by less than 1 count as equal. Collections.sort is stable, so equal areas keep
		// their input order.
		Collections.sort(toSort, new Comparator<CoverArtResult>() {
			@Override
			public int compare(CoverArtResult o1, CoverArtResult o2) {
				ImageInfo o1ImageInfo = o1.getImageInfo();
				ImageInfo o2ImageInfo = o2.getImageInfo();
				int value = ((o2ImageInfo.getHeight()
						.multiply(o2ImageInfo.getWidth()))
						.subtract(
								(o1ImageInfo.getHeight().multiply(o1ImageInfo.getWidth())))
						.intValue());
				return value;
			}
		});
		return toSort;
	}

	/**
	 * A public, non-final static field that does the same as CoverArtResultFunctions.IMAGE_INFO.
	 */
	public static Function<CoverArtResult, ImageInfo> imageInfos = new Function<CoverArtResult,ImageInfo>(){
		
		@Override
		public ImageInfo apply(CoverArtResult input) {
			return input.getImageInfo();
		}
	};
	
	public static Function<CoverArtResult, URL> URL = new Function<CoverArtResult,URL>() {
		
		@Override
		public URL apply(CoverArtResult input) {
			try {
				// Performs the same conversion as urlForResult, but its error message names the
				// identifier.
				return input.getImageInfo().getLocation().getIdentifier().toURL();
			}catch(MalformedURLException e) {
				throw new IllegalArgumentException("Couldn't create URL for " + input.getImageInfo().getLocation().getIdentifier(), e);
			}
		}
	};
}

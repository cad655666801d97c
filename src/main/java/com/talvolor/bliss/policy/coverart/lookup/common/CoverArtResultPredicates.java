/*
 * Factories for Guava predicates that filter CoverArtResults by a lower bound, either on score or
 * on both image dimensions. Both bounds are inclusive.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.google.common.base.Predicate;

public class CoverArtResultPredicates {
	private CoverArtResultPredicates(){}
	
	public static Predicate<CoverArtResult> scoreAtLeast(final double score) {
		return new Predicate<CoverArtResult>() {
			@Override
			public boolean apply(CoverArtResult result) {
				// Inclusive, so a result scoring exactly 0.8 passes scoreAtLeast(0.8).
				if(result.getScore() >= score) {
					return true;
				}
				return false;
			}
		};
	}
	public static Predicate<CoverArtResult> dimensionsAtLeast(final CoverArtDimension coverArtDimension) {
		return new Predicate<CoverArtResult>() {
			@Override
			public boolean apply(CoverArtResult result) {
				ImageInfo imageInfo = result.getImageInfo();
				// Both dimensions must meet the bound, so a 600x400 image fails a 500x500
				// requirement. The image sizes are converted to double before they are compared.
				if (imageInfo.getHeight().doubleValue() >= coverArtDimension.getHeight()
						&& imageInfo.getWidth().doubleValue() >= coverArtDimension.getWidth()) {
					return true;
				}
				return false;
			}
			
		};
	}
}

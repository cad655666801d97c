/*
 * Guava Function constants that pull parts out of a CoverArtResult: its ImageInfo, its location
 * identifier as a URI or as a string, and its score. URL_STRING and URI both go through IMAGE_INFO
 * and then the location's identifier.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.google.common.base.Function;

import java.net.URI;

public class CoverArtResultFunctions {
	public static final Function<CoverArtResult, ImageInfo> IMAGE_INFO = new Function<CoverArtResult, ImageInfo>() {
		@Override
		public ImageInfo apply(CoverArtResult input) {
			return input.getImageInfo();
		}
	};
	
	public static final Function<CoverArtResult, String> URL_STRING = new Function<CoverArtResult,String>() {
		@Override
		public String apply(CoverArtResult input) {
			// Returns the identifier URI's toString form, not a parsed URL.
			return IMAGE_INFO.apply(input).getLocation().getIdentifier().toString();
		}
	};
	
	/**
	 * Protected, so only this package and subclasses can use it. The name hides java.net.URI,
	 * which is why the return type is fully qualified.
	 */
	protected static final Function<CoverArtResult, URI> URI = new Function<CoverArtResult,URI>() {
		@Override
		public java.net.URI apply(CoverArtResult input) {
			return IMAGE_INFO.apply(input).getLocation().getIdentifier();
		}
	};
	
	public static final Function<CoverArtResult, Double> SCORE = new Function<CoverArtResult,Double>() {
		@Override
		public Double apply(CoverArtResult input) {
			return input.getScore();
		}
		
	};
}

/*
 * Guava Function values that each pull one property out of a Response, for use with views such as
 * Iterables.transform. Each constant field delegates straight to one getter. The two factory
 * methods capture their arguments instead: one substitutes a fallback for a missing description,
 * and one runs the response. The class holds no state and cannot be instantiated.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Function;

import java.net.URL;

/**
 * {@link com.google.common.base.Function}s commonly applied to {@link Response}s.
 *
 */
public class ResponseFunctions {
	
	private ResponseFunctions() {
	}

	public static final Function<Response, String> DESCRIPTION = new Function<Response, String>() {
		@Override
		public String apply(Response response) {
			return response.getDescription();
		}
	};
	
	public static final Function<Response, Double> PROBABILITY = new Function<Response, Double>() {
		@Override
		public Double apply(Response response) {
			return response.getProbability();
		}
	};
	
	public static final Function<Response, String> TITLE = new Function<Response, String>() {
		@Override
		public String apply(Response response) {
			return response.getTitle();
		}
	};
	
	public static final Function<Response, String> DESCRIPTOR = new Function<Response, String>() {
		@Override
		public String apply(Response response) {
			return response.getDescriptor();
		}
	};
	
	public static final Function<Response, URL> THUMBNAIL_LOCATION = new Function<Response, URL>() {
		@Override
		public URL apply(Response response) {
			return response.getThumbnailLocation();
		}
	};

	public static final Function<Response, URL> IMAGE_LOCATION = new Function<Response, URL>() {
		@Override
		public URL apply(Response response) {
			return response.getImageLocation();
		}
	};

	/**
	 * Returns the description, or defaultIfNull when it is null. For example, a null description
	 * with the default "none" yields "none", while an empty description is kept as it is.
	 */
	public static final Function<Response, String> description(final String defaultIfNull) {
		return new Function<Response, String>() {
			@Override
			public String apply(Response response) {
				String desc = response.getDescription();
				return desc == null ? defaultIfNull : desc;
			}
		};
	}
	
	/**
	 * Captures activity and platform once, and each apply runs the response. Inside a lazy view
	 * such as Iterables.transform, the response therefore executes again every time the view is
	 * iterated.
	 */
	public static Function<Response, Execution> execute(final Activity activity, final Platform platform) {
		return new Function<Response, Execution>() {
			@Override
			public Execution apply(Response response) {
				return response.execute(activity, platform);
			}
		};
	}

}

/*
 * Holds an image's location together with its height and width as BigDecimal values. The remote
 * factories either take known dimensions, wrapping a URL in a caching location from
 * CoverArtLocations.createCacheing, or open the location's stream and measure the image with
 * CoverArtUtils.dimensionsOf. Serialization goes through a proxy whose setters each return a new
 * proxy; readResolve rebuilds the instance from the three stored fields.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.util.Option;
import com.talvolor.util.UrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;

import org.apache.log4j.Logger;

public class ImmutableImageInfo implements ImageInfo, Serializable {

	private static final Logger LOG = Logger.getLogger(ImmutableImageInfo.class);

	private final CoverArtLocation location;

	private final BigDecimal height;

	private final BigDecimal width;

	public ImmutableImageInfo(CoverArtLocation url, BigDecimal height, BigDecimal width) {
		this.location = url;
		this.height = height;
		this.width = width;
	}

	private Object writeReplace() throws ObjectStreamException {
		// The chain starts from an all-null proxy and replaces one field per call, ending with all
		// three fields set.
		return ImmutableImageInfoSerialisationProxy.create().location(location).height(height).width(width);
	}

	private static final class ImmutableImageInfoSerialisationProxy implements Serializable {

		private final CoverArtLocation location;
		private final BigDecimal height;
		private final BigDecimal width;

		public ImmutableImageInfoSerialisationProxy(final CoverArtLocation url, final BigDecimal height, final BigDecimal width) {
			this.location = url;
			this.height = height;
			this.width = width;
		}

		/**
		 * Copy-on-set: the receiver is left unchanged and a new proxy carries the new width.
		 */
		public ImmutableImageInfoSerialisationProxy width(final BigDecimal newWidth) {
			return new ImmutableImageInfoSerialisationProxy(this.location, this.height, newWidth);
		}

		public ImmutableImageInfoSerialisationProxy height(final BigDecimal newHeight) {
			return new ImmutableImageInfoSerialisationProxy(this.location, newHeight, this.width);
		}

		public ImmutableImageInfoSerialisationProxy location(final CoverArtLocation newLocation) {
			return new ImmutableImageInfoSerialisationProxy(newLocation, this.height, this.width);
		}

		public static ImmutableImageInfoSerialisationProxy create() {
			return new ImmutableImageInfoSerialisationProxy(null, null, null);
		}

		/**
		 * Runs after deserialization and returns a new ImmutableImageInfo in place of the proxy.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new ImmutableImageInfo(this.location, this.height, this.width);
		}

	}

	@Override
	public BigDecimal getHeight() {
		return height;
	}

	@Override
	public CoverArtLocation getLocation() {
		return location;
	}

	@Override
	public BigDecimal getWidth() {
		return width;
	}

	public static ImageInfo remote(final String url, final double height, final double width, final HttpClientConfiguration httpConfig) {
		// The string is converted with UrlUtils.createQuietly and then follows the URL overload.
		return remote(UrlUtils.createQuietly(url), height, width, httpConfig);
	}

	public static ImageInfo remote(final URL url, final double height,
			final double width, final HttpClientConfiguration httpConfig) {
		// The dimensions are given, so nothing is downloaded here.
		return remote(CoverArtLocations.createCacheing(url, httpConfig), height, width);
	}

	/**
	 * Measures the image by reading its stream; the stream is closed in finally whether measuring
	 * succeeds or fails.
	 */
	public static ImageInfo remote(final CoverArtLocation loc) {
		InputStream input = null;
		try {
			input  = loc.getInput();
			final Option<CoverArtDimension> dimensionsOf = CoverArtUtils.dimensionsOf(input);

			// An image whose dimensions can't be read is rejected with IllegalArgumentException
			// instead of being stored with no size.
			if (!dimensionsOf.populated()) {
				throw new IllegalArgumentException("Couldn't create " + ImageInfo.class.getSimpleName() + " because couldn't work out the dimensions of " + loc.getIdentifier());
			}

			final CoverArtDimension dimensions = dimensionsOf.get();
			return new ImmutableImageInfo(loc, new BigDecimal(dimensions.getHeight()), new BigDecimal(dimensions.getWidth()));

		} catch (IOException e) {
			// The IOException is kept as the cause of the thrown exception but is not passed to
			// the log.
			final String msg = "Failed to open input stream to " + loc.getIdentifier().toString() + " to assess dimensions";
			LOG.warn(msg);
			throw new IllegalArgumentException(msg, e);
		} finally {
			try {
				if (input!=null) {input.close();}
			} catch (IOException e) {
				// A failure to close is only logged, so it never hides the result or an exception
				// thrown above.
				LOG.warn("Failed to close input stream to " + loc.getIdentifier().toString());
			}
		}
	}

	public static ImageInfo remote(final CoverArtLocation loc, final double height, final double width) {
		// new BigDecimal(double) keeps the exact binary value: 300.0 gives 300, while 0.1 gives a
		// long expansion.
		return new ImmutableImageInfo(loc, new BigDecimal(height), new BigDecimal(width));
	}

	@Override public String toString() {
		// Width comes before height and toPlainString avoids exponent notation, for example "loc
		// (640 x 480)".
		return location.toString() + " (" + width.toPlainString() + " x " + height.toPlainString() + ")";
	}
}

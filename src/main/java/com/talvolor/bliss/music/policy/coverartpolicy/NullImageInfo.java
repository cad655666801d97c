/*
 * Placeholder image info with zero width and height at the null cover-art location, kept as a
 * single instance even through Java serialization.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.math.BigDecimal;

public class NullImageInfo implements ImageInfo, Serializable {
	public static final ImageInfo INSTANCE = new NullImageInfo();

	private NullImageInfo() {
	}

	/**
	 * Serialization writes a proxy instead, and the proxy's readResolve returns INSTANCE.
	 * Deserialized values are therefore the same object, so identity checks against INSTANCE still
	 * hold.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new NullImageInfoSerialisationProxy();
	}

	private static final class NullImageInfoSerialisationProxy implements Serializable {
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	@Override
	public BigDecimal getHeight() {
		return BigDecimal.ZERO;
	}

	@Override
	public CoverArtLocation getLocation() {
		return NullCoverArtLocation.INSTANCE;
	}

	@Override
	public BigDecimal getWidth() {
		return BigDecimal.ZERO;
	}
}

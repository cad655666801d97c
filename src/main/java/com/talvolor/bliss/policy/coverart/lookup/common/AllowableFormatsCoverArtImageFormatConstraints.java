/*
 * Holds a set of allowed image formats and exposes it through getAllowableFormats, with equality
 * and the hash code based on that set alone. Serialisation goes through a proxy that carries only
 * the set and rebuilds the object through the public constructor.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtImageFormatConstraints;
import com.talvolor.bliss.policy.coverart.lookup.DefaultCoverArtConstraints;
import com.talvolor.util.ImageFormat;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AllowableFormatsCoverArtImageFormatConstraints extends DefaultCoverArtConstraints implements CoverArtImageFormatConstraints, Serializable {

	/**
	 * The set passed in is stored without a copy, so later changes made by the caller show up here
	 * and in equals.
	 */
	private final Set<ImageFormat> allowableFormats;

	public AllowableFormatsCoverArtImageFormatConstraints(Set<ImageFormat> allowableFormats) {
		this.allowableFormats = allowableFormats;
	}

	private Object writeReplace() throws ObjectStreamException {
		// Serialises a proxy holding only the format set instead of this object.
		return new AllowableFormatsCoverArtImageFormatConstraintsSerialisationProxy(this.allowableFormats);
	}

	private static final class AllowableFormatsCoverArtImageFormatConstraintsSerialisationProxy implements Serializable {
		private Set<ImageFormat> allowableFormats;

		public AllowableFormatsCoverArtImageFormatConstraintsSerialisationProxy(Set<ImageFormat> allowableFormats) {
			this.allowableFormats = allowableFormats;
		}

		private Object readResolve() throws ObjectStreamException {
			// Rebuilds through the public constructor, so a deserialised instance shares the same
			// construction path.
			return new AllowableFormatsCoverArtImageFormatConstraints(this.allowableFormats);
		}
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof AllowableFormatsCoverArtImageFormatConstraints)) {
			return false;
		}
		final AllowableFormatsCoverArtImageFormatConstraints compare = (AllowableFormatsCoverArtImageFormatConstraints) obj;
		// Two instances are equal when their format sets are equal, whatever order the sets
		// iterate in.
		return new EqualsBuilder().append(this.allowableFormats, compare.allowableFormats).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(this.allowableFormats).toHashCode();
	}

	@Override
	public boolean complies(Artwork art) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean complies(ImageInfo image, com.talvolor.bliss.music.policy.EvaluationParameters evalParams) {
		throw new UnsupportedOperationException();
	}

	public Set<ImageFormat> getAllowableFormats() {
		// Returns the stored set itself, so callers can change this object's state through it.
		return this.allowableFormats;
	}
}

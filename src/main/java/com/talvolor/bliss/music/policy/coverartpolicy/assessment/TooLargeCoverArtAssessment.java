/*
 * Records that cover art is larger than allowed. It keeps the current size through its base class,
 * plus a maximum size, the storage context and the installer. The maximum is given directly or
 * taken from CoverArtSizeConstraints.getMaximum(). Its one response asks to reduce the context's
 * current cover art for the album down to that maximum. Serialization stores the current size as
 * int width and height in a proxy, and readResolve rebuilds it as a java.awt.Dimension.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyContext;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ReduceSizeResponse;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

public class TooLargeCoverArtAssessment extends MissizedCoverArtAssessment implements Serializable {

	private final StorageStrategyContext context;
	private final Dimension2D maxSize;
	private final StorageStrategyInstaller installer;

	public TooLargeCoverArtAssessment(final String sourceDescription, final Dimension2D currentSize,
			final StorageStrategyContext context, final CoverArtSizeConstraints constraints,
			StorageStrategyInstaller installer) {
		// This delegates with constraints.getMaximum() as maxSize, so constraints must not be
		// null.
		this(sourceDescription, currentSize, context, constraints.getMaximum(), installer);
	}

	public TooLargeCoverArtAssessment(final String sourceDescription, final Dimension2D currentSize,
			final StorageStrategyContext context, final Dimension2D maxSize,
			StorageStrategyInstaller installer) {
		super(sourceDescription, currentSize);
		this.context = context;
		this.maxSize = maxSize;
		this.installer = installer;
	}

	private Object writeReplace() throws ObjectStreamException {
		// The casts drop fractions, so a current width of 640.7 comes back as 640 after a round
		// trip; maxSize keeps its own object.
		return new TooLargeCoverArtAssessmentSerialisationProxy(getSourceDescription(), (int) getDimension().getWidth(),
				(int) getDimension().getHeight(), context, maxSize, installer);
	}

	/**
	 * The width and height read in readResolve come from the superclass proxy, which is filled by
	 * super(width, height).
	 */
	private static final class TooLargeCoverArtAssessmentSerialisationProxy extends HasSizeCoverArtAssessmentSerialisationProxy {
		private final StorageStrategyContext context;
		private final Dimension2D maxSize;
		private final StorageStrategyInstaller installer;
		private final String sourceDescription;

		public TooLargeCoverArtAssessmentSerialisationProxy(final String sourceDescription, final int width, final int height,
				final StorageStrategyContext context, final Dimension2D maxSize, final StorageStrategyInstaller installer) {
			super(width, height);
			this.sourceDescription = sourceDescription;
			this.context = context;
			this.maxSize = maxSize;
			this.installer = installer;
		}

		private Object readResolve() throws ObjectStreamException {
			return new TooLargeCoverArtAssessment(sourceDescription, new Dimension(width, height), context, maxSize, installer);
		}
	}

	@Override
	public Collection<? extends Response> getResponses(final AlbumCoverArtAssessment albumCoverArtAssessment, final HttpClientConfiguration httpConfig) {
		// Album and current art are read from the context on each call, and a new list is built
		// each time.
		return Lists.newArrayList(new ReduceSizeResponse(context.getAlbum(), context.getCurrentCoverArt(), maxSize, installer));
	}

	@Override
	protected String getTargetSizeDescription() {
		//types coerced so as not to display decimal places if they are zero
		return "at most " + (int) maxSize.getWidth() + " x " + (int) maxSize.getHeight();
	}
}

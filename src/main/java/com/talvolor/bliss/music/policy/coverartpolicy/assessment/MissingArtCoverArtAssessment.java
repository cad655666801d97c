/*
 * Abstract base for assessments where cover art is absent. These assessments are never compliant,
 * report no art, and hold the installer that callers and subclass proxies read through
 * getStorageStrategyInstaller. Both getArt and getResponses throw UnsupportedOperationException.
 * Subclasses supply getDescriptiveTargetFiles, and their serialization proxies extend the nested
 * base proxy.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;

import org.apache.log4j.Logger;

public abstract class MissingArtCoverArtAssessment extends DefaultCoverArtAssessment implements CoverArtAssessmentWithInstaller {

	/**
	 * This is the shared word that subclasses put at the start of their descriptions and
	 * summaries.
	 */
	protected static final String RESULT_DESCRIPTION = "Missing";
	public static final Logger LOG = Logger.getLogger(MissingArtCoverArtAssessment.class);

	private final StorageStrategyInstaller installer;

	public MissingArtCoverArtAssessment(final StorageStrategyInstaller installer) {
		this.installer = installer;
	}

	/**
	 * The installer field is protected so that subclass proxies can pass it back to their
	 * constructors in readResolve; this class defines no readResolve itself.
	 */
	protected static class MissingArtCoverArtAssessmentSerialisationProxy implements Serializable {
		protected final StorageStrategyInstaller installer;

		public MissingArtCoverArtAssessmentSerialisationProxy(final StorageStrategyInstaller installer) {
			this.installer = installer;
		}
	}

	@Override
	public boolean isCompliant() {
		return false;
	}

	@Override
	public StorageStrategyInstaller getStorageStrategyInstaller() {
		return installer;
	}

	public boolean hasArt() {
		return false;
	}

	/**
	 * hasArt is false here, so callers must check it before asking for art, or this call throws.
	 */
	public ImageInfo getArt() {
		throw new UnsupportedOperationException(MissingFileArtCoverArtAssessment.class.getSimpleName() + " does not have art");
	}

	@Override
	public Collection<? extends Response> getResponses(final AlbumCoverArtAssessment albumCoverArtAssessment, final HttpClientConfiguration httpConfig) {
		// Responses for missing art are not produced by the assessment; calling this always
		// throws.
		throw new UnsupportedOperationException("Use MissingArtFinderStrategy");
	}

	public abstract File[] getDescriptiveTargetFiles();

	@Override
	public void accept(final AssessmentVisitor assessmentVisitor) {
		assessmentVisitor.visit(this);
	}
}

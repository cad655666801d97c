/*
 * Forms the shared base for assessments that find no cover art: never compliant, no art, and
 * holding the storage installer that a later step uses to place art. Subclasses supply the
 * description, summary and the target files shown to the user. Asking for the art or for responses
 * throws, so callers check hasArt and obtain responses through another strategy. A nested proxy
 * base carries the installer for subclasses' serialization proxies.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;

import org.apache.log4j.Logger;

public abstract class MissingArtCoverArtAssessment extends DefaultCoverArtAssessment implements
		CoverArtAssessmentWithInstaller {

	protected static final String RESULT_DESCRIPTION = "Missing";

	/**
	 * Holds only the installer; each subclass proxy extends it, adds its own fields and supplies
	 * its own readResolve.
	 */
	protected static class MissingArtCoverArtAssessmentSerialisationProxy implements Serializable {
		protected final StorageStrategyInstaller installer;

		public MissingArtCoverArtAssessmentSerialisationProxy(StorageStrategyInstaller installer) {
			this.installer = installer;
		}
	}

	public static final Logger LOG = Logger.getLogger(MissingArtCoverArtAssessment.class);

	private final StorageStrategyInstaller installer;

	public MissingArtCoverArtAssessment(StorageStrategyInstaller installer) {
		this.installer = installer;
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

	public ImageInfo getArt() {
		// Throws UnsupportedOperationException whenever it is called; callers must first check
		// hasArt, which is always false here.
		throw new UnsupportedOperationException(new StringBuilder(MissingFileArtCoverArtAssessment.class
				.getSimpleName()).append(" does not have art").toString());
	}

	@Override
	public Collection<? extends Response> getResponses(AlbumCoverArtAssessment albumCoverArtAssessment,
			HttpClientConfiguration httpConfig) {
		// Throws UnsupportedOperationException on every call, with a message naming the strategy
		// expected to produce responses instead.
		throw new UnsupportedOperationException("Use MissingArtFinderStrategy");
	}

	/**
	 * Subclasses return the file names to show the user as where the art is missing.
	 */
	public abstract File[] getDescriptiveTargetFiles();

	@Override
	public void accept(AssessmentVisitor assessmentVisitor) {
		assessmentVisitor.visit(this);
	}

}

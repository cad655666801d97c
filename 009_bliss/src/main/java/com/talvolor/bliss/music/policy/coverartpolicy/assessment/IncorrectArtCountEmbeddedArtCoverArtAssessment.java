/*
 * Records that an audio file holds a different number of embedded art pieces than the policy
 * expects, and proposes a single response that regulates the art count in that file. The three
 * constructor values are the whole state. Java serialization writes a private proxy in place of
 * the object, and the proxy rebuilds the object through the same constructor on reading. The
 * assessment never counts as compliant and holds no art image of its own.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.response.RegulateArtCountEmbeddedResponse;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.google.common.collect.Lists;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

public class IncorrectArtCountEmbeddedArtCoverArtAssessment extends DefaultCoverArtAssessment implements EmbeddedCoverArtAssessment, Serializable {

	/**
	 * Number of art pieces required; the description treats 1 as singular and every other value as
	 * plural.
	 */
	private final int expectedCount;
	private final int actualCount;
	/**
	 * File whose embedded art was counted; the description and the regulating response both use
	 * it.
	 */
	private final StorageNode storageNode;

	public IncorrectArtCountEmbeddedArtCoverArtAssessment(int expectedCount, int actualCount, StorageNode firstStorageNode) {
		this.expectedCount = expectedCount;
		this.actualCount = actualCount;
		this.storageNode = firstStorageNode;
	}

	/**
	 * Serialization hook that writes a proxy holding only the constructor arguments, so the stream
	 * never depends on this class's private layout or the superclass state.
	 */
	private Object writeReplace() throws ObjectStreamException{
		return new IncorrectArtCountEmbeddedArtCoverArtAssessmentSerialisationProxy(
				expectedCount, actualCount, storageNode);
	}

	private static final class IncorrectArtCountEmbeddedArtCoverArtAssessmentSerialisationProxy implements Serializable{

		private final int expectedCount;
		private final int actualCount;
		private final StorageNode storageNode;

		public IncorrectArtCountEmbeddedArtCoverArtAssessmentSerialisationProxy(int expectedCount,
				int actualCount, StorageNode storageNode) {
			this.expectedCount = expectedCount;
			this.actualCount = actualCount;
			this.storageNode = storageNode;
		}

		/**
		 * Deserialization hook that swaps the proxy for a freshly constructed assessment.
		 */
		private Object readResolve() throws ObjectStreamException{
			return new IncorrectArtCountEmbeddedArtCoverArtAssessment(expectedCount,actualCount,storageNode);
		}
	}

	@Override
	public String getDescription() {
		// Builds, for expectedCount 1 and actualCount 3, "Expected 1 piece of art but there were 3
		// in " followed by the library-relative path; expectedCount 2 gives "pieces".
		return new StringBuilder("Expected ").append(expectedCount)
				.append(" piece").append(expectedCount == 1 ? "" : "s")
				.append(" of art but there were ")
				.append(actualCount)
				.append(" in ")
				.append(storageNode.getLibraryRelativePath().getPath())
				.toString();
	}

	@Override
	public boolean isCompliant() {
		return false;
	}

	@Override
	public Collection<? extends Response> getResponses(
			AlbumCoverArtAssessment albumCoverArtAssessmentNeedingRegulation,
			HttpClientConfiguration httpConfig) {
		// Ignores both arguments and returns a mutable one-element list whose response acts on the
		// stored file.
		return Lists.newArrayList(new RegulateArtCountEmbeddedResponse(storageNode));
	}

	@Override
	public void accept(AssessmentVisitor assessmentVisitor) {
		assessmentVisitor.visit(this);
	}

	@Override
	public ImageInfo getArt() {
		// There is no single image to report, so this returns null; hasArt reports false to match.
		return null;
	}

	@Override
	public boolean hasArt() {
		return false;
	}

	@Override
	public String getSummary() {
		return "Embedded";
	}
}

/*
 * Flags an audio file whose tag type cannot hold embedded art. It marks itself structural, offers
 * no art, and is never compliant. Its two responses update the file's property container and ask
 * for the file to be tagged automatically with ID3v2. Serialization goes through a proxy holding
 * only the storage node, which readResolve passes back to the constructor.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.UpdatePropertyContainerResponse;
import com.talvolor.bliss.music.policy.coverartpolicy.NullImageInfo;
import com.talvolor.bliss.music.policy.tag.tagtype.RequireId3v2AutomaticallyTagResponse;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.google.common.collect.ImmutableList;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

/**
 * StructuralAssessment marks an issue caused by the file's structure rather than by the art
 * itself.
 */
public class RequiresId3v2TagForEmbeddedArtAssessment extends DefaultCoverArtAssessment implements
		EmbeddedCoverArtAssessment, StructuralAssessment, Serializable {

	private final StorageNode storageNode;

	public RequiresId3v2TagForEmbeddedArtAssessment(StorageNode storageNode) {
		this.storageNode = storageNode;
	}

	/**
	 * Writes a proxy in place of this object, so only the storage node is written.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new RequiresId3v2TagForEmbeddedArtAssessmentSerialisationProxy(storageNode);
	}

	private static final class RequiresId3v2TagForEmbeddedArtAssessmentSerialisationProxy implements
			Serializable {

		private final StorageNode storageNode;

		public RequiresId3v2TagForEmbeddedArtAssessmentSerialisationProxy(StorageNode storageNode) {
			this.storageNode = storageNode;
		}

		/**
		 * Builds a new assessment from the stored node when the stream is read.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new RequiresId3v2TagForEmbeddedArtAssessment(storageNode);
		}

	}

	@Override
	public Collection<? extends Response> getResponses(
			AlbumCoverArtAssessment albumCoverArtAssessment,
			HttpClientConfiguration httpConfig) {
		// Returns an unmodifiable two-item list, first a property-container update for this file
		// alone and then the automatic ID3v2 tag response; both arguments are ignored.
		return ImmutableList.of(new UpdatePropertyContainerResponse(ImmutableList.of(storageNode)),
				new RequireId3v2AutomaticallyTagResponse());
	}

	@Override
	public boolean isCompliant() {
		return false;
	}

	@Override
	public void accept(AssessmentVisitor assessmentVisitor) {
		assessmentVisitor.visit(this);
	}

	@Override
	public ImageInfo getArt() {
		// Gives the shared null-object image info rather than null, while hasArt reports false.
		return NullImageInfo.INSTANCE;
	}

	@Override
	public boolean hasArt() {
		return false;
	}

	@Override
	public String getDescription() {
		// A fixed message that does not name the file, unlike the other embedded assessments.
		return "Music file has an ID3v1 tag which does not support embedded art";
	}

	@Override
	public String getSummary() {
		return "Embedded";
	}

}

/*
 * Non-compliant structural assessment for a music file whose tag cannot hold embedded art. It
 * holds the file's StorageNode and has no art, returning NullImageInfo and false from hasArt. Its
 * responses first update the property container for that node and then require automatic ID3v2
 * tagging. Serialization goes through a proxy that carries only the node.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.UpdatePropertyContainerResponse;
import com.talvolor.bliss.music.policy.coverartpolicy.NullImageInfo;
import com.talvolor.bliss.music.policy.tag.tagtype.RequireId3v2AutomaticallyTagResponse;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.collect.ImmutableList;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

/**
 * Embedded covers need ID3v2.* tags only
 */
public class RequiresId3v2TagForEmbeddedArtAssessment extends DefaultCoverArtAssessment implements EmbeddedCoverArtAssessment, StructuralAssessment, Serializable {

	private final StorageNode storageNode;

	public RequiresId3v2TagForEmbeddedArtAssessment(final StorageNode storageNode) {
		this.storageNode = storageNode;
	}

	/**
	 * The proxy is written in place of this object, and its readResolve builds a fresh assessment
	 * from the stored node.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new RequiresId3v2TagForEmbeddedArtAssessmentSerialisationProxy(storageNode);
	}

	private static final class RequiresId3v2TagForEmbeddedArtAssessmentSerialisationProxy implements Serializable {
		private final StorageNode storageNode;

		public RequiresId3v2TagForEmbeddedArtAssessmentSerialisationProxy(final StorageNode storageNode) {
			this.storageNode = storageNode;
		}

		private Object readResolve() throws ObjectStreamException {
			return new RequiresId3v2TagForEmbeddedArtAssessment(storageNode);
		}
	}

	@Override
	public Collection<? extends Response> getResponses(final AlbumCoverArtAssessment albumCoverArtAssessment, final HttpClientConfiguration httpConfig) {
		// The list keeps this order: the node update comes first, then the ID3v2 tagging response.
		// ImmutableList.of rejects null elements, so a null storageNode throws here.
		return ImmutableList.of(new UpdatePropertyContainerResponse(ImmutableList.of(storageNode)), new RequireId3v2AutomaticallyTagResponse());
	}

	@Override
	public boolean isCompliant() {
		return false;
	}

	@Override
	public void accept(final AssessmentVisitor assessmentVisitor) {
		assessmentVisitor.visit(this);
	}

	@Override
	public ImageInfo getArt() {
		// This returns the shared null object rather than null, which matches hasArt being false.
		return NullImageInfo.INSTANCE;
	}

	@Override
	public boolean hasArt() {
		return false;
	}

	@Override
	public String getDescription() {
		// This is fixed text that does not name the file; the node appears only in the responses.
		return "Music file has an ID3v1 tag which does not support embedded art";
	}

	@Override
	public String getSummary() {
		return "Embedded";
	}
}

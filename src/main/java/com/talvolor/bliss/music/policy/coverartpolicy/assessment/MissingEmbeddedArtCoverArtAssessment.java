/*
 * Missing-art assessment for art that should be embedded in a single stored music file, which is
 * identified by its StorageNode. The description, the summary and the descriptive target file are
 * all derived from the node's library-relative path. Serialization uses a proxy that extends the
 * base proxy and carries the installer and the node.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.platform.storage.StorageNode;

import java.io.File;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.commons.io.FilenameUtils;

public class MissingEmbeddedArtCoverArtAssessment extends MissingArtCoverArtAssessment implements EmbeddedCoverArtAssessment, Serializable {

	/**
	 * This field is assigned only in the constructor.
	 */
	private StorageNode storageNode;

	public MissingEmbeddedArtCoverArtAssessment(final StorageStrategyInstaller installer, final StorageNode storageNode) {
		super(installer);
		this.storageNode = storageNode;
	}

	/**
	 * The installer is read through the getter because the base class keeps its field private.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new MissingEmbeddedArtCoverArtAssessmentSerialisationProxy(getStorageStrategyInstaller(), storageNode);
	}

	private static final class MissingEmbeddedArtCoverArtAssessmentSerialisationProxy extends MissingArtCoverArtAssessmentSerialisationProxy {
		private final StorageNode storageNode;

		public MissingEmbeddedArtCoverArtAssessmentSerialisationProxy(final StorageStrategyInstaller installer, final StorageNode storageNode) {
			super(installer);
			this.storageNode = storageNode;
		}

		private Object readResolve() throws ObjectStreamException {
			return new MissingEmbeddedArtCoverArtAssessment(installer, storageNode);
		}
	}

	@Override
	public String getDescription() {
		// For example, the path "Artist/Album/01.mp3" gives "Missing embedded art from
		// Artist/Album/01.mp3".
		return RESULT_DESCRIPTION + " embedded art from " + storageNode.getLibraryRelativePath().getPath();
	}

	@Override
	public String getSummary() {
		return RESULT_DESCRIPTION + " embedded art";
	}

	@Override
	public File[] getDescriptiveTargetFiles() {
		// FilenameUtils.getName drops the directory part, so "Artist/Album/01.mp3" gives one File
		// named "01.mp3".
		return new File[]{new File(FilenameUtils.getName(storageNode.getLibraryRelativePath().getPath()))};
	}
}

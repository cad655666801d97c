/*
 * Marks one audio file as having no embedded art. The description, summary and descriptive target
 * all come from the file's library-relative path. Serialization writes a proxy holding the
 * installer from the base class and the storage node, and the proxy rebuilds the assessment
 * through the constructor.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.platform.storage.StorageNode;

import java.io.File;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.commons.io.FilenameUtils;

public class MissingEmbeddedArtCoverArtAssessment extends MissingArtCoverArtAssessment implements
		EmbeddedCoverArtAssessment, Serializable {

	private StorageNode storageNode;

	public MissingEmbeddedArtCoverArtAssessment(StorageStrategyInstaller installer, StorageNode storageNode) {
		super(installer);
		this.storageNode = storageNode;
	}

	/**
	 * The installer comes from the base class getter because the base field is private.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new MissingEmbeddedArtCoverArtAssessmentSerialisationProxy(getStorageStrategyInstaller(), storageNode);
	}

	private static final class MissingEmbeddedArtCoverArtAssessmentSerialisationProxy extends
			MissingArtCoverArtAssessment.MissingArtCoverArtAssessmentSerialisationProxy {

		private final StorageNode storageNode;

		public MissingEmbeddedArtCoverArtAssessmentSerialisationProxy(StorageStrategyInstaller installer,
				StorageNode storageNode) {
			super(installer);
			this.storageNode = storageNode;
		}

		/**
		 * Uses the installer field inherited from the base proxy together with this proxy's own
		 * node.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new MissingEmbeddedArtCoverArtAssessment(installer, storageNode);
		}

	}

	@Override
	public String getDescription() {
		// Appends the library-relative path to a fixed prefix.
		return new StringBuilder("Missing embedded art from ").append(storageNode.getLibraryRelativePath().getPath())
				.toString();
	}

	@Override
	public String getSummary() {
		return "Missing embedded art";
	}

	@Override
	public File[] getDescriptiveTargetFiles() {
		// Keeps only the last path segment, so Artist/Album/01.mp3 yields a one-element array
		// holding File("01.mp3") with no parent directory.
		return new File[] { new File(FilenameUtils.getName(storageNode.getLibraryRelativePath().getPath())) };
	}

}

/*
 * Compliant outcome in which no artwork file was written, because the given parent directories
 * hold tracks from different albums. It reports no art by returning NullImageInfo, returns an
 * empty set of target files, and names each directory by its library-relative path in the
 * description. Serialization goes through a proxy that holds the directory set.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.music.policy.coverartpolicy.NullImageInfo;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

public class NoFileButCompliantCoverArtAssessment extends CompliantAggregatedCoverArtAssessment implements FileCoverArtAssessment, Serializable {

	/**
	 * The set is stored as given, and the description lists the directories in the set's iteration
	 * order.
	 */
	private final Set<StorageNode> parentDirs;

	/**
	 * Compliant, but no artwork file saved because the parent directories hold tracks from different albums.
	 *
	 * @param parentDirs directories whose tracks are from different albums
	 */
	public NoFileButCompliantCoverArtAssessment(final Set<StorageNode> parentDirs) {
		this.parentDirs = parentDirs;
	}

	/**
	 * Java serialization stores this proxy in place of the assessment, and its readResolve
	 * rebuilds the assessment through the constructor.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new NoFileButCompliantCoverArtAssessmentSerialisationProxy(parentDirs);
	}

	private static final class NoFileButCompliantCoverArtAssessmentSerialisationProxy implements Serializable {
		private final Set<StorageNode> parentDirs;

		public NoFileButCompliantCoverArtAssessmentSerialisationProxy(final Set<StorageNode> parentDirs) {
			this.parentDirs = parentDirs;
		}

		private Object readResolve() throws ObjectStreamException {
			return new NoFileButCompliantCoverArtAssessment(parentDirs);
		}
	}

	@Override
	public void accept(final AssessmentVisitor assessmentVisitor) {
		assessmentVisitor.visit(this);
	}

	@Override
	public ImageInfo getArt() {
		// This returns the shared NullImageInfo rather than null, so callers always get an object;
		// hasArt stays false.
		return NullImageInfo.INSTANCE;
	}

	@Override
	public File[] getTargetFiles() {
		// This is an empty array, not null, since no file is to be written.
		return new File[0];
	}

	@Override
	public boolean hasArt() {
		return false;
	}

	@Override
	public String getDescription() {
		// For example, directories "A" and "B" give "Artwork file not saved - other tracks in A,B
		// are from different albums."
		return "Artwork file not saved - other tracks in " +
				   Joiner.on(",").join(Iterables.transform(parentDirs, new Function<StorageNode, String>() {
					   @Override
					   public String apply(final StorageNode from) {
						   return from.getLibraryRelativePath().getPath();
					   }
				   })) + " are from different albums.";
	}

	@Override
	public String getSummary() {
		return "File";
	}
}

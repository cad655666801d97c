/*
 * Marks cover-art image files that should exist but are missing, holding the base paths without an
 * extension. Every string and descriptive file it produces adds ".jpg" to those paths. The
 * description uses absolute paths and the summary and descriptive files use bare names.
 * Serialization goes through a proxy that keeps the installer and the target collection.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

public class MissingFileArtCoverArtAssessment extends MissingArtCoverArtAssessment implements FileCoverArtAssessment,
		Serializable {

	/**
	 * Paths of the expected image files, stored without the .jpg extension that the output methods
	 * add.
	 */
	private final Collection<File> targetFiles;

	public MissingFileArtCoverArtAssessment(StorageStrategyInstaller installer, File... targetFiles) {
		// Arrays.asList wraps the varargs array, so the collection is fixed-size and shares
		// storage with that array.
		this(installer, Arrays.asList(targetFiles));
	}

	public MissingFileArtCoverArtAssessment(StorageStrategyInstaller installer, Collection<File> targetFiles) {
		super(installer);
		this.targetFiles = targetFiles;
	}

	private Object writeReplace() throws ObjectStreamException {
		return new MissingFileArtCoverArtAssessmentSerialisationProxy(getStorageStrategyInstaller(), targetFiles);
	}

	private static final class MissingFileArtCoverArtAssessmentSerialisationProxy extends
			MissingArtCoverArtAssessment.MissingArtCoverArtAssessmentSerialisationProxy {

		private final Collection<File> targetFiles;

		public MissingFileArtCoverArtAssessmentSerialisationProxy(StorageStrategyInstaller storageStrategyInstaller,
				Collection<File> targetFiles) {
			super(storageStrategyInstaller);
			this.targetFiles = targetFiles;
		}

		private Object readResolve() throws ObjectStreamException {
			return new MissingFileArtCoverArtAssessment(installer, targetFiles);
		}

	}

	@Override
	public File[] getTargetFiles() {
		// Copies the targets into a new array sized to the collection; the .jpg extension is not
		// added here.
		return targetFiles.toArray(new File[targetFiles.size()]);
	}

	@Override
	public String getDescription() {
		// Collections2.transform returns a lazy view, so each absolute path gets ".jpg" only as
		// the view is read.
		Collection<String> paths = Collections2.transform(targetFiles, new Function<File, String>() {
			@Override
			public String apply(File file) {
				return new StringBuilder(file.getAbsolutePath()).append(".jpg").toString();
			}
		});
		String fileList = Joiner.on(",").skipNulls().join(paths);
		// Chooses the wording by count: none gives "File is missing", /a/cover gives "Missing
		// /a/cover.jpg", and two files give "/a/cover.jpg,/b/folder.jpg are missing".
		switch (paths.size()) {
		case 0:
			return "File is missing";
		case 1:
			return new StringBuilder("Missing ").append(fileList).toString();
		default:
			return new StringBuilder(fileList).append(" are missing").toString();
		}
	}

	@Override
	public String getSummary() {
		// Joins bare file names with ", ", so targets /a/cover and /b/folder give "Missing
		// cover.jpg, folder.jpg", and no targets give just "Missing ".
		return new StringBuilder("Missing ").append(Joiner.on(", ").join(Iterables.transform(targetFiles, new Function<File, String>() {
			@Override
			public String apply(File input) {
				return new StringBuilder(input.getName()).append(".jpg").toString();
			}
		}))).toString();
	}

	@Override
	public File[] getDescriptiveTargetFiles() {
		// Makes a relative File from each name plus .jpg, dropping the directory, and copies the
		// lazy view into an array.
		return Iterables.toArray(Collections2.transform(targetFiles, new Function<File, File>() {
			@Override
			public File apply(File file) {
				return new File(new StringBuilder(file.getName()).append(".jpg").toString());
			}
		}), File.class);
	}

}

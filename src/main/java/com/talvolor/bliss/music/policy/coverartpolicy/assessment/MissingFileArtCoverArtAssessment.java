/*
 * Missing-art assessment for one or more artwork files that should exist. getTargetFiles returns
 * the files as they were stored. The description, the summary and the descriptive files instead
 * add ".jpg" to each file, using the absolute path in the description and the bare name elsewhere.
 * Serialization uses a proxy that extends the base proxy and carries the installer and the
 * collection.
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

public class MissingFileArtCoverArtAssessment extends MissingArtCoverArtAssessment implements FileCoverArtAssessment, Serializable {

	private final Collection<File> targetFiles;

	public MissingFileArtCoverArtAssessment(final StorageStrategyInstaller installer, final File... targetFiles) {
		// Arrays.asList wraps the passed array in a fixed-size list, so later writes to that array
		// show through in this assessment.
		this(installer, Arrays.asList(targetFiles));
	}

	public MissingFileArtCoverArtAssessment(final StorageStrategyInstaller installer, final Collection<File> targetFiles) {
		super(installer);
		// The collection is stored as given, with no copy made.
		this.targetFiles = targetFiles;
	}

	private Object writeReplace() throws ObjectStreamException {
		return new MissingFileArtCoverArtAssessmentSerialisationProxy(getStorageStrategyInstaller(), targetFiles);
	}

	private static final class MissingFileArtCoverArtAssessmentSerialisationProxy extends MissingArtCoverArtAssessmentSerialisationProxy {
		private final Collection<File> targetFiles;

		public MissingFileArtCoverArtAssessmentSerialisationProxy(final StorageStrategyInstaller storageStrategyInstaller, final Collection<File> targetFiles) {
			super(storageStrategyInstaller);
			this.targetFiles = targetFiles;
		}

		private Object readResolve() throws ObjectStreamException {
			return new MissingFileArtCoverArtAssessment(installer, targetFiles);
		}
	}

	@Override
	public File[] getTargetFiles() {
		// Each call returns a new array.
		return targetFiles.toArray(new File[targetFiles.size()]);
	}

	@Override
	public String getDescription() {
		// Collections2.transform makes a lazy view, so the function runs again each time the view
		// is iterated, here once for the join.
		final Collection<String> paths = Collections2.transform(targetFiles, new Function<File, String>() {
			@Override
			public String apply(final File file) {
				return file.getAbsolutePath() + ".jpg";
			}
		});
		final String fileList = Joiner.on(",").skipNulls().join(paths);

		// Zero files gives "File is missing". One file "/m/a/cover" gives "Missing
		// /m/a/cover.jpg". Two files "/m/a/cover" and "/m/b/cover" give
		// "/m/a/cover.jpg,/m/b/cover.jpg are missing".
		switch (paths.size()) {
			case 0:
				return "File is missing";
			case 1:
				return RESULT_DESCRIPTION + " " + fileList;
			default:
				return fileList + " are missing";
		}
	}

	@Override
	public String getSummary() {
		// This uses only file names, joined with ", ": for example "Missing cover.jpg,
		// folder.jpg".
		return RESULT_DESCRIPTION + " " + Joiner.on(", ").join(Iterables.transform(targetFiles, new Function<File, String>() {
			@Override
			public String apply(final File input) {
				return input.getName() + ".jpg";
			}
		}));
	}

	/**
	 * Directories are dropped, so "/m/a/cover" becomes the File "cover.jpg".
	 */
	@Override
	public File[] getDescriptiveTargetFiles() {
		//just the file
		return Iterables.toArray(Collections2.transform(targetFiles, new Function<File, File>() {
			@Override
			public File apply(final File file) {
				return new File(file.getName() + ".jpg");
			}
		}), File.class);
	}
}

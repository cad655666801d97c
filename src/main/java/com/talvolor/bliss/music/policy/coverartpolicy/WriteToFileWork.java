/*
 * Copies cover art from a CoverArtLocation into one fixed target file and reports the outcome to a
 * CoverArtStorageStrategyResults. If the source already is the target, success is reported and
 * nothing else happens. Otherwise run opens the source, runs the pre-work hook for the target,
 * copies over any existing file, and deletes other image files in the same directory that share
 * the target's base name. It then reports success. An IOException at any of these steps is logged
 * and reported as a failure that carries the target file. The source stream is closed on every
 * path.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.log4j.Logger;

public class WriteToFileWork implements FileWriteWork {

	private static final Logger LOG = Logger.getLogger(WriteToFileWork.class);

	/**
	 * Destination fixed per instance; its parent directory is the one searched for same-named
	 * images to delete.
	 */
	private final File fileToWriteTo;

	private final CoverArtPreWork preWork;

	public WriteToFileWork(final File fileToWriteTo) {
		// With no pre-work given, NoopWork.INSTANCE is used.
		this(fileToWriteTo, CoverArtPreWork.NoopWork.INSTANCE);
	}

	public WriteToFileWork(final File fileToWriteTo,
			final CoverArtPreWork preWork) {
		this.fileToWriteTo = fileToWriteTo;
		this.preWork = preWork;
	}

	@Override
	public void run(final CoverArtLocation url,
			final CoverArtStorageStrategyResults logger) {
		// Identical URIs mean the art is already in place: success is reported without reading,
		// writing or deleting any sibling files.
		if (url.getIdentifier().equals(fileToWriteTo.toURI())) {
			logger.successfullyComplied(fileToWriteTo.toURI());
			return;
		}

		InputStream input = null;
		try {
			input = url.getInput();
			// Runs only after the input has opened, so a source that cannot be read skips the
			// pre-work and goes to the failure branch.
			preWork.preWriteToCoverArtLocation(CoverArtLocations
					.createQuietly(fileToWriteTo));
			downloadToFile(input, fileToWriteTo);
			// Siblings are deleted only after the copy succeeds, so a failed download leaves the
			// older variants in place.
			removeExtantFiles(fileToWriteTo);
			logger.successfullyComplied(fileToWriteTo.toURI());
			LOG.debug("Successfully installed art from "
					+ url.getIdentifier() + " to "
					+ fileToWriteTo.getAbsolutePath());
		} catch (final IOException e) {
			LOG.warn(
					"Couldn't write " + url.toString() + " to "
							+ fileToWriteTo.getAbsolutePath(), e);
			logger.failedToComply(new CoverArtStorageStrategyResults.CouldntWriteToFileCoverArtDownloadFailure(
					fileToWriteTo, e));
		} finally {
			if (null != input) {
				// downloadToFile also closes the stream; this second, quiet close covers failures
				// that occur before it is reached.
				IOUtils.closeQuietly(input);
			}
		}

	}

	/**
	 * Fairly aggressively remove extant files with the same filename (extension
	 * agnostic)
	 * 
	 * e.g. If someone's installing track01.jpg
	 * 
	 * then
	 * /path/to/album/track01.gif
	 * /path/to/album/track01.png
	 * 
	 * will be deleted.
	 * 
	 * @param exclusiveFile
	 *            (full path of the file we're trying to write to)
	 */
	private void removeExtantFiles(final File exclusiveFile) {
		// For cover.jpg the prefix is "cover" and the extension is "jpg". Matching is by whole
		// base name, so cover.png is removed but cover2.png is kept.
		final String prefix = FilenameUtils.removeExtension(exclusiveFile
				.getName());
		// The extension only serves to drop the target's own type from the suffix list: writing
		// cover.jpg deletes cover.jpeg or cover.PNG but keeps cover.JPG, the name that was just
		// written.
		final String extension = FilenameUtils
				.getExtension(exclusiveFile.getName());

		// Both filters must pass, and FalseFileFilter as the directory filter keeps the search in
		// the parent directory without going into subdirectories.
		@SuppressWarnings("unchecked")
		final Collection<File> filesToDelete = FileUtils
				.listFiles(exclusiveFile.getParentFile(), FileFilterUtils
						.andFileFilter(
								new AbstractFileFilter() {
									@Override
									public boolean accept(final File dir, final String name) {
										return prefix.equals(FilenameUtils.removeExtension(name));
									}
								},
								new SuffixFileFilter(
										getLowerCaseExclusiveSuffixes(extension),
										IOCase.INSENSITIVE)),
						FalseFileFilter.INSTANCE);

		// A failed delete is only logged, so the remaining files are still tried and the install
		// is still reported as successful.
		final Closure forceDelete = new Closure() {
			@Override
			public void execute(final Object object) {
				final File toDel = (File) object;
				try {
					FileUtils.forceDelete(toDel);
				} catch (final IOException e) {
					LOG.warn("Couldn't delete "
							+ toDel.getAbsolutePath()
							+ " - it may be erroneously reported as cover art later");
				}
			}
		};
		CollectionUtils.forAllDo(filesToDelete, forceDelete );
	}

    /**
     * Returns the six known image extensions minus the target's own, compared case-insensitively;
     * a target extension not in the set, such as none at all, leaves all six in place. The HashSet
     * order does not affect suffix matching.
     */
    private String[] getLowerCaseExclusiveSuffixes(final String extension) {
        return Iterables
                .toArray(Sets.filter(Sets.newHashSet("jpg", "jpeg", "bmp", "gif", "png", "tiff"),
                        new Predicate<String>() {
                            @Override
                            public boolean apply(final String candidate) {
                                return !candidate.equalsIgnoreCase(extension);
                            }

                        }), String.class);
    }

	private void downloadToFile(final InputStream stream, final File actualImageFilename)
            throws IOException {
		try {
			actualImageFilename.mkdirs();
			// REPLACE_EXISTING overwrites an existing target instead of failing; the finally block
			// closes the stream whether or not the copy succeeds.
			Files.copy(stream, actualImageFilename.toPath(),StandardCopyOption.REPLACE_EXISTING);
		} finally {
			stream.close();
		}
	}

}

/*
 * Saves cover art as a single file in one fixed directory, named from the album's artists and
 * title. It applies only the generic no-constraints assessor and does not back up existing files.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

class OneDirectoryFilesNamedByAlbumSaveStrategy extends FileSaveStrategy {
	private final File directory;

	public OneDirectoryFilesNamedByAlbumSaveStrategy(Album album, File directory,
			Function<StorageStrategyInstaller, StorageStrategyInstaller> ssiFunc) {
		// The album argument is not used by the constructor; the target name is computed per call
		// from the album passed to calculateAmbiguousTargetFiles.
		super(ImmutableList.of(NoConstraintsCoverArtConstraintsAssessor.GENERIC_CONSTRAINTS), false, ssiFunc);

		// A missing path also fails isDirectory, so the directory must already exist when the
		// strategy is built.
		if (!directory.isDirectory()) {
			throw new IllegalStateException(directory.getAbsolutePath() + " is not a directory");
		}
		this.directory = directory;

	}

	@Override
	protected Set<File> calculateAmbiguousTargetFiles(Album album, Platform platform) {
		final Set<File> files = new HashSet<File>();

		Iterable<? extends Artist> deduceArtist = album.getArtists();
		// The name is "<artists> - <album name>", or "none - <album name>" when there are no
		// artists. For example, artist "X" and album "Y" give "X - Y", with no file extension
		// added.
		files.add(new File(directory, (!Iterables.isEmpty(deduceArtist) ? Artists.artistIterableName(deduceArtist) : "none") + " - "
				+ album.getName()));

		return files;
	}
}

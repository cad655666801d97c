/*
 * Saves cover art at one fixed relative path beneath every music library root that holds the
 * album's tracks. For example, roots /m1 and /m2 with path covers/folder.jpg target two files.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.util.PathFunctions;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Save as an absolute file name in every music library relating to this album.
 */
public class MusicLibraryAbsoluteFileSaveStrategy extends FileSaveStrategy {
	private static final Logger LOG = Logger.getLogger(MusicLibraryAbsoluteFileSaveStrategy.class);

	private final Path pathToFile;

	public MusicLibraryAbsoluteFileSaveStrategy(Path pathToFile, Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints,
			boolean backupExisting, Function<StorageStrategyInstaller, StorageStrategyInstaller> ssiFunc) {
		super(constraints, backupExisting, ssiFunc);

		// One leading "/" is stripped so the path is treated as relative and can be placed beneath
		// each library root. For example, "/covers/folder.jpg" becomes "covers/folder.jpg".
		this.pathToFile = pathToFile.toString().startsWith("/") ? Paths.get(pathToFile.toString().substring(1)) : pathToFile;
	}

	@Override
	protected Set<File> calculateAmbiguousTargetFiles(Album album, Platform platform) {
		// For each music library directory, resolve the relative path
		Iterable<Path> targetPaths = Iterables.transform(Albums.getMusicLibraryRoots(album), PathFunctions.child(pathToFile));

		Iterable<File> targetFiles = Iterables.transform(targetPaths, PathFunctions.TO_FILE);

		// The set removes duplicate targets when roots coincide, and it is empty if the album has
		// no library roots.
		return Sets.newHashSet(targetFiles);
	}

}

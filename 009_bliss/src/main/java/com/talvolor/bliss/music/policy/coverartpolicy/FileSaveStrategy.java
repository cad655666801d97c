/*
 * Finds the on-disk cover art files for an album, checks them against the constraints and builds
 * the installer that writes new art. A subclass supplies target names through
 * calculateAmbiguousTargetFiles, and these names may lack an extension. getFullFilenameIfExists
 * resolves each name by matching it as a prefix in its parent directory. assess,
 * getLocationForSavedCoverArt and getInstaller each recompute the target set rather than caching
 * it, so each call reflects the disk as it is at that moment.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CompliantFileCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.FailedSizeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.MissingFileArtCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.NoFileButCompliantCoverArtAssessment;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableFrontCoverArtwork;
import com.talvolor.util.FileFunctions;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.log4j.Logger;

public abstract class FileSaveStrategy extends DownloadingCoverArtSaveStrategy {

	/**
	 * Package-private and static, so every subclass and every instance logs through this one
	 * logger.
	 */
	final static Logger LOG = Logger.getLogger( FileSaveStrategy.class );

	/**
	 * Used in two ways: whole, for the assessment array in assessAgainstConstraints, and unwrapped
	 * to plain constraints through CONSTRAINTS_UNTYPED, for the yes/no filter in
	 * compliantExtantFiles.
	 */
	private final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints;
	/**
	 * Decides which installer getInstaller builds: one that backs up existing files, or a plain
	 * file installer.
	 */
	private final boolean backupExisting;

	public FileSaveStrategy( final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints,
	                         final boolean backupExisting ) {
		this.constraints = constraints;
		this.backupExisting = backupExisting;
	}

	@Override
	public CoverArtLocation getLocationForSavedCoverArt( final Album album ) {
		// Falls back in three steps: existing files that pass the constraint check, then any
		// existing file, then the bare target names. For example, if the target is "dir/folder"
		// and "folder.jpg" exists but fails the check, the result is folder.jpg. If nothing
		// exists, the result is "dir/folder" itself, with no extension.
		Collection<File> targetFiles = getCompliantExtantFiles( album );

		if ( targetFiles.isEmpty() ) {
			targetFiles = getPossiblyCompliantExtantFiles( album );
			if ( targetFiles.isEmpty() ) {
				targetFiles = calculateAmbiguousTargetFiles( album );
			}
		}

		// Null only when the subclass returns no targets at all, because the last fallback returns
		// the raw target set.
		if ( targetFiles.isEmpty() ) {
			return null;
		} else {
			// Only the first element in iteration order is used. These are hash-based or filtered
			// collections, so with several candidates the choice is not defined.
			return CoverArtLocations.createQuietly( targetFiles.iterator().next() );
		}
	}

	protected boolean isFileAlreadySaved( final File file ) {
		return file.exists();
	}

	@Override
	public StorageStrategyInstaller getInstaller( final Album album ) {
		// Both installers get the unresolved names, and the installer picks the extension when it
		// writes. Only one of the two branches runs, so the target set is computed once here.
		return backupExisting ? new BackupCreatingFileStorageStrategyInstaller( calculateAmbiguousTargetFiles( album ) )
				: new FileStorageStrategyInstaller( calculateAmbiguousTargetFiles( album ) );
	}

	/**
	 * Doesn't have to be a rigorous list, simply a list that will be resolved more rigorously/strictly using {@see #getFullFilenameIfExists}
	 *
	 * @param album
	 * @return
	 */
	protected abstract Set<File> calculateAmbiguousTargetFiles( final Album album );

	@Override
	public CoverArtAssessment assess( final Album album ) {
		// No targets means there is nothing to store to a file. The assessment then carries the
		// album's directories, taken from the keys of the directory-to-track map.
		if ( calculateAmbiguousTargetFiles( album ).isEmpty() ) {
			return new NoFileButCompliantCoverArtAssessment( ModelUtils.getDirectoryToTrackMap( album ).keySet() );
		} else {
			final Set<File> missingFiles = Sets.newHashSet();
			final Collection<File> extantFiles = new HashSet<File>();
			for ( final File file : calculateAmbiguousTargetFiles( album ) ) {
				final File fullFilenameIfExists = getFullFilenameIfExists( file );
				if ( fullFilenameIfExists != null ) {
					extantFiles.add( fullFilenameIfExists );
				} else {
					missingFiles.add( file );
				}
			}

			// Every target must resolve for the compliant branch; a single missing one is enough
			// to ask for the installer to create it.
			if ( !missingFiles.isEmpty() ) {
				return new MissingFileArtCoverArtAssessment( getInstaller( album ), missingFiles );
			} else {
				// Every target resolved above and the set is not empty, so
				// getLocationForSavedCoverArt finds at least one existing file here and does not
				// return null.
				final CoverArtLocation locationForSavedCoverArt = getLocationForSavedCoverArt( album );
				return new CompliantFileCoverArtAssessment( locationForSavedCoverArt, assessAgainstConstraints( locationForSavedCoverArt, album ) );
			}
		}
	}

	/**
	 * A file that cannot be opened gives one FailedSize assessment, so unreadable art is reported
	 * as not conforming instead of failing assess.
	 */
	private CoverArtAssessment[] assessAgainstConstraints( final CoverArtLocation locationForSavedCoverArt, final Album album ) {
		try {
			return CoverArtUtils.assessAgainstConstraints( ImmutableFrontCoverArtwork.fromCoverArtLocation( locationForSavedCoverArt ), getInstaller( album ),
					createContext( album ), constraints );
		} catch ( final IOException e ) {
			LOG.warn(
					"Couldn't open image file '" + locationForSavedCoverArt.getIdentifier().getPath()
							+ "' to inspect whether it conforms to constraints. Will state that it does not conform",
					e );
			return new CoverArtAssessment[] { new FailedSizeCoverArtAssessment( locationForSavedCoverArt ) };
		}
	}

	/**
	 * NB : doesn't do any size changing
	 *
	 * @param album
	 * @return
	 */
	protected Collection<File> getCompliantExtantFiles( final Album album ) {

		final Collection<File> extantFiles = getPossiblyCompliantExtantFiles( album );
		if ( LOG.isDebugEnabled() ) {
			LOG.debug( "Existing, possibly uncompliant cover art files for " + album.getName() + ": " + extantFiles );
		}

		// The result is a Guava filtered view, not a copy. The predicate, which reads the image,
		// runs again on each isEmpty or iteration, and getLocationForSavedCoverArt does both.
		return compliantExtantFiles( extantFiles );
	}

	private Collection<File> compliantExtantFiles( final Collection<File> extantFiles ) {
		return Collections2.filter( extantFiles, new Predicate<File>() {
			@Override
			public boolean apply( final File file ) {
				try {
					// The constraints are copied and turned into an array again for each file
					// checked, so a change to the constraints iterable shows up on the next check.
					return com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.imageConformsToConstraints( ImmutableFrontCoverArtwork.fromCoverArtLocation( CoverArtLocations.createQuietly( file ) ),
							(CoverArtConstraints[])Iterables.toArray( Iterables.transform( ImmutableList.copyOf( constraints ),
							CoverArtConstraintsAssessorFunctions.CONSTRAINTS_UNTYPED ), CoverArtConstraints.class ) );
				} catch ( final IOException e ) {
					LOG.warn(
							"Couldn't open image file '" + file.getAbsolutePath()
									+ "' to inspect whether it conforms to constraints. Will state that it does not conform",
							e );
					// An image that cannot be read is left out, which makes the caller fall back
					// to the possibly-compliant files.
					return false;
				}
			}
		} );
	}

	/**
	 * NB : doesn't do any size changing
	 *
	 * @param album
	 * @return
	 */
	protected Collection<File> getPossiblyCompliantExtantFiles( final Album album ) {
		// Targets that do not resolve are dropped. Targets that resolve to the same file collapse
		// into one entry, because the result is a HashSet.
		final Set<File> targetFiles = calculateAmbiguousTargetFiles( album );

		if ( LOG.isDebugEnabled() ) {
			LOG.debug( "Target files for " + album.getName() + ": " + targetFiles );
		}
		final Collection<File> extantFiles = new HashSet<File>();
		for ( final File file : targetFiles ) {
			final File fullFilenameIfExists = getFullFilenameIfExists( file );
			if ( fullFilenameIfExists != null ) {
				extantFiles.add( fullFilenameIfExists );
			}
		}
		return extantFiles;
	}

	/**
	 * @param file
	 * @return null if the file doesn't really exist, its full filename otherwise worse case scenario is that there are more than one or no files with the same
	 *         prefix
	 */
	protected File getFullFilenameIfExists( final File file ) {
		final Collection<File> filesWithSamePrefix = candidateImageFiles( file );
		// Zero matches gives null and one gives that file. With several, for example "cover.jpg"
		// and "cover.png", a warning is logged and the first in the order of candidateImageFiles
		// is returned, which is not defined.
		switch ( filesWithSamePrefix.size() ) {
			case 0:
				return null;
			case 1:
				return filesWithSamePrefix.iterator().next();
			default:
				LOG.warn( "More than one candidate image file: " + filesWithSamePrefix + ". Will return first" );
				return filesWithSamePrefix.iterator().next();
		}
	}

	protected Collection<File> candidateImageFiles( final File file ) {
		// The target must have a parent path. A parent that is not a directory gives an empty
		// result, which means the file is not there.
		final File parentDir = file.getParentFile();

		if ( !parentDir.isDirectory() ) {
			return Collections.emptyList();
		}
		if ( LOG.isDebugEnabled() ) {
			LOG.debug( "Contents of parentDir: " + FileUtils.listFiles( parentDir, TrueFileFilter.INSTANCE, FalseFileFilter.INSTANCE ) );
		}

		// A name that already has an extension is the only candidate, provided it exists. No
		// directory match is made for it.
		if ( FilenameUtils.getExtension( file.getName() ).length() > 0 ) {
			return file.exists() ? ImmutableList.of( file ) : ImmutableList.<File>of();
		}
		// Lists only the top level, because FalseFileFilter stops the listing from going into
		// subdirectories. It matches "name." without regard to case, so the target "cover" matches
		// "Cover.JPG" and "cover.png".
		final Collection<File> filesWithSamePrefix =
				FileUtils.listFiles( parentDir,
						new PrefixFileFilter( file.getName() + FilenameUtils.EXTENSION_SEPARATOR_STR, IOCase.INSENSITIVE ),
						FalseFileFilter.INSTANCE );
		// Rebuilds each match from the target's own path plus the match's extension, as
		// FileFunctions.EXTENSION gives it, and keeps only paths that exist. On a case-sensitive
		// file system, "Cover.JPG" becomes "cover.JPG", which does not exist, so it is dropped.
		// The result is a lazy view, checked again on each use.
		return Collections2.filter(
				Collections2.transform( Collections2.transform( filesWithSamePrefix, FileFunctions.EXTENSION ), new Function<String, File>() {
					@Override
					public File apply( final String extension ) {
						return new File( file.getPath() + '.' + extension );
					}
				} ),
				new Predicate<File>() {
					@Override
					public boolean apply( final File file ) {
						return file.exists();
					}
				} );
	}

}

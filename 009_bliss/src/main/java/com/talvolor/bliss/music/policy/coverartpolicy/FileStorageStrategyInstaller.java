/*
 * Writes a cover image to each target file and picks each file's extension from the source image's
 * format. install runs one FileWriteWork per target in iteration order. When the format is
 * unsupported or cannot be read, the work reports a failure to the results object instead of
 * throwing. Subclasses can change the pre-work through getPreWork, or the write through
 * createWriteToFileWork. Serialization goes through a proxy that holds only the target collection.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.util.ImageFormat;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class FileStorageStrategyInstaller implements StorageStrategyInstaller, Serializable {

	private static final Logger LOG = Logger.getLogger( FileStorageStrategyInstaller.class );

	/**
	 * Target names that may lack an extension. The field is protected so subclasses can read it.
	 */
	protected final Collection<File> targetFiles;

	public FileStorageStrategyInstaller( final Collection<File> targetFiles ) {
		this.targetFiles = targetFiles;
	}

	@Override
	public String toString() {
		return new ToStringBuilder( this ).append( "targetFiles", targetFiles ).toString();
	}

	/**
	 * Swaps in a proxy for serialization. The proxy's readResolve builds a new installer from the
	 * stored targets.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return FileStorageStrategyInstallerSerialisationProxy.create().targetFiles( targetFiles );
	}

	@Override
	public void install( final CoverArtLocation coverArtLocation, final CoverArtStorageStrategyResults results ) {
		for ( final File file : targetFiles ) {
			// The work is chosen again for each target, so a jpg suffix can differ from one file
			// to the next, depending on what already exists beside it.
			final FileWriteWork work = calculateWorkToSaveImage( file, coverArtLocation );
			work.run( coverArtLocation, results );
		}
	}

	private FileWriteWork calculateWorkToSaveImage( final File ambiguousTargetCoverImageFile, final CoverArtLocation location ) {
		try {
			// If reading the format throws IOException, the work becomes one that reports the
			// source as unreadable. A format not listed below is reported as not an image.
			final ImageFormat format = location.imageFormat();
			switch ( format ) {
				case JPG:
					// JPEG reuses an existing jpg or jpeg extension on disk, so an old file with
					// the same name gets overwritten instead of gaining a twin.
					return createWriteToFileWork( ambiguousTargetCoverImageFile, workOutJpgSuffix( ambiguousTargetCoverImageFile ) );
				case GIF:
					return createWriteToFileWork( ambiguousTargetCoverImageFile, "gif" );
				case BMP:
					return createWriteToFileWork( ambiguousTargetCoverImageFile, "bmp" );
				case PNG:
					return createWriteToFileWork( ambiguousTargetCoverImageFile, "png" );
				default:
					return new CantWriteBecauseSourceIsNotAnImage( location );
			}
		} catch ( final IOException e ) {
			return new CantWriteBecauseCouldntReadSourceImage( location );
		}
	}

	protected WriteToFileWork createWriteToFileWork( final File ambiguousTargetCoverImageFile, final String suffix ) {
		// Pre-work comes from getPreWork, which does nothing unless a subclass overrides it.
		return new WriteToFileWork( addExtension( ambiguousTargetCoverImageFile, suffix ), getPreWork() );
	}

	protected CoverArtPreWork getPreWork() {
		return CoverArtPreWork.NoopWork.INSTANCE;
	}

	private File addExtension( final File targetCoverImageFile, final String extension ) {
		// A null extension, or a name already ending in ".ext" (case-sensitive), leaves the file
		// as it is. Otherwise the absolute path gets the extension: "folder" with "png" becomes
		// "/abs/folder.png", while "folder.png" with "png" is unchanged.
		return ( extension == null || targetCoverImageFile.getName().endsWith( "." + extension ) ) ? targetCoverImageFile
				: new File( targetCoverImageFile.getAbsolutePath() + '.' + extension );
	}

	/**
	 * Keeps the case of the first candidate's extension when it is jpg or jpeg, so "cover.JPEG"
	 * gives "JPEG". An existing "cover.png", or no candidate at all, gives "jpg".
	 */
	private String workOutJpgSuffix( final File ambiguousTargetCoverImageFile ) {
		String suffix = null;
		final Collection<File> candidateImageFiles = candidateImageFiles( ambiguousTargetCoverImageFile );
		if ( !candidateImageFiles.isEmpty() ) {
			final File firstCandidateImageFile = candidateImageFiles.iterator().next();
			final String ext = FilenameUtils.getExtension( firstCandidateImageFile.getAbsolutePath() );
			suffix = ( ext.equalsIgnoreCase( "jpg" ) || ext.equalsIgnoreCase( "jpeg" ) ) ? ext : "jpg";
		} else {
			suffix = "jpg";
		}
		return suffix;
	}

	/**
	 * Unlike the lookup in FileSaveStrategy, this does not check that files exist and has no
	 * shortcut for names that already have an extension. A parent that is not a directory is
	 * logged as an error and gives an empty set.
	 */
	protected Collection<File> candidateImageFiles( final File file ) {
		final File parentDir = file.getParentFile();

		if ( LOG.isDebugEnabled() && parentDir.isDirectory() ) {
			LOG.debug( "Contents of parentDir: " + FileUtils.listFiles( parentDir, TrueFileFilter.INSTANCE, FalseFileFilter.INSTANCE ) );
		}
		if ( !parentDir.isDirectory() ) {
			LOG.error( parentDir + " is not a directory, so can't return candidate image files within" );
		}

		final Collection<File> filesWithSamePrefix = !parentDir.isDirectory() ? Collections.<File> emptySet() : FileUtils.listFiles( parentDir,
				new PrefixFileFilter( file.getName() + FilenameUtils.EXTENSION_SEPARATOR_STR, IOCase.INSENSITIVE ), FalseFileFilter.INSTANCE );
		return filesWithSamePrefix;
	}

	/**
	 * Reports its reason as a non-exceptional failure and does not use the location it is passed.
	 */
	private static class CantWriteToFileWriteWork implements FileWriteWork {
		private final String reason;

		public CantWriteToFileWriteWork( final String reason ) {
			this.reason = reason;
		}

		@Override
		public void run( final CoverArtLocation location, final CoverArtStorageStrategyResults logger ) {
			logger.failedToComply( new CoverArtStorageStrategyResults.NotExceptionalCoverArtDownloadFailure( reason ) );
		}
	}

	private static class CantWriteBecauseCouldntReadSourceImage extends CantWriteToFileWriteWork implements FileWriteWork {
		public CantWriteBecauseCouldntReadSourceImage( final CoverArtLocation location ) {
			super( "The source image could not be read: " + location.getIdentifier() );
		}
	}

	private static class CantWriteBecauseSourceIsNotAnImage extends CantWriteToFileWriteWork implements FileWriteWork {
		public CantWriteBecauseSourceIsNotAnImage( final CoverArtLocation location ) {
			super( "The source image did not appear to be a supported image format (jpg, gif, bmp, png): " + location.getIdentifier() );
		}
	}

	/**
	 * Holds only the target collection. readResolve turns it back into a plain
	 * FileStorageStrategyInstaller.
	 */
	protected static class FileStorageStrategyInstallerSerialisationProxy implements Serializable {

		protected final Collection<File> targetFiles;

		public FileStorageStrategyInstallerSerialisationProxy( final Collection<File> targetFiles ) {
			this.targetFiles = targetFiles;
		}

		public static FileStorageStrategyInstallerSerialisationProxy create() {
			// Starts with null targets, and targetFiles then returns a new proxy, because the
			// field is final.
			return new FileStorageStrategyInstallerSerialisationProxy( null );
		}

		public FileStorageStrategyInstallerSerialisationProxy targetFiles( final Collection<File> targetFiles ) {
			return new FileStorageStrategyInstallerSerialisationProxy( targetFiles );
		}

		private Object readResolve() throws ObjectStreamException {
			return new FileStorageStrategyInstaller( targetFiles );
		}

	}
}

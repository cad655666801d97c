/*
 * Converts an album's existing cover art to another image format and installs the converted file
 * through a storage strategy installer. execute builds a file name from the album name and
 * artists, calls convertAndInstall, and reports either success costing COST or a
 * FailedResponseExecution, logging each outcome. convertAndInstall reads the image with ImageIO,
 * writes it to a working file with a converter chosen for the target format, installs it, and
 * leaves the file to be deleted when the JVM exits. Serialisation goes through a proxy holding the
 * album, location, target format and installer.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtSaveStrategyResultsImpl;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtStorageStrategyResults;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.model.PlatformUtils;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations;
import com.talvolor.util.ImageFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ConvertImageTypeResponse extends DefaultResponse implements Serializable {

	private static final Logger LOG = Logger.getLogger(ConvertImageTypeResponse.class);

	/**
	 * Cost reported on each successful execution.
	 */
	protected static final int COST = 1;

	private final StorageStrategyInstaller storageStrategyInstaller;
	private final CoverArtLocation currentCoverArt;
	private final ImageFormat targetFormat;
	private final Album album;

	public ConvertImageTypeResponse(Album album, CoverArtLocation currentCoverArt, ImageFormat targetFormat, StorageStrategyInstaller storageStrategyInstaller) {
		this.album = album;
		this.currentCoverArt = currentCoverArt;
		this.targetFormat = targetFormat;
		this.storageStrategyInstaller = storageStrategyInstaller;
	}
	
    /**
     * Written in place of the response by writeReplace; readResolve rebuilds the response through
     * the public constructor.
     */
    private static final class ConvertImageTypeResponseSerialisationProxy implements Serializable {
    	private final StorageStrategyInstaller storageStrategyInstaller;
    	private final CoverArtLocation currentCoverArt;
    	private final ImageFormat targetFormat;
		private final Album album;
    	public ConvertImageTypeResponseSerialisationProxy(Album album, CoverArtLocation currentCoverArt, ImageFormat targetFormat, StorageStrategyInstaller storageStrategyInstaller) {
    		this.album = album;
			this.storageStrategyInstaller = storageStrategyInstaller;
			this.targetFormat= targetFormat;
			this.currentCoverArt = currentCoverArt;
    	}
    	private Object readResolve() throws ObjectStreamException {
    		return new ConvertImageTypeResponse(album, currentCoverArt, targetFormat, storageStrategyInstaller);
    	}
    }
	
    private Object writeReplace() throws ObjectStreamException {
    	return new ConvertImageTypeResponseSerialisationProxy(album, currentCoverArt, targetFormat, storageStrategyInstaller);
    }

	/**
	 * A fixed 0.75, independent of the art or the format.
	 */
	public double getProbability() {
		return 0.75;
	}
	
	@Override
	public String getDescription() {
		return "Converts existing art to " + targetFormat.getSuggestedFileExtension();
	}

	@Override
	public URL getImageLocation() {
		// A conversion offers no image or thumbnail location, so both getters return null.
		return null;
	}

	@Override
	public URL getThumbnailLocation() {
		return null;
	}

	@Override
	public String getTitle() {
		return "Convert to " + targetFormat.getSuggestedFileExtension();
	}
	
	@Override
	public Execution execute(ActivityLog activityLog, Platform platform) {
		File convertedFile = null;
        try {
        	// Flushed so the entry is written out before the conversion begins.
        	activityLog.log(ActivityLog.Level.DEBUG, "Converting " + currentCoverArt.getIdentifier() + " to " + targetFormat);
        	activityLog.flush();
			String albumArtistName = Joiner.on("_").join(album.getName(), album.getArtists());
			// Every non-word character, e.g. a space or comma, becomes an underscore, and the enum
			// name, e.g. JPG, becomes the extension.
			String newFileName = albumArtistName.replaceAll("\\W", "_") + "." + targetFormat.name();
			convertedFile = convertAndInstall(currentCoverArt, targetFormat, storageStrategyInstaller, newFileName, new CoverArtSaveStrategyResultsImpl());
			String msg = "Converted " + currentCoverArt.getIdentifier() + " to " + targetFormat;
			Execution exec = SuccessfulResponseExecution.costing(COST).message(msg);
			activityLog.log(ActivityLog.Level.DEBUG, msg);
        	activityLog.flush();
			return exec;
		} catch (MalformedURLException e) {
			String msg = "Failed to install converted art at " + (null!=convertedFile ? convertedFile.getAbsolutePath() : "unknown") + " because could not create a URL from the file name";
			activityLog.log(ActivityLog.Level.ERROR, msg);
			return FailedResponseExecution.message(msg, e);
		} catch (IOException e) {
			String msg = "Failed to read or write art from " + currentCoverArt.getIdentifier() + " or to " + (null!=convertedFile ? convertedFile.getAbsolutePath() : "unknown");
			activityLog.log(ActivityLog.Level.ERROR, msg);
			return FailedResponseExecution.message(msg, e);
		}
	}
	
	public static File convertAndInstall(CoverArtLocation originalCal, ImageFormat targetFormat, StorageStrategyInstaller storageStrategyInstaller, String newFileName, CoverArtStorageStrategyResults installResults) throws IOException {
		
		// ImageIO.read returns null, not an exception, when no installed reader handles the data,
		// hence the explicit check.
		BufferedImage originalImage = ImageIO.read(originalCal.getInput());
		if (originalImage == null) {
			throw new IOException("No image reader recognises " + originalCal.getIdentifier());
		}
		File convertedFile = new File(new File(PlatformUtils.WORKING_TMP_DIRECTORY, "bliss-converted"), newFileName);
		// An existing file with the same name is removed so the current art is converted again.
		// Names depend only on album, artists and format.
		if (convertedFile.exists()) {
			FileUtils.forceDelete(convertedFile);
		}
		FileUtils.touch(convertedFile);
		
		// If conversion fails, the partial file is deleted and the error rethrown, so nothing is
		// installed.
		try {
			ImageConverter c = getConverter(targetFormat);				
			c.convert(originalImage, convertedFile);
		} catch (Throwable t) {
			// delete the file we wrote to, because something went wrong
			FileUtils.forceDelete(convertedFile);
			throw t;
		}
		// The installer receives a location built from the converted file and records its outcome
		// in the results object passed in.
		CoverArtLocation newCal = CoverArtLocations.createQuietly(convertedFile);
		storageStrategyInstaller.install(newCal, installResults);
		// The file is only scheduled for deletion at JVM exit, so the returned File still exists
		// for the caller.
		FileUtils.forceDeleteOnExit(convertedFile);
		
		return convertedFile;
	}
	
	/**
	 * Only JPG has a dedicated converter; every other format falls back to a new
	 * DefaultImageConverter on each call.
	 */
	private static Map<ImageFormat, ? extends ImageConverter> IMAGE_CONVERTERS = ImmutableMap.of(
			ImageFormat.JPG, JpegImageConverter.INSTANCE
	);

	private static ImageConverter getConverter(ImageFormat targetFormat) {
		Optional<? extends ImageConverter> conv = Optional.fromNullable(IMAGE_CONVERTERS.get(targetFormat));
		return conv.isPresent() ? conv.get() : new DefaultImageConverter(targetFormat);
	}

	private static interface ImageConverter {
		void convert(BufferedImage originalImage, File convertedFile) throws IOException;
	}
	
	private static class JpegImageConverter implements ImageConverter {
		private static final JpegImageConverter INSTANCE = new JpegImageConverter();
		
		@Override
		public void convert(BufferedImage originalImage, File convertedFile) throws IOException {
			// JPEG has no alpha channel, so an image with alpha is first drawn onto an opaque RGB
			// image of the same size.
			if (originalImage.getColorModel().hasAlpha()) {
				BufferedImage newModeImg = new BufferedImage(originalImage.getWidth(),
						originalImage.getHeight(), BufferedImage.TYPE_INT_RGB);
				newModeImg.getGraphics().drawImage(originalImage, 0, 0, null);
				new DefaultImageConverter(ImageFormat.JPG).convert(newModeImg, convertedFile);
			} else {
				new DefaultImageConverter(ImageFormat.JPG).convert(originalImage, convertedFile);
			}
		}
	}
	
	private static class DefaultImageConverter implements ImageConverter {
		private final ImageFormat targetFormat;

		private DefaultImageConverter(ImageFormat targetFormat) {
			this.targetFormat = targetFormat;
		}

		@Override
		public void convert(BufferedImage originalImage, File convertedFile) throws IOException {
			// ImageIO.write returns false when no writer exists for the format name, and that is
			// turned into an IOException here.
			if (!ImageIO.write(originalImage, this.targetFormat.getSuggestedFileExtension(), convertedFile)) {
				throw new IOException("No suitable writer for " + this.targetFormat.getSuggestedFileExtension());
			}
		}
	}
}

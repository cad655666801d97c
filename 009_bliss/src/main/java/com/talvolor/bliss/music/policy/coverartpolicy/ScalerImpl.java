/*
 * Resizes an album's cover art to a target size and installs the result. The instance method
 * writes the scaled image to a temporary file, then passes that file to a StorageStrategyInstaller
 * and folds any storage failures into the returned (success, message) tuple. The temporary file is
 * named after the album, its artists, the size and the format. The static scale takes one of two
 * paths: images over the maximum size are subsampled while being decoded, and all others are
 * decoded in full and redrawn into a proportionally sized RGB image. Most failures come back as a
 * false tuple with a message rather than an exception.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import static com.talvolor.bliss.music.policy.coverartpolicy.CoverArtStorageStrategyResults.CoverArtStorageFailureFunctions.REASON;
import static com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations.createQuietly;
import static com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.openImage;
import static com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.overMaximumImageSize;
import static com.talvolor.bliss.policy.coverart.lookup.common.ImmutableFrontCoverArtwork.fromCoverArtLocation;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;
import static java.lang.Math.ceil;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtStorageStrategyResults.CoverArtStorageFailure;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtStorageStrategyResults.CoverArtStorageStrategyResultsVisitor;
import com.talvolor.bliss.platform.model.PlatformUtils;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CoverArtException;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;
import com.google.common.base.Joiner;

import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ScalerImpl implements Scaler {
	
	private static final Logger LOG = Logger.getLogger(ScalerImpl.class); 

	private final Dimension2D newDimensions;
	private final CoverArtLocation currentArt;
	private final Album album;

	/**
	 * Shared directory for every resized file. Names depend only on album, artists, size and
	 * format, so scaling the same album to the same size twice writes to the same path.
	 */
	static final File RESIZE_TMP_DIR = new File(PlatformUtils.WORKING_TMP_DIRECTORY, "resized");
	
	public ScalerImpl(Album album, CoverArtLocation currentArt, Dimension2D dimension) {
		this.album = album;
		this.currentArt = currentArt;
		this.newDimensions = dimension; 
	}	

	
	@Override
	public Tuple<Boolean, String> scale(StorageStrategyInstaller storageStrategyInstaller) throws IOException {
		ImageFormat format = currentArt.imageFormat();
		File file = new File(RESIZE_TMP_DIR, createResizedFilename(album, newDimensions, format));
		// FileUtils.openOutputStream creates RESIZE_TMP_DIR when it is missing. The finally closes
		// the stream even if scaling throws, so the file is complete before it is installed.
		FileOutputStream fos = FileUtils.openOutputStream(file);
		Tuple<Boolean, String> scale;
		try {
		    scale = scale(currentArt, newDimensions, fos, format);
		} finally {
			fos.close();
		}
		
		// A failed scale is returned unchanged and nothing is installed.
		if (!scale.a) {
			return scale;
		}
		CoverArtSaveStrategyResultsImpl results = new CoverArtSaveStrategyResultsImpl();
		// The installer records each outcome in results. Only failures are collected below;
		// successes and alternatives are ignored.
		storageStrategyInstaller.install(createQuietly(file), results);

		final List<CoverArtStorageFailure> failures = newArrayList();
		results.visit(new CoverArtStorageStrategyResultsVisitor() {
			
			@Override
			public void success(URI success) {}
			
			@Override
			public void finished() {}
			
			@Override
			public void failure(CoverArtStorageFailure failure) {
				failures.add(failure);
			}
			
			@Override
			public void alternatives(List<CoverArtResult> alternatives) {}
		});
		
		// With no failures the scale tuple ("Image resized") is returned. Otherwise the failure
		// reasons are joined with commas, so two failures give "reasonA,reasonB".
		if (failures.isEmpty()) {
			return scale;
		} else {
			return new Tuple<Boolean, String>(false, 	
											  Joiner.on(",").join(transform(failures, REASON)));
		}
	}
	

	/**
	 * Writes currentArt, resized toward target, into dest in the given format. Returns (true,
	 * "Image resized") or (false, reason). dest is not closed here, so the caller owns it. An
	 * IOException from the subsampling path propagates, while read and write errors in the
	 * full-decode path become a false tuple.
	 */
	public static Tuple<Boolean, String> scale(
			final CoverArtLocation currentArt,
			final Dimension2D target, 
			final OutputStream dest, 
			final ImageFormat format) throws IOException {
		
		final Artwork artwork = fromCoverArtLocation(currentArt);
		
		// oversized images are subsampled while being read rather than decoded in full
		try {
			if (overMaximumImageSize(artwork)) {
				return attemptScaleOnTheFly(currentArt, target, format, dest);
			}
		} catch (CoverArtException e) {
				String msg = "Couldn't assess image size for " + currentArt.getIdentifier() + ". Won't proceed with scaling"; 
				LOG.warn(msg, e);
				return new Tuple<Boolean, String>(false, msg);
		}
		
		
		// openImage takes an error handler and a success handler. The error handler turns a read
		// failure into a false tuple carrying the throwable's message.
		return openImage(artwork, new Function<Throwable, Tuple<Boolean, String>>() {
			@Override
			public Tuple<Boolean, String> apply(Throwable throwable) {
				LOG.warn("Corrupted file: " + currentArt, throwable);
				return new Tuple<Boolean, String>(false, throwable.getMessage());
			}
		}, new Function<Tuple<BufferedImage, InputStream>, Tuple<Boolean, String>>() {
			@Override
			public Tuple<Boolean, String> apply(Tuple<BufferedImage, InputStream> from) {
				BufferedImage bsrc = from.a;
				BufferedImage bdest = calculateProportionalImage(bsrc, target);
	
				Graphics2D g = bdest.createGraphics();
				// The whole source is stretched onto the destination. This keeps the aspect ratio
				// because calculateProportionalImage scaled both sides by one ratio.
				g.drawImage(bsrc, 0, 0, bdest.getWidth(), bdest.getHeight(), null);
				
				try {
					// The enum constant's name is used as the ImageIO format name.
					ImageIO.write(bdest, format.name(), dest);
					return new Tuple<Boolean, String>(true, "Image resized");
				} catch (IOException e) {
					String msg = "Failed to resize image at " + currentArt.getIdentifier() + " as a problem occurred reading original or writing new files";
					LOG.error(msg, e);
					return new Tuple<Boolean, String>(false, msg);
				}
			}
		});
		
		
	}


	/**
	 * Decodes only every n-th pixel in each direction, so a very large image is never held in
	 * memory at full size. The subsampled image is written directly to dest.
	 */
	private static Tuple<Boolean, String> attemptScaleOnTheFly(
			CoverArtLocation currentArt, 
			Dimension2D target, 
			final Enum<ImageFormat> format, 
			final OutputStream dest) throws IOException {
		InputStream is = currentArt.getInput();
		ImageInputStream in = ImageIO.createImageInputStream(is);
		try {
			// Only the first reader ImageIO finds for the stream is tried. With no reader an
			// IOException is thrown and propagates out of scale.
			final Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (readers.hasNext()) {
				ImageReader reader = readers.next();
				try {		
	
					ImageReadParam imageReaderParams = reader.getDefaultReadParam();
					reader.setInput(in);
					// getWidth(0) and getHeight(0) give the first image's size before any pixels
					// are read.
					CoverArtDimension current = new CoverArtDimension(reader.getWidth(0), reader.getHeight(0));
					// Example: a 4000x3000 source with a 500x500 target gives ceil(4000/500) = 8,
					// so about 500x375 pixels are read.
					int subsampling = (int) scaleSubsamplingMaintainAspectRatio(current, target);
					imageReaderParams.setSourceSubsampling(subsampling, subsampling, 0, 0);
					// The subsampled image is written with no further resizing, so its size only
					// approximates the target.
					BufferedImage resampledImage = reader.read(0, imageReaderParams);
					ImageIO.write(resampledImage, 
								  format.name(), 
								  dest);				
					return new Tuple<Boolean, String>(true, "Image resized");
				} finally {
					// dispose releases the reader whether the read succeeds or throws.
					reader.dispose();
				}
			} else {
				throw new IOException("No reader available for supplied image stream from " + currentArt.getIdentifier());
			}
		} finally {
			// The nested finally closes the raw InputStream even when closing the ImageInputStream
			// throws.
			try {
				if (in != null) {
					in.close();
				}
			} finally {
				is.close();
			}
		}
	}

	
	/**
	 * Creates an empty TYPE_INT_RGB image whose longer source side matches the target's
	 * corresponding side. Example: 1200x800 against 300x300 gives ratio 1200/300 = 4.0 and a
	 * 300x200 canvas. Square sources use the height ratio. No pixels are drawn here.
	 */
	private static BufferedImage calculateProportionalImage(
			RenderedImage bsrc, 
			Dimension2D target) {
		int sourceWidth  = bsrc.getWidth();
		int sourceHeight = bsrc.getHeight();
		
		double ratio = 0.0;
	
		if (sourceWidth > sourceHeight) {
			ratio = sourceWidth / target.getWidth();
		} else {
			ratio = sourceHeight / target.getHeight();
		}
		
		BufferedImage img = new BufferedImage(
				(int) (sourceWidth / ratio), 
				(int) (sourceHeight / ratio),
				BufferedImage.TYPE_INT_RGB);
		return img;
	}

	/**
	 * Returns a whole-number reduction factor from d1 to d2. It uses the width ratio when d1 is
	 * wider than d2, otherwise the height ratio when d1 is taller, else 1. ceil rounds up, so a
	 * ratio of 1200/500 = 2.4 becomes 3.
	 */
	public static long scaleSubsamplingMaintainAspectRatio(Dimension2D d1, Dimension2D d2) {
		long subsampling = 1;
		if (d1.getWidth() > d2.getWidth()) {
			subsampling = (long) ceil ((double) d1.getWidth() / (double) d2.getWidth());
		} else if (d1.getHeight() > d2.getHeight()) {
			subsampling = (long) ceil ((double) d1.getHeight() / (double) d2.getHeight());
		} 
		
		return subsampling;
	}

	
	
	/**
	 * Builds a name of the form name_artists_WxH.<format name>. The album name and the artists'
	 * string form are joined with '_', each non-word character becomes '_', and the dimensions are
	 * truncated to ints. For example, "A Day" becomes "A_Day".
	 */
	private static String createResizedFilename(Album album, Dimension2D dim, ImageFormat format) {
		int width = (int) dim.getWidth();
		int height = (int) dim.getHeight();
		String albumArtistName = Joiner.on("_").join(album.getName(), album.getArtists());
		File newFileName = new File(
				albumArtistName.replaceAll("\\W", "_") 
				+ "_" 
		        + width + "x" + height + "." + format.name());
		
		return newFileName.getName();
	}


}

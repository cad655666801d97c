package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.platform.model.PlatformUtils;
import com.talvolor.bliss.platform.storage.CoverArtException;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableFrontCoverArtwork;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.Tuple;

import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;
import org.imgscalr.Scalr;

/**
 * Scaler which may have to size a cover art to as high as {@link CoverArtUtils#MAX_IMAGE_SIZE_MB} even if the scale
 * is specified to a lower value. In order to be more economical, operate at the source before passing off to the
 * parent class to perform the graphical scaling work.
 */
public class TargetDimensionsScaler extends AbstractScaler {

    private static final Logger LOG = Logger.getLogger(TargetDimensionsScaler.class);

    private final Dimension2D targetDimensions;
    static final File RESIZE_TMP_DIR = new File(PlatformUtils.WORKING_TMP_DIRECTORY, "resized");

    public TargetDimensionsScaler(final Dimension2D targetDimension) {
        targetDimensions = targetDimension;
    }

    @Override
    public Tuple<Boolean, String> scale(final CoverArtLocation currentArt, final OutputStream dest,
                                        final ImageFormat format) throws IOException {
        // Oversized art is subsampled straight from the source and written to dest. The parent
        // scaler is then skipped entirely.
        try {
            if (CoverArtUtils
                    .overMaximumImageSize(ImmutableFrontCoverArtwork.fromCoverArtLocation(currentArt))) {
                // possible image sizes greater than MAX_IMAGE_SIZE_MB, attempt subsampling of the original source
                // for image size reduction
                return attemptScaleOnTheFly(currentArt, targetDimensions, format, dest);
            }
        } catch (CoverArtException e) {
            // A size that cannot be assessed yields false with this message instead of an
            // exception.
            String msg = "Couldn't assess image size for " + currentArt.getIdentifier() + ". Won't proceed with scaling";
            LOG.warn(msg, e);
            return Tuple.create(false, msg);
        }
        return super.scale(currentArt, dest, format);
    }


    /**
     * Uses {@link ImageReadParam#setSourceSubsampling(int, int, int, int)} to attempt the pre-scaling of
     * the original source to a smaller byte size to maintain the {@link CoverArtUtils#MAX_IMAGE_SIZE_MB} requirement.
     *
     * @param currentArt the current cover art
     * @param target the target dimensions to scale to
     * @param format the target format of the cover art
     * @param dest where we will write the in-memory artwork to
     * @return true with a message once the subsampled art has been written to the destination
     * @throws IOException if there was an issue reading in the current artwork or writing it to the final destination
     */
    private static Tuple<Boolean, String> attemptScaleOnTheFly(final CoverArtLocation currentArt, final Dimension2D target,
                                                               final Enum<ImageFormat> format, final OutputStream dest)
            throws IOException {

        try (
                InputStream is = currentArt.getInput();
                ImageInputStream in = ImageIO.createImageInputStream(is)) {
            final Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("No reader available for supplied image stream from "
                                              + currentArt.getIdentifier());
            }
            ImageReader reader = readers.next();
            try {
                ImageReadParam imageReaderParams = reader.getDefaultReadParam();
                // Plain setInput allows seeking, so the header can be read for the dimensions
                // before image 0 is decoded.
                reader.setInput(in);

                // Dimensions come from the header, so the factor is chosen before the full image
                // is decoded.
                CoverArtDimension current = new CoverArtDimension(reader.getWidth(0), reader.getHeight(0));

                // For example, a 3000x2000 source with a 500x500 target gives ceil(6) = 6, which
                // reads about 500x334.
                int subsampling = (int) scaleSubsamplingMaintainAspectRatio(current, target);

                imageReaderParams.setSourceSubsampling(subsampling, subsampling, 0, 0);

                // will load the entire image in memory...
                // parametized to specify that you want the resize image
                final BufferedImage resampledImage = reader.read(0, imageReaderParams);
                ImageIO.write(resampledImage, format.name(), dest);
                return Tuple.create(true, "Image resized");
            } finally {
                // Releases the reader's resources even when reading or writing fails.
                reader.dispose();
            }
        }

    }

    /**
     * Returns the subsampling factor when calculating a scale where we need to maintain the same aspect ratio and
     * minimizing byte size
     *
     * @param d1 base aspect ratio
     * @param d2 the target aspect ratio we want the resulting image to try to balance for
     * @return the (x,y) subsampling factor to apply to the base image source... will return
     * 1 if the base dimensions (d1) are smaller than the target dimensions (d2).
     */
    public static long scaleSubsamplingMaintainAspectRatio(final Dimension2D d1, final Dimension2D d2) {
        // The larger of the width and height factors is used. For
        // example, 400x1200 against 500x500 gives ceil(2.4) = 3, which reads about 134x400. The
        // result is never below 1.
        long subsampling = 1;
        if (d1.getWidth() > d2.getWidth()) {
            subsampling = (long) Math.ceil(d1.getWidth() / d2.getWidth());
        }
        if (d1.getHeight() > d2.getHeight()) {
            subsampling = Math.max(subsampling, (long) Math.ceil(d1.getHeight() / d2.getHeight()));
        }
        return subsampling;
    }

    @Override
    protected String dimensionsToString() {
        // The dimensions are doubles, so a 500x500 target prints as "500.0x500.0".
        return targetDimensions.getWidth() + "x" + targetDimensions.getHeight();
    }

    @Override
    protected BufferedImage scale(final BufferedImage sourceImg) {
        // The target dimensions are truncated to int for Scalr.
        return Scalr.resize(sourceImg, Scalr.Method.ULTRA_QUALITY, (int) targetDimensions.getWidth(),
                (int) targetDimensions.getHeight(), new BufferedImageOp[]{});
    }
}

/*
 * Resizes an album's current cover art to a target size and hands the result to a storage
 * installer. The instance scale method writes the resized image to a named file under a shared
 * temporary directory, closes it, installs it, and turns any storage failures into its result. The
 * static scale chooses between two paths. Oversized images are subsampled while they are decoded.
 * Other images are fully decoded and drawn onto a canvas of proportional size. Every outcome is a
 * Tuple whose flag tells success and whose string carries a message or the reasons for failure.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.platform.model.PlatformUtils;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CoverArtException;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableFrontCoverArtwork;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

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
     * Shared by all instances. Two scales with the same album name, artists, dimensions and format
     * produce the same filename, so the later one overwrites the earlier file.
     */
    static final File RESIZE_TMP_DIR = new File(PlatformUtils.WORKING_TMP_DIRECTORY,"resized");

    public ScalerImpl(Album album, CoverArtLocation currentArt,
            Dimension2D dimensions) {
        this.album = album;
        this.currentArt = currentArt;
        this.newDimensions = dimensions;
    }
    
    /**
     * Scales the current art into a temporary file in the same format, at the
     * new dimensions, and installs it using the given installer.
     * 
     * @param storageStrategyInstaller
     * @throws IOException 
     */
    @Override
    public Tuple<Boolean, String> scale(final StorageStrategyInstaller storageStrategyInstaller) 
            throws IOException {
        
        //deduce the format and scale
        ImageFormat format = currentArt.imageFormat();
        File file = new File(RESIZE_TMP_DIR
                ,createResizedFilename(album, newDimensions,format));
        // FileUtils.openOutputStream creates RESIZE_TMP_DIR if it does not exist yet, so no
        // separate directory setup is needed before the first resize.
        FileOutputStream fos = FileUtils.openOutputStream(file);
        Tuple<Boolean, String> scale;
        try {
            scale = scale(currentArt, newDimensions, fos, format);
        } finally {
            // The stream is closed before installing so the scaled bytes are fully on disk when
            // the installer reads the file.
            fos.close();
        }
        // When scaling fails, its tuple is returned as is and the installer is never called.
        if (!scale.a) {
            return scale;
        }
        // The installer reports through this results object rather than by return value. Only
        // failures are read back from it below.
        CoverArtSaveStrategyResultsImpl results = new CoverArtSaveStrategyResultsImpl();
        storageStrategyInstaller.install(CoverArtLocations.createQuietly(file), results);
        
        
        // Effectively final, so the anonymous visitor can add to it. Successes, alternatives and
        // the finish callback are ignored.
        List<CoverArtStorageStrategyResults.CoverArtStorageFailure> failures = Lists.newArrayList();
        results.visit(new CoverArtStorageStrategyResults.CoverArtStorageStrategyResultsVisitor() {
            
            @Override
            public void success(URI success) {
            }
            
            @Override
            public void finished() {
            }
            
            @Override
            public void failure(CoverArtStorageStrategyResults.CoverArtStorageFailure failure) {
                failures.add(failure);
            }
            
            @Override
            public void alternatives(List<CoverArtResult> alternatives) {
            }
        });
        // With no storage failures, the scaling tuple ("Image resized") is the overall result.
        if (failures.isEmpty()) {
            return scale;
        } 
        // The reasons of all failures are joined by commas. For example, two failures with reasons
        // "a" and "b" give the tuple (false, "a,b").
        return new Tuple<Boolean,String>(false,Joiner.on(",").join(
                Iterables.transform(failures, CoverArtStorageStrategyResults.CoverArtStorageFailureFunctions.REASON)));
    }
    
    /**
     * 
     * @param currentArt
     * @param target
     * @param dest
     * @param format
     * @throws IOException 
     */
    public static Tuple<Boolean,String> scale(final CoverArtLocation currentArt, final Dimension2D target, 
            final OutputStream dest, final ImageFormat format) throws IOException {
        Artwork artwork = ImmutableFrontCoverArtwork.fromCoverArtLocation(currentArt);
        try {
            /*
             * very large images are subsampled while being read
             */
            if (com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.overMaximumImageSize(artwork)) {
                // Oversized images are not decoded whole. Only every n-th pixel is read, which
                // keeps memory bounded.
                return attemptScaleOnTheFly(currentArt, target, format, dest);
            }
        } catch (CoverArtException ex) {
            String msg = "Couldn't assess image size for " + currentArt.getIdentifier() + ". Won't proceed with scaling";
            LOG.warn(msg,ex);
            return new Tuple<Boolean,String>(false,msg);
        }
        // openImage calls the first function with the error when decoding fails, or the second
        // with the decoded image. The cast narrows its result back to the tuple type.
        return (Tuple<Boolean, String>) com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.openImage(artwork, new Function<Throwable, Tuple<Boolean, String>>() {
            @Override
            public Tuple<Boolean, String> apply(Throwable error) {
                LOG.warn("Corrupted file: " + currentArt, error);
                return new Tuple<Boolean, String>(Boolean.FALSE, error.getMessage());
            }
        }, new Function<Tuple<BufferedImage, InputStream>, Tuple<Boolean, String>>() {
            @Override
            public Tuple<Boolean, String> apply(Tuple<BufferedImage, InputStream> from) {
                BufferedImage bsrc = from.a;
                BufferedImage bdest = calculateProportionalImage(bsrc, target);
                Graphics2D g = bdest.createGraphics();
                // The source is stretched to fill the whole canvas. Because the canvas keeps the
                // source's aspect ratio, the picture is not distorted. The TYPE_INT_RGB canvas has
                // no alpha channel.
                g.drawImage(bsrc, 0, 0, bdest.getWidth(), bdest.getHeight(), null);
                try {
                    // The enum constant's name is passed to ImageIO as the output format name.
                    ImageIO.write(bdest, format.name(), dest);
                    return new Tuple<Boolean, String>(Boolean.TRUE, "Image resized");
                } catch (IOException e) {
                    String msg = "Failed to resize image at " + currentArt.getIdentifier() + " as a problem occurred reading original or writing new files";
                    LOG.error(msg, e);
                    return new Tuple<Boolean, String>(Boolean.FALSE, msg);
                }
            }
        });
    }

    /**
     * The first ImageReader that ImageIO offers for the stream is used. The subsampling factor
     * applies equally to both axes, starting at pixel 0,0. For example, a 400x2000 source with
     * target 500x500 gets factor 4 and comes out as 100x500. So the result can be smaller than the
     * target on one side and is not stretched up to it.
     */
    private static Tuple<Boolean, String> attemptScaleOnTheFly(CoverArtLocation currentArt, Dimension2D target, Enum<ImageFormat> format, OutputStream dest) throws IOException {
        InputStream is = currentArt.getInput();
        ImageInputStream in = ImageIO.createImageInputStream(is);
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("No reader available for supplied image stream from " + currentArt.getIdentifier());
            }
            ImageReader reader = readers.next();
            try {
                ImageReadParam imageReaderParams = reader.getDefaultReadParam();
                reader.setInput(in);
                CoverArtDimension current = new CoverArtDimension(reader.getWidth(0),reader.getHeight(0));
                // The long factor is narrowed to int because ImageReadParam takes int periods.
                int subsampling = (int) scaleSubsamplingMaintainAspectRatio(current, target);
                imageReaderParams.setSourceSubsampling(subsampling, subsampling, 0, 0);
                BufferedImage resampledImage = reader.read(0, imageReaderParams);
                ImageIO.write(resampledImage, format.name(), dest);
                return new Tuple<Boolean, String>(true, "Image resized");
            } finally {
                // The reader is disposed before the streams are closed. The outer finally closes
                // both the image stream and the raw input in every case.
                reader.dispose();
            }
        } finally {
            if (in != null) {
                in.close();
            }
            is.close();
        }
    }
    /**
     * The scale ratio comes from the longer source side, so that side lands on the matching target
     * side. For example, 2000x1000 into 500x500 gives ratio 4.0 and a 500x250 canvas. A source
     * smaller than the target is enlarged: 250x100 gives ratio 0.5 and a 500x200 canvas.
     */
    private static BufferedImage calculateProportionalImage(RenderedImage bsrc, Dimension2D target) {
        int sourceWidth = bsrc.getWidth();
        int sourceHeight = bsrc.getHeight();
        double ratio = 0;
        if (sourceWidth > sourceHeight) {
            ratio = sourceWidth / target.getWidth();
        } else {
            ratio = sourceHeight / target.getHeight();
        }
        return new BufferedImage((int) (sourceWidth / ratio), (int) (sourceHeight / ratio), BufferedImage.TYPE_INT_RGB);
    }
    
    /**
     * Both sides are checked and the larger ratio is used, so neither side exceeds the target. The
     * result is never below 1. For example, 400x2000 into 500x500 gives ceil(4.0) = 4.
     */
    public static long scaleSubsamplingMaintainAspectRatio(Dimension2D d1,Dimension2D d2) {
        long subsampling = 1;
        if (d1.getWidth() > d2.getWidth()) {
            subsampling = (long) Math.ceil(d1.getWidth()/d2.getWidth());
        }
        if (d1.getHeight() > d2.getHeight()) {
            subsampling = Math.max(subsampling, (long) Math.ceil(d1.getHeight()/d2.getHeight()));
        }
        return subsampling;
    }
    /**
     * Builds a filename from the album name, artists, dimensions and format.
     * @param album
     * @param dim
     * @param format
     */
    private static String createResizedFilename(Album album, Dimension2D dim,
            ImageFormat format) {
        final int width = (int) dim.getWidth();
        final int height = (int) dim.getHeight();
        // Every non-word character in the joined name and artists becomes an underscore, so the
        // result holds no path separators. The dimensions are truncated to int and appended as
        // "_WIDTHxHEIGHT", with the format's enum name as the extension.
        String albumArtistName = Joiner.on("_").join(album.getName(), album.getArtists());
        File newFileName = new File(albumArtistName.replaceAll("\\W", "_") + "_" + width + "x" + height + "." + format.name());
        return newFileName.getName();
    }

}

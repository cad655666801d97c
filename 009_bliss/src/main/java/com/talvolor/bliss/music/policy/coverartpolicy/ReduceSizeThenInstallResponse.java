/*
 * Handles cover art whose byte size is at or above the CoverArtUtils.MAX_IMAGE_SIZE_MB limit:
 * execute copies the source into the working temp directory, subsamples it through an ImageResize,
 * and installs the smaller file. Art under the limit skips those steps and goes straight to
 * UserResponseCoverArtAssist. Both paths install through the same ssiToImgLocs pairs and
 * descriptor. Failures become FAILURE executions rather than thrown exceptions, except for
 * InterruptedException on the direct path.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.PolicyDescriptor;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ImageLocation;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.model.PlatformUtils;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils;
import com.talvolor.bliss.policy.coverart.lookup.common.ImageInfos;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.Option;

import io.vavr.Tuple2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Class that deals with reducing the size of cover art artwork larger than {@link
 * com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils#MAX_IMAGE_SIZE_MB} to smaller size, then
 * installing the art that was resized.
 * <p>
 * <p>
 * In order to resize the image, we download the original resource to a temporary directory, then using the methods in
 * {@link ImageIO}, read it in, resample it (@see
 * {@link ImageReadParam#setSourceSubsampling(int, int, int, int)}), then write it back to a temporary
 * location.  This resampled image should now have the size less than {@link
 * com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils#MAX_IMAGE_SIZE_MB}. After resampling, we pass off to
 * {@link UserResponseCoverArtAssist} to install the resampled art.
 *
 * @see UserResponseCoverArtAssist
 */
public class ReduceSizeThenInstallResponse extends DefaultResponse {

    /**
     * Pluggable so the package-private constructors can supply a different resizing strategy; the
     * public constructor always uses DefaultImageResizer.
     */
    private final ImageResize imageResizer;
    private final CoverArtLocation cal;
    /**
     * Each pair maps a StorageStrategyInstaller to the image locations it should install into; it
     * is handed unchanged to UserResponseCoverArtAssist on both paths.
     */
    private final Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> ssiToImgLocs;
    private final PolicyDescriptor descriptor;
    /**
     * Bytes per megabyte (1048576), used to turn the MB limit into a byte threshold.
     */
    protected static final int MB_MULTIPLICATION_FACTOR = 1024 * 1024;
    /**
     * When present, replaces the cover art location's toString in getDescription.
     */
    private final Optional<String> overrideName;

    public ReduceSizeThenInstallResponse(CoverArtLocation cal,
                                         Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> ssiToImgLocs,
                                         PolicyDescriptor descriptor) {
        this(cal, ssiToImgLocs, descriptor, new DefaultImageResizer());
    }

    ReduceSizeThenInstallResponse(CoverArtLocation cal,
                                  Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> ssiToImgLocs,
                                  PolicyDescriptor descriptor, ImageResize imageResizer) {
        this.cal = cal;
        this.ssiToImgLocs = ssiToImgLocs;
        this.descriptor = descriptor;
        this.overrideName = Optional.empty();
        this.imageResizer = imageResizer;
    }

    ReduceSizeThenInstallResponse(CoverArtLocation cal,
                                  Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> ssiToImgLocs,
                                  PolicyDescriptor descriptor,
                                  Optional<String> overrideName, ImageResize imageResizer) {
        this.cal = cal;
        this.ssiToImgLocs = ssiToImgLocs;
        this.descriptor = descriptor;
        this.overrideName = overrideName;
        this.imageResizer = imageResizer;
    }

    public String getDescription() {
        if (cal.isEmbedded()) {
            return "Reduce art and then install art embedded in " + overrideNameOrImageLocation();
        }
        return "Reduce art and then install " + overrideNameOrImageLocation();
    }

    /**
     * Converts the location identifier to a URL; a MalformedURLException surfaces as an unchecked
     * IllegalArgumentException.
     */
    public URL getImageLocation() {
        try {
            return cal.getIdentifier().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Can't create URL for image location from " + cal.getIdentifier());
        }
    }

    public URL getThumbnailLocation() {
        return getImageLocation();
    }

    @Override
    public double getProbability() {
        // Callers must not ask this response for a probability; it always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public Execution execute(ActivityLog activityLog, Platform platform) throws InterruptedException {
        try {
            long calSizeInBytes = cal.getSizeInBytes();
            // Strictly less than: a file exactly at the limit still goes through resizing.
            if (calSizeInBytes < CoverArtUtils.MAX_IMAGE_SIZE_MB * MB_MULTIPLICATION_FACTOR) {
                // don't have to do any resizing, return normal URCAA Response
                return createURCAAResponse(activityLog, platform, cal);
            }

            // A random UUID names both the downloaded copy and the resized output, so concurrent
            // executions in the same temp directory do not overwrite each other.
            UUID tempFileName = UUID.randomUUID();
            String defaultExtension = ImageFormat.JPG.toString();
            File parentFolder = new File(PlatformUtils.WORKING_TMP_DIRECTORY);
            String fileExtension = cal.imageFormat().toString();
            // An unrecognised format falls back to the JPG extension, which is also the format
            // name later passed to ImageIO.write.
            if (fileExtension.equals(ImageFormat.UNKNOWN.toString())) {
                fileExtension = defaultExtension;
            }
            // If the directory cannot be created, the FileOutputStream in downloadToTempLocation
            // throws, and the IOException handler below turns that into a failed execution.
            parentFolder.mkdirs();
            File tempFile = new File(parentFolder, tempFileName + "." + fileExtension);
            // create the temp file that will hold the downloaded artwork

            downloadToTempLocation(cal, tempFile);

            // Wrapping the local copy lets the resizer read it through a file URL instead of the
            // original source.
            CoverArtLocation tempCal = CoverArtLocations.createQuietly(tempFile);

            String resizedFilePath =
                    parentFolder.getPath() + File.separator + tempFileName + "_resized." + fileExtension;
            // The original byte size, not the temp file's, drives the sampling factor. An empty
            // result, meaning no reader for the data or no writer for the extension, becomes a
            // failure with no exception attached.
            return imageResizer.resize(
                    tempCal.getIdentifier().toURL(), resizedFilePath, fileExtension, calSizeInBytes)
                    .map(im -> {
                        // The lambda cannot throw a checked exception, so InterruptedException is
                        // handled here: the interrupt flag is restored, the error is logged, and a
                        // failure is returned.
                        try {
                            return createURCAAResponse(activityLog, platform, CoverArtLocations.createQuietly(im));
                        } catch (InterruptedException e1) {
                            Thread.currentThread().interrupt();
                            activityLog
                                    .log(ActivityLog.Level.ERROR,
                                            "Failed to create UUserResponseCoverArtAssist for " + cal.getIdentifier(), e1);
                            return returnFailedExecution(Option.some(e1));
                        }
                    })
                    .orElse(returnFailedExecution(Option.none()));
        } catch (IOException e) {
            activityLog.log(ActivityLog.Level.ERROR, "Failed to download " + cal.getIdentifier(), e);
            return returnFailedExecution(Option.some(e));
        }
    }

    private void downloadToTempLocation(CoverArtLocation source, File tempFile) throws IOException {
        // Both streams close when the copy ends or fails, and an existing file at tempFile is
        // overwritten.
        try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
             InputStream is = source.getInput()) {
            IOUtils.copy(is, fileOutputStream);
        }
    }

    private Execution createURCAAResponse(ActivityLog activityLog, Platform platform, CoverArtLocation cal)
            throws InterruptedException {
        // The chosen art is passed with no dimensions and a fixed confidence of 1.0, so the
        // installer receives just this one candidate.
        UserResponseCoverArtAssist resp = UserResponseCoverArtAssist.forImageLocationsWithSsi(ssiToImgLocs,
                                                                                             ImageInfos.withoutDimensions(
                                                                                                     cal), 1.0, descriptor);
        return resp.execute(activityLog, platform);
    }


    /**
     * Builds a FAILURE execution, attaching the throwable only when one is supplied.
     */
    private Execution returnFailedExecution(Option<Throwable> e) {
        Execution.Builder executionBuilder = Execution.builder().withState(Execution.State.FAILURE);
        if (e.populated()) {
            executionBuilder = executionBuilder.withException(e.get());
        }
        return executionBuilder.build();
    }

    /**
     * Returns a new instance rather than changing this one, and it always gets a fresh
     * DefaultImageResizer.
     */
    public ReduceSizeThenInstallResponse overrideName(String newName) {
        return new ReduceSizeThenInstallResponse(cal, ssiToImgLocs, descriptor, Optional.of(newName),
                                                 new DefaultImageResizer());
    }

    private String overrideNameOrImageLocation() {
        return overrideName.orElseGet(cal::toString);
    }

    protected interface ImageResize {

        /**
         * Writes a reduced copy of the image to resizePath in the given ImageIO format name.
         * Returns empty when the image cannot be decoded or written.
         */
        Optional<File> resize(URL originalImageUrl, String resizePath, String extension, long sizeBytes)
                throws IOException;
    }

    final static class DefaultImageResizer implements ImageResize {

        @Override
        public Optional<File> resize(URL originalImageUrl, String resizePath, String extension,
                long sizeBytes) throws IOException {
            try (InputStream urlStream = originalImageUrl.openStream();
                 ImageInputStream iis = ImageIO.createImageInputStream(urlStream)) {
                // The first available reader is used; if no reader recognises the stream, the
                // result is empty.
                Iterator<ImageReader> imageReaderIterator = ImageIO.getImageReaders(iis);
                if (!imageReaderIterator.hasNext()) {
                    return Optional.empty();
                }
                ImageReader reader = imageReaderIterator.next();
                try {
                    ImageReadParam params = reader.getDefaultReadParam();
                    // Seek-forward-only and ignore-metadata are enough here because only image 0
                    // is read, and skipping metadata reduces work.
                    reader.setInput(iis, true, true);

                    // Integer division plus one keeps the factor at 2 or more. For example, a file
                    // 2.5 times the limit gives 2 + 1 = 3, keeping every third pixel across and
                    // down, about one ninth of the pixels.
                    int samplingFactor =
                            (int) (sizeBytes / (CoverArtUtils.MAX_IMAGE_SIZE_MB * MB_MULTIPLICATION_FACTOR)) + 1;

                    params.setSourceSubsampling(samplingFactor, samplingFactor, 0, 0);

                    BufferedImage sampledImg = reader.read(0, params);
                    File resizedFilename = new File(resizePath);
                    // ImageIO.write returns false when no writer exists for the extension, and
                    // that is reported as an empty result.
                    if (ImageIO.write(sampledImg, extension, resizedFilename)) {
                        return Optional.of(resizedFilename);
                    } else {
                        return Optional.empty();
                    }
                } finally {
                    // Dispose releases the reader's native resources even if reading or writing
                    // throws.
                    reader.dispose();
                }
            }

        }
    }

}
